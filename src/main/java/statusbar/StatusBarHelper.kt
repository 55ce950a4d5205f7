package statusbar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zentarel.backup.restore.R

/** Gives the screen's status bar the app's dark primary colour. */
object StatusBarHelper {
    @JvmStatic
    fun applyStatusBar(activity: AppCompatActivity) {
        activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark)
    }
}
