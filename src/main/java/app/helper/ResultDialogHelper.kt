/*
 * prepare() only calls dismissTransferDialog, so it has to run before the result dialog is shown,
 * not after.
 */
package app.helper

import android.content.Context
import app.transfer.dismissTransferDialog

/**
 * Readies the screen for a transfer result dialog: the transfer status dialog that was showing
 * while the file moved is closed, so the result is not shown underneath it.
 */
class ResultDialogHelper(private val context: Context) {
    fun prepare() = dismissTransferDialog()
}
