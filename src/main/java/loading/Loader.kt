/*
 * A "please wait" dialog that wraps one AlertDialog. The dialog cannot be cancelled, so only
 * hide() closes it, and its message is replaced before each show.
 */
package loading

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zentarel.backup.restore.R

/** A modal "please wait" dialog with a message; hide() may be called from any thread. */
class Loader(private val context: Context, private val dialog: AlertDialog) {
    /**
     * Inflated once, without a parent, and reused for every message.
     */
    private val view = LayoutInflater.from(context).inflate(R.layout.loader_dialog, null)

    init {
        dialog.setView(view)
        dialog.setCancelable(false)
    }

    fun showMessage(message: String) {
        // The text is set before show, so a dialog that is already open only changes its message.
        view.findViewById<TextView>(R.id.loaderText).text = message
        dialog.show()
    }

    fun showDeleteMessage(message: String) = showMessage(message)

    fun hide() {
        dialog.dismiss()
    }
}
