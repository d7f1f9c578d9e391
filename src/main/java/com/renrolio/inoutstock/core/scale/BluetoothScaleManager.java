package com.renrolio.inoutstock.core.scale;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Connects to a Bluetooth scale over classic SPP or BLE GATT and reports weights. */
public class BluetoothScaleManager {
    private static final String TAG = "WmsBluetoothScale";
    private static final String WEIGHT_MEASUREMENT_UUID =
            "00002a9d-0000-1000-8000-00805f9b34fb";
    private static final long WEIGHT_REFRESH_CHECK_MS = 500L;
    private static final long WEIGHT_REFRESH_TIMEOUT_MS = 1200L;
    private static final byte[] READ_NET_WEIGHT_CONTINUOUS =
            "RN1\r\n".getBytes(Charset.forName("US-ASCII"));
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final String[] SCALE_NAME_KEYWORDS = new String[]{
            "scale", "weight", "weigh", "balance", "meter", "renrolio"
    };

    private final Context appContext;
    private final Listener listener;
    private final Object bleLock = new Object();
    private final StringBuilder frame = new StringBuilder();
    private volatile boolean running;
    private volatile long lastFrameAt;
    private volatile BluetoothScalePrefs.Config connectionConfig =
            new BluetoothScalePrefs.Config("auto", "kg", "");
    private Thread worker;
    private BluetoothSocket socket;
    private BluetoothGatt gatt;

    public interface Listener {
        void onStatus(String message);
        default void onConnected(String displayName, String connectionMode) {}
        default void onRaw(String raw) {}
        void onWeight(double kg, String raw);
        void onError(String message);
    }

