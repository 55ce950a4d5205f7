/*
 * Robolectric tests drive the settings screen end to end. Each test builds a SettingsActivity
 * through settings(), clicks a row or radio, and drains the main looper with idle(). It then
 * checks started intents, saved preferences, dialogs, posted notifications or WorkManager jobs.
 * The static helpers open the language dialog and lay out its list so its rows exist as children,
 * find a row by its shown name, press-and-click a radio, and read view text; UnroutedScreensTest
 * reuses them by static import. State that outlives a test, the default night mode and the
 * WorkManager delegate installed by TestWork, is restored in reset() after each test.
 */
package com.zentarel.backup.restore.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import com.zentarel.backup.restore.R;
import com.zentarel.backup.restore.base.activity.MainActivity;
import com.zentarel.backup.restore.preferences.activity.HowToBackupActivity;
import com.zentarel.backup.restore.preferences.activity.HowToRestoreActivity;
import com.zentarel.backup.restore.premium.activity.PremiumFeaturesActivity;
import com.zentarel.backup.restore.settings.activity.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import prefs.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void reset() {
        // The dark-theme test changes the process-wide default night mode; without this, screens
        // built by later tests would start in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        // Drops any WorkManager instance a test installed with TestWork.init, so its jobs do not
        // show up in the next test.
        TestWork.reset();
    }

    @Test
    public void pickingALanguageSavesItAndTheScreensComeBackInIt() {
        SettingsActivity activity = settings();
        // Clicks the German row in the picker; idle() then runs whatever the click posted to the
        // main looper before the checks.
        row(openLanguages(activity), "Deutsche (German)").performClick();
        idle();

        assertEquals("Deutsche (German)", new PreferenceManager(activity).getLanguage());
        // Saving a language restarts the screen: the next started intent targets SettingsActivity
        // again, and the current instance finishes.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The restart intent builds a new screen whose strings resolve in the chosen locale; the
        // weekly radio now reads "Wöchentlich" and the language row shows the saved name.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, restart).setup();
        SettingsActivity again = screen.get();
        assertEquals("Wöchentlich", text(again, R.id.weeklyRadioButton));
        assertEquals("Deutsche (German)", text(again, R.id.changeLanguageText));
        // A different activity built afterwards also loads German text, so the locale applies
        // beyond the restarted screen.
        HowToBackupActivity howTo = Robolectric.buildActivity(HowToBackupActivity.class).setup().get();
        assertEquals("So stellen Sie wieder her", text(howTo, R.id.howToBackupRestoreLink));
        // a change the screen takes itself (as a resize within its size bucket) restarts it in place too
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        // next() reads the intent queued by this configuration change, because the language
        // restart's intent was already taken from the queue.
        assertEquals(SettingsActivity.class.getName(), next(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void searchNarrowsTheListOnSubmit() {
        RecyclerView list = openLanguages(settings());
        SearchView search = ((View) list.getParent()).findViewById(R.id.searchSearchView);
        // Passing true submits the query; the test checks that the list shrinks after a submit.
        search.setQuery("deutsch", true);
        // The filter result comes back asynchronously, so the test polls until one item remains.
        // It then lays the list out again so the filtered row becomes a child that row() can find.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        assertNotNull(row(list, "Deutsche (German)"));
    }

    @Test
    public void weeklySchedulesOneReminderWhoseRunPostsTheNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Installs the synchronous WorkManager before the screen exists, so the job scheduled by
        // the click is stored at once and runs on this thread.
        TestWork.init(context);
        SettingsActivity activity = settings();
        activity.findViewById(R.id.weeklyRadioButton).performClick();
        idle();

        // Reminder jobs are found by the ReminderWorkerClass tag. Exactly one must exist, and its
        // period, read from the stored WorkSpec, must be seven days.
        List<WorkInfo> reminders = TestWork.reminders(context);
        assertEquals(1, reminders.size());
        assertEquals(TimeUnit.DAYS.toMillis(7), TestWork.spec(context, reminders.get(0)).intervalDuration);
        // Work runs as soon as it is enqueued, so the reminder has already posted its notification
        // by this point.
        List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Contacts Backup", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent must lead to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // opening the screen again keeps that one job, and a new pick takes its place
        SettingsActivity again = settings();
        assertEquals(1, TestWork.reminders(context).size());
        again.findViewById(R.id.monthlyRadioButton).performClick();
        idle();
        reminders = TestWork.reminders(context);
        assertEquals(1, reminders.size());
        // The monthly pick is stored as 720 hours (30 × 24). It replaces the weekly job, so the
        // count stays at one.
        assertEquals(TimeUnit.HOURS.toMillis(720), TestWork.spec(context, reminders.get(0)).intervalDuration);
    }

    @Test
    public void darkNeedsThePremiumEntitlement() {
        Context context = RuntimeEnvironment.getApplication();
        // The theme choice is kept as the string "true" or "false" under ThemeState in the
        // themeDetails preferences file.
        SharedPreferences theme = context.getSharedPreferences("themeDetails", Context.MODE_PRIVATE);
        theme.edit().putString("ThemeState", "true").commit();
        // a saved dark theme checks the dark radio when the screen opens
        assertTrue(((RadioButton) settings().findViewById(R.id.darkThemeRadioButton)).isChecked());
        theme.edit().putString("ThemeState", "false").commit();
        // both open before the night mode changes, which recreates the open screens
        SettingsActivity free = settings();
        SettingsActivity bought = settings();

        // With no entitlement, the tap opens a premium prompt and changes nothing: ThemeState
        // stays "false" and night mode stays MODE_NIGHT_NO.
        tap(free, R.id.darkThemeRadioButton);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.itsAPremiumFeaturePlease), text(prompt.findViewById(R.id.deleteCautionInfoText)));
        assertEquals("false", theme.getString("ThemeState", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The prompt's confirm button leads to PremiumFeaturesActivity.
        prompt.findViewById(R.id.deletePhoneButton).performClick();
        assertEquals(PremiumFeaturesActivity.class.getName(), next(free));

        // setDarkTheme(true) records the entitlement only after "bought" was built, so that screen
        // must check it at tap time, not when it opens.
        new PreferenceManager(context).setDarkTheme(true);
        tap(bought, R.id.darkThemeRadioButton);
        assertEquals("true", theme.getString("ThemeState", ""));
        // With the entitlement, the choice is saved as "true" and night mode switches to
        // MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void rowsOpenTheirScreensAndTheHowToPagesOpenEachOther() {
        SettingsActivity activity = settings();
        // rows and screens are parallel arrays: the row at index i must start the screen at index
        // i.
        int[] rows = {R.id.premiumSettingsButton, R.id.howToBackupSettingsButton, R.id.howToRestoreSettingsButton,
                R.id.returnToMainFromSettings};
        Class<?>[] screens = {PremiumFeaturesActivity.class, HowToBackupActivity.class, HowToRestoreActivity.class,
                MainActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            idle();
            // next() takes the intent off the queue, so each pass sees only the intent its own
            // click started.
            assertEquals(screens[i].getName(), next(activity));
        }

        HowToBackupActivity backup = Robolectric.buildActivity(HowToBackupActivity.class).setup().get();
        backup.findViewById(R.id.howToBackupRestoreLink).performClick();
        Intent toRestore = shadowOf(backup).getNextStartedActivity();
        assertEquals(HowToRestoreActivity.class.getName(), toRestore.getComponent().getClassName());
        // The backup page opens the restore page with exactly FLAG_ACTIVITY_CLEAR_TOP and no other
        // flag bits.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, toRestore.getFlags());
        HowToRestoreActivity restore = Robolectric.buildActivity(HowToRestoreActivity.class, toRestore).setup().get();
        restore.findViewById(R.id.howToRestoreBackupLink).performClick();
        assertEquals(HowToBackupActivity.class.getName(), next(restore));
        restore.findViewById(R.id.howToRestoreBack).performClick();
        // The back control finishes the restore page rather than starting another screen.
        assertTrue(restore.isFinishing());
    }

    static SettingsActivity settings() {
        // setup() runs the activity through create, start and resume, so its views are inflated
        // and its listeners are attached.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the row, then lays the dialog's list out tall enough to hold every language. */
    static RecyclerView openLanguages(Activity activity) {
        activity.findViewById(R.id.languageSettingsButton).performClick();
        idle();
        // The latest dialog is the language picker that the click just opened.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerLanguages);
        layout(list);
        return list;
    }

    static void layout(RecyclerView list) {
        // An exact 1080 by 10000 pixel size lets the RecyclerView bind every language as a child.
        // With a normal height, off-screen rows would have no view and row() would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
    }

    static View row(RecyclerView list, String name) {
        // Scans only the attached children and compares the tv_Name text exactly. It returns null
        // when nothing matches, so a caller that clicks the result fails with
        // NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row.findViewById(R.id.tv_Name)))) {
                return row;
            }
        }
        return null;
    }

    /** A touch: the theme radios act only on a pressed button. */
    static void tap(Activity activity, int radioId) {
        // Setting the pressed state first makes the click look like a real touch to the screen's
        // listener.
        RadioButton radio = activity.findViewById(radioId);
        radio.setPressed(true);
        radio.performClick();
    }

    static String next(Activity activity) {
        // Takes the next started intent off the queue; if nothing was started, this throws
        // NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        // The cast requires the view to be a TextView.
        return ((TextView) view).getText().toString();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list filters on a worker thread and publishes on the main thread. */
    static void waitFor(BooleanSupplier condition) {
        // Polls up to 200 times, 10 ms apart, about two seconds in all. Each pass drains the main
        // looper so a published result gets applied. If the condition never turns true, the final
        // assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure instead of ignoring it.
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
