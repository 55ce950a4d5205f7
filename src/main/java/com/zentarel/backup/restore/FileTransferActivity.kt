/*
 * A TransferActivity variant that swaps in its own layout and scanning animation; all sending,
 * discovery and connection logic is inherited. Its two overrides are hooks the parent calls:
 * setContentViews from onCreate and onScanning around discovery.
 */
package com.zentarel.backup.restore

import android.view.View
import android.widget.RelativeLayout
import app.binding.FileTransferBinding
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup

/**
 * The send screen with the chosen backup's card (name, date, count and size) and a scanning
 * animation while discovery looks for phones.
 */
class FileTransferActivity : TransferActivity() {
    lateinit var deviceScanningLayout: RelativeLayout

    /**
     * Every lateinit view of the parent must be assigned here, because the parent's onCreate wires
     * them right after this returns.
     */
    override fun setContentViews() {
        val binding = FileTransferBinding.inflate(layoutInflater)
        setContentView(binding.root)
        btnBackBackup = binding.btnBackBackup
        btnSendFile = binding.btnSendFile
        connectionLayout = binding.connectionLayout
        cvWifiOnOff = binding.cvWifiOnOff
        deviceListLayout = binding.deviceListLayout
        hideLayout = binding.hideLayout
        rvDeviceList = binding.rvDeviceList
        tvConnectionStatus = binding.tvConnectionStatus
        tvWifiDirect = binding.tvWifiDirect
        visibleLayout = binding.visibleLayout
        wifiScanningSwitch = binding.wifiScanningSwitch
        deviceScanningLayout = binding.deviceScanningLayout

        // These are the values BackupFileAdapter stored when the backup was tapped.
        binding.tvFileName.text = common_backup.currentFileName
        binding.tvDateTime.text = Common.currentContactDate
        binding.tvNumOfContactsItem.text = common_backup.totalNumOfContacts
        binding.tvSizOfContactsItem.text = Common.currentFileSize
    }

    override fun onScanning(scanning: Boolean) {
        deviceScanningLayout.visibility = if (scanning) View.VISIBLE else View.GONE
    }
}
