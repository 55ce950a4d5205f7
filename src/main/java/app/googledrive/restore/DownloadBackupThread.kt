package app.googledrive.restore

import android.os.Environment
import androidx.lifecycle.lifecycleScope
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.google.api.services.drive.Drive
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

/**
 * Downloads the backup chosen by common_backup.backupIdForRestore to a temp file, then restores
 * contacts from it.
 */
class DownloadBackupThread(private val drive: Drive, private val fragment: GoogleRestoreFragment) : Thread()  {
    override  fun run()  {
        try {
            // A failed metadata fetch ends the download here, so no earlier restore's file names it.
            Common.gDriveFile = drive.files().get(common_backup.backupIdForRestore.toString()).execute()
            val rootDir: File? = fragment.requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            val temp: File = File.createTempFile(Common.gDriveFile!!.name, ".pdf", rootDir)
            val fOut: FileOutputStream = FileOutputStream(temp)
            fOut.use { drive.files().get(common_backup.backupIdForRestore.toString()).executeMediaAndDownloadTo(it) }
            // Runs in the fragment's lifecycle scope, so the restore is cancelled if the fragment
            // is destroyed.
            fragment.lifecycleScope.launch { restoreDownloadedFile(fragment, temp) }
        } catch (t: Throwable) {
            // Nothing catches on this thread: the failure ends the restore and dismisses its loader.
            println(t)
            fragment.loader.hide()
        }
    }
}
