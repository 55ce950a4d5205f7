/*
 * Collects ad consent through Google's User Messaging Platform. requestConsent first refreshes the
 * consent status and loads and shows the form only when one is required. The listener runs either
 * when the form is dismissed or with the error from the refresh. canRequestAds reads the stored
 * status, so it reflects a new answer only after the listener has run.
 */
package core

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/** Gathers the user's consent to ads through the User Messaging Platform, one instance per process. */
class ConsentManager private constructor(context: Context) {
    /**
     * Obtained once, from whichever context reaches getInstance first.
     */
    private val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)

    /** Updates the consent state and shows the consent form if one is required; the listener gets any error. */
    fun requestConsent(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        // Default parameters: no debug geography and no under-age tag.
        val params = ConsentRequestParameters.Builder().build()
        // Both paths end in the listener. When no form is required, UMP calls it at once with a
        // null error.
        consentInformation.requestConsentInfoUpdate(activity, params,
            { UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener) },
            { formError -> listener.onConsentFormDismissed(formError) })
    }

    fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    companion object {
        // Holds the first instance, and later getInstance calls ignore their context.
        private var instance: ConsentManager? = null

        fun getInstance(context: Context): ConsentManager = instance ?: ConsentManager(context).also { instance = it }
    }
}
