package prefs

import android.content.Context
import android.content.SharedPreferences
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common

/** The app's one preference store: privacy consent, bought entitlements, language, theme and reminder. */
class PreferenceManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    /** Where the Drive clients send their calls: Google's service unless the setting names another. */
    fun driveRootUrl(): String = prefs.getString("drive_root_url", "https://www.googleapis.com/")!!

    // --- privacy and entitlements (splash, premium) ---

    // "false" until the user accepts the privacy policy on the splash
    fun getPrivacyAccepted(): String = prefs.getString("privacy_accepted", "false").toString()

    fun setPrivacyAccepted(value: String) = prefs.edit().putString("privacy_accepted", value).apply()

    fun isRemoveAdsBought(): Boolean = prefs.getBoolean("remove_ads", false)

    fun setRemoveAds(value: Boolean) = prefs.edit().putBoolean("remove_ads", value).apply()

    fun isDarkThemeBought(): Boolean = prefs.getBoolean("dark_theme", false)

    fun setDarkTheme(value: Boolean) = prefs.edit().putBoolean("dark_theme", value).apply()

    fun isScheduledBackupBought(): Boolean = prefs.getBoolean("scheduled_backup", false)

    fun setScheduledBackup(value: Boolean) = prefs.edit().putBoolean("scheduled_backup", value).apply()

    fun isUnlockAllBought(): Boolean = prefs.getBoolean("unlock_all", false)

    fun setUnlockAll(value: Boolean) = prefs.edit().putBoolean("unlock_all", value).apply()

    // --- settings (language, theme, reminder) ---
    // The settings screens read the theme back from "themeDetails"/"ThemeState" themselves.
    private val themePrefs: SharedPreferences =
        context.getSharedPreferences("themeDetails", Context.MODE_PRIVATE)

    /** The display name of the chosen language, as the language list shows it. */
    fun getLanguage(): String? = prefs.getString("language", "English")

    fun saveLanguage(language: String) {
        prefs.edit().putString("language", language).apply()
    }

    /** "true" for the dark theme, "false" for the light one. */
    fun saveThemeState(state: String) {
        themePrefs.edit().putString("ThemeState", state).apply()
    }

    /** Loads the saved reminder interval in hours into Common.repeatInterval (null if none was saved). */
    fun loadReminderInterval() {
        Common.repeatInterval = prefs.getString("reminder_hours", null)
    }

    /** Keeps the id of the enqueued reminder work with its interval in hours. */
    fun saveBackupSchedule(workId: String, hours: String) {
        prefs.edit().putString("reminder_work_id", workId).putString("reminder_hours", hours).apply()
    }
}
