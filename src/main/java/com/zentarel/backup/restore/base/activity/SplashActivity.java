/*
 * Runs the app's launch screen: it gathers ad consent through the User Messaging Platform, fills a
 * progress bar while billing prices load, and then reveals a continue button that leads, through a
 * privacy dialog or a premium offer, to MainActivity. onCreate sets the network helper and consent
 * manager, starts the consent flow, and then creates the other helpers. Offline, a 6 s timer runs
 * directly. Online, the consent info update branches either to a polling thread that waits for
 * canRequestAds or to a 6 s timer with a delayed interstitial step. Callbacks share the
 * consentInformation, consentForm and progress fields, and the interstitial lives in a static
 * field reached through SplashCompanion, so it outlasts this instance.
 */
package com.zentarel.backup.restore.base.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;
import com.zentarel.backup.restore.R;
import com.zentarel.backup.restore.base.common.Common;
import com.zentarel.backup.restore.base.common.ads.common_ads;
import com.zentarel.backup.restore.premium.activity.PremiumFeaturesActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import admob.AdHelper;
import app.locale.LocaleHelper;
import app.network.NetworkStatus;
import app.notification.NotificationHelper;
import billing.BillingManager;
import core.ConsentManager;
import delay.DelayHelper;
import ids.ViewIds;
import prefs.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Fields with public getters and setters follow the lateinit pattern: their getters call
 * Intrinsics.throwUninitializedPropertyAccessException when the field is still unset.
 */
public final class SplashActivity extends AppCompatActivity {
    /**
     * Single holder for the static interstitial accessors; its constructor is private, so this is
     * the only instance.
     */
    public static final SplashCompanion companion = new SplashCompanion();
    /**
     * Static, so a loaded ad survives this activity instance and is reachable through companion;
     * in this class it is set only by loadInterstitial's load callback.
     */
    private static InterstitialAd interstitialAd;
    public AdHelper adMob;
    private ConsentManager consentManager;
    public NotificationHelper tracker;
    public DelayHelper delay;
    /**
     * Counter bumped by the polling thread in waitForAdConsent; the value -1 is the stop signal,
     * set once ads are allowed or when the consent form fails to load.
     */
    private int progress;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    public ConsentRequestParameters params;
    public PreferenceManager pref;
    public NetworkStatus toast;
    /**
     * Backing map for findViewCached, keyed by view ID; it holds only views that were actually
     * found.
     */
    public Map<Integer, View> viewCache;
    private final String tag = "Splash";
    /**
     * Request code matched in onRequestPermissionsResult; any other code leads to a toast instead.
     */
    private final int permissionRequestCode = 2;
    /**
     * Price fields hold formatted prices from loadBillingProducts and stay empty strings until it
     * finds products; a product missing from a non-empty list gives the text null.
     */
    private String removeAdsPrice;
    private String scheduledBackupPrice;
    private String unlockAllPrice;
    private String darkThemePrice;
    /**
     * Product details keyed by product ID; repeated loads overwrite entries with the same ID and
     * never remove any.
     */
    private final HashMap<String, ProductDetails> productDetails;

    /**
     * Prices start as empty strings, so a premium dialog shown before any billing load displays
     * blank price text.
     */
    public SplashActivity() {
        this.viewCache = new LinkedHashMap<>();
        this.removeAdsPrice = "";
        this.scheduledBackupPrice = "";
        this.unlockAllPrice = "";
        this.darkThemePrice = "";
        this.productDetails = new HashMap<>();
    }

