/*
 * Robolectric tests cover the launch path and the home screen. startAndContinue starts the splash
 * with the launcher intent, advances the main-looper clock until Continue shows, and clicks it.
 * The tests then check the latest dialog and the next started screen. The outcome depends on state
 * set before that call: without privacy acceptance the privacy dialog appears; with acceptance and
 * a connected network a premium offer appears; with acceptance and no connection no dialog is
 * shown. setOnline replaces the connectivity manager's networks, and the helpers are public and
 * static for reuse.
 */
package com.zentarel.backup.restore.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import com.zentarel.backup.restore.R;
import com.zentarel.backup.restore.base.activity.MainActivity;
import com.zentarel.backup.restore.base.activity.SplashActivity;
import com.zentarel.backup.restore.premium.activity.PremiumFeaturesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

import prefs.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the splash as the launcher does, waits out its timers and taps Continue. */
    public static Activity startAndContinue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Looks up the launcher activity declared for this package and puts its class name on the
        // intent, so the splash starts with the intent a launcher would send.
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(context, launchers.get(0).activityInfo.name);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        assertNotNull(splash.findViewById(R.id.animationView));
        assertNotNull(splash.findViewById(R.id.progressBar));
        Button cont = splash.findViewById(R.id.btnCont);
        // Continue starts hidden and must be visible after 7000 ms of looper time.
        assertEquals(View.GONE, cont.getVisibility());
        idle(7000);
        assertEquals(View.VISIBLE, cont.getVisibility());
        cont.performClick();
        // Runs a further 1500 ms of looper time, so delayed work from the click finishes before
        // callers look for dialogs.
        idle(1500);
        return splash;
    }

    public static void idle(long ms) {
        // idleFor moves the looper clock forward and runs every task due in that span, so delayed
        // timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Leaves one Wi-Fi network, connected or not, where NetworkStatus looks. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears every existing network so exactly one remains afterwards.
        shadowOf(cm).clearAllNetworks();
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Adds network id 1 as Wi-Fi, subtype 0, marked available, with matching detailed and
        // coarse states, connected or disconnected.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    public static String startedScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, so a test can assert that no navigation happened.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstRunAsksPrivacyAndAcceptOpensHome() throws Exception {
        Activity splash = startAndContinue();
        Dialog privacy = ShadowDialog.getLatestDialog();
        Button accept = privacy.findViewById(R.id.acceptButton);
        assertEquals("Accept", accept.getText().toString());
        accept.performClick();
        idle(100);
        // Accepting stores privacy acceptance as the string "true" and then opens MainActivity.
        assertEquals("true", new PreferenceManager(context).getPrivacyAccepted());
        assertEquals(MainActivity.class.getName(), startedScreen(splash));
    }

    @Test
    public void laterRunOffersPremiumWithBillingPrices() throws Exception {
        new PreferenceManager(context).setPrivacyAccepted("true");
        setOnline(true);
        Activity splash = startAndContinue();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The offer must show $2.99 in the remove-ads price text and $1.99 in both the dark-theme
        // and scheduled-backup price texts.
        assertEquals("$2.99", ((TextView) offer.findViewById(R.id.removeAdsPriceText)).getText().toString());
        assertEquals("$1.99", ((TextView) offer.findViewById(R.id.darkThemePriceText)).getText().toString());
        assertEquals("$1.99", ((TextView) offer.findViewById(R.id.scheduledBackupPriceText)).getText().toString());
        offer.findViewById(R.id.skipButton).performClick();
        idle(100);
        assertEquals(MainActivity.class.getName(), startedScreen(splash));

        // A second launch in the same test shows the offer again. Its buy button must start
        // PremiumFeaturesActivity with no idle, so during the click itself.
        splash = startAndContinue();
        ShadowDialog.getLatestDialog().findViewById(R.id.buyPremiumButton).performClick();
        assertEquals(PremiumFeaturesActivity.class.getName(), startedScreen(splash));
    }

    @Test
    public void offlineContinueGoesStraightHome() throws Exception {
        new PreferenceManager(context).setPrivacyAccepted("true");
        setOnline(false);
        Activity splash = startAndContinue();
        // A null latest dialog means no dialog was shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), startedScreen(splash));
    }

    @Test
    public void homeEntriesStartTheirScreens() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] entries = {R.id.backupEntry, R.id.restoreEntry, R.id.receiveEntry, R.id.settingsEntry};
        // The target classes are compared by name; entries and screens are parallel arrays,
        // matched by index.
        String[] screens = {"com.zentarel.backup.restore.backup.activity.BackupActivity",
                "com.zentarel.backup.restore.restore.base.activity.RestoreActivity",
                "com.zentarel.backup.restore.ReceiverActivity",
                "com.zentarel.backup.restore.settings.activity.SettingsActivity"};
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            assertEquals(screens[i], startedScreen(home));
        }
    }
}
