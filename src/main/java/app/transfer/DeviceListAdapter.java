package app.transfer;

import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentarel.backup.restore.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Shows one row per Wi-Fi P2P device with its name. A tap reports that row's position to the
 * listener.
 */
public final class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    private final List<WifiP2pDevice> devices;
    private OnDeviceClickListener listener;

    public static final class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final TextView deviceNameView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            // The row layout must contain tvDeviceName, otherwise the null check fails here.
            View findViewById = itemView.findViewById(R.id.tvDeviceName);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tvDeviceName)");
            this.deviceNameView = (TextView) findViewById;
        }

        public final TextView getDeviceNameView() {
            return this.deviceNameView;
        }
    }

    public DeviceListAdapter(List<? extends WifiP2pDevice> P2PDeviceList) {
        Intrinsics.checkNotNullParameter(P2PDeviceList, "P2PDeviceList");
        // The list is kept by reference, not copied; later changes show only after the adapter is
        // notified.
        this.devices = (List<WifiP2pDevice>) P2PDeviceList;
    }

    /**
     * Clicks are ignored while no listener is set.
     */
    private static final void onBindViewHolder$lambda$0(DeviceListAdapter this$0, int position, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        OnDeviceClickListener onDeviceClickListener = this$0.listener;
        if (onDeviceClickListener != null) {
            onDeviceClickListener.onItemClick(position);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.devices.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(DeviceViewHolder holder, final int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        WifiP2pDevice device = this.devices.get(position);
        TextView deviceNameView = holder.getDeviceNameView();
        String str = device.deviceName;
        deviceNameView.setText(str);
        // The click reports the position captured in this bind until the row is bound again.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                onBindViewHolder$lambda$0(DeviceListAdapter.this, position, view);
            }
        });
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.receiving_device, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new DeviceViewHolder(view);
    }

    /**
     * Passing null removes the listener.
     */
    public final void setOnItemClickListener(OnDeviceClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }
}
