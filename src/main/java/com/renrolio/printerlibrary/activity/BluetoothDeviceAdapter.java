/*
 * Shows a list of DeviceItem entries as rows in an Android list view. getView reuses recycled row
 * views through a ViewHolder kept in the view's tag, then fills each row from its item: the name
 * (or the address when the name is empty) and a text colour and status-label visibility chosen by
 * the item's status.
 */
package com.renrolio.printerlibrary.activity;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrolio.printerlibrary.R;
import com.renrolio.printerlibrary.print.DeviceItem;

import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter {
    private List<DeviceItem> deviceList;
    public BluetoothDeviceAdapter(List<DeviceItem> deviceList) {
        this.deviceList = deviceList;
    }
    @Override
    public int getCount() {
        // A null list reports zero rows, so the list simply shows nothing.
        return deviceList == null ? 0 : deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceItem item = deviceList.get(position);
        ViewHolder holder;
        // Only a fresh row is inflated; recycled rows reuse the holder from their tag and skip the
        // findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth_device, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An empty or null name falls back to the device address.
        String displayName = TextUtils.isEmpty(item.getDeviceName())
                ? item.getDeviceAddr() : item.getDeviceName();
        holder.deviceInfo.setText(displayName);

        // Status 2 shows grey text with the connection label visible, 1 shows green, anything else
        // light grey. Every branch sets both colour and visibility because a recycled row still
        // carries the previous row's settings.
        int status = item.getDeviceStatus();
        if (status == 2) {
            holder.deviceInfo.setTextColor(Color.GRAY);
            holder.connStatus.setVisibility(View.VISIBLE);
        } else if (status == 1) {
            holder.deviceInfo.setTextColor(Color.GREEN);
            holder.connStatus.setVisibility(View.GONE);
        } else {
            holder.deviceInfo.setTextColor(Color.LTGRAY);
            holder.connStatus.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds the two TextViews of one row so they are looked up once per inflated view.
     */
    static class ViewHolder {
        private final TextView deviceInfo;
        private final TextView connStatus;

        ViewHolder(View view) {
            deviceInfo = view.findViewById(R.id.item_bluetooth_device_info);
            connStatus = view.findViewById(R.id.item_bluetooth_device_conn_status);
        }
    }
}
