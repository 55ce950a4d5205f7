/*
 * The home screen: four buttons, each of which starts one of the backup, restore, receive or
 * settings screens. The base context is wrapped by LocaleHelper so that the screen uses the app's
 * chosen language.
 */
package com.zentarel.backup.restore.base.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.locale.LocaleHelper
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.ReceiverActivity
import com.zentarel.backup.restore.backup.activity.BackupActivity
import com.zentarel.backup.restore.restore.base.activity.RestoreActivity
import com.zentarel.backup.restore.settings.activity.SettingsActivity

/** The home screen that every screen and the notifications return to: one entry per job. */
class MainActivity : AppCompatActivity() {

    /**
     * attachBaseContext runs before onCreate, so the wrapped context is in place before the
     * layout's text is inflated; newBase!! throws if null is passed.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        open(R.id.backupEntry, BackupActivity::class.java)
        open(R.id.restoreEntry, RestoreActivity::class.java)
        open(R.id.receiveEntry, ReceiverActivity::class.java)
        open(R.id.settingsEntry, SettingsActivity::class.java)
    }

    /**
     * Uses startActivity without finish, so this activity stays beneath the started screen and
     * Back returns here.
     */
    private fun open(entryId: Int, screen: Class<out Activity>) {
        findViewById<Button>(entryId).setOnClickListener {
            startActivity(Intent(this, screen))
        }
    }
}
