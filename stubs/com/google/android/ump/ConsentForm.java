// Stand-in for the User Messaging Platform's ConsentForm (user-messaging-platform, not served). The
// stand-in serves no form, so none is ever handed out.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
