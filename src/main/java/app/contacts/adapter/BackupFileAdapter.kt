/*
 * Lists backup files and turns a tap into the current backup selection. The tapped item's fields
 * go into the shared common_backup and Common objects, which the send screen and SendingModel
 * later read, and then the options sheet opens.
 */
package app.contacts.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.sheet.BackupOptionsSheet
import base.BaseFragment
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import holder.BackupFileViewHolder
import listener.LanguageChangeListener
import model.FileItem

/**
 * The backup files of a restore page. A tap records the chosen backup in common_backup and Common
 * and opens the options sheet with the page as its callback.
 */
class BackupFileAdapter(private val list: ArrayList<FileItem>, private val fragment: BaseFragment) :
    RecyclerView.Adapter<BackupFileViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackupFileViewHolder =
        BackupFileViewHolder(LayoutInflater.from(parent.context), parent)

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: BackupFileViewHolder, position: Int) {
        val item = list[position]
        holder.bind(item, position)
        // The listener is set on every bind and captures that row's item, so a recycled row always
        // acts on the item it now shows.
        holder.itemView.setOnClickListener {
            common_backup.currentFileName = item.fileName
            common_backup.currentFile = item.file
            common_backup.backupIdForRestore = item.id
            common_backup.totalNumOfContacts = item.numbers
            Common.currentContactDate = item.date
            Common.currentFileSize = item.size
            // The page that lists the file is the storage it came from.
            Common.isLocalFile = common_backup.isLocalStorage
            Common.isGoogleFile = common_backup.isGoogleDrive
            Common.isDropboxFile = common_backup.isDropBox
            // The fragment must implement LanguageChangeListener, or this cast throws; the sheet
            // lives in the page's child fragment manager.
            BackupOptionsSheet(fragment as LanguageChangeListener).show(fragment.childFragmentManager, "BackupOptionsSheet")
        }
    }
}
