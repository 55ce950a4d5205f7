/*
 * Runs the sending end of a phone-to-phone backup transfer and serves as the base for
 * FileTransferActivity. onCreate lets setContentViews fill the view fields, then wires Wi-Fi
 * Direct, the device list and SendingModel's events. The switch starts and stops discovery, a tap
 * on a found phone connects to it, connection info supplies hostAddress, and Send passes that
 * address to SendingModel, whose Completed or Failure event decides the closing dialog. The two
 * top-level helpers register the Wi-Fi Direct broadcasts and check the permission for both
 * transfer screens.
 */
package com.zentarel.backup.restore

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.TransferBinding
import app.locale.LocaleHelper
import app.transfer.BaseActivity
import app.transfer.DeviceListAdapter
import app.transfer.OnDeviceClickListener
import app.transfer.P2pEventListener
import app.transfer.SendingModel
import app.transfer.TransferState
import app.transfer.WifiP2pReceiver
import app.transfer.dismissTransferDialog
import app.transfer.showTransferResultDialog
import app.transfer.showTransferStatusDialog
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.base.common.backup.common_backup.INSTANCE as common_backup
import kotlinx.coroutines.launch

/**
 * Sends the chosen backup to a nearby phone over Wi-Fi Direct: discovery lists the phones, a tap
 * connects to one (which becomes the group owner), and Send hands the file to SendingModel.
 */
open class TransferActivity : BaseActivity(), P2pEventListener, OnDeviceClickListener {
    lateinit var manager: WifiP2pManager
    lateinit var channel: WifiP2pManager.Channel
    private lateinit var receiver: WifiP2pReceiver
    private lateinit var sendingModel: SendingModel
    private val peers = ArrayList<WifiP2pDevice>()
    private val deviceListAdapter = DeviceListAdapter(peers)
    /**
     * The group owner's address: set only when a group forms with this phone as client and cleared
     * on disconnect; Send refuses to run while it is null.
     */
    private var hostAddress: String? = null

