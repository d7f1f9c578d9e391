package com.renrolio.printerlibrary.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.renrolio.printerlibrary.R;
import com.renrolio.printerlibrary.print.DeviceItem;
import com.renrolio.printerlibrary.print.PrintManager;
import com.renrolio.printerlibrary.print.bluetooth.BlueToothPrinter;
import com.renrolio.printerlibrary.print.bluetooth.BluetoothHelper;
import com.renrolio.printerlibrary.util.PreferenceUtil;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙打印机选择页：列出已配对和搜索到的设备，点击即通过 PrintManager 连接。
 * 连接成功后设备保存为 PrintManager.BOUND_DEVICE，下次启动自动连接，页面随即关闭。
 */
@SuppressLint("MissingPermission")
public class BluetoothSelectorActivity extends AppCompatActivity implements PrintManager.BltConnStatusListener {
    private static final String TAG = "BluetoothSelector";
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int TAB_SELECTED_COLOR = 0xFF1E88E5;
    /**
     * 当前接收 PrintManager 连接回调的选择页。
     */
    private static BluetoothSelectorActivity listening;

    private BluetoothHelper bluetoothHelper;
    private final List<DeviceItem> pairedDevices = new ArrayList<>();
    private final List<DeviceItem> searchedDevices = new ArrayList<>();
    private BluetoothDeviceAdapter pairedAdapter;
    private BluetoothDeviceAdapter searchedAdapter;
    private ListView pairedList;
    private ListView searchList;
    private TextView tabPaired;
    private TextView tabSearched;
    private Button searchButton;
    private boolean receiverRegistered;
    /**
     * 正在连接的设备地址，连接结果回来之前不为空。
     */
    private String connectingAddr;

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    addSearchedDevice(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                searchButton.setEnabled(true);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    loadPairedDevices();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    searchButton.setEnabled(true);
                    markConnected(null);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_selector);

        Toolbar titleBar = findViewById(R.id.titleBar);
        titleBar.setTitle(R.string.bluetooth_device);
        titleBar.setNavigationIcon(R.drawable.back);
        titleBar.setNavigationOnClickListener(v -> finish());

        tabPaired = findViewById(R.id.tab_paired_device);
        tabSearched = findViewById(R.id.tab_searched_device);
        pairedList = findViewById(R.id.activity_bluetooth_paired_list);
        searchList = findViewById(R.id.activity_bluetooth_search_list);
        searchButton = findViewById(R.id.buton_search);
        Button disconnectButton = findViewById(R.id.button_disconnect);

        pairedAdapter = new BluetoothDeviceAdapter(pairedDevices);
        searchedAdapter = new BluetoothDeviceAdapter(searchedDevices);
        pairedList.setAdapter(pairedAdapter);
        searchList.setAdapter(searchedAdapter);
        pairedList.setOnItemClickListener((parent, view, position, id) -> connect(pairedDevices.get(position)));
        searchList.setOnItemClickListener((parent, view, position, id) -> connect(searchedDevices.get(position)));

        tabPaired.setOnClickListener(v -> showTab(false));
        tabSearched.setOnClickListener(v -> showTab(true));
        searchButton.setOnClickListener(v -> search());
        disconnectButton.setOnClickListener(v -> disconnect());
        showTab(false);

