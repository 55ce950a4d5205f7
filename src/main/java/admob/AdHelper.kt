/*
 * Decides whether ads may run from the two purchase flags in preferences, preloads one full-screen
 * ad at construction, and shows it before moving on to the next screen. The ad field is the one
 * piece of state: the load callback sets it and showing clears it, so each loaded ad is shown at
 * most once and nothing here loads another.
 */
package admob

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.activity.MainActivity
import com.zentarel.backup.restore.base.activity.SplashActivity
import com.zentarel.backup.restore.premium.activity.PremiumFeaturesActivity
import core.ConsentManager
import prefs.PreferenceManager

/**
 * The app's ad helper: it preloads one full-screen ad when consent allows it, and shows ads only while the
 * user has neither removed ads nor unlocked everything.
 */
class AdHelper(private val context: Context) {
    private val pref = PreferenceManager(context)
    private var ad: InterstitialAd? = null

    init {
        // Unless ads are allowed by purchase state and the user has consented, no request is made;
        // ad stays null, so showAd goes straight to the next screen.
        if (adsAllowed() && ConsentManager.getInstance(context).canRequestAds()) {
            InterstitialAd.load(context, context.getString(R.string.interstitialIdSplash), AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        ad = interstitialAd
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.d("Ads", "ad failed to load: " + loadAdError.message)
                    }
                })
        }
    }

    private fun adsAllowed(): Boolean = !(pref.isRemoveAdsBought() || pref.isUnlockAllBought())

    fun isAdLoaded(): Boolean = ad != null && adsAllowed()

    /** Shows the loaded ad, then opens the premium screen (toPremium) or the home screen; without an ad, opens it at once. */
    fun showAd(activity: Activity, toPremium: Boolean) {
        val next = Intent(activity, if (toPremium) PremiumFeaturesActivity::class.java else MainActivity::class.java)
        val loaded = ad
        // Whether ads are allowed is checked again here because a purchase may be made after the
        // ad loaded.
        if (loaded == null || !adsAllowed()) {
            activity.startActivity(next)
            return
        }
        // Cleared before showing so that a second call cannot show the same ad again.
        ad = null
        loaded.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // The next screen opens only once the user closes the ad.
                activity.startActivity(next)
            }
        })
        loaded.show(activity)
    }

    /** Shows the splash's preloaded interstitial (once per process). */
    fun showInterstitial(activity: Activity) {
        if (adsAllowed()) {
            SplashActivity.companion.showSplashAd(activity)
        }
    }
}
