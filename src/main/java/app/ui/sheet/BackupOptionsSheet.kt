/*
 * Shows a bottom sheet of actions for the current backup file: restore, contacts, transfer and
 * delete. onCreateView inflates the layout and registers a show listener that wires the buttons
 * once the dialog's sheet view exists. Each action stores an event type string in common_backup,
 * hides the sheet and calls callbackListener.onActionSelected. Dismissing the dialog resets the
 * event type to an empty string. Views are looked up through a cache that onDestroyView empties.
 */
package app.ui.sheet

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import listener.LanguageChangeListener
import app.network.NetworkStatus
import ids.ViewIds
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.zentarel.backup.restore.contacts.activity.ContactsListActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BackupOptionsSheet(private val callbackListener: LanguageChangeListener) : BottomSheetDialogFragment(),
    LanguageChangeListener {
    /**
     * Maps view ids to views found under the root view; only lookups that succeed are stored.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Set only inside the show listener, so dismissSheet throws
     * UninitializedPropertyAccessException if it is called before the dialog has been shown.
     */
    lateinit var bottomSheet: View
    lateinit var networkStatus: NetworkStatus

    override fun getTheme(): Int {
        return R.style.AppBottomSheetDialogTheme
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Peek height is 88% of the screen height; for example, a 2000 px display gives (2000 *
        // 0.88).toInt() = 1760.
        val sheetViewHeight = (requireActivity().resources.displayMetrics.heightPixels * 0.88).toInt()
        networkStatus = NetworkStatus(requireContext())

        // The buttons are wired here rather than directly, because design_bottom_sheet and the
        // inflated children can be found only after the dialog is shown.
        dialog?.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            bottomSheet = d.findViewById(R.id.design_bottom_sheet)!!
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.setPeekHeight(sheetViewHeight)
            // Runs the fragment's own dismiss handling first, then clears the event type so that a
            // later choice starts from an empty value.
            d.setOnDismissListener {
                super.onDismiss(it)
                common_backup.setBt_eventType("")
            }
            findCachedView<ImageView>(ViewIds.closeButton)!!.setOnClickListener {
                dismissSheet()
            }
            findCachedView<LinearLayout>(ViewIds.restoreOption)!!.setOnClickListener {
                // The event type is set before the callback, so the listener can read "Restore"
                // when it is notified.
                common_backup.setBt_eventType("Restore")

                callbackListener.onActionSelected()

                dismissSheet()

            }

            findCachedView<LinearLayout>(ViewIds.contactsOption)!!.setOnClickListener {
                // The sheet is hidden before either branch runs, so both paths leave the sheet
                // closed.
                dismissSheet()
                // A Drive row has no file until its page downloads the backup, which then opens the list
                if (Common.isGoogleFile()) {
                    common_backup.setBt_eventType("Contacts")
                    callbackListener.onActionSelected()
                    return@setOnClickListener
                }
                val intent = Intent(
                    requireContext(),
                    ContactsListActivity::class.java
                )
                requireContext().startActivity(intent)
            }

            findCachedView<LinearLayout>(ViewIds.transferOption)!!.setOnClickListener {
                common_backup.setBt_eventType("Transfer")
                dismissSheet()
                callbackListener.onActionSelected()

            }

            findCachedView<LinearLayout>(ViewIds.deleteOption)!!.setOnClickListener {
                showDeleteConfirmation()
            }
        }
        return inflater.inflate(R.layout.bottom_sheet, container, false)
    }

    private fun dismissSheet() {
        // Hiding the sheet through its behavior lets the sheet animate out instead of the dialog
        // being dismissed at once.
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    private fun showDeleteConfirmation() {
        val view: View = LayoutInflater.from(context).inflate(
            R.layout.delete_confirmation_dialog,
            null
        )
        val builder = AlertDialog.Builder(requireContext())
        val dialog = builder.create()
        dialog.setView(view)
        dialog.setCancelable(false)
        val window: Window = dialog.window!!
        window.setBackgroundDrawableResource(R.drawable.rounded_corner_bg)

        // The message follows the storage kind of the current file; if none of the three checks
        // matches, the layout's default text stays.
        if (Common.isLocalFile()) {
            view.findViewById<TextView>(ViewIds.confirmationText).text =
                resources.getString(R.string.confirmDeleteLocalFile)
        } else if (Common.isGoogleFile()) {
            view.findViewById<TextView>(ViewIds.confirmationText).text =
                resources.getString(R.string.confirmDeleteGoogleFile)
        } else if (Common.isDropboxFile()) {
            view.findViewById<TextView>(ViewIds.confirmationText).text =
                resources.getString(R.string.confirmDeleteDropboxFile)
        }

        // This fires after both Delete and Cancel, so the callback runs in either case; only
        // Delete sets an event type first.
        dialog.setOnDismissListener {
           callbackListener.onActionSelected()
       }

        val btnDelete = view.findViewById<Button>(ViewIds.deleteButton)
        btnDelete.setOnClickListener {
            common_backup.setBt_eventType("Delete")
            // The dialog is closed first, which triggers onActionSelected through the dismiss
            // listener with "Delete" already set.
            dialog.dismiss()
            dismissSheet()
        }

        val btnCancel = view.findViewById<Button>(ViewIds.cancelButton)
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun onLanguageSelected(selectedLanguage: String) {

    }



    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Hides the bottom sheet once the dialog is shown
            dialog.setOnShowListener { dialog ->
                val sheet = (dialog as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)!!
                BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_HIDDEN)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so they are dropped rather than reused
        // by a later view.
        clearViewCache()
    }

    private fun clearViewCache() {
        viewCache.clear()
    }

    // Looks up a view under the fragment's root view, caching found views
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(id:Int): T? {
        return viewCache.getOrPut(id) {
            // The non-local return skips getOrPut, so a missing view or a null root view returns
            // null and is not cached.
            view?.findViewById(id) ?: return null
        } as? T
    }

    override fun onActionSelected() {
    }
}
