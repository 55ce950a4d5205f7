/*
 * Shows the scheduled-status layout and, each time it is created, asks for the notification
 * permission, showing a short toast only when it is granted.
 */
package com.zentarel.backup.restore.scheduled.activity

import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.zentarel.backup.restore.R

class ScheduledStatusActivity : AppCompatActivity() {

    /**
     * Registered as a field, at construction, because registering after the activity has started
     * throws; a denial does nothing.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()){
        if (it){
            Toast.makeText(this@ScheduledStatusActivity, "permission granted", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduled_status)

        permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
}
