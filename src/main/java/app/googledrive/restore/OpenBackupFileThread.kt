package app.googledrive.restore

import android.content.Intent
import android.os.Environment
import com.zentarel.backup.restore.FileTransferActivity
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.google.api.services.drive.Drive
import java.io.File
import java.io.FileOutputStream

/**
 * Downloads the selected backup to a temp file and publishes it as common_backup.currentFile
 * before starting the screen that reads it, FileTransferActivity unless another is given.
 */
class OpenBackupFileThread(private val drive: Drive, private val fragment: GoogleRestoreFragment,
                           private val screen: Class<*> = FileTransferActivity::class.java) : Thread()  {
    override  fun run()  {
        try {
            // A failed metadata fetch ends the download here, so no earlier restore's file names it.
            Common.gDriveFile = drive.files().get(common_backup.backupIdForRestore.toString()).execute()
            val rootDir: File? = fragment.requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            // createTempFile adds random characters between the Drive name and ".pdf", and rejects
            // a name shorter than three characters.
            val temp: File = File.createTempFile(Common.gDriveFile!!.name, ".pdf", rootDir)
            val fOut: FileOutputStream = FileOutputStream(temp)
            fOut.use { drive.files().get(common_backup.backupIdForRestore.toString()).executeMediaAndDownloadTo(it) }
            // Must be set before the activity starts so the downloaded file is available there.
            common_backup.currentFile = temp
            val intent: Intent = Intent(fragment.requireContext(), screen)
            fragment.startActivity(intent)
        } catch (t: Throwable) {
            // Nothing catches on this thread: the failure ends the download and dismisses the loader.
            println(t)
            fragment.loader.hide()
        }
    }
}