    /**
     * Requires initConsentManager to have run, as a null manager fails checkNotNull. Nothing is
     * requested when ads are not allowed yet or the user has removed ads or unlocked everything. A
     * loaded ad replaces the shared static one.
     */
    private final void loadInterstitial() {
        ConsentManager consentManager = this.consentManager;
        Intrinsics.checkNotNull(consentManager);
        if (consentManager.canRequestAds()) {
            if (getPref().isRemoveAdsBought() || getPref().isUnlockAllBought()) {
                return;
            }
            // Uses the splash ad unit string resource and a default request; the result arrives
            // asynchronously, so the ad is not ready when this method returns.
            InterstitialAd.load(this, getString(R.string.interstitialIdSplash), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError p0) {
                    Intrinsics.checkNotNullParameter(p0, "p0");
                    super.onAdFailedToLoad(p0);
                    // A failure only logs, and the static field keeps whatever ad was stored
                    // before, possibly null.
                    Log.d(SplashActivity.this.getTag(), "splash interstitial Failed to load");
                }

                @Override
                public void onAdLoaded(InterstitialAd p0) {
                    Intrinsics.checkNotNullParameter(p0, "p0");
                    // Replaces any earlier ad in the static field; showSplashAd reads it from
                    // there.
                    SplashActivity.companion.setInterstitial(p0);
                    Log.d(SplashActivity.this.getTag(), "splash interstitial loaded");
                }
            });
        }
    }

    /**
     * Wires the continue button, looked up through the view cache, to onContinueClick; the
     * button's visibility is handled by the reveal methods.
     */
    private final void setupContinueButton() {
        ((Button) findViewCached(ViewIds.btnCont)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SplashActivity.onContinueClick(SplashActivity.this, view);
            }
        });
    }

    private static final void onContinueClick(SplashActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.checkPrivacyAndProceed();
        // The splash-start flag is set right after checkPrivacyAndProceed returns, before its
        // delayed dialog or navigation runs.
        Common.INSTANCE.setSplashStart(true);
    }

    /**
     * Builds a non-cancelable dialog showing three of the four prices from loadBillingProducts;
     * the unlock-all price is not placed in it. Prices not yet loaded show blank text.
     */
    private final void showPremiumDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.premium_pro_dialog, null);
        Intrinsics.checkNotNullExpressionValue(dialogView, "factory.inflate(R.layout.premium_pro_dialog, null)");
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        Intrinsics.checkNotNullExpressionValue(alertDialog, "Builder(this).create()");
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        if (window != null) {
            // The rounded background drawable is applied only when the dialog has a window.
            window.setBackgroundDrawable(getDrawable(R.drawable.btn_white_solid_circular));
        }
        ((TextView) dialogView.findViewById(ViewIds.removeAdsPriceText)).setText(String.valueOf(this.removeAdsPrice));
        ((TextView) dialogView.findViewById(ViewIds.darkThemePriceText)).setText(String.valueOf(this.darkThemePrice));
        ((TextView) dialogView.findViewById(ViewIds.scheduledBackupPriceText)).setText(String.valueOf(this.scheduledBackupPrice));
        ((Button) dialogView.findViewById(ViewIds.buyPremiumButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SplashActivity.onPremiumClick(alertDialog, SplashActivity.this, view);
            }
        });
        ((Button) dialogView.findViewById(ViewIds.skipButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SplashActivity.onSkipClick(alertDialog, SplashActivity.this, view);
            }
        });
        alertDialog.show();
    }

    /**
     * Dismisses first, then shows the loaded ad with true as the second argument unless the exit
     * flag is set; otherwise it opens PremiumFeaturesActivity directly. Exceptions are printed and
     * swallowed, so a failure leaves the user on the splash screen with the dialog gone.
     */
    private static final void onPremiumClick(AlertDialog dialog, SplashActivity activity, View view) {
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        Intrinsics.checkNotNullParameter(activity, "activity");
        dialog.dismiss();
        try {
            if (activity.getAdMob().isAdLoaded() && !Common.INSTANCE.isExit()) {
                activity.getAdMob().showAd(activity, true);
            } else {
                activity.startActivity(new Intent(activity, PremiumFeaturesActivity.class));
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Same check as onPremiumClick, but it passes false to showAd and falls back to
     * openMainActivity; there is no exception handling here.
     */
    private static final void onSkipClick(AlertDialog dialog, SplashActivity activity, View view) {
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        Intrinsics.checkNotNullParameter(activity, "activity");
        dialog.dismiss();
        if (activity.getAdMob().isAdLoaded() && !Common.INSTANCE.isExit()) {
            activity.getAdMob().showAd(activity, false);
        } else {
            activity.openMainActivity();
        }
    }

    private final void checkPrivacyAndProceed() {
        // The stored value goes through String.valueOf, so only the exact text false shows the
        // dialog; a null preference becomes the text null and takes the else branch as if
        // accepted.
        if (Intrinsics.areEqual(String.valueOf(getPref().getPrivacyAccepted()), "false")) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.privacy_dialog, null);
            Intrinsics.checkNotNullExpressionValue(dialogView, "factory.inflate(R.layout.privacy_dialog, null)");
            final AlertDialog privacyDialog = new AlertDialog.Builder(this).create();
            Intrinsics.checkNotNullExpressionValue(privacyDialog, "Builder(this).create()");
            privacyDialog.setView(dialogView);
            privacyDialog.setCancelable(false);
            ((Button) dialogView.findViewById(ViewIds.acceptButton)).setText(getResources().getString(R.string.accept));
            Button button = (Button) dialogView.findViewById(ViewIds.acceptButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SplashActivity.onPrivacyAccepted(SplashActivity.this, privacyDialog, view);
                }
            });
            // The dialog appears 1 s later through a fresh DelayHelper rather than the shared one
            // from initComponents.
            new DelayHelper(this).postDelayed(1000L, new Function0() {
                @Override
                public final Object invoke() {
                    privacyDialog.show();
                    return Unit.INSTANCE;
                }
            });
        } else {
            // Non-first launches wait 100 ms, then choose between the premium dialog and
            // MainActivity.
            new DelayHelper(this).postDelayed(100L, new Function0() {
                @Override
                public final Object invoke() {
                    // Offer premium only when something is still locked and the device is online
                    if (!SplashActivity.this.getPref().isUnlockAllBought() && (!SplashActivity.this.getPref().isRemoveAdsBought() || !SplashActivity.this.getPref().isDarkThemeBought() || !SplashActivity.this.getPref().isScheduledBackupBought())
                            && (SplashActivity.this.getToast().isMobileConnected() || SplashActivity.this.getToast().isWifiConnected())) {
                        SplashActivity.this.showPremiumDialog();
                    } else {
                        // Reached offline, when unlock-all is bought, or when all three separate
                        // items are bought; for example, remove ads, dark theme and scheduled
                        // backup all bought without unlock-all lands here even when online.
                        SplashActivity.this.openMainActivity();
                    }
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Saves acceptance as the text true, which the string comparison in checkPrivacyAndProceed
     * then treats as accepted on later launches.
     */
    private static final void onPrivacyAccepted(SplashActivity activity, AlertDialog privacyDialog, View it) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(privacyDialog, "privacyDialog");
        try {
            activity.getPref().setPrivacyAccepted("true");
            privacyDialog.dismiss();
            Log.d(activity.tag, "appOpen is Loaded " + activity.getAdMob().isAdLoaded());
            // The first-click flag is true when no ad is loaded and navigation goes straight to
            // MainActivity, and false when showAd is about to run.
            common_ads.INSTANCE.setFirstClick(!activity.getAdMob().isAdLoaded());
            if (activity.getAdMob().isAdLoaded()) {
                activity.getAdMob().showAd(activity, false);
            } else {
                activity.openMainActivity();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Slides the view up from 200 pixels below its place to rest over 800 ms; the listener is
     * attached after start, and its callbacks only check their argument.
     */
    private final void animateViewIn(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 200.0f, 0.0f);
        animator.setDuration(800L);
        animator.start();
        Intrinsics.checkNotNullExpressionValue(animator, "ofFloat(view, View.TRANS…        start()\n        }");
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                Intrinsics.checkNotNullParameter(animation, "animation");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Intrinsics.checkNotNullParameter(animation, "animation");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                Intrinsics.checkNotNullParameter(animation, "animation");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Intrinsics.checkNotNullParameter(animation, "animation");
            }
        });
    }

    /**
     * Requires initComponents to have run, since getDelay throws while the shared DelayHelper is
     * unset.
     */
    private final void openMainActivity() {
        getDelay().postDelayed(0L, new Function0() {
            @Override
            public final Object invoke() {
                return SplashActivity.startMainActivity(SplashActivity.this);
            }
        });
    }

    /**
     * Starts MainActivity, then hides the continue button so it is gone if the user comes back;
     * the splash activity is not finished here. Any exception is printed and swallowed.
     */
    private static final Unit startMainActivity(SplashActivity activity) {
        try {
            Intent mainActivity = new Intent(activity, MainActivity.class);
            activity.startActivity(mainActivity);
            activity.findViewCached(ViewIds.btnCont).setVisibility(View.GONE);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return Unit.INSTANCE;
    }

    /**
     * Copies BillingManager's current product list into productDetails and derives the four price
     * strings from it; an empty list leaves the prices as they were.
     */
    private final void loadBillingProducts() {
        try {
            // The list is fetched twice, once for this log line and once for use below.
            Log.d("Prem", BillingManager.getInstance(this).getProductDetailsList().toString());
            List<ProductDetails> products = BillingManager.getInstance(this).getProductDetailsList();
            if (!products.isEmpty()) {
                for (ProductDetails productDetails : products) {
                    HashMap<String, ProductDetails> hashMap = this.productDetails;
                    String productId = productDetails.getProductId();
                    Intrinsics.checkNotNullExpressionValue(productId, "it.productId");
                    hashMap.put(productId, productDetails);
                }
                ProductDetails premDarkTheme = this.productDetails.get("com.zentarel.backup.restore.dark.theme");
                ProductDetails premUnlockAll = this.productDetails.get("com.zentarel.backup.restore.unlock.all");
                ProductDetails premSchedule = this.productDetails.get("com.zentarel.backup.restore.scheduled.backup");
                ProductDetails premRemoveAds = this.productDetails.get("com.zentarel.backup.restore.remove.ads");
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails4;
                // Each price goes null-safe through the product and its one-time offer; for
                // example, a product with no one-time offer yields null, which String.valueOf
                // turns into the text null rather than an empty string.
                this.unlockAllPrice = String.valueOf((premUnlockAll == null || (oneTimePurchaseOfferDetails4 = premUnlockAll.getOneTimePurchaseOfferDetails()) == null) ? null : oneTimePurchaseOfferDetails4.getFormattedPrice());
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails3;
                this.scheduledBackupPrice = String.valueOf((premSchedule == null || (oneTimePurchaseOfferDetails3 = premSchedule.getOneTimePurchaseOfferDetails()) == null) ? null : oneTimePurchaseOfferDetails3.getFormattedPrice());
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails2;
                this.darkThemePrice = String.valueOf((premDarkTheme == null || (oneTimePurchaseOfferDetails2 = premDarkTheme.getOneTimePurchaseOfferDetails()) == null) ? null : oneTimePurchaseOfferDetails2.getFormattedPrice());
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
                this.removeAdsPrice = String.valueOf((premRemoveAds == null || (oneTimePurchaseOfferDetails = premRemoveAds.getOneTimePurchaseOfferDetails()) == null) ? null : oneTimePurchaseOfferDetails.getFormattedPrice());
            }
        } catch (Exception e) {
            // Only the message is printed, and any price not yet assigned keeps its earlier value.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Schedules revealContinueButton 6000 ms from now on the shared DelayHelper, which must
     * already be set by initComponents.
     */
    private final void showContinueAfterDelay() {
        try {
            long displayTime = 6000;
            getDelay().postDelayed(displayTime, new Function0() {
                @Override
                public final Object invoke() {
                    return SplashActivity.revealContinueButton(SplashActivity.this);
                }
            });
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Hides the progress bar, shows the continue button and slides it in; the hidden bar is also
     * what makes onResume reveal the button again on later resumes.
     */
    private static final Unit revealContinueButton(SplashActivity activity) {
        activity.findViewCached(ViewIds.progressBar).setVisibility(View.GONE);
        activity.findViewCached(ViewIds.btnCont).setVisibility(View.VISIBLE);
        Button button = (Button) activity.findViewCached(ViewIds.btnCont);
        Intrinsics.checkNotNullExpressionValue(button, "btn_cont");
        activity.animateViewIn(button);
        return Unit.INSTANCE;
    }

    /**
     * Gives static access to the splash interstitial and to a show that happens once.
     */
    public static final class SplashCompanion {
        private SplashCompanion() {
        }

        public final InterstitialAd getInterstitial() {
            return SplashActivity.interstitialAd;
        }

        public final void setInterstitial(InterstitialAd ad) {
            SplashActivity.interstitialAd = ad;
        }

        /**
         * Shows the ad only on the call that brings the shared splash counter to 1; for example, 0
         * becomes 1 and the ad shows, while a later call making it 2 shows nothing. A null ad is
         * skipped, but that call still uses up the count.
         */
        public final void showSplashAd(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            common_ads.INSTANCE.setSplashCounter(common_ads.INSTANCE.getSplashCounter() + 1);
            if (common_ads.INSTANCE.getSplashCounter() == 1) {
                InterstitialAd it = getInterstitial();
                if (it != null) {
                    it.show(activity);
                }
            }
        }
    }

    /**
     * Takes the consent manager from the application context and asks it for consent at once;
     * onConsentGathered runs when that request completes.
     */
    private final void initConsentManager() {
        ConsentManager.Companion companion2 = ConsentManager.Companion;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        this.consentManager = companion2.getInstance(applicationContext);
        ConsentManager consentManager = this.consentManager;
        Intrinsics.checkNotNull(consentManager);
        consentManager.requestConsent(this, formError -> SplashActivity.onConsentGathered(SplashActivity.this, formError));
    }

    /**
     * Logs any form error as its code and message, then still initializes Mobile Ads whenever the
     * manager allows ad requests.
     */
    private static final void onConsentGathered(SplashActivity activity, FormError formError) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (formError != null) {
            String str = activity.tag;
            String format = String.format("%s: %s", Arrays.copyOf(new Object[]{Integer.valueOf(formError.getErrorCode()), formError.getMessage()}, 2));
            Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
            Log.w(str, format);
        }
        ConsentManager consentManager = activity.consentManager;
        Intrinsics.checkNotNull(consentManager);
        Log.d(activity.tag, String.valueOf(consentManager.canRequestAds()));
        ConsentManager it = activity.consentManager;
        Intrinsics.checkNotNull(it);
        // The second canRequestAds call decides whether initialization happens; the first one only
        // logs.
        if (it.canRequestAds()) {
            MobileAds.initialize(activity, initializationStatus -> SplashActivity.onAdsInitialized(initializationStatus));
        }
    }

    /**
     * The initialization status is ignored beyond the parameter check.
     */
    private static final void onAdsInitialized(InitializationStatus it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    private final void startConsentFlow() {
        // Consent is only requested when the device is online. Otherwise the determinate
        // progress timer runs, and the continue button appears when it finishes.
        if (getToast().isMobileConnected() || getToast().isWifiConnected()) {
            // Debug settings mark the geography as EEA, so on devices that the UMP SDK treats as
            // test devices the consent flow behaves as if inside the EEA.
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this).setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA).build();
            ConsentRequestParameters consentsParams = new ConsentRequestParameters.Builder().setConsentDebugSettings(debugSettings).build();
            // Stored in params so that getConsentParams can return it to the update request below.
            setParams(consentsParams);
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
            Intrinsics.checkNotNullExpressionValue(consentInformation, "getConsentInformation(this)");
            this.consentInformation = consentInformation;
            if (consentInformation == null) {
                Intrinsics.throwUninitializedPropertyAccessException("consentInformation");
                consentInformation = null;
            }
            // Success goes to onConsentInfoUpdated. A failure reveals the continue button after
            // the usual 6 s.
            consentInformation.requestConsentInfoUpdate(this, getConsentParams(),
                    () -> SplashActivity.onConsentInfoUpdated(SplashActivity.this),
                    formError -> SplashActivity.onConsentInfoUpdateFailed(SplashActivity.this, formError));
            return;
        }
        ((ProgressBar) findViewCached(ViewIds.progressBar)).setIndeterminate(false);
        final Ref.IntRef next = new Ref.IntRef();
        next.element = 0;
        // A 6000 ms timer ticking every 60 ms gives about 100 ticks; next reaches 60 about 3.6 s
        // in and triggers one billing load, and it cannot reach 120 before the timer ends.
        final CountDownTimer timer = new CountDownTimer(6000L, 60L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (++next.element % 60 == 0) {
                    SplashActivity.this.loadBillingProducts();
                }
                ((ProgressBar) SplashActivity.this.findViewCached(ViewIds.progressBar)).setProgress(next.element);
            }

            @Override
            public void onFinish() {
                // Unlike the online paths, the button is revealed as soon as the timer ends, with
                // no separate 6 s delay.
                SplashActivity.revealContinueButton(SplashActivity.this);
            }
        };
        timer.start();
    }

    /**
     * Branches on whether a consent form exists. If so, it loads the form and polls on a
     * background thread. If not, it runs the progress timer, a 4 s ad step and the 6 s reveal.
     */
    private static final void onConsentInfoUpdated(final SplashActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ConsentInformation consentInformation = activity.consentInformation;
        if (consentInformation == null) {
            Intrinsics.throwUninitializedPropertyAccessException("consentInformation");
            consentInformation = null;
        }
        if (consentInformation.isConsentFormAvailable()) {
            ProgressBar progressBar = (ProgressBar) activity.findViewCached(ViewIds.progressBar);
            Intrinsics.checkNotNull(progressBar);
            // The bar stays indeterminate while the form and polling run; onAdsReady switches it
            // back to determinate.
            progressBar.setIndeterminate(true);
            activity.requestConsentInfo();
            // Polling runs off the UI thread because waitForAdConsent sleeps in a loop.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    SplashActivity.waitForAdConsent(activity);
                }
            }).start();
            return;
        }
        ProgressBar progressBar2 = (ProgressBar) activity.findViewCached(ViewIds.progressBar);
        Intrinsics.checkNotNull(progressBar2);
        progressBar2.setIndeterminate(false);
        final Ref.IntRef next = new Ref.IntRef();
        // Starting at 20 means the billing load fires when next reaches 60, about 40 ticks or 2.4
        // s in, and the bar begins partly filled.
        next.element = 20;
        // onFinish does nothing here; the button comes from showContinueAfterDelay below.
        final CountDownTimer timer = new CountDownTimer(6000L, 60L) {
            @Override
            public void onFinish() {
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (++next.element % 60 == 0) {
                    activity.loadBillingProducts();
                }
                ((ProgressBar) activity.findViewCached(ViewIds.progressBar)).setProgress(next.element);
            }
        };
        timer.start();
        // After 4 s, starts an interstitial load. On a first launch with ads allowed it then asks
        // AdHelper to show an interstitial, and on later launches it only records the first-click
        // flag.
        new DelayHelper(activity).postDelayed(4000L, new Function0() {
            @Override
            public final Object invoke() {
                activity.loadInterstitial();
                if (Intrinsics.areEqual(String.valueOf(activity.getPref().getPrivacyAccepted()), "false")) {
                    ConsentManager consentManager = activity.consentManager;
                    Intrinsics.checkNotNull(consentManager);
                    if (consentManager.canRequestAds()) {
                        activity.getAdMob().showInterstitial(activity);
                    }
                } else {
                    common_ads.INSTANCE.setFirstClick(!activity.getAdMob().isAdLoaded());
                }
                return Unit.INSTANCE;
            }
        });
        // Reveals the button at 6 s, about when the progress timer ends.
        activity.showContinueAfterDelay();
    }

    // Polls every 100 ms until ads may be requested, then continues on the UI thread
    private static final void waitForAdConsent(final SplashActivity activity) {
        // Each pass increments progress, sleeps 100 ms and checks canRequestAds. Any thread
        // setting progress to -1, as onConsentFormLoadFailed does, makes the next pass return. An
        // interrupt is only printed, and the loop goes on.
        Intrinsics.checkNotNullParameter(activity, "activity");
        while (true) {
            int i = activity.progress;
            if (i != -1) {
                activity.progress = i + 1;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ConsentManager it = activity.consentManager;
                Intrinsics.checkNotNull(it);
                if (it.canRequestAds()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            SplashActivity.onAdsReady(activity);
                        }
                    });
                    // Set after posting, so onAdsReady is queued once for each run of this loop
                    // before it returns on the next pass.
                    activity.progress = -1;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Runs the ad step right away and again when its 6 s progress timer ends, so on a first launch
     * with consent showInterstitial is called twice; the button is revealed by
     * showContinueAfterDelay.
     */
    private static final void onAdsReady(final SplashActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.loadInterstitial();
        if (Intrinsics.areEqual(String.valueOf(activity.getPref().getPrivacyAccepted()), "false")) {
            ConsentManager consentManager = activity.consentManager;
            Intrinsics.checkNotNull(consentManager);
            if (consentManager.canRequestAds()) {
                activity.getAdMob().showInterstitial(activity);
            }
        } else {
            common_ads.INSTANCE.setFirstClick(!activity.getAdMob().isAdLoaded());
        }
        ProgressBar progressBar = (ProgressBar) activity.findViewCached(ViewIds.progressBar);
        Intrinsics.checkNotNull(progressBar);
        progressBar.setIndeterminate(false);
        final Ref.IntRef next = new Ref.IntRef();
        next.element = 0;
        // Same 6000 ms, 60 ms timer as the offline path, giving one billing load when next reaches
        // 60.
        final CountDownTimer timer = new CountDownTimer(6000L, 60L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (++next.element % 60 == 0) {
                    activity.loadBillingProducts();
                }
                ((ProgressBar) activity.findViewCached(ViewIds.progressBar)).setProgress(next.element);
            }

            @Override
            public void onFinish() {
                activity.loadInterstitial();
                if (Intrinsics.areEqual(String.valueOf(activity.getPref().getPrivacyAccepted()), "false")) {
                    ConsentManager consentManager1 = activity.consentManager;
                    Intrinsics.checkNotNull(consentManager1);
                    if (consentManager1.canRequestAds()) {
                        activity.getAdMob().showInterstitial(activity);
                    }
                } else {
                    common_ads.INSTANCE.setFirstClick(!activity.getAdMob().isAdLoaded());
                }
            }
        };
        timer.start();
        activity.showContinueAfterDelay();
    }

    /**
     * The error is ignored; the user still gets the continue button after 6 s, and no progress
     * timer runs on this path.
     */
    private static final void onConsentInfoUpdateFailed(SplashActivity activity, FormError formError) {
        activity.showContinueAfterDelay();
    }

    /**
     * Success goes to onConsentFormLoaded. A load failure ends the polling thread and reveals the
     * continue button after the usual 6 s.
     */
    private final void requestConsentInfo() {
        UserMessagingPlatform.loadConsentForm(this,
                consentForm -> SplashActivity.onConsentFormLoaded(SplashActivity.this, consentForm),
                formError -> SplashActivity.onConsentFormLoadFailed(SplashActivity.this, formError));
    }

    /**
     * Keeps the loaded form and shows it only while consent is REQUIRED; for any other status
     * nothing happens here, and the polling thread decides when to continue.
     */
    private static final void onConsentFormLoaded(final SplashActivity activity, ConsentForm it) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullExpressionValue(it, "it");
        activity.consentForm = it;
        ConsentInformation consentInformation = activity.consentInformation;
        ConsentForm consentForm = null;
        if (consentInformation == null) {
            Intrinsics.throwUninitializedPropertyAccessException("consentInformation");
            consentInformation = null;
        }
        // Consent is required, so the form is shown
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            ConsentForm consentForm2 = activity.consentForm;
            if (consentForm2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("consentForm");
            } else {
                consentForm = consentForm2;
            }
            // Dismissal leads to onConsentFormDismissed, which loads the form again.
            consentForm.show(activity, formError -> SplashActivity.onConsentFormDismissed(activity, formError));
        }
    }

    /**
     * Reloads the form after each dismissal; onConsentFormLoaded shows it again only if the status
     * is still REQUIRED, so the form keeps returning until consent is no longer required. The
     * status read here is discarded.
     */
    private static final void onConsentFormDismissed(SplashActivity activity, FormError formError) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ConsentInformation consentInformation = activity.consentInformation;
        if (consentInformation == null) {
            Intrinsics.throwUninitializedPropertyAccessException("consentInformation");
            consentInformation = null;
        }
        consentInformation.getConsentStatus();
        activity.requestConsentInfo();
    }

    /**
     * Stops the polling thread through the -1 flag and falls back to the 6 s reveal.
     */
    private static final void onConsentFormLoadFailed(SplashActivity activity, FormError formError) {
        activity.progress = -1;
        activity.showContinueAfterDelay();
    }

    /**
     * Creates the helpers whose getters throw while unset; NotificationHelper receives the
     * NetworkStatus made here, which replaces the one from onCreate.
     */
    private final void initComponents() {
        setToast(new NetworkStatus(this));
        setAdMob(new AdHelper(this));
        setPref(new PreferenceManager(this));
        setDelay(new DelayHelper(this));
        setTracker(new NotificationHelper(this, getToast()));
        try {
            // On API 28 and up, the status bar goes translucent and content may extend into
            // display cutouts on the short edges; errors are printed and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title-removal request comes after super.onCreate and before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        // The toast helper must exist before startConsentFlow, which calls isMobileConnected and
        // isWifiConnected at once. initComponents creates it again afterwards.
        setToast(new NetworkStatus(this));
        // The consent manager must be set before startConsentFlow. Every later canRequestAds call
        // goes through checkNotNull on it.
        initConsentManager();
        startConsentFlow();
        // Helpers made here are used by the callbacks that startConsentFlow schedules, through
        // getDelay, getPref and getAdMob.
        initComponents();
        setupContinueButton();
        findViewCached(ViewIds.animationView).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        // Hides the progress bar and the button when paused; the hidden bar is the signal onResume
        // checks.
        super.onPause();
        findViewCached(ViewIds.progressBar).setVisibility(View.GONE);
        findViewCached(ViewIds.btnCont).setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (requestCode == this.permissionRequestCode) {
                if ((grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    openAppSettings();
                }
            } else {
                getToast().showToast("Permission Not granted");
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Opens this app's details screen in system settings, using a package URI built from
     * getPackageName; failures are printed.
     */
    private final void openAppSettings() {
        try {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(i);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @Override
    protected void onResume() {
        // When the bar is gone, after a pause or an earlier reveal, the continue button is shown
        // again 1 s later; on the first resume the bar has not been hidden by this code, so
        // nothing is scheduled.
        super.onResume();
        if (findViewCached(ViewIds.progressBar).getVisibility() == View.GONE) {
            long displayTime = 1000;
            getDelay().postDelayed(displayTime, new Function0() {
                @Override
                public final Object invoke() {
                    return SplashActivity.revealContinueButtonOnResume(SplashActivity.this);
                }
            });
        }
    }

    /**
     * Same steps as revealContinueButton: hide the bar, show the button and slide it in.
     */
    private static final Unit revealContinueButtonOnResume(SplashActivity activity) {
        activity.findViewCached(ViewIds.progressBar).setVisibility(View.GONE);
        activity.findViewCached(ViewIds.btnCont).setVisibility(View.VISIBLE);
        Button button = (Button) activity.findViewCached(ViewIds.btnCont);
        Intrinsics.checkNotNullExpressionValue(button, "btn_cont");
        activity.animateViewIn(button);
        return Unit.INSTANCE;
    }

    public final String getTag() {
        return this.tag;
    }

    /**
     * Throws the lateinit error when called before the online branch of startConsentFlow has set
     * params.
     */
    public final ConsentRequestParameters getConsentParams() {
        ConsentRequestParameters consentRequestParameters = this.params;
        if (consentRequestParameters != null) {
            return consentRequestParameters;
        }
        Intrinsics.throwUninitializedPropertyAccessException("params");
        return null;
    }

    public final void setParams(ConsentRequestParameters consentRequestParameters) {
        Intrinsics.checkNotNullParameter(consentRequestParameters, "<set-?>");
        this.params = consentRequestParameters;
    }

    /**
     * Looks the ID up in viewCache first and falls back to findViewById. Only found views are
     * cached, so a missing ID returns null and is searched again on the next call. Callers cast
     * the result and call methods on it, so a missing view fails there.
     */
    public View findViewCached(int id) {
        Map<Integer, View> map = this.viewCache;
        View cachedView = map.get(Integer.valueOf(id));
        if (cachedView == null) {
            View findViewById = findViewById(id);
            if (findViewById != null) {
                map.put(Integer.valueOf(id), findViewById);
                cachedView = findViewById;
            } else {
                cachedView = null;
            }
        }
        return cachedView;
    }

    /**
     * Named toast but holds the NetworkStatus used for connectivity checks and showToast; throws
     * while unset.
     */
    public final NetworkStatus getToast() {
        NetworkStatus networkStatus = this.toast;
        if (networkStatus != null) {
            return networkStatus;
        }
        Intrinsics.throwUninitializedPropertyAccessException("toast");
        return null;
    }

    public final void setToast(NetworkStatus networkStatus) {
        Intrinsics.checkNotNullParameter(networkStatus, "<set-?>");
        this.toast = networkStatus;
    }

    public final AdHelper getAdMob() {
        AdHelper adHelper = this.adMob;
        if (adHelper != null) {
            return adHelper;
        }
        Intrinsics.throwUninitializedPropertyAccessException("adMob");
        return null;
    }

    public final void setAdMob(AdHelper adHelper) {
        Intrinsics.checkNotNullParameter(adHelper, "<set-?>");
        this.adMob = adHelper;
    }

    public final DelayHelper getDelay() {
        DelayHelper delayHelper = this.delay;
        if (delayHelper != null) {
            return delayHelper;
        }
        Intrinsics.throwUninitializedPropertyAccessException("delay");
        return null;
    }

    public final void setDelay(DelayHelper delayHelper) {
        Intrinsics.checkNotNullParameter(delayHelper, "<set-?>");
        this.delay = delayHelper;
    }

    public final PreferenceManager getPref() {
        PreferenceManager preferenceManager = this.pref;
        if (preferenceManager != null) {
            return preferenceManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("pref");
        return null;
    }

    public final void setPref(PreferenceManager preferenceManager) {
        Intrinsics.checkNotNullParameter(preferenceManager, "<set-?>");
        this.pref = preferenceManager;
    }

    public final void setTracker(NotificationHelper notificationHelper) {
        Intrinsics.checkNotNullParameter(notificationHelper, "<set-?>");
        this.tracker = notificationHelper;
    }

    @Override
    protected void attachBaseContext(Context base) {
        Intrinsics.checkNotNull(base);
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }
}