    /**
     * Public and lateinit so that a subclass's setContentViews can assign them; reading one that
     * was never assigned throws UninitializedPropertyAccessException.
     */
    lateinit var btnBackBackup: ImageView
    lateinit var btnSendFile: CardView
    lateinit var connectionLayout: LinearLayout
    lateinit var cvWifiOnOff: CardView
    lateinit var deviceListLayout: LinearLayout
    lateinit var hideLayout: LinearLayout
    lateinit var rvDeviceList: RecyclerView
    lateinit var tvConnectionStatus: TextView
    lateinit var tvWifiDirect: TextView
    lateinit var visibleLayout: LinearLayout
    lateinit var wifiScanningSwitch: Switch

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase!!))
    }

    open fun setContentViews() {
        val binding = TransferBinding.inflate(layoutInflater)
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
    }

    // FileTransferActivity shows its scanning animation while discovery runs
    open fun onScanning(scanning: Boolean) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This call must come first: every view field used below is assigned inside it.
        setContentViews()

        manager = getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        channel = manager.initialize(this, mainLooper, this)
        receiver = WifiP2pReceiver(manager, channel, this)
        sendingModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(SendingModel::class.java)

        // Taps on a listed phone come back to onItemClick with the row index.
        deviceListAdapter.setOnItemClickListener(this)
        rvDeviceList.layoutManager = LinearLayoutManager(this)
        rvDeviceList.adapter = deviceListAdapter

        btnBackBackup.setOnClickListener { finish() }
        cvWifiOnOff.setOnClickListener { wifiScanningSwitch.toggle() }
        wifiScanningSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) discoverPeers() else stopDiscovery()
        }
        btnSendFile.setOnClickListener { sendFile() }

        lifecycleScope.launch {
            // Collected in lifecycleScope with no lifecycle gate, so send results are handled
            // until the screen is destroyed, even while it is paused.
            sendingModel.eventFlow.collect { state -> onTransferEvent(state) }
        }
    }

    override fun onResume() {
        super.onResume()
        registerP2pReceiver(receiver)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        manager.removeGroup(channel, null)
    }

    private fun discoverPeers() {
        if (!hasWifiDirectPermission()) {
            // Unchecking here re-enters the checked listener, so stopDiscovery restores the hidden
            // layout.
            wifiScanningSwitch.isChecked = false
            return
        }
        visibleLayout.visibility = View.VISIBLE
        hideLayout.visibility = View.GONE
        onScanning(true)
        manager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                // onSuccess means only that discovery started; found phones arrive later through
                // onPeersAvailable.
                tvWifiDirect.text = getString(R.string.searching_devices)
            }

            override fun onFailure(reason: Int) {
                onScanning(false)
                showToast(getString(R.string.discovery_failed))
            }
        })
    }

    private fun stopDiscovery() {
        visibleLayout.visibility = View.GONE
        hideLayout.visibility = View.VISIBLE
        onScanning(false)
        manager.stopPeerDiscovery(channel, null)
    }

    override fun onItemClick(index: Int) {
        // index refers to peers, the same list the adapter shows, so it matches the tapped row.
        val device = peers[index]
        val config = WifiP2pConfig()
        config.deviceAddress = device.deviceAddress
        // Push-button setup, so no PIN is exchanged.
        config.wps.setup = WpsInfo.PBC
        // The receiver listens, so it has to own the group
        config.groupOwnerIntent = 0
        showLoadingDialog(getString(R.string.connecting_to, device.deviceName), true)
        // onSuccess only confirms the request; the loading dialog closes when
        // onConnectionInfoAvailable reports the formed group, or on failure.
        manager.connect(channel, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {}

            override fun onFailure(reason: Int) {
                dismissLoadingDialog()
                showToast(getString(R.string.connection_failed))
            }
        })
    }

    private fun sendFile() {
        val host = hostAddress
        if (host == null) {
            showToast(getString(R.string.connect_first))
            return
        }
        // The status dialog opens before sending; SendingModel ignores a call while an earlier
        // send is still running.
        showTransferStatusDialog(getString(R.string.sending_backup), R.raw.transfer_lottie)
        sendingModel.sendFile(host)
    }

    private fun onTransferEvent(state: TransferState) {
        if (state is TransferState.Completed) {
            // Completed is the only event that records the file name, so a failed send leaves the
            // generated backup name unchanged.
            Common.generatedBackupFileName = common_backup.currentFileName
            // Of the three callbacks only the second does anything: it closes this screen.
            showTransferResultDialog(getString(R.string.transfer_done), getString(R.string.backup_sent), false,
                {}, { finish() }, {})
        } else if (state is TransferState.Failure) {
            dismissTransferDialog()
            showToast(getString(R.string.transfer_failed))
        }
    }

    override fun onWifiP2pStateChanged(enabled: Boolean) {
        tvWifiDirect.text = getString(if (enabled) R.string.wifi_direct_on else R.string.wifi_direct_off)
    }

    override fun onPeersAvailable(peers: Collection<WifiP2pDevice>) {
        this.peers.clear()
        this.peers.addAll(peers)
        deviceListAdapter.notifyDataSetChanged()
        // Example: an update with no phones hides the list, while one with two phones shows it and
        // stops the scanning animation.
        deviceListLayout.visibility = if (this.peers.isEmpty()) View.GONE else View.VISIBLE
        if (this.peers.isNotEmpty()) onScanning(false)
    }

    override fun onConnectionInfoAvailable(info: WifiP2pInfo) {
        // Only the client side records an address: the receiver owns the group and listens at
        // groupOwnerAddress.
        if (info.groupFormed && !info.isGroupOwner) {
            hostAddress = info.groupOwnerAddress.hostAddress
            dismissLoadingDialog()
            connectionLayout.visibility = View.VISIBLE
            tvConnectionStatus.text = getString(R.string.connected)
        }
    }

    override fun onDisconnected() {
        hostAddress = null
        connectionLayout.visibility = View.GONE
        tvConnectionStatus.text = getString(R.string.not_connected)
    }

    override fun onThisDeviceChanged(device: WifiP2pDevice) {}

    override fun onChannelDisconnected() {
        showToast(getString(R.string.channel_lost))
    }
}

/** Registers the Wi-Fi Direct broadcasts while a transfer screen is in front. */
fun Context.registerP2pReceiver(receiver: WifiP2pReceiver) {
    // Kotlin reads WifiP2pReceiver.Companion as the nested class, so the companion is built here
    val intentFilter = WifiP2pReceiver.Companion(null).createIntentFilter()
    // API 33 adds the export flag; RECEIVER_NOT_EXPORTED keeps other apps from sending to this
    // receiver, while system Wi-Fi Direct broadcasts still arrive.
    if (Build.VERSION.SDK_INT >= 33) {
        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        registerReceiver(receiver, intentFilter)
    }
}

/** True when Wi-Fi Direct may be used; else asks for the permission. */
fun Activity.hasWifiDirectPermission(): Boolean {
    // Android 13 and later gate Wi-Fi Direct on NEARBY_WIFI_DEVICES; earlier versions use fine
    // location.
    val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.NEARBY_WIFI_DEVICES
    else Manifest.permission.ACCESS_FINE_LOCATION
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true
    // The request is only started here and false is returned at once, so callers turn the switch
    // off and the user switches it on again after granting.
    ActivityCompat.requestPermissions(this, arrayOf(permission, Manifest.permission.ACCESS_FINE_LOCATION), 1995)
    return false
}
