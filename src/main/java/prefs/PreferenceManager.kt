package prefs

import android.content.Context
import android.content.SharedPreferences

/** The app's one preference store: privacy consent, bought entitlements, language, theme and reminder. */
class PreferenceManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    // --- privacy and entitlements (splash, premium) ---

    // --- settings (language, theme, reminder) ---
}
