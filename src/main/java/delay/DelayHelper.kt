/*
 * Runs blocks on the main thread after a delay. DelayHelper only forwards to the runAfterDelay
 * extension, which does the work: it posts the block to the main looper and prints any exception
 * the block throws.
 */
package delay

import android.content.Context
import android.os.Handler
import android.os.Looper

/** The app's one delay runner: every screen and the worker run their delayed blocks through it. */
class DelayHelper(private val context: Context) {
    /**
     * The context serves only as the receiver, and the block runs whether or not that context's
     * screen still exists.
     */
    fun postDelayed(delayMillis: Long, block: () -> Unit) = context.runAfterDelay(delayMillis, block)
}

/**
 * Runs the callbacks on the main thread after a delay, printing any exception they throw.
 */
fun Context.runAfterDelay(delayMillis: Long, callbacks: () -> Unit) {
    // Posting to the main looper lets callers on any thread schedule work that touches views.
    val handler = Handler(Looper.getMainLooper())
    // The delay is measured in uptime, and zero or a negative value runs on the next loop pass.
    // The Handler and the Runnable are not kept, so a posted block cannot be cancelled.
    handler.postDelayed({
        try {
            callbacks()
        } catch (e: Exception) {
            // Exceptions are printed and swallowed so a failing callback does not crash the main
            // thread. Errors are not caught.
            System.out.println(e.toString())
        }
    }, delayMillis)
}
