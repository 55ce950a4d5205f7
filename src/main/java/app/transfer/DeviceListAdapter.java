/*
 * Shows a list of Wi-Fi Direct peers, one row per device with its name, and reports which row was
 * tapped. The adapter reads straight from the list it was given, so the owner changes that list
 * and then notifies the adapter. Each bound row gets a click handler that passes the row's
 * position to the listener set through setOnItemClickListener.
 */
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

public final class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    private final List<WifiP2pDevice> devices;
    /**
     * Null until setOnItemClickListener is called, and taps before then are dropped.
     */
    private OnDeviceClickListener listener;

    public static final class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final TextView deviceNameView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View nameView = itemView.findViewById(R.id.tvDeviceName);
            Intrinsics.checkNotNullExpressionValue(nameView, "itemView.findViewById(R.id.tvDeviceName)");
            this.deviceNameView = (TextView) nameView;
        }

        public final TextView getDeviceNameView() {
            return this.deviceNameView;
        }
    }

    public DeviceListAdapter(List<? extends WifiP2pDevice> deviceList) {
        Intrinsics.checkNotNullParameter(deviceList, "deviceList");
        // Keeps the caller's list itself, not a copy. The cast only narrows the wildcard type for
        // reading.
        this.devices = (List<WifiP2pDevice>) deviceList;
    }

    /**
     * All row taps go through here. With no listener set, the tap is ignored.
     */
    private static final void onRowClick(DeviceListAdapter adapter, int position, View view) {
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        OnDeviceClickListener onDeviceClickListener = adapter.listener;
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
        holder.getDeviceNameView().setText(device.deviceName);
        // The handler captures the position this row was bound at. A rebind replaces it with the
        // new position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                onRowClick(DeviceListAdapter.this, position, view);
            }
        });
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView adds the row to the parent itself. The parent
        // is still passed so the row's layout parameters are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.receiving_device, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new DeviceViewHolder(view);
    }

    public final void setOnItemClickListener(OnDeviceClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }
}