        // BlueToothPrinter 取 PrintManager 的蓝牙助手；内置打印机机型上 PrintManager 未建它，这里补上
        PrintManager manager = PrintManager.get();
        if (manager.mBltHelper == null) {
            manager.mBltHelper = new BluetoothHelper(getApplication());
        }
        bluetoothHelper = manager.mBltHelper;
        if (!bluetoothHelper.supportBluetooth()) {
            ToastUtils.toast(getString(R.string.bluetooth_not_support));
            searchButton.setEnabled(false);
            disconnectButton.setEnabled(false);
            return;
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ContextCompat.registerReceiver(this, bluetoothReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;

        String[] missing = missingPermissions();
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(this, missing, REQUEST_PERMISSIONS);
        } else {
            openOrLoad();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 最近回到前台的选择页接收连接结果；配对对话框等遮挡时仍保留
        listening = this;
        PrintManager.get().setBltStatusListener(this);
    }

    @Override
    protected void onDestroy() {
        if (listening == this) {
            listening = null;
            PrintManager.get().setBltStatusListener(null);
        }
        if (bluetoothHelper != null) {
            bluetoothHelper.cancelDiscovery();
        }
        if (receiverRegistered) {
            try {
                unregisterReceiver(bluetoothReceiver);
            } catch (Exception ignored) {
            }
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            openOrLoad();
        }
    }

    /**
     * 蓝牙已开则列出已配对设备，未开则请用户打开（打开后由状态广播刷新列表）。
     */
    private void openOrLoad() {
        if (bluetoothHelper.isEnable()) {
            loadPairedDevices();
            return;
        }
        ToastUtils.toast(getString(R.string.bluetooth_off_alert));
        try {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } catch (Exception e) {
            LogUtils.e(TAG, "request enable bluetooth failed: " + e.getMessage());
        }
    }

    private String[] missingPermissions() {
        String[] needed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        } else {
            needed = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    private void showTab(boolean searched) {
        pairedList.setVisibility(searched ? View.GONE : View.VISIBLE);
        searchList.setVisibility(searched ? View.VISIBLE : View.GONE);
        tabPaired.setTextColor(searched ? Color.GRAY : TAB_SELECTED_COLOR);
        tabSearched.setTextColor(searched ? TAB_SELECTED_COLOR : Color.GRAY);
    }

    private void loadPairedDevices() {
        pairedDevices.clear();
        for (BluetoothDevice device : bluetoothHelper.getBondedDevice()) {
            pairedDevices.add(new DeviceItem(deviceName(device), device.getAddress(), DeviceItem.STATUS_DISCONNECT));
        }
        markConnected(PrintManager.get().isLinkBTPrinter ? boundAddress() : null);
    }

    private void search() {
        if (!bluetoothHelper.isEnable()) {
            openOrLoad();
            return;
        }
        searchedDevices.clear();
        searchedAdapter.notifyDataSetChanged();
        showTab(true);
        if (bluetoothHelper.startDiscovery()) {
            searchButton.setEnabled(false);
        } else {
            String[] missing = missingPermissions();
            if (missing.length > 0) {
                ActivityCompat.requestPermissions(this, missing, REQUEST_PERMISSIONS);
            }
        }
    }

    private void addSearchedDevice(BluetoothDevice device) {
        String address = device.getAddress();
        for (DeviceItem item : searchedDevices) {
            if (item.getDeviceAddr().equalsIgnoreCase(address)) {
                return;
            }
        }
        int status = TextUtils.equals(address, connectingAddr) ? DeviceItem.STATUS_CONNECTING : DeviceItem.STATUS_DISCONNECT;
        searchedDevices.add(new DeviceItem(deviceName(device), address, status));
        searchedAdapter.notifyDataSetChanged();
    }

    /**
     * 交给 PrintManager 在后台线程连接，结果由 onConnect / onDisConnect 回来。
     */
    private void connect(DeviceItem item) {
        if (connectingAddr != null) {
            return;
        }
        bluetoothHelper.cancelDiscovery();
        searchButton.setEnabled(true);
        connectingAddr = item.getDeviceAddr();
        setStatus(connectingAddr, DeviceItem.STATUS_CONNECTING);
        ToastUtils.toast(getString(R.string.connecting));
        String mac = item.getDeviceAddr();
        new Thread(() -> PrintManager.get().connect2BltPrinter(mac)).start();
    }

    private void disconnect() {
        connectingAddr = null;
        PrintManager.get().isLinkBTPrinter = false;
        markConnected(null);
        // 关闭端口可能要等正在进行的连接结束，不放在主线程
        new Thread(() -> BlueToothPrinter.get().disconnect()).start();
        ToastUtils.toast(getString(R.string.printer_disconnect));
    }

    private String boundAddress() {
        DeviceItem bound = PreferenceUtil.retrieveObject(PrintManager.BOUND_DEVICE);
        return bound == null ? null : bound.getDeviceAddr();
    }

    /**
     * 给该地址的设备标上已连接，其余标为未连接；address 为空时全部未连接。
     */
    private void markConnected(String address) {
        for (List<DeviceItem> list : deviceLists()) {
            for (DeviceItem item : list) {
                item.setDeviceStatus(address != null && address.equalsIgnoreCase(item.getDeviceAddr())
                        ? DeviceItem.STATUS_CONNECTED : DeviceItem.STATUS_DISCONNECT);
            }
        }
        pairedAdapter.notifyDataSetChanged();
        searchedAdapter.notifyDataSetChanged();
    }

    private void setStatus(String address, int status) {
        for (List<DeviceItem> list : deviceLists()) {
            for (DeviceItem item : list) {
                if (address.equalsIgnoreCase(item.getDeviceAddr())) {
                    item.setDeviceStatus(status);
                }
            }
        }
        pairedAdapter.notifyDataSetChanged();
        searchedAdapter.notifyDataSetChanged();
    }

    private String nameOf(String address) {
        for (List<DeviceItem> list : deviceLists()) {
            for (DeviceItem item : list) {
                if (address.equalsIgnoreCase(item.getDeviceAddr())) {
                    return item.getDeviceName();
                }
            }
        }
        return null;
    }

    private List<List<DeviceItem>> deviceLists() {
        List<List<DeviceItem>> lists = new ArrayList<>();
        lists.add(pairedDevices);
        lists.add(searchedDevices);
        return lists;
    }

    private static String deviceName(BluetoothDevice device) {
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    //----------------------PrintManager 连接回调（在连接线程上）----------------------
    @Override
    public void onConnect() {
        runOnUiThread(() -> {
            if (connectingAddr == null) {
                // 已绑定的打印机自行重连成功
                markConnected(boundAddress());
                return;
            }
            PreferenceUtil.saveObject(PrintManager.BOUND_DEVICE,
                    new DeviceItem(nameOf(connectingAddr), connectingAddr, DeviceItem.STATUS_CONNECTED));
            markConnected(connectingAddr);
            connectingAddr = null;
            ToastUtils.toast(getString(R.string.connect_success));
            finish();
        });
    }

    @Override
    public void onDisConnect() {
        runOnUiThread(() -> {
            if (connectingAddr != null) {
                connectingAddr = null;
                ToastUtils.toast(getString(R.string.connect_failure));
            }
            markConnected(null);
        });
    }

    @Override
    public void onBltOpen() {
        // 列表由本页的蓝牙状态广播刷新
    }

    @Override
    public void onBltClose() {
        // 连接时蓝牙未开：BlueToothPrinter 只报蓝牙关闭，不再报连接失败
        runOnUiThread(() -> {
            if (connectingAddr != null) {
                connectingAddr = null;
                ToastUtils.toast(getString(R.string.bluetooth_off_alert));
            }
            markConnected(null);
        });
    }

    @Override
    public void onMessage(String msg) {
        LogUtils.i(TAG, "printer message " + msg);
    }
}
