/*
 * Runs the receiving end of a phone-to-phone backup transfer. The switch turns Wi-Fi Direct
 * discovery on and off, and broadcasts reach this screen through WifiP2pReceiver and the
 * P2pEventListener callbacks. Once a group forms with this phone as owner, ReceivingModel starts
 * listening, and its TransferState events drive the accept prompt, progress and result dialogs.
 * The receiver is registered only between onResume and onPause, and the group is removed when the
 * screen is destroyed.
 */
package com.zentarel.backup.restore

import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.ReceiverBinding
import app.locale.LocaleHelper
import app.transfer.BaseActivity
import app.transfer.DeviceListAdapter
import app.transfer.P2pEventListener
import app.transfer.ReceivingModel
import app.transfer.TransferState
import app.transfer.WifiP2pReceiver
import app.transfer.dismissTransferDialog
import app.transfer.showRequestConfirmationDialog
import app.transfer.showTransferResultDialog
import app.transfer.showTransferStatusDialog
import com.zentarel.backup.restore.base.common.Common.INSTANCE as Common
import com.zentarel.backup.restore.contacts.activity.ContactsListActivity
import com.zentarel.backup.restore.restore.base.activity.RestoreActivity
import kotlinx.coroutines.launch
import prefs.PrefHelper

/**
 * Receives a backup from a nearby phone: makes this phone visible over Wi-Fi Direct, listens once
 * the sender has connected (this phone owns the group), asks to accept the sender's request and
 * saves the file through ReceivingModel.
 */
class ReceiverActivity : BaseActivity(), P2pEventListener {
    lateinit var manager: WifiP2pManager
    lateinit var channel: WifiP2pManager.Channel
    private lateinit var receiver: WifiP2pReceiver
    private lateinit var receivingModel: ReceivingModel
    private lateinit var binding: ReceiverBinding
    private val peers = ArrayList<WifiP2pDevice>()
    /**
     * No click listener is set, so the list here only shows nearby phones.
     */
    private val deviceListAdapter = DeviceListAdapter(peers)
    /**
     * Set when the user accepts a request and cleared on Success or Failure; it keeps Started
     * events from showing the progress dialog before acceptance.
     */
    private var accepted = false

    // The received backup is saved into the backup folder: one is picked, as on the Backup screen, when there is none
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            PrefHelper(this).saveFolder(uri)
            // Turning the switch on runs becomeVisible again through the checked listener; a
            // cancelled picker returns null and leaves the switch off.
            binding.wifiScanningSwitch.isChecked = true
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ReceiverBinding.inflate(layoutInflater)
        setContentView(binding.root)

        manager = getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        // Passing this as the channel listener routes onChannelDisconnected here.
        channel = manager.initialize(this, mainLooper, this)
        receiver = WifiP2pReceiver(manager, channel, this)
        receivingModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(ReceivingModel::class.java)

        binding.rvDeviceList.layoutManager = LinearLayoutManager(this)
        binding.rvDeviceList.adapter = deviceListAdapter

        binding.btnBackBackup.setOnClickListener { finish() }
        binding.cvWifiOnOff.setOnClickListener { binding.wifiScanningSwitch.toggle() }
        binding.wifiScanningSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) becomeVisible() else hide()
        }
        // Waits for a sender again, e.g. after the 30 seconds of listening ran out
        binding.btnSendFile.setOnClickListener { receivingModel.initiateRequestListener() }

        lifecycleScope.launch {
            // Collection runs in lifecycleScope without a lifecycle gate, so events are also
            // handled while the screen is paused, until it is destroyed.
            receivingModel.eventFlow.collect { state -> onTransferEvent(state) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so broadcasts only reach this screen while
        // it is in front.
        registerP2pReceiver(receiver)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaves the Wi-Fi Direct group so the connection does not outlive the screen.
        manager.removeGroup(channel, null)
    }

    // Discovery is what makes this phone show up in the sender's list
    private fun becomeVisible() {
        if (!hasWifiDirectPermission()) {
            // Unchecking from inside the checked listener fires it again with false, so hide()
            // resets the layouts and stops discovery.
            binding.wifiScanningSwitch.isChecked = false
            return
        }
        // On Android 10 and later a backup folder must be chosen first; without one, the picker
        // opens instead of discovery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Common.selectedLocalStoragePath.isNullOrEmpty()) {
            binding.wifiScanningSwitch.isChecked = false
            folderPicker.launch(null)
            return
        }
        // visibleLayout and hideLayout are shown one at a time to match the switch.
        binding.visibleLayout.visibility = View.VISIBLE
        binding.hideLayout.visibility = View.GONE
        binding.deviceScanningLayout.visibility = View.VISIBLE
        // The scanning layout stays visible until discovery fails or a sender connects.
        manager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                binding.tvWifiDirect.text = getString(R.string.visible_to_senders)
            }

            override fun onFailure(reason: Int) {
                binding.deviceScanningLayout.visibility = View.GONE
                showToast(getString(R.string.discovery_failed))
            }
        })
    }

    private fun hide() {
        binding.visibleLayout.visibility = View.GONE
        binding.hideLayout.visibility = View.VISIBLE
        binding.deviceScanningLayout.visibility = View.GONE
        manager.stopPeerDiscovery(channel, null)
    }

    private fun onTransferEvent(state: TransferState) {
        if (state is TransferState.Idle) {
            // The sender's request arrived
            showRequestConfirmationDialog(getString(R.string.accept_backup_request)) {
                accepted = true
                receivingModel.initiateListener()
            }
        } else if (state is TransferState.Started && accepted) {
            showTransferStatusDialog(getString(R.string.receiving_backup), R.raw.transfer_lottie)
        } else if (state is TransferState.Success) {
            accepted = false
            // The three callbacks open the contacts list, do nothing, and open the restore screen.
            showTransferResultDialog(getString(R.string.transfer_done), getString(R.string.backup_received), true,
                { startActivity(Intent(this, ContactsListActivity::class.java)) },
                {},
                { startActivity(Intent(this, RestoreActivity::class.java)) })
        } else if (state is TransferState.Failure) {
            accepted = false
            dismissTransferDialog()
            showToast(getString(R.string.receive_failed))
        }
    }

    override fun onWifiP2pStateChanged(enabled: Boolean) {
        binding.tvWifiDirect.text = getString(if (enabled) R.string.wifi_direct_on else R.string.wifi_direct_off)
    }

    /**
     * The list is replaced with each update rather than merged.
     */
    override fun onPeersAvailable(peers: Collection<WifiP2pDevice>) {
        this.peers.clear()
        this.peers.addAll(peers)
        deviceListAdapter.notifyDataSetChanged()
    }

    override fun onConnectionInfoAvailable(info: WifiP2pInfo) {
        // Only the group owner listens; the sender asks not to own the group, and a non-owner
        // result here changes nothing.
        if (info.groupFormed && info.isGroupOwner) {
            binding.deviceScanningLayout.visibility = View.GONE
            binding.connectionLayout.visibility = View.VISIBLE
            binding.tvConnectionStatus.text = getString(R.string.connected)
            receivingModel.initiateRequestListener()
        }
    }

    override fun onDisconnected() {
        // Only the connection card and status change; accepted keeps its value.
        binding.connectionLayout.visibility = View.GONE
        binding.tvConnectionStatus.text = getString(R.string.not_connected)
    }

    override fun onThisDeviceChanged(device: WifiP2pDevice) {}

    override fun onChannelDisconnected() {
        showToast(getString(R.string.channel_lost))
    }
}
