/*
 * Fills in the Google Drive page's hooks for Dropbox. The connection state comes from the stored
 * credential, and the storage choice comes from the common_backup flags. Listing pages through
 * /ContactsBackup and downloads each backup into the cache on the IO dispatcher, then sorts the
 * inherited items on the UI thread. Delete removes a file by its Dropbox path and lists again, so
 * the removed row disappears. Restore casts common_backup.currentFile to File and so works on a
 * cached copy.
 */
package feature

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import app.googledrive.restore.EmptyUnitLambdaDelete
import app.googledrive.restore.GoogleRestoreFragment
import app.googledrive.restore.restoreDownloadedFile
import com.dropbox.core.android.Auth
import com.dropbox.core.android.AuthActivity
import com.dropbox.core.v2.files.FileMetadata
import com.google.gson.Gson
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.zentarel.backup.restore.contacts.model.ContactModelClass
import dropbox.DropboxClientFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.FileItem
import tokenstore.DropboxTokenStore
import java.io.File

/**
 * The restore screen's Dropbox page: the Google Drive page's views and actions, on the backups that the backup job
 * uploads to Dropbox's /ContactsBackup. Its rows keep a downloaded copy of their backup (in the cache, under the
 * backup's name), which gives the row its contact count and which restore, transfer and the contacts list read.
 */
class DropboxRestoreFragment : GoogleRestoreFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Same layout as the Drive page; only the connect button's label changes.
        view.findViewById<Button>(R.id.connectGoogle).setText(R.string.connectDropbox)
    }

    override fun onResume() {
        // Back from Dropbox's sign-in: its credential is kept for this page and the backup job, once
        Auth.getDbxCredential()?.let {
            DropboxTokenStore.saveCredential(requireContext(), it)
            AuthActivity.result = null
        }
        super.onResume()
    }

    /**
     * Means only that a credential is stored, not that Dropbox still accepts it.
     */
    override fun isConnected() = DropboxTokenStore.getCredential(requireContext()) != null

    override fun isSelected() = common_backup.isDropBox

    /**
     * The three storage flags are set together so that exactly one is true.
     */
    override fun selectStorage() {
        common_backup.isDropBox = true
        common_backup.isGoogleDrive = false
        common_backup.isLocalStorage = false
    }

    /** OAuth 2 with PKCE, for offline access: the credential carries the refresh token that the backup job uses. */
    override fun startSignIn() =
        Auth.startOAuth2PKCE(requireContext(), getString(R.string.dropboxAppKey), DropboxClientFactory.requestConfig(requireContext()))

    override suspend fun listBackups() = withContext(Dispatchers.IO) {
        // Cleared first, so a failed listing shows an empty list rather than the previous rows.
        items.clear()
        try {
            val files = DropboxClientFactory.create(requireContext()).files()
            // The first page only; the loop below follows the cursor while hasMore is set.
            var page = files.listFolder("/ContactsBackup")
            while (true) {
                // Files only: folders and deleted entries are skipped.
                for (entry in page.entries.filterIsInstance<FileMetadata>()) {
                    // The backup job names its uploads <dd-MM-yyyy,hh.mm.ss>.contacts
                    val date = sort.parseDate(entry.name.substringBefore(".contact"), "dd-MM-yyyy,hh.mm.ss") ?: continue
                    // Every listing downloads every backup again, overwriting the cached copy that
                    // has the same name.
                    val copy = File(requireContext().cacheDir, entry.name)
                    copy.outputStream().use { files.download(entry.pathDisplay).download(it) }
                    // A null parse, as for an empty file, counts as 0. Any exception here leaves
                    // the try, so entries and pages after it are not added.
                    val count = Gson().fromJson(copy.readText(), ContactModelClass::class.java)?.size ?: 0
                    items.add(FileItem(entry.name, entry.size.toString(), count.toString(),
                        sort.formatDate(date, "dd:MM:yy hh:mm"), "", entry.name, copy, entry.pathDisplay))
                }
                if (!page.hasMore) break
                page = files.listFolderContinue(page.cursor)
            }
        } catch (e: Exception) {
            // With no upload yet, /ContactsBackup does not exist: the list is empty
            println(e.message)
        }
        requireActivity().runOnUiThread { sortFiles(items) }
    }

    override suspend fun restoreBackup() = restoreDownloadedFile(this, common_backup.currentFile as File)

    override suspend fun transferBackup(screen: Class<*>) = startActivity(Intent(requireContext(), screen))

    override suspend fun deleteBackup() = withContext(Dispatchers.IO) {
        try {
            // deleteV2 takes a Dropbox path, so backupIdForRestore has to hold a path such as the
            // pathDisplay stored in each row.
            DropboxClientFactory.create(requireContext()).files().deleteV2(common_backup.backupIdForRestore)
            requireActivity().runOnUiThread {
                loader.hide()
                dialogLottie.show(common_backup.currentFileName + " " + getString(R.string.backupFile) + " " + getString(R.string.deleteSucceffuly),
                    "", false, EmptyUnitLambdaDelete, R.raw.delete_lottie)
            }
            // Runs while still on the IO dispatcher and rebuilds the rows without the deleted
            // file.
            listBackups()
        } catch (e: Exception) {
            // Any failure, from network errors to a missing path, is shown as the raw exception
            // text.
            requireActivity().runOnUiThread {
                loader.hide()
                toast.showToast(e.toString())
            }
        }
    }
}
