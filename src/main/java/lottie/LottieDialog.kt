package lottie

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.annotation.RawRes
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.zentarel.backup.restore.R

/** A result dialog: a Lottie animation, a title, a message and an OK button. */
class LottieDialog(private val context: Context) {

    fun show(title: String, message: String, cancelable: Boolean, onAction: () -> Unit, @RawRes animation: Int) =
        showWithCallback(title, message, cancelable, dismissCallback = {}, successCallback = onAction, animation)

    /** OK dismisses the dialog and runs successCallback; any dismissal runs dismissCallback. */
    fun showWithCallback(
        title: String,
        message: String,
        cancelable: Boolean,
        dismissCallback: () -> Unit,
        successCallback: () -> Unit,
        @RawRes animation: Int
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.lottie_dialog, null)
        val dialog = AlertDialog.Builder(context).create()
        dialog.setView(view)
        dialog.setCancelable(cancelable)
        dialog.window?.setBackgroundDrawableResource(R.drawable.rounded_corner_bg)
        view.findViewById<LottieAnimationView>(R.id.lottieAnimation).apply {
            setAnimation(animation)
            playAnimation()
        }
        view.findViewById<TextView>(R.id.lottieTitle).text = title
        view.findViewById<TextView>(R.id.lottieMessage).text = message
        view.findViewById<Button>(R.id.lottieButton).setOnClickListener {
            dialog.dismiss()
            successCallback()
        }
        dialog.setOnDismissListener { dismissCallback() }
        dialog.show()
    }
}
