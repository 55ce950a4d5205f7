/*
 * Reuses the one AlertDialog it is given. Each call resets the title, message, OK button and
 * dismiss listener before showing the dialog.
 */
package dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** The screens' message-dialog helper: the Drive page shows its sign-in result through it. */
class DialogHelper(private val context: Context, private val dialog: AlertDialog) {
    /** A titled message with an OK button (the Drive page's sign-in result); onDismiss runs when it closes. */
    fun showMessage(title: String, message: String, onDismiss: () -> Unit) {
        dialog.setTitle(title)
        dialog.setMessage(message)
        // The OK handler is empty, and an AlertDialog button dismisses by default, which then
        // fires onDismiss.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(com.zentarel.backup.restore.R.string.ok)) { _, _ -> }
        // Replaced on every call, so only the most recent onDismiss runs.
        dialog.setOnDismissListener { onDismiss() }
        dialog.show()
    }
}
