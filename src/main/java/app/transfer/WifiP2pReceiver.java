/*
 * Turns the four Wi-Fi Direct system broadcasts into calls on a P2pEventListener. Register it with
 * the filter from Companion.createIntentFilter, which lists exactly the actions onReceive handles.
 * For peer and connection changes, the receiver asks the WifiP2pManager over the given channel and
 * forwards the answer from the manager's callback. State and own-device changes are forwarded at
 * once. The manager, channel and listener are fixed at construction and shared by every broadcast.
 */
package app.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;

public final class WifiP2pReceiver extends BroadcastReceiver {
    private final P2pEventListener listener;
    private final WifiP2pManager.Channel channel;
    private final WifiP2pManager manager;

    public static final class Companion {
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * The action set matches the cases in onReceive. An action added here without a case would
         * fall to the default and be ignored.
         */
        public final IntentFilter createIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            return intentFilter;
        }

    }

    public static final Companion Companion = new Companion(null);

    public WifiP2pReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, P2pEventListener listener) {
        super();
        Intrinsics.checkNotNullParameter(manager, "manager");
        Intrinsics.checkNotNullParameter(channel, "channel");
        Intrinsics.checkNotNullParameter(listener, "listener");

        this.manager = manager;
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * Runs in the requestPeers callback and hands the framework's current peer collection to the
     * listener as it is.
     */
    private static final void handlePeersChanged(WifiP2pReceiver receiver, WifiP2pDeviceList peers) {
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        P2pEventListener eventListener = receiver.listener;
        Collection<WifiP2pDevice> deviceList = peers.getDeviceList();
        Intrinsics.checkNotNullExpressionValue(deviceList, "peers.deviceList");
        eventListener.onPeersAvailable(deviceList);
    }

    /**
     * Runs in the requestConnectionInfo callback. A null info is dropped, so the listener only
     * ever receives a non-null WifiP2pInfo.
     */
    private static final void handleConnectionInfo(WifiP2pReceiver receiver, WifiP2pInfo info) {
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        if (info != null) {
            receiver.listener.onConnectionInfoAvailable(info);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        // A switch on a null String throws NullPointerException, so an intent with no action is
        // skipped here.
        if (action != null) {
            switch (action) {
                case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                    NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    // Missing network info is treated like a lost connection, so the listener
                    // hears onDisconnected in both cases.
                    if (info == null || !info.isConnected()) {
                        listener.onDisconnected();
                        return;
                    } else {
                        // When connected, the group details arrive later through the manager's
                        // callback, not in this broadcast.
                        manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                            @Override // android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener
                            public final void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
                                handleConnectionInfo(WifiP2pReceiver.this, wifiP2pInfo);
                            }
                        });
                        return;
                    }
                case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION: {
                    WifiP2pDevice device = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    // Broadcasts without the device extra are ignored.
                    if (device != null) {
                        listener.onThisDeviceChanged(device);
                        return;
                    }
                    return;
                }
                case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                    // Each peers-changed broadcast starts a fresh query, and the result arrives
                    // later through handlePeersChanged.
                    manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                        @Override // android.net.wifi.p2p.WifiP2pManager.PeerListListener
                        public final void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
                            handlePeersChanged(WifiP2pReceiver.this, wifiP2pDeviceList);
                        }
                    });
                    return;
                case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION: {
                    // Only WIFI_P2P_STATE_ENABLED counts as enabled; a missing extra reads as -1 and
                    // so counts as disabled.
                    boolean enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
                    listener.onWifiP2pStateChanged(enabled);
                    // When Wi-Fi Direct is off, the listener also gets an empty peer list, so any
                    // earlier peer list is replaced by none.
                    if (!enabled) {
                        listener.onPeersAvailable(CollectionsKt.emptyList());
                        return;
                    }
                    return;
                }
                default:
                    return;
            }
        }
    }
}
