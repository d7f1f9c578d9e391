package com.renrolio.printerlibrary.print.bluetooth;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.blankj.utilcode.util.LogUtils;

import java.util.Collections;
import java.util.Set;

/**
 * 蓝牙适配器操作. On Android 12 and later the calls need BLUETOOTH_CONNECT (and BLUETOOTH_SCAN
 * for discovery); without them they log the refusal and do nothing.
 */
@SuppressLint("MissingPermission")
public class BluetoothHelper {
    private static final String TAG = "BluetoothHelper";

    private final BluetoothAdapter mAdapter;

    public BluetoothHelper(Application context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        mAdapter = adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * False when the device has no Bluetooth at all.
     */
    public boolean supportBluetooth() {
        return mAdapter != null;
    }

    public boolean isEnable() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    /**
     * Switches Bluetooth on without asking; the result arrives later as
     * BluetoothAdapter.ACTION_STATE_CHANGED. Android 13 and later ignore this for ordinary apps.
     */
    public void open() {
        if (mAdapter == null || mAdapter.isEnabled()) {
            return;
        }
        try {
            mAdapter.enable();
        } catch (SecurityException e) {
            LogUtils.e(TAG, "open bluetooth refused: " + e.getMessage());
        }
    }

    /**
     * The paired devices; empty when there are none or they may not be read.
     */
    public Set<BluetoothDevice> getBondedDevice() {
        if (mAdapter == null) {
            return Collections.emptySet();
        }
        try {
            Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
            return devices != null ? devices : Collections.<BluetoothDevice>emptySet();
        } catch (SecurityException e) {
            LogUtils.e(TAG, "bonded devices refused: " + e.getMessage());
            return Collections.emptySet();
        }
    }

    /**
     * Starts a device search; each device found arrives as BluetoothDevice.ACTION_FOUND and the
     * end as BluetoothAdapter.ACTION_DISCOVERY_FINISHED. False when the search did not start.
     */
    public boolean startDiscovery() {
        if (!isEnable()) {
            return false;
        }
        try {
            if (mAdapter.isDiscovering()) {
                mAdapter.cancelDiscovery();
            }
            return mAdapter.startDiscovery();
        } catch (SecurityException e) {
            LogUtils.e(TAG, "discovery refused: " + e.getMessage());
            return false;
        }
    }

    public void cancelDiscovery() {
        if (mAdapter == null) {
            return;
        }
        try {
            if (mAdapter.isDiscovering()) {
                mAdapter.cancelDiscovery();
            }
        } catch (SecurityException e) {
            LogUtils.e(TAG, "cancel discovery refused: " + e.getMessage());
        }
    }
}
