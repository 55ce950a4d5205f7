/*
 * Loads the saved backup choices from preferences when the process starts, before any activity is
 * created.
 */
package com.zentarel.backup.restore

import android.app.Application
import prefs.PrefHelper

/** The app's process: reads the stored backup and restore state once, before any screen or worker uses it. */
class BackupRestoreApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PrefHelper(this).loadBackupChoices()
    }
}
