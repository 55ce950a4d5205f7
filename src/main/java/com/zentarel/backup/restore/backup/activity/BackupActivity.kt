/*
 * Lets the user choose which destinations a backup goes to, then hands the actual work to
 * BackupWorkerClass through WorkManager. The checkboxes start from the shared flags in
 * common_backup and are written back only when the backup button is pressed. A picked folder goes
 * to PrefHelper, and the label is then read back from Common. The Common.isFirst and isLoopEnd
 * flags are set before the request is enqueued, because the worker reads them when it runs.
 */
package com.zentarel.backup.restore.backup.activity

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import com.zentarel.backup.restore.worker.BackupWorkerClass
import prefs.PrefHelper

/**
 * Picks where the backup goes (local folder, Google Drive, Dropbox) and starts BackupWorkerClass once.
 */
class BackupActivity : AppCompatActivity() {

    // From Q on the worker writes the local backup through the picked SAF tree.
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Reached only when a tree was picked; a cancelled picker returns null and leaves both
            // the saved folder and the label as they were.
            PrefHelper(this).saveFolder(uri)
            // The label shows the shared Common value rather than uri itself, so it displays
            // whatever saveFolder left there.
            findViewById<TextView>(R.id.backupFolderText).text = Common.selectedLocalStorageLastPathUri
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)

        val local = findViewById<CheckBox>(R.id.backupLocalCheck)
        val google = findViewById<CheckBox>(R.id.backupGoogleDriveCheck)
        val dropbox = findViewById<CheckBox>(R.id.backupDropboxCheck)
        // Until backup is pressed the boxes only mirror the shared flags, so ticking boxes and
        // leaving the screen changes nothing.
        local.isChecked = common_backup.isLocalStorageBackup
        google.isChecked = common_backup.isGoogleDriveBackup
        dropbox.isChecked = common_backup.isDropBoxBackup
        findViewById<TextView>(R.id.backupFolderText).text = Common.selectedLocalStorageLastPathUri

        val chooseFolder = findViewById<Button>(R.id.backupChooseFolderButton)
        // Below Q the worker writes to a folder path (the default one), not to a picked tree.
        chooseFolder.visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) View.VISIBLE else View.GONE
        chooseFolder.setOnClickListener { folderPicker.launch(null) }

        findViewById<Button>(R.id.backupNowButton).setOnClickListener {
            // The flags are assigned before saveBackupChoices, which takes no arguments, so the
            // saved choices match the boxes as they are at this press.
            common_backup.isLocalStorageBackup = local.isChecked
            common_backup.isGoogleDriveBackup = google.isChecked
            common_backup.isDropBoxBackup = dropbox.isChecked
            PrefHelper(this).saveBackupChoices()
            // The worker backs up only while isFirst is true, and shows progress only while isLoopEnd is false.
            Common.isFirst = true
            Common.isLoopEnd = false
            // A plain enqueue with no unique name, so each press adds another one-time backup
            // request to WorkManager.
            WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(BackupWorkerClass::class.java))
        }
    }
}
