/*
 * Checks the premium screen's purchases through BillingClient: the shown prices, an unpaid
 * purchase, one paid item and the unlock-all bundle. Each test gets a screen built and resumed
 * through controller, and buyAndPay taps a buy button, completes the pending purchase, closes the
 * success dialog and pauses and resumes the screen. pref reads the entitlements the screen stored,
 * and SplashTest's helpers idle the looper, start the splash and report which screen was started.
 */
package com.zentarel.backup.restore.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;
import com.zentarel.backup.restore.R;
import com.zentarel.backup.restore.base.activity.MainActivity;
import com.zentarel.backup.restore.premium.activity.PremiumFeaturesActivity;
import com.zentarel.backup.restore.splash.SplashTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prefs.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceManager pref = new PreferenceManager(context);
    /**
     * Built in a field, so JUnit's new instance per test method gives each test a fresh screen.
     */
    private final ActivityController<PremiumFeaturesActivity> controller = Robolectric.buildActivity(PremiumFeaturesActivity.class).setup();
    private final Activity premium = controller.get();

    private String text(int id) {
        return ((TextView) premium.findViewById(id)).getText().toString();
    }

    /**
     * Taps a buy button and pays through the test's own call to the billing stand-in; closing the success
     * dialog and resuming the screen is the return from Play's purchase sheet.
     */
    private void buyAndPay(int buttonId) {
        premium.findViewById(buttonId).performClick();
        // Pays for the purchase the tap started; without this call the purchase stays unpaid, as
        // the unpaid test shows.
        BillingClient.completePendingPurchase();
        SplashTest.idle(100);
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals("Purchased successfully", ((TextView) success.findViewById(R.id.tvMessage)).getText().toString());
        success.findViewById(R.id.backPress).performClick();
        controller.pause().resume();
    }

    @Test
    public void showsTheCataloguePricesAndDiscountAndClosesHome() {
        assertEquals("$2.99", text(R.id.removeAdsPrice));
        assertEquals("$1.99", text(R.id.darkThemePrice));
        assertEquals("$1.99", text(R.id.scheduledPrice));
        assertEquals("$4.99", text(R.id.upgradeNow));
        assertEquals("39 %", text(R.id.offPercent));
        premium.findViewById(R.id.close).performClick();
        SplashTest.idle(100);
        // Close leads home to MainActivity.
        assertEquals(MainActivity.class.getName(), SplashTest.startedScreen(premium));
    }

    @Test
    public void unpaidBuyStoresNothingAndShowsTheError() {
        premium.findViewById(R.id.darkThemeBuy).performClick();
        SplashTest.idle(100);
        // Unpaid, the toast shows the number of the USER_CANCELED response code, and nothing is
        // stored.
        assertEquals(String.valueOf(BillingClient.BillingResponseCode.USER_CANCELED), ShadowToast.getTextOfLatestToast());
        assertFalse(pref.isDarkThemeBought());
        // The button stays enabled, so the item can be bought again.
        assertTrue(premium.findViewById(R.id.darkThemeBuy).isEnabled());
    }

    @Test
    public void paidPurchaseStoresItsEntitlementOnly() {
        buyAndPay(R.id.darkThemeBuy);
        assertTrue(pref.isDarkThemeBought());
        // Buying one item stores only its entitlement and leaves the other buttons enabled.
        assertFalse(pref.isRemoveAdsBought() || pref.isUnlockAllBought());
        Button darkTheme = premium.findViewById(R.id.darkThemeBuy);
        assertEquals("Bought", darkTheme.getText().toString());
        assertFalse(darkTheme.isEnabled());
        assertTrue(premium.findViewById(R.id.removeAdsBuy1).isEnabled());
    }

    @Test
    public void unlockAllBuysAllFourAndTheSplashNoLongerOffers() throws Exception {
        buyAndPay(R.id.upgradeNow);
        // Unlock-all alone stores all four entitlements.
        assertTrue(pref.isUnlockAllBought() && pref.isRemoveAdsBought() && pref.isDarkThemeBought() && pref.isScheduledBackupBought());
        for (int id : new int[] {R.id.upgradeNow, R.id.removeAdsBuy1, R.id.darkThemeBuy, R.id.scheduledBackupBuy}) {
            assertEquals("Bought", text(id));
            assertFalse(premium.findViewById(id).isEnabled());
        }
        // With privacy accepted and online, the splash continues; with everything bought, no
        // dialog is left showing and it opens home.
        pref.setPrivacyAccepted("true");
        SplashTest.setOnline(true);
        Activity splash = SplashTest.startAndContinue();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class.getName(), SplashTest.startedScreen(splash));
    }
}
