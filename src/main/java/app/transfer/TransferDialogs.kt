/*
 * Builds three Android dialogs, each with a transparent window background: a status dialog with a
 * looping Lottie animation, a yes/no confirmation dialog, and a result dialog that switches
 * between receiving and sending layouts. None of them can be cancelled. The status dialog lives in
 * one file-level slot, and the confirmation and result dialogs share another. Each show call
 * overwrites its slot without dismissing the previous dialog. dismissTransferDialog acts on
 * whatever status dialog was stored last.
 */
package app.transfer

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.helper.ResultDialogHelper
import com.airbnb.lottie.LottieAnimationView
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Button handlers read this slot at click time, so they dismiss whichever confirmation or result
 * dialog was stored most recently. Calling either getter before its setter has run throws
 * UninitializedPropertyAccessException.
 */
private lateinit var dialogMain: AlertDialog
private lateinit var transferDialog: AlertDialog

fun getDialogMain(): AlertDialog = dialogMain
fun getTransferDialog(): AlertDialog = transferDialog

fun setDialogMain(dialog: AlertDialog) { dialogMain = dialog }
fun setTransferDialog(dialog: AlertDialog) { transferDialog = dialog }

/**
 * Transfer Status Dialog (Loading Animation)
 */
fun Context.showTransferStatusDialog(title: String, animationRes: Int) {
    val dialogView = LayoutInflater.from(this).inflate(R.layout.transfer_status_dialog, null)

    // Replaces the stored status dialog, so a dialog shown earlier stays on screen but can no
    // longer be reached through dismissTransferDialog.
    setTransferDialog(AlertDialog.Builder(this).create())
    getTransferDialog().setView(dialogView)
    getTransferDialog().setCancelable(false)

    // The transparent background leaves only the inflated layout's own drawing visible, without
    // the default dialog panel behind it.
    getTransferDialog().window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    val textTitle = dialogView.findViewById<TextView>(R.id.tv_TitleTransfer)
    val lottieTransfer = dialogView.findViewById<LottieAnimationView>(R.id.lottie_transfer)

    textTitle.text = title
    lottieTransfer.setAnimation(animationRes)
    // The animation loops until dismissTransferDialog runs, because setCancelable(false) blocks
    // back-press and outside-touch dismissal.
    lottieTransfer.loop(true)
    lottieTransfer.playAnimation()

    getTransferDialog().show()
}

fun dismissTransferDialog() {
    try {
        getTransferDialog().dismiss()
    } catch (e: Exception) {
        System.out.println(e.toString())
    }
}

/**
 * Request Confirmation Dialog
 */
fun Context.showRequestConfirmationDialog(title: String, callbacks: () -> Unit) {
    val dialogView = LayoutInflater.from(this).inflate(R.layout.request_confirmation_dialog, null)

    setDialogMain(AlertDialog.Builder(this).create())
    getDialogMain().setView(dialogView)
    getDialogMain().setCancelable(false)

    getDialogMain().window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    val textTitle = dialogView.findViewById<TextView>(R.id.tv_TitleRequest)
    val btnNo = dialogView.findViewById<Button>(R.id.btn_request_no)
    val btnYes = dialogView.findViewById<Button>(R.id.btn_request_yes)

    textTitle.text = title

    getDialogMain().setOnDismissListener {}
    // The caller's action runs before dismissal; the No button only dismisses and runs no
    // callback.
    btnYes.setOnClickListener {
        callbacks.invoke()
        getDialogMain().dismiss()
    }
    btnNo.setOnClickListener { getDialogMain().dismiss() }

    getDialogMain().show()
}

/**
 * Transfer Result Dialog
 */
fun Context.showTransferResultDialog(
    title: String,
    desc: String,
    isReceiving: Boolean,
    onView: () -> Unit,
    onOkTransfer: () -> Unit,
    onRestore: () -> Unit
) {
    val dialogView = LayoutInflater.from(this).inflate(R.layout.transfer_result_dialog, null)

    setDialogMain(AlertDialog.Builder(this).create())
    getDialogMain().setView(dialogView)
    getDialogMain().setCancelable(false)

    getDialogMain().window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    val resultDescriptionText = dialogView.findViewById<TextView>(R.id.doneDescription)
    val fileLocationText = dialogView.findViewById<TextView>(R.id.fileLocation)
    val fileNameText = dialogView.findViewById<TextView>(R.id.fileName)

    val okTransferButton = dialogView.findViewById<TextView>(R.id.btn_doneOkTransfer)
    val okButton = dialogView.findViewById<TextView>(R.id.btn_doneOk)
    val viewButton = dialogView.findViewById<TextView>(R.id.btn_doneView)
    val transferLayout = dialogView.findViewById<LinearLayout>(R.id.transferLayout)
    val receivingLayout = dialogView.findViewById<LinearLayout>(R.id.receivingLayout)

    val restoreAutoButton = dialogView.findViewById<TextView>(R.id.btn_doneRestore)

    // For example, isReceiving=true makes fileLocation and receivingLayout visible and hides
    // fileName and transferLayout; false does the reverse.
    fileLocationText.visibility = if (isReceiving) View.VISIBLE else View.GONE
    fileNameText.visibility = if (isReceiving) View.GONE else View.VISIBLE

    if (isReceiving) {
        receivingLayout.visibility = View.VISIBLE
        transferLayout.visibility = View.GONE
    } else {
        transferLayout.visibility = View.VISIBLE
        receivingLayout.visibility = View.GONE
    }

    resultDescriptionText.text = desc

    ResultDialogHelper(this).prepare()
    // Dispatchers.Main posts this block rather than running it inline, so the location text is
    // read from Common after this function, including prepare(), has returned.
    CoroutineScope(Dispatchers.Main).launch {
        fileLocationText.text = "Location: ${Common.selectedLocalStorageLastPathUri}/${common_backup.currentFileName}"
    }
    // The file name is assigned even when the receiving layout hides this view.
    fileNameText.text = "${Common.generatedBackupFileName}"

    getDialogMain().setOnDismissListener { }

    // This button and okTransferButton both invoke onOkTransfer, each before dismissing the
    // dialog.
    okButton.setOnClickListener {
        onOkTransfer.invoke()
        getDialogMain().dismiss()
    }

    okTransferButton.setOnClickListener {
        onOkTransfer.invoke()
        getDialogMain().dismiss()
    }

    viewButton.setOnClickListener {
        onView.invoke()
        getDialogMain().dismiss()
    }

    restoreAutoButton.setOnClickListener {
        onRestore.invoke()
        getDialogMain().dismiss()
    }

    getDialogMain().show()
}
