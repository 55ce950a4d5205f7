/*
 * Drives the Wi-Fi Direct backup transfer end to end in Robolectric: a sending and a receiving
 * activity run in the same process, and the test plays the radio through the P2pRadio shadow, the
 * connection info it sets per channel and a connection broadcast. setUp stages a backup file and
 * the singletons the send screen shows, then each test builds the activities, forms the group with
 * groupFormed before broadcastConnected, taps Send and accepts through sendAndAccept. waitFor
 * polls the main looper until the expected dialog, toast or file appears, and showingDialogWith
 * searches every dialog shown so far, so one call sees either phone's dialogs.
 */
package com.zentarel.backup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.ViewModelProvider;
import org.robolectric.RuntimeEnvironment;

import app.transfer.ReceivingModel;

import com.zentarel.backup.restore.base.common.Common;
import com.zentarel.backup.restore.base.common.backup.common_backup;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import testsupport.FolderProviderFake;

/**
 * The shadow is installed for every WifiP2pManager in the test, so discovery, the peer list and
 * connect all go through P2pRadio and its static fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferTest.P2pRadio.class)
public class TransferTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The one-contact JSON the sender transfers; the first test decodes the received file as UTF-8
     * and compares it with this string.
     */
    private static final String BACKUP = "[{\"NAME\":\"Ann Lee\",\"PHONE_NUMBERS\":[\"555 0101\"],\"EMAIL_LIST\":[\"ann@example.com\"]}]";

    /** The radio: Robolectric's Wi-Fi Direct shadow, plus discovery and a peer list that the test sets. */
    @Implements(WifiP2pManager.class)
    public static class P2pRadio extends ShadowWifiP2pManager {
        /**
         * Static so a test can set the reported peers before the screen asks for them; setUp
         * replaces the list before each test.
         */
        static List<WifiP2pDevice> peers = new ArrayList<>();
        /**
         * The last config passed to connect, null until a connect happens; the peers test reads
         * its device address and group owner intent.
         */
        static WifiP2pConfig connected;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            // Reports success at once without any scan, so peers only ever come from requestPeers.
            listener.onSuccess();
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
            // Hands over a copy, so a later change to the static list cannot alter a list already
            // delivered.
            listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(peers)));
        }

        @Implementation
        protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            // Kept for the test, then passed on with the listener to Robolectric's own connect.
            connected = config;
            super.connect(c, config, listener);
        }
    }

    /**
     * The staged backup file; its name is what the peers test expects on the send screen.
     */
    private File backup;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so neither screen stops to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION);
        // These static fields would otherwise carry one test's peers and recorded connect into the
        // next.
        P2pRadio.peers = new ArrayList<>();
        P2pRadio.connected = null;
        // What a tap on a backup of the Local tab leaves behind
        backup = tmp.newFile("14-12-2026,09.30.00.contact");
        Files.write(backup.toPath(), BACKUP.getBytes(StandardCharsets.UTF_8));
        // The activities are built with no intent extras; the peers test checks that the send
        // screen shows this name and the count "1", set as a string.
        common_backup.INSTANCE.setCurrentFileName(backup.getName());
        common_backup.INSTANCE.setCurrentFile(DocumentFile.fromFile(backup));
        common_backup.INSTANCE.setTotalNumOfContacts("1");
        Common.INSTANCE.setCurrentFileUri(Uri.fromFile(backup));
    }

    /**
     * Up to 1000 rounds: each runs everything due on the main looper, checks the condition, then
     * sleeps 20 ms of real time so other threads can post their work, giving about 20 seconds
     * before it returns false, which callers turn into a failure with assertTrue.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Returns the first dialog whose view with this id exists and, when text is not null, shows
     * exactly that text; null text matches any, e.g. btn_request_yes with null finds the request
     * dialog whatever its wording.
     */
    private static Dialog showingDialogWith(int id, String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dismissed dialog is skipped, so one left over from an earlier step cannot end a
            // wait.
            View view = dialog.isShowing() ? dialog.findViewById(id) : null;
            if (view != null && (text == null || text.contentEquals(((TextView) view).getText()))) return dialog;
        }
        return null;
    }

    // Wi-Fi Direct reports the formed group: this phone's channel learns who owns it
    private void groupFormed(WifiP2pManager manager, WifiP2pManager.Channel channel, boolean owner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        // Loopback, so the owner address handed to the non-owner leads back into this process,
        // where both activities run.
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        ((P2pRadio) Shadow.extract(manager)).setConnectionInfo(channel, info);
    }

    /**
     * Sends the connection-changed broadcast with a connected Wi-Fi Direct network info and idles
     * the main looper so every registered receiver has run before the caller's next step; callers
     * set the connection info with groupFormed first, so it is already in place when the broadcast
     * arrives.
     */
    private void broadcastConnected() {
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The phones connect, the sender sends and the receiver's user accepts the request
    private void sendAndAccept(ReceiverActivity receiver, FileTransferActivity sender) throws Exception {
        // The receiver owns the group and the sender joins it, matching the group owner intent 0
        // the peers test expects the sender to ask for.
        groupFormed(receiver.manager, receiver.channel, true);
        groupFormed(sender.manager, sender.channel, false);
        broadcastConnected();

        // The wait ends as soon as a showing dialog holds the accept button.
        sender.findViewById(R.id.btnSendFile).performClick();
        assertTrue(waitFor(() -> showingDialogWith(R.id.btn_request_yes, null) != null));
        // The request listener is done before the user can accept
        ReceivingModel model = new ViewModelProvider(receiver).get(ReceivingModel.class);
        // job is private, so reflection reads it; a failed read counts as not yet, and the wait
        // goes on until the field reads null.
        Field job = ReceivingModel.class.getDeclaredField("job");
        job.setAccessible(true);
        assertTrue(waitFor(() -> { try { return job.get(model) == null; } catch (Exception e) { return false; } }));
        // Looked up again, since the wait only reported whether the dialog existed.
        showingDialogWith(R.id.btn_request_yes, null).findViewById(R.id.btn_request_yes).performClick();
    }

    @Test
    public void backupChosenOnLocalTabArrivesInTheFolderTheReceiverPicks() throws Exception {
        // The documents provider under test.documents serves this folder, so the root tree URI
        // returned below maps to it and received files land here.
        File folder = tmp.newFolder("received");
        Robolectric.setupContentProvider(FolderProviderFake.class, "test.documents").dir = folder;
        // A new user: no backup folder was ever chosen
        Common.INSTANCE.setSelectedLocalStoragePath(null);
        Common.INSTANCE.setSelectedLocalStorageLastPathUri(null);

        ReceiverActivity receiver = Robolectric.buildActivity(ReceiverActivity.class).setup().get();
        FileTransferActivity sender = Robolectric.buildActivity(FileTransferActivity.class).setup().get();
        // With no folder on record, turning Wi-Fi on must first open the system folder picker.
        receiver.findViewById(R.id.cvWifiOnOff).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(receiver).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Returning the root tree URI stands for the user picking the folder; the receiving layout
        // is then visible.
        shadowOf(receiver).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.documents", "root")));
        assertEquals(View.VISIBLE, receiver.findViewById(R.id.visibleLayout).getVisibility());
        sendAndAccept(receiver, sender);

        assertTrue(waitFor(() -> showingDialogWith(R.id.doneDescription, "The backup was received.") != null));
        File[] received = folder.listFiles();
        assertEquals(1, received.length);
        assertTrue(received[0].getName().endsWith(".contact"));
        assertEquals(BACKUP, new String(Files.readAllBytes(received[0].toPath()), StandardCharsets.UTF_8));
        // The location line shows the tree's document id, root, then the received file's name.
        String location = "Location: root/" + received[0].getName();
        assertTrue(waitFor(() -> showingDialogWith(R.id.fileLocation, location) != null));
        // The sender's own finished dialog is found in the same shown list as the receiver's.
        assertTrue(waitFor(() -> showingDialogWith(R.id.doneDescription, "The backup was sent.") != null));
    }

    @Test
    public void receiverWhoseFolderIsGoneShowsFailure() throws Exception {
        File folder = tmp.newFolder("gone");
        Robolectric.setupContentProvider(FolderProviderFake.class, "test.documents").dir = folder;
        // A folder is already on record, so this test goes straight to the transfer without the
        // picker step.
        Common.INSTANCE.setSelectedLocalStoragePath(DocumentsContract.buildTreeDocumentUri("test.documents", "root").toString());
        Common.INSTANCE.setSelectedLocalStorageLastPathUri("root");
        // The backup folder picked earlier was deleted since
        assertTrue(folder.delete());

        ReceiverActivity receiver = Robolectric.buildActivity(ReceiverActivity.class).setup().get();
        FileTransferActivity sender = Robolectric.buildActivity(FileTransferActivity.class).setup().get();
        sendAndAccept(receiver, sender);

        // The failure shows as a toast; the check below runs once, right after it, and must find
        // no success dialog.
        assertTrue(waitFor(() -> ShadowToast.showedToast("No backup was received")));
        assertTrue(showingDialogWith(R.id.doneDescription, "The backup was received.") == null);
    }

    @Test
    public void sendScreenListsReportedPeersAndConnectsToTappedOne() throws Exception {
        FileTransferActivity sender = Robolectric.buildActivity(FileTransferActivity.class).setup().get();
        // Name and count are the ones setUp put into the singletons.
        assertEquals(backup.getName(), ((TextView) sender.findViewById(R.id.tv_fileName)).getText().toString());
        assertEquals("1", ((TextView) sender.findViewById(R.id.tv_numOfContactsItem)).getText().toString());
        // Turning Wi-Fi on shows the scanning layout; discovery succeeds at once through P2pRadio.
        sender.findViewById(R.id.cvWifiOnOff).performClick();
        assertEquals(View.VISIBLE, sender.findViewById(R.id.deviceScanning_layout).getVisibility());

        WifiP2pDevice phone = new WifiP2pDevice();
        phone.deviceName = "Receiving phone";
        phone.deviceAddress = "02:00:00:00:00:01";
        // Set before the broadcast, so whatever asks P2pRadio for peers after it gets this one
        // phone.
        P2pRadio.peers = Arrays.asList(phone);
        sender.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // Advances the looper clock by 100 ms rather than only running what is due now, so delayed
        // posts in that window run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(View.VISIBLE, sender.findViewById(R.id.device_list_layout).getVisibility());
        androidx.recyclerview.widget.RecyclerView list = sender.findViewById(R.id.rvDeviceList);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Receiving phone", ((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString());
        row.performClick();
        assertEquals("02:00:00:00:00:01", P2pRadio.connected.deviceAddress);
        // Group owner intent ranges from 0 to 15, and 0 asks for the least inclination to own the
        // group, so the receiver ends up owner as sendAndAccept sets up.
        assertEquals(0, P2pRadio.connected.groupOwnerIntent);
    }

    @Test
    public void senderWithNoReceiverShowsFailure() throws Exception {
        FileTransferActivity sender = Robolectric.buildActivity(FileTransferActivity.class).setup().get();
        // Only the sender forms a group; no receiving activity exists, so nothing answers the
        // send.
        groupFormed(sender.manager, sender.channel, false);
        broadcastConnected();
        sender.findViewById(R.id.btnSendFile).performClick();
        assertTrue(waitFor(() -> "Sending failed: no phone received the backup".equals(ShadowToast.getTextOfLatestToast())));
        // No transfer dialog with this title view may be showing when no phone answered.
        assertTrue(showingDialogWith(R.id.tv_TitleTransfer, null) == null);
    }
}
