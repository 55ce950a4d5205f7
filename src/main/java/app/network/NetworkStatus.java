/*
 * Reports whether the device has a connected Wi-Fi or mobile network. It asks ConnectivityManager
 * for all networks and reads each one's NetworkInfo type and connection state. The two check
 * methods run the same scan and log both results under the same tag; they differ only in which
 * flag they return. The stored context serves both to fetch the service and to show short toasts.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkStatus {
   private Context context;

   public NetworkStatus(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      this.context = context;
   }

   // Logs the Wi-Fi and mobile states and returns whether a mobile network is connected
   public final boolean isMobileConnected() {
      ConnectivityManager connMgr = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Throws if the connectivity service is unavailable from this context.
      Intrinsics.checkNotNull(connMgr);
      Network[] networks = connMgr.getAllNetworks();
      Intrinsics.checkNotNullExpressionValue(networks, "connMgr!!.getAllNetworks()");
      boolean wifiConnected = false;
      boolean mobileConnected = false;

      // The flags are OR-ed, so one connected network of a type is enough; an empty array leaves
      // both false.
      for(int i = 0; i < networks.length; ++i) {
         Network network = networks[i];
         NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
         // A network whose info is null throws here instead of being skipped.
         Intrinsics.checkNotNull(networkInfo);
         // Types other than Wi-Fi and mobile, such as Ethernet or VPN, count toward neither flag.
         if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            wifiConnected |= networkInfo.isConnected();
         }

         if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            mobileConnected |= networkInfo.isConnected();
         }
      }

      Log.d("NetworkStatusExample", "Wifi connected: " + wifiConnected);
      Log.d("NetworkStatusExample", "Mobile connected: " + mobileConnected);
      return mobileConnected;
   }

   // Logs the Wi-Fi and mobile states and returns whether a Wi-Fi network is connected
   public final boolean isWifiConnected() {
      ConnectivityManager connMgr = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      Intrinsics.checkNotNull(connMgr);
      Network[] networks = connMgr.getAllNetworks();
      Intrinsics.checkNotNullExpressionValue(networks, "connMgr!!.getAllNetworks()");
      boolean wifiConnected = false;
      boolean mobileConnected = false;

      for(int i = 0; i < networks.length; ++i) {
         Network network = networks[i];
         NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
         Intrinsics.checkNotNull(networkInfo);
         if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            wifiConnected |= networkInfo.isConnected();
         }

         if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            mobileConnected |= networkInfo.isConnected();
         }
      }

      Log.d("NetworkStatusExample", "Wifi connected: " + wifiConnected);
      Log.d("NetworkStatusExample", "Mobile connected: " + mobileConnected);
      return wifiConnected;
   }

   public final void showToast(String text) {
      Intrinsics.checkNotNullParameter(text, "text");
      // Toast.makeText needs a thread with a Looper, normally the main thread.
      Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
   }
}
