/*
 * Opens a share sheet for the app's store link and reports whether the "unlock all" purchase is
 * recorded.
 */
package helpers

import android.content.Context
import android.content.Intent
import com.zentarel.backup.restore.R
import prefs.PreferenceManager

object AppHelper {
    /** Opens the system share sheet with the text and the app's store link. */
    fun shareApp(context: Context, text: String) {
        // Built from packageName, so the link follows whatever application id is installed.
        val link = "https://play.google.com/store/apps/details?id=" + context.packageName
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, (text + "\n" + link).trim())
        context.startActivity(Intent.createChooser(send, context.getString(R.string.settingsShare)))
    }

    /** A premium user is one who bought "unlock all". */
    fun isPremium(context: Context): Boolean = PreferenceManager(context).isUnlockAllBought()
}