    public BluetoothScaleManager(Context context, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    public boolean hasConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return hasConnectPermission()
                    && ContextCompat.checkSelfPermission(appContext,
                            Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void start() {
        stop();
        if (!hasConnectPermission()) {
            listener.onError("缺少蓝牙连接权限");
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            listener.onError("当前设备不支持蓝牙");
            return;
        }
        if (!adapter.isEnabled()) {
            listener.onError("蓝牙未开启");
            return;
        }
        connectionConfig = BluetoothScalePrefs.load(appContext);
        running = true;
        worker = new Thread(() -> connectAndRead(adapter), "wms-bluetooth-scale");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        running = false;
        Thread current = worker;
        worker = null;
        closeSocket();
        closeGatt();
        synchronized (bleLock) {
            bleLock.notifyAll();
        }
        if (current != null) {
            current.interrupt();
            if (current != Thread.currentThread()) {
                try {
                    current.join(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public static String connectionModeLabel(String configuredMode) {
        String mode = BluetoothScalePrefs.normalizeConnectionMode(configuredMode);
        if ("classic".equals(mode)) {
            return "经典蓝牙";
        }
        if ("ble".equals(mode)) {
            return "BLE";
        }
        return "自动";
    }

    private void connectAndRead(BluetoothAdapter adapter) {
        while (running) {
            List<BluetoothDevice> candidates;
            try {
                candidates = getCandidates(adapter);
            } catch (SecurityException e) {
                listener.onError("没有蓝牙连接权限");
                return;
            }
            if (candidates.isEmpty()) {
                listener.onError("未选择蓝牙秤，请在蓝牙秤管理中搜索并选择设备");
                return;
            }
            BluetoothScalePrefs.ConnectionInfo last =
                    BluetoothScalePrefs.loadLastConnection(appContext);
            boolean connected = false;
            for (BluetoothDevice device : candidates) {
                if (!running) {
                    return;
                }
                boolean isLastDevice = !TextUtils.isEmpty(last.address)
                        && last.address.equalsIgnoreCase(safeAddress(device));
                List<String> plan = BluetoothScaleConnectionPolicy.plan(
                        connectionConfig.connectionMode,
                        deviceType(device),
                        last.mode,
                        isLastDevice);
                for (String mode : plan) {
                    if (!running) {
                        return;
                    }
                    Log.i(TAG, "Trying device name=" + safeName(device)
                            + ", address=" + safeAddress(device)
                            + ", type=" + deviceType(device)
                            + ", configuredMode=" + connectionConfig.connectionMode
                            + ", effectiveMode=" + mode);
                    if ("classic".equals(mode)) {
                        connected = connectClassic(adapter, device);
                    } else {
                        connected = connectBleWithScanFallback(adapter, device);
                    }
                    if (connected) {
                        break;
                    }
                }
                if (connected) {
                    break;
                }
            }
            if (!running) {
                return;
            }
            if (connected) {
                listener.onStatus("蓝牙秤连接已断开，正在自动重连");
            } else {
                listener.onStatus("未连接到已配对蓝牙秤，2 秒后自动重试");
            }
            sleepBeforeReconnect();
        }
    }

    private boolean connectClassic(BluetoothAdapter adapter, BluetoothDevice device) {
        if (!hasConnectPermission()) {
            listener.onError("缺少蓝牙连接权限");
            return false;
        }
        String name = safeName(device);
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            listener.onStatus("正在等待经典蓝牙配对：" + name);
            device.createBond();
            return false;
        }
        if (connectClassicAttempt(adapter, device, false)) {
            return true;
        }
        if (!running) {
            return false;
        }
        listener.onStatus("标准 SPP 连接未成功，正在尝试兼容模式：" + name);
        return connectClassicAttempt(adapter, device, true);
    }

    private boolean connectClassicAttempt(
            BluetoothAdapter adapter,
            BluetoothDevice device,
            boolean insecure) {
        BluetoothSocket currentSocket = null;
        Thread keepAlive = null;
        boolean connected = false;
        try {
            String name = safeName(device);
            listener.onStatus("正在通过经典蓝牙连接：" + name);
            currentSocket = insecure
                    ? device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket = currentSocket;
            try {
                adapter.cancelDiscovery();
            } catch (SecurityException ignored) {
            }
            currentSocket.connect();
            lastFrameAt = SystemClock.elapsedRealtime();
            requestClassicContinuousWeight(currentSocket);
            keepAlive = startClassicWeightKeepAlive(currentSocket);
            notifyConnected(device,
                    "classic");
            connected = true;
            listener.onStatus("已连接：" + name + " (经典蓝牙)，等待秤重数据");
            resetFrame();
            readLoop(currentSocket.getInputStream());
            return true;
        } catch (Exception e) {
            if (running) {
                Log.w(TAG, (insecure ? "Insecure" : "Secure")
                        + " classic connection failed: "
                        + safeName(device) + " / " + safeAddress(device), e);
            }
            return connected;
        } finally {
            if (keepAlive != null) {
                keepAlive.interrupt();
            }
            closeSocket(currentSocket);
        }
    }

    private boolean connectBleWithScanFallback(
            BluetoothAdapter adapter,
            BluetoothDevice device) {
        if (connectBle(device, false, BLE_DIRECT_CONNECT_TIMEOUT_MS)) {
            return true;
        }
        if (!running) {
            return false;
        }
        Log.i(TAG, "BLE direct connection did not become ready: "
                + safeName(device) + " / " + safeAddress(device));
        listener.onStatus("BLE 直连未成功，正在搜索已选蓝牙秤");
        BleScanMatch scanMatch = scanForBleDevice(adapter, device);
        if (scanMatch == null || !running) {
            return false;
        }
        try {
            return connectBle(
                    scanMatch.device,
                    true,
                    BLE_SCAN_CONNECT_TIMEOUT_MS);
        } finally {
            scanMatch.stop();
        }
    }

    private BleScanMatch scanForBleDevice(
            BluetoothAdapter adapter,
            BluetoothDevice target) {
        if (!hasScanPermission()) {
            listener.onStatus("缺少蓝牙搜索权限，无法执行 BLE 重连");
            return null;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.onStatus("BLE 搜索器不可用");
            return null;
        }
        String targetAddress = safeAddress(target);
        String targetName = safeName(target);
        CountDownLatch found = new CountDownLatch(1);
        AtomicReference<BluetoothDevice> matched = new AtomicReference<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                if (!matchesBleTarget(device, targetAddress, targetName)) {
                    return;
                }
                if (matched.compareAndSet(null, device)) {
                    Log.i(TAG, "BLE scan matched name="
                            + safeName(device)
                            + ", address=" + safeAddress(device)
                            + ", targetAddress=" + targetAddress
                            + ", connectable="
                            + result.isConnectable());
                    found.countDown();
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onScanResult(0, result);
                    if (matched.get() != null) {
                        return;
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.w(TAG, "BLE scan failed: " + errorCode);
                found.countDown();
            }
        };
        try {
            adapter.cancelDiscovery();
            Log.i(TAG, "BLE scan fallback started for name="
                    + targetName + ", address=" + targetAddress);
            scanner.startScan(callback);
            found.await(BLE_SCAN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.w(TAG, "BLE scan fallback failed", e);
        }
        BluetoothDevice device = matched.get();
        if (device != null && running) {
            return new BleScanMatch(device, scanner, callback);
        }
        try {
            scanner.stopScan(callback);
        } catch (Exception ignored) {
        }
        if (running) {
            listener.onStatus("BLE 搜索未发现已选蓝牙秤");
            Log.i(TAG, "BLE scan fallback timed out without the selected scale");
        }
        return null;
    }

    private boolean matchesBleTarget(
            BluetoothDevice device,
            String targetAddress,
            String targetName) {
        String address = safeAddress(device);
        if (!TextUtils.isEmpty(targetAddress)
                && targetAddress.equalsIgnoreCase(address)) {
            return true;
        }
        // Match by name only when the target has a real name rather than its address.
        String name = safeName(device);
        return !TextUtils.isEmpty(targetName)
                && !targetName.equalsIgnoreCase(targetAddress)
                && targetName.equalsIgnoreCase(name);
    }

    private boolean connectBle(
            BluetoothDevice device,
            boolean autoConnect,
            long readyTimeoutMs) {
        if (!hasConnectPermission()) {
            listener.onError("缺少蓝牙连接权限");
            return false;
        }
        String name = safeName(device);
        BleSession session = new BleSession(device, name);
        listener.onStatus("正在通过 BLE 连接：" + name);
        try {
            Log.i(TAG, "connectGatt: name=" + name
                    + ", address=" + safeAddress(device)
                    + ", autoConnect=" + autoConnect
                    + ", timeoutMs=" + readyTimeoutMs);
            BluetoothGatt currentGatt = device.connectGatt(
                    appContext,
                    autoConnect,
                    createBleCallback(session),
                    BluetoothDevice.TRANSPORT_LE);
            if (currentGatt == null) {
                listener.onStatus("BLE 连接未启动");
                return false;
            }
            gatt = currentGatt;
            long deadline = System.currentTimeMillis() + readyTimeoutMs;
            synchronized (bleLock) {
                while (running && !session.finished) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (!session.ready && remaining <= 0L) {
                        finishBleSession(
                                session,
                                currentGatt,
                                "BLE 数据通道初始化超时");
                        break;
                    }
                    try {
                        bleLock.wait(session.ready
                                ? WEIGHT_REFRESH_CHECK_MS
                                : Math.max(1L, remaining));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (session.ready
                            && running
                            && !session.finished
                            && SystemClock.elapsedRealtime() - lastFrameAt
                                    >= WEIGHT_REFRESH_TIMEOUT_MS) {
                        lastFrameAt = SystemClock.elapsedRealtime();
                        requestBleContinuousWeight(currentGatt,
                                session.writeCharacteristic);
                    }
                }
            }
            return session.connectedOnce;
        } catch (Exception e) {
            Log.w(TAG, "BLE connection failed: " + name
                    + " / " + safeAddress(device), e);
            listener.onStatus("BLE 连接失败");
            return false;
        } finally {
            if (!session.connected) {
                closeGatt();
            }
        }
    }

    private BluetoothGattCallback createBleCallback(BleSession session) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(
                    BluetoothGatt bluetoothGatt,
                    int status,
                    int newState) {
                Log.i(TAG, "GATT state changed: name=" + session.name
                        + ", status=" + status
                        + ", newState=" + newState);
                if (session.finished) {
                    return;
                }
                if (!hasConnectPermission()) {
                    finishBleSession(
                            session,
                            bluetoothGatt,
                            "蓝牙连接权限已失效");
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS
                        && newState == BluetoothProfile.STATE_CONNECTED) {
                    session.connected = true;
                    listener.onStatus("BLE 物理连接成功，正在初始化秤重数据通道");
                    Log.i(TAG, "GATT connected: " + session.name);
                    if (!bluetoothGatt.discoverServices()) {
                        finishBleSession(
                                session,
                                bluetoothGatt,
                                "无法发现 BLE 服务");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    finishBleSession(
                            session,
                            bluetoothGatt,
                            session.connectedOnce ? "BLE 连接已断开" : "BLE 连接失败");
                } else if (status != BluetoothGatt.GATT_SUCCESS) {
                    finishBleSession(
                            session,
                            bluetoothGatt,
                            "BLE 连接错误：" + status);
                }
            }

            @Override
            public void onServicesDiscovered(
                    BluetoothGatt bluetoothGatt,
                    int status) {
                Log.i(TAG, "GATT services discovered: name=" + session.name
                        + ", status=" + status
                        + ", count=" + bluetoothGatt.getServices().size());
                if (session.finished) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finishBleSession(session, bluetoothGatt,
                            "BLE 服务发现失败：" + status);
                    return;
                }
                for (BluetoothGattService service : bluetoothGatt.getServices()) {
                    boolean hasScaleDataChannel = false;
                    for (BluetoothGattCharacteristic characteristic :
                            service.getCharacteristics()) {
                        if (isScaleDataCharacteristic(service, characteristic)) {
                            session.characteristics.add(characteristic);
                            hasScaleDataChannel = true;
                            Log.i(TAG, "BLE notify candidate: service="
                                    + service.getUuid()
                                    + ", characteristic="
                                    + characteristic.getUuid());
                        }
                    }
                    // Prefer a write channel from the same service as the data channel.
                    if (hasScaleDataChannel && session.writeCharacteristic == null) {
                        for (BluetoothGattCharacteristic characteristic :
                                service.getCharacteristics()) {
                            if (isWritableCharacteristic(characteristic)) {
                                session.writeCharacteristic = characteristic;
                                Log.i(TAG, "BLE write channel: "
                                        + characteristic.getUuid());
                                break;
                            }
                        }
                    }
                }
                if (session.writeCharacteristic == null) {
                    session.writeCharacteristic =
                            findFirstWritableCharacteristic(bluetoothGatt);
                }
                if (session.characteristics.isEmpty()) {
                    finishBleSession(
                            session,
                            bluetoothGatt,
                            "BLE 设备未找到可订阅的秤重特征");
                    return;
                }
                resetFrame();
                subscribeNext(session, bluetoothGatt);
            }

            @Override
            public void onDescriptorWrite(
                    BluetoothGatt bluetoothGatt,
                    BluetoothGattDescriptor descriptor,
                    int status) {
                if (session.finished) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    session.subscriptionCount++;
                }
                subscribeNext(session, bluetoothGatt);
            }

            @Override
            public void onCharacteristicChanged(
                    BluetoothGatt bluetoothGatt,
                    BluetoothGattCharacteristic characteristic) {
                if (session.finished) {
                    return;
                }
                byte[] value = characteristic.getValue();
                if (value != null) {
                    handleBleValue(characteristic, value);
                }
            }

            @Override
            public void onCharacteristicChanged(
                    BluetoothGatt bluetoothGatt,
                    BluetoothGattCharacteristic characteristic,
                    byte[] value) {
                if (session.finished) {
                    return;
                }
                handleBleValue(characteristic, value);
            }

            @Override
            public void onCharacteristicRead(
                    BluetoothGatt bluetoothGatt,
                    BluetoothGattCharacteristic characteristic,
                    int status) {
                if (session.finished) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS
                        && characteristic.getValue() != null) {
                    handleBleValue(characteristic, characteristic.getValue());
                }
            }
        };
    }

    private void subscribeNext(
            BleSession session,
            BluetoothGatt bluetoothGatt) {
        if (!hasConnectPermission()) {
            finishBleSession(
                    session,
                    bluetoothGatt,
                    "蓝牙连接权限已失效");
            return;
        }
        if (session.finished) {
            return;
        }
        while (session.nextCharacteristicIndex < session.characteristics.size()) {
            BluetoothGattCharacteristic characteristic =
                    session.characteristics.get(session.nextCharacteristicIndex++);
            if (!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                continue;
            }
            BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            if (descriptor == null) {
                continue;
            }
            int properties = characteristic.getProperties();
            byte[] value = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            boolean requested;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requested = bluetoothGatt.writeDescriptor(descriptor, value)
                        == BluetoothStatusCodes.SUCCESS;
            } else {
                descriptor.setValue(value);
                requested = bluetoothGatt.writeDescriptor(descriptor);
            }
            if (requested) {
                return;
            }
        }

        if (session.subscriptionCount > 0) {
            session.ready = true;
            session.connectedOnce = true;
            notifyConnected(session.device, "ble");
            lastFrameAt = SystemClock.elapsedRealtime();
            requestBleContinuousWeight(bluetoothGatt, session.writeCharacteristic);
            listener.onStatus("已连接：" + session.name + " (BLE)，秤重数据通道已就绪");
            Log.i(TAG, "BLE data channel ready, subscriptions="
                    + session.subscriptionCount);
            synchronized (bleLock) {
                bleLock.notifyAll();
            }
        } else {
            finishBleSession(
                    session,
                    bluetoothGatt,
                    "BLE 设备不支持秤重通知");
        }
    }

    private void requestClassicContinuousWeight(BluetoothSocket currentSocket)
            throws Exception {
        OutputStream out = currentSocket.getOutputStream();
        out.write(READ_NET_WEIGHT_CONTINUOUS);
        out.flush();
        Log.i(TAG, "SPP continuous weight command sent");
    }

    private Thread startClassicWeightKeepAlive(BluetoothSocket currentSocket) {
        Thread keepAlive = new Thread(() -> {
            while (running && socket == currentSocket && currentSocket.isConnected()) {
                try {
                    Thread.sleep(WEIGHT_REFRESH_CHECK_MS);
                    if (SystemClock.elapsedRealtime() - lastFrameAt
                            < WEIGHT_REFRESH_TIMEOUT_MS) {
                        continue;
                    }
                    lastFrameAt = SystemClock.elapsedRealtime();
                    requestClassicContinuousWeight(currentSocket);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    if (running && socket == currentSocket) {
                        Log.w(TAG, "SPP weight refresh failed", e);
                    }
                    break;
                }
            }
        }, "wms-scale-refresh");
        keepAlive.setDaemon(true);
        keepAlive.start();
        return keepAlive;
    }

    private boolean isWritableCharacteristic(
            BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & (
                BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))
                != 0;
    }

    private BluetoothGattCharacteristic findFirstWritableCharacteristic(
            BluetoothGatt bluetoothGatt) {
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic :
                    service.getCharacteristics()) {
                if (isWritableCharacteristic(characteristic)) {
                    Log.i(TAG, "BLE fallback write channel: "
                            + characteristic.getUuid());
                    return characteristic;
                }
            }
        }
        return null;
    }

    private void requestBleContinuousWeight(
            BluetoothGatt bluetoothGatt,
            BluetoothGattCharacteristic targetCharacteristic) {
        if (!hasConnectPermission()) {
            listener.onError("蓝牙连接权限已失效");
            return;
        }
        if (targetCharacteristic == null) {
            Log.i(TAG, "BLE device has no writable channel; waiting for automatic notifications");
            return;
        }
        int writeType = (targetCharacteristic.getProperties()
                        & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        boolean requested;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requested = bluetoothGatt.writeCharacteristic(
                    targetCharacteristic,
                    READ_NET_WEIGHT_CONTINUOUS,
                    writeType) == BluetoothStatusCodes.SUCCESS;
        } else {
            targetCharacteristic.setWriteType(writeType);
            targetCharacteristic.setValue(READ_NET_WEIGHT_CONTINUOUS);
            requested = bluetoothGatt.writeCharacteristic(targetCharacteristic);
        }
        Log.i(TAG, requested
                ? "BLE continuous weight command sent"
                : "BLE continuous weight command rejected");
    }

    private boolean containsAsciiNumber(byte[] bytes) {
        for (byte value : bytes) {
            if (value >= '0' && value <= '9') {
                return true;
            }
        }
        return false;
    }

    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (byte value : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format(Locale.US, "%02X", value & 0xFF));
        }
        return builder.toString();
    }

    private boolean isScaleDataCharacteristic(
            BluetoothGattService service,
            BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            return false;
        }
        String uuid = characteristic.getUuid().toString().toLowerCase(Locale.US);
        if (WEIGHT_MEASUREMENT_UUID.equals(uuid)) {
            return true;
        }
        // Skip standard SIG services and characteristics; vendor channels remain candidates.
        return !service.getUuid().toString().toLowerCase(Locale.US).startsWith("000018")
                && !uuid.startsWith("00002a");
    }

    private void handleBleValue(
            BluetoothGattCharacteristic characteristic,
            byte[] value) {
        lastFrameAt = SystemClock.elapsedRealtime();
        Log.d(TAG, "BLE data "
                + characteristic.getUuid() + ": " + toHex(value));
        if (WEIGHT_MEASUREMENT_UUID.equals(
                characteristic.getUuid().toString().toLowerCase(Locale.US))) {
            dispatchStandardBleWeight(value);
        } else {
            if (!containsAsciiNumber(value)) {
                listener.onRaw("HEX: " + toHex(value));
            }
            consumeBytes(value, value.length, true);
        }
    }

    private void dispatchStandardBleWeight(byte[] value) {
        if (value.length < 3) {
            return;
        }
        int flags = value[0] & 0xFF;
        int rawWeight = (value[1] & 0xFF) | ((value[2] & 0xFF) << 8);
        // Bluetooth SIG Weight Measurement:
        // flag bit 0 = 0 -> SI, 0.005 kg/unit; = 1 -> imperial, 0.01 lb/unit.
        double weightKg = (flags & 0x01) == 0
                ? rawWeight * 0.005d
                : rawWeight * 0.01d * 0.45359237d;
        String displayRaw = String.format(Locale.US, "BLE_WEIGHT:%.3fkg", weightKg);
        listener.onRaw(displayRaw);
        listener.onWeight(weightKg, displayRaw);
    }

    private void finishBleSession(
            BleSession session,
            BluetoothGatt bluetoothGatt,
            String status) {
        synchronized (bleLock) {
            if (session.finished) {
                return;
            }
            session.connected = false;
            session.finished = true;
            bleLock.notifyAll();
        }
        if (!TextUtils.isEmpty(status)) {
            listener.onStatus(status);
        }
        Log.i(TAG, "BLE session finished: name=" + session.name
                + ", status=" + status);
        try {
            bluetoothGatt.disconnect();
        } catch (Exception ignored) {
        }
        try {
            bluetoothGatt.close();
        } catch (Exception ignored) {
        }
        if (gatt == bluetoothGatt) {
            gatt = null;
        }
    }

    private int deviceType(BluetoothDevice device) {
        try {
            return device.getType();
        } catch (SecurityException ignored) {
            return BluetoothDevice.DEVICE_TYPE_UNKNOWN;
        }
    }

    private void notifyConnected(
            BluetoothDevice device,
            String connectionMode) {
        String name = safeName(device);
        String address = safeAddress(device);
        BluetoothScalePrefs.saveSelectedDevice(appContext, name, address);
        BluetoothScalePrefs.recordConnection(
                appContext,
                name,
                address,
                connectionMode);
        listener.onConnected(name, connectionMode);
    }

    private void sleepBeforeReconnect() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private List<BluetoothDevice> getCandidates(BluetoothAdapter adapter) {
        List<BluetoothDevice> candidates = new ArrayList<>();
        BluetoothScalePrefs.SelectedDevice selected =
                BluetoothScalePrefs.loadSelectedDevice(appContext);
        BluetoothScalePrefs.ConnectionInfo last =
                BluetoothScalePrefs.loadLastConnection(appContext);

        if (!TextUtils.isEmpty(selected.address)) {
            try {
                candidates.add(adapter.getRemoteDevice(selected.address));
                return candidates;
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (!TextUtils.isEmpty(last.address)) {
            try {
                candidates.add(adapter.getRemoteDevice(last.address));
                return candidates;
            } catch (IllegalArgumentException ignored) {
            }
        }

        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded == null) {
            return candidates;
        }
        for (BluetoothDevice device : bonded) {
            if (device == null) {
                continue;
            }
            if (!TextUtils.isEmpty(selected.name)
                    && selected.name.equalsIgnoreCase(safeName(device))) {
                candidates.add(device);
                return candidates;
            }
            if (!TextUtils.isEmpty(last.name)
                    && last.name.equalsIgnoreCase(safeName(device))) {
                candidates.add(device);
                return candidates;
            }
            if (looksLikeScale(device)) {
                candidates.add(device);
            }
        }
        return candidates;
    }

    private void readLoop(InputStream input) throws Exception {
        byte[] buffer = new byte[256];
        while (running) {
            int count = input.read(buffer);
            if (count < 0) {
                return;
            }
            if (count > 0) {
                byte[] copy = new byte[count];
                System.arraycopy(buffer, 0, copy, 0, count);
                Log.d(TAG, "SPP data: " + toHex(copy));
                consumeBytes(copy, count, false);
            }
        }
    }

    private synchronized void resetFrame() {
        frame.setLength(0);
    }

    private synchronized void consumeBytes(byte[] buffer, int count, boolean flushAtEnd) {
        String text = new String(buffer, 0, Math.min(count, buffer.length),
                Charset.forName("US-ASCII"));
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\r' || ch == '\n' || ch == '\u0003') {
                dispatchFrame(frame.toString());
                frame.setLength(0);
            } else if (ch == '\u0002') {
                frame.setLength(0);
            } else if (!Character.isISOControl(ch)) {
                frame.append(ch);
                if (frame.length() > 96) {
                    dispatchFrame(frame.toString());
                    frame.setLength(0);
                }
            }
        }
        if (flushAtEnd && frame.length() > 0) {
            dispatchFrame(frame.toString());
            frame.setLength(0);
        }
    }

    private void dispatchFrame(String rawFrame) {
        String raw = rawFrame.trim();
        if (raw.isEmpty()) {
            return;
        }
        lastFrameAt = SystemClock.elapsedRealtime();
        Log.d(TAG, "Scale frame: " + raw);
        listener.onRaw(raw);
        Double weight = connectionConfig.parseWeight(raw);
        if (weight != null) {
            listener.onWeight(weight, raw);
        }
    }

    private boolean looksLikeScale(BluetoothDevice device) {
        String name = safeName(device).toLowerCase(Locale.ROOT);
        for (String keyword : SCALE_NAME_KEYWORDS) {
            if (name.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private String safeName(BluetoothDevice device) {
        try {
            String name = device.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (SecurityException ignored) {
        }
        String address = safeAddress(device);
        return TextUtils.isEmpty(address) ? "未知设备" : address;
    }

    private String safeAddress(BluetoothDevice device) {
        try {
            String address = device.getAddress();
            return address == null ? "" : address;
        } catch (SecurityException ignored) {
            return "";
        }
    }

    private void closeSocket() {
        closeSocket(socket);
    }

    private void closeSocket(BluetoothSocket target) {
        if (target == null) {
            return;
        }
        if (socket == target) {
            socket = null;
        }
        try {
            target.close();
        } catch (Exception ignored) {
        }
    }

    private void closeGatt() {
        BluetoothGatt current = gatt;
        gatt = null;
        if (current == null) {
            return;
        }
        try {
            current.disconnect();
        } catch (Exception ignored) {
        }
        try {
            current.close();
        } catch (Exception ignored) {
        }
    }

    private static final long BLE_DIRECT_CONNECT_TIMEOUT_MS = 10_000L;
    private static final long BLE_SCAN_TIMEOUT_MS = 8_000L;

    private static final long BLE_SCAN_CONNECT_TIMEOUT_MS = 30_000L;

    private static final class BleSession {
        final BluetoothDevice device;
        final String name;
        final List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
        BluetoothGattCharacteristic writeCharacteristic;
        int nextCharacteristicIndex;
        int subscriptionCount;
        boolean connected;
        boolean connectedOnce;
        boolean ready;
        boolean finished;

        BleSession(BluetoothDevice device, String name) {
            this.device = device;
            this.name = name;
        }
    }

    private static final class BleScanMatch {
        final BluetoothDevice device;
        final BluetoothLeScanner scanner;
        final ScanCallback callback;

        BleScanMatch(
                BluetoothDevice device,
                BluetoothLeScanner scanner,
                ScanCallback callback) {
            this.device = device;
            this.scanner = scanner;
            this.callback = callback;
        }

        void stop() {
            try {
                scanner.stopScan(callback);
            } catch (Exception ignored) {
            }
        }
    }
}
