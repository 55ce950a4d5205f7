/*
 * Callbacks through which Wi-Fi Direct state, peer, connection and own-device changes reach the
 * screen. Extending ChannelListener lets the same object also hear channel loss.
 */
package app.transfer;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Collection;

public interface P2pEventListener extends WifiP2pManager.ChannelListener {
    void onWifiP2pStateChanged(boolean enabled);

    void onPeersAvailable(Collection<? extends WifiP2pDevice> peers);

    void onDisconnected();

    void onConnectionInfoAvailable(WifiP2pInfo info);

    void onThisDeviceChanged(WifiP2pDevice device);


}
