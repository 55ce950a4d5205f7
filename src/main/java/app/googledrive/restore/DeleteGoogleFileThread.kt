/*
 * Deletes the current backup from Google Drive on a worker thread. run fetches one page of Drive
 * files using the token in pageTokenRef and deletes each file whose name equals
 * common_backup.currentFileName. It then stores the next token, so a later run continues from the
 * following page. Each successful delete shows a dialog on the UI thread and launches
 * deleteDriveFileSuspend to list the backups again. The caller shares fileListRef and pageTokenRef
 * with this thread.
 */
package app.googledrive.restore

import androidx.lifecycle.lifecycleScope
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.FileList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class DeleteGoogleFileThread(private val fileListRef: Ref.ObjectRef<FileList>, private val drive: Drive, private val pageTokenRef: Ref.ObjectRef<String?>, private val fragment: GoogleRestoreFragment) : Thread()  {
    private fun showDeleteSuccess(fragment: GoogleRestoreFragment, file: com.google.api.services.drive.model.File)  {
        fragment.delay.postDelayed(0L, {
            fragment.loader.hide()
            // The dialog text is the file name followed by the two resource strings, and closing
            // it runs a no-op.
            fragment.dialogLottie.show((file.name + (" " + fragment.resources.getString(com.zentarel.backup.restore.R.string.backupFile) + " " + fragment.resources.getString(com.zentarel.backup.restore.R.string.deleteSucceffuly))), "", false, EmptyUnitLambdaDelete, com.zentarel.backup.restore.R.raw.delete_lottie)
        })
    }
    private fun showDeleteError(fragment: GoogleRestoreFragment, e: Exception)  {
        fragment.toast.showToast(e.toString())
    }
    private fun dismissProgress(fragment: GoogleRestoreFragment)  {
        fragment.loader.hide()
    }
    override  fun run()  {
        try {
            fileListRef.element = drive.files().list().setSpaces("drive").setFields("nextPageToken, files(id, name,description,appProperties,parents)").setPageToken(pageTokenRef.element).execute()
            for (file in fileListRef.element!!.files)  {
                System.out.printf(("Found file: %s (%s)\n"), file.name, file.description)
                // Every file on the page with a matching name is deleted, and each one gets its
                // own dialog and re-list.
                if (file.name == common_backup.currentFileName)  {
                    try {
                        drive.files().delete(file.id).execute()
                        fragment.requireActivity().runOnUiThread({ showDeleteSuccess(fragment, file) })
                        fragment.lifecycleScope.launch { deleteDriveFileSuspend(fragment) }
                    } catch (e: Exception) {
                        // A failed delete only shows a toast, and the loop goes on checking the
                        // remaining files.
                        fragment.activity!!.runOnUiThread({ showDeleteError(fragment, e) })
                    }
                }
                println(file)
            }
            pageTokenRef.element = fileListRef.element!!.nextPageToken
            fragment.activity!!.runOnUiThread({ dismissProgress(fragment) })
        } catch (e: Exception) {
            println(e.message)
            fragment.loader.hide()
        }
    }
}
