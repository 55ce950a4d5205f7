/*
 * Hosts the restore pages and owns two permission requesters, which it builds in onCreate. The
 * backup requester covers storage reads and writes. The transfer requester covers fine location,
 * plus nearby Wi-Fi devices from Android 13. The requesters are created before the first fragment
 * is added, so they are ready when a page asks for them through the two accessors.
 */
package com.zentarel.backup.restore.restore.base.activity

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.locale.LocaleHelper
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.restore.base.fragment.RestoreMainFragment
import com.zipoapps.permissions.MultiplePermissionsRequester

/** Hosts the restore screen; its pages ask it for the permission requesters built here in onCreate. */
class RestoreActivity : AppCompatActivity() {
    /**
     * lateinit: asking for either requester before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var backupRequester: MultiplePermissionsRequester
    private lateinit var transferRequester: MultiplePermissionsRequester

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore)
        // Storage read and write, for reaching backup files.
        backupRequester = MultiplePermissionsRequester(
            this,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        )
        // Sending a backup goes over Wi-Fi Direct, which needs these.
        transferRequester = MultiplePermissionsRequester(
            this,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        )
        // Only on a fresh start. After recreation the fragment manager restores the existing page,
        // and replacing it again here would rebuild it and lose its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.restoreContainer, RestoreMainFragment()).commit()
        }
    }

    /**
     * Both accessors return the same instance on every call, so a page's request and its result go
     * through one requester.
     */
    fun backupPermissionsRequester(): MultiplePermissionsRequester = backupRequester

    fun transferPermissionsRequester(): MultiplePermissionsRequester = transferRequester
}
