/*
 * Robolectric tests build screens from explicit intents and check what their clicks do. They cover
 * PreferencesActivity's reminder radios, share and language rows, RemoveRestrictionsActivity's
 * system-settings buttons, and ScheduledStatusActivity's notification permission request. The
 * tests reuse SettingsActivityTest's helpers and TestWork. The preferences test installs TestWork
 * first so reminder jobs can be counted, and reset() removes it after each test.
 */
package com.zentarel.backup.restore.settings;

import static com.zentarel.backup.restore.settings.SettingsActivityTest.idle;
import static com.zentarel.backup.restore.settings.SettingsActivityTest.next;
import static com.zentarel.backup.restore.settings.SettingsActivityTest.openLanguages;
import static com.zentarel.backup.restore.settings.SettingsActivityTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.RadioButton;


import com.zentarel.backup.restore.R;
import com.zentarel.backup.restore.RemoveRestrictionsActivity;
import com.zentarel.backup.restore.base.common.Common;
import com.zentarel.backup.restore.preferences.activity.PreferencesActivity;
import com.zentarel.backup.restore.scheduled.activity.ScheduledStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import prefs.PreferenceManager;

/** The screens nothing routes to, each started by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class UnroutedScreensTest {
    /**
     * The test application also serves as the context for intents, preferences, permission grants
     * and WorkManager lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // Removes the WorkManager delegate the preferences test installed, so it does not carry
        // into later tests.
        TestWork.reset();
    }

    @Test
    public void preferencesSavesReminderAndLanguageAndSharesTheApp() throws Exception {
        TestWork.init(app);
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(app, PreferencesActivity.class)).setup().get();

        // without the notification permission the pick is undone and the permission asked for
        activity.findViewById(R.id.monthlyRadioButton).performClick();
        // The monthly click is undone, leaving weekly checked. No idle() follows, so this happens
        // during the click itself.
        assertTrue(((RadioButton) activity.findViewById(R.id.weeklyRadioButton)).isChecked());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // No reminder job exists while the permission is missing.
        assertEquals(0, TestWork.reminders(app).size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.findViewById(R.id.monthlyRadioButton).performClick();
        // Once granted, the same click schedules a job right away, with a 720-hour period.
        assertEquals(TimeUnit.HOURS.toMillis(720), TestWork.spec(app, TestWork.reminders(app).get(0)).intervalDuration);
        // loadReminderInterval copies the saved interval into Common.INSTANCE, where it reads back
        // as the string "720".
        new PreferenceManager(app).loadReminderInterval();
        assertEquals("720", Common.INSTANCE.getRepeatInterval());
        // opening the screen again keeps that one job, and a new pick takes its place
        PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(app, PreferencesActivity.class)).setup().get();
        assertEquals(1, TestWork.reminders(app).size());
        again.findViewById(R.id.weeklyRadioButton).performClick();
        assertEquals(1, TestWork.reminders(app).size());
        // The weekly pick replaces the monthly job with one whose period is 168 hours (7 × 24).
        assertEquals(TimeUnit.HOURS.toMillis(168), TestWork.spec(app, TestWork.reminders(app).get(0)).intervalDuration);

        activity.findViewById(R.id.shareSettingsButton).performClick();
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share is wrapped in a chooser; the wrapped intent's text must contain the app's package
        // name.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .contains(app.getPackageName()));

        // Picking a language here saves the shown name and writes the code "it" under "local" in
        // the local_pref file. It then restarts PreferencesActivity.
        row(openLanguages(activity), "Italiano (Italian)").performClick();
        idle();
        assertEquals("Italiano (Italian)", new PreferenceManager(app).getLanguage());
        assertEquals("it", app.getSharedPreferences("local_pref", 0).getString("local", ""));
        assertEquals(PreferencesActivity.class.getName(), next(activity));
    }

    @Test
    public void removeRestrictionsButtonsOpenTheirSystemPages() {
        RemoveRestrictionsActivity activity = Robolectric.buildActivity(RemoveRestrictionsActivity.class,
                new Intent(app, RemoveRestrictionsActivity.class)).setup().get();
        // Two of the pages are expected to carry this package: URI, which points them at this app.
        String own = "package:" + app.getPackageName();

        activity.findViewById(R.id.btnGrantAllowRunInBackground).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(own, details.getDataString());

        activity.findViewById(R.id.btnGrantOverlay).performClick();
        // The overlay page is started for a result, so it is read from the for-result queue and
        // not from getNextStartedActivity.
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(own, overlay.intent.getDataString());

        activity.findViewById(R.id.btnGrantBatteryOptimization).performClick();
        // Only the action is checked for the battery page; no data URI is expected.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scheduledStatusAsksForNotificationsAndToastsTheGrant() {
        ScheduledStatusActivity activity = Robolectric.buildActivity(ScheduledStatusActivity.class,
                new Intent(app, ScheduledStatusActivity.class)).setup().get();
        // Just opening the screen requests the notification permission, with no click needed.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Grants the permission, then delivers the result with the same request code. The screen
        // responds with the "permission granted" toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("permission granted", ShadowToast.getTextOfLatestToast());
    }
}
