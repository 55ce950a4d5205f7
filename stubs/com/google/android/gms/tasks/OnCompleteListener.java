// Stand-in for Google Play services' OnCompleteListener (play-services-tasks, not on Maven Central):
// the callback a Task calls once it is complete.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
