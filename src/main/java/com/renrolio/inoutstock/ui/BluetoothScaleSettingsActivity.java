/*
 * Lets the user configure and debug a Bluetooth scale. Three spinners (connection mode, protocol
 * and unit) and a regex field are read into a BluetoothScalePrefs.Config by buildConfig. That
 * config drives the live parse preview, and it is persisted on save, reconnect and refresh. Device
 * search gathers saved and bonded devices, classic discovery broadcasts and BLE scan results into
 * one address-keyed map, which is re-rendered in batches as a tappable list; tapping a row stores
 * that device and restarts the BluetoothScaleManager. onStart and onStop bracket the receiver, the
 * search and the manager, and the pendingSearch flag tells the shared permission callback which
 * flow asked for permissions.
 */
package com.renrolio.inoutstock.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.scale.BluetoothScaleManager;
import com.renrolio.inoutstock.core.scale.BluetoothScalePrefs;
import com.xuexiang.xutil.tip.ToastUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 蓝牙电子秤设置页，负责配置解析协议、调试报文，并集中管理搜索、连接、保存和重载。
 */
public class BluetoothScaleSettingsActivity extends AppCompatActivity {
    /**
     * Length of a search in milliseconds; startSearch posts endSearch with this delay, so a search
     * ends on its own after 12 seconds.
     */
    private static final long SCAN_DURATION_MS = 12000;

    /**
     * Each label array is parallel to the value array below it: a spinner position is used as the
     * index into the values array, so buildConfig and indexOf depend on both arrays keeping the
     * same length and order.
     */
    private static final String[] CONNECTION_LABELS = {"自动（按设备能力选择）", "经典蓝牙（SPP）", "BLE（低功耗蓝牙）"};
    private static final String[] CONNECTION_VALUES = {"auto", "classic", "ble"};
    private static final String[] PROTOCOL_LABELS = {"自动识别", "普通数字", "ST 稳定帧", "逗号分隔帧", "自定义正则"};
    private static final String[] PROTOCOL_VALUES = {"auto", "number", "st", "comma", "regex"};
    private static final String[] UNIT_LABELS = {"kg", "g", "斤", "lb", "吨"};
    private static final String[] UNIT_VALUES = {"kg", "g", "jin", "lb", "ton"};

    /**
     * Handler bound to the main looper, so the posted timeout and the batched renders run on the
     * UI thread, where foundDevices and the views are changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Found devices keyed by address string, so the same device reported by several sources takes
     * one slot; renderFoundDevices sorts a copy, so the insertion order is not what the user sees.
     */
    private final Map<String, BluetoothDevice> foundDevices = new LinkedHashMap<>();
    /**
     * Kept as one Runnable instance so finishSearch can cancel the pending timeout with
     * removeCallbacks.
     */
    private final Runnable endSearch = this::finishSearch;
    /**
     * Clears the scheduled flag before rendering, so a result that arrives after this point
     * schedules a new pass instead of being dropped; the count hint is only written while a search
     * is still running.
     */
    private final Runnable renderDevices = () -> {
        deviceRenderScheduled = false;
        renderFoundDevices();
        if (this.searching) {
            this.tvScanHint.setText("已发现 " + foundDevices.size() + " 个设备，点击设备即可连接");
        }
    };

    private AppCompatSpinner spConnectionMode;
    private AppCompatSpinner spProtocol;
    private AppCompatSpinner spUnit;
    private EditText etRegex;
    private EditText etSample;
    private TextView tvConnection;
    private TextView tvStatus;
    private TextView tvWeight;
    private TextView tvRaw;
    private TextView tvPreview;

    private TextView tvScanHint;
    private TextView tvAdvancedToggle;
    private LinearLayout llDevices;
    private View searchResultsLayout;
    private View advancedLayout;
    private TextView btnRefresh;

    private BluetoothScaleManager scaleManager;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner bleScanner;
    /**
     * Guards against registering or unregistering the discovery receiver twice.
     */
    private boolean receiverRegistered;
    /**
     * Set by startSearch and cleared by startScaleIfReady, so the permission callback knows which
     * flow to resume.
     */
    private boolean pendingSearch;
    /**
     * True from startSearch until finishSearch; finishSearch does nothing while it is false.
     */
    private boolean searching;
    /**
     * True only when startScan succeeded, so stopScan is called only for a scan that is actually
     * running.
     */
    private boolean bleScanning;
    /**
     * Coalesces device renders: while true, new results add to the map without posting another
     * render.
     */
    private boolean deviceRenderScheduled;

    /**
     * Receives classic discovery results; only ACTION_FOUND is handled, and it is registered only
     * between onStart and onStop.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // The extra can be missing; addFoundDevice drops null devices.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addFoundDevice(device);
            }
        }
    };

    /**
     * BLE scan results share the same dedupe path as classic discovery via addFoundDevice.
     */
    private final ScanCallback bleCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addFoundDevice(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                addFoundDevice(result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The raw platform error code is shown as is.
            runOnUiThread(() -> tvStatus.setText("BLE 搜索失败：" + errorCode));
        }
    };

    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * starts. The callback ignores the grant map and re-checks permissions itself.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            grantResults -> {
                // pendingSearch true means startSearch made the request, so the search resumes;
                // otherwise the request came from startScaleIfReady.
                if (pendingSearch) {
                    pendingSearch = false;
                    if (hasSearchPermission()) {
                        startSearch();
                    } else {
                        tvStatus.setText("未授予蓝牙搜索权限");
                    }
                } else {
                    // The known-device list is refreshed first, because without connect permission
                    // it only showed a hint.
                    showKnownDevices();
                    if (hasConnectPermission()) {
                        // If permission is still denied, a message is shown instead of asking
                        // again, so the request does not loop.
                        startScaleIfReady();
                    } else {
                        tvStatus.setText("未授予蓝牙连接权限");
                    }
                }
            });

    /**
     * 初始化蓝牙秤配置页、设备搜索区域和调试预览组件。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_scale_settings);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("蓝牙秤管理");
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // Null when the device has no Bluetooth; every scan and connect path checks for that.
        adapter = BluetoothAdapter.getDefaultAdapter();
        spConnectionMode = findViewById(R.id.sp_scale_connection_mode);
        spProtocol = findViewById(R.id.sp_scale_protocol);
        spUnit = findViewById(R.id.sp_scale_unit);
        etRegex = findViewById(R.id.et_scale_regex);
        etSample = findViewById(R.id.et_scale_sample);
        tvConnection = findViewById(R.id.tv_scale_connection);
        tvStatus = findViewById(R.id.tv_scale_status);
        tvWeight = findViewById(R.id.tv_scale_weight);
        tvRaw = findViewById(R.id.tv_scale_raw);
        tvPreview = findViewById(R.id.tv_scale_preview);

        tvScanHint = findViewById(R.id.tv_scale_scan_hint);
        tvAdvancedToggle = findViewById(R.id.btn_scale_advanced_toggle);
        llDevices = findViewById(R.id.ll_scale_devices);
        searchResultsLayout = findViewById(R.id.layout_scale_search_results);
        advancedLayout = findViewById(R.id.layout_scale_advanced);
        btnRefresh = findViewById(R.id.btn_scale_refresh);
        // Adapters and listeners are set up before loadConfig calls setSelection and setText;
        // those text changes also fire the watchers.
        bindSelectors();
        loadConfig();

        // Persists the current selections without a toast before reconnecting.
        findViewById(R.id.btn_scale_reconnect).setOnClickListener(v -> {
            saveConfig(false);
            tvStatus.setText("正在重新连接已保存的蓝牙秤");
            restartScale();
        });
        // Saves the page selections first; startSearch then reads the connection mode from the
        // spinners to pick the scan types.
        btnRefresh.setOnClickListener(v -> {
            saveConfig(false);
            startSearch();
        });
        tvAdvancedToggle.setOnClickListener(v -> toggleAdvancedSettings());
        // Saving always also restarts the connection, so the new settings take effect at once.
        findViewById(R.id.btn_scale_save).setOnClickListener(v -> {
            saveConfig(true);
            restartScale();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered before anything can start a classic discovery.
        registerDiscoveryReceiver();
        renderConnectionInfo();
        showKnownDevices();
        // May launch a permission request instead of connecting.
        startScaleIfReady();
    }

    @Override
    protected void onStop() {
        // Cancels any running discovery, BLE scan and timeout. The manager is only stopped, not
        // cleared, so onStart reuses it.
        stopSearch();
        if (scaleManager != null) {
            scaleManager.stop();
        }
        unregisterDiscoveryReceiver();
        super.onStop();
    }

    /**
     * 为连接方式、预设协议和单位下拉框绑定文案，并在切换时刷新解析预览。
     */
    private void bindSelectors() {
        spConnectionMode.setAdapter(spinner(CONNECTION_LABELS));
        spProtocol.setAdapter(spinner(PROTOCOL_LABELS));
        spUnit.setAdapter(spinner(UNIT_LABELS));
        // One watcher serves both fields, because a regex edit changes how the sample parses; both
        // re-parse the sample text.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePreview(etSample == null ? "" : etSample.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        etRegex.addTextChangedListener(watcher);
        etSample.addTextChangedListener(watcher);
        // Only the protocol and unit spinners refresh the preview; the connection mode spinner
        // gets no listener.
        AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updatePreview(etSample == null ? "" : etSample.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spProtocol.setOnItemSelectedListener(selectedListener);
        spUnit.setOnItemSelectedListener(selectedListener);
    }

    /**
     * 创建统一的选择下拉适配器。
     */
    private ArrayAdapter<String> spinner(String[] items) {
        // This local ArrayAdapter shadows the BluetoothAdapter field within this method.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * 读取蓝牙秤配置并回显到协议控件、示例报文和状态区域。
     */
    private void loadConfig() {
        BluetoothScalePrefs.Config config = BluetoothScalePrefs.load(this);
        // indexOf falls back to position 0 for unknown stored values, so a stored protocol of
        // "xyz" shows as "auto".
        spConnectionMode.setSelection(indexOf(CONNECTION_VALUES, config.connectionMode));
        spProtocol.setSelection(indexOf(PROTOCOL_VALUES, config.protocol));
        spUnit.setSelection(indexOf(UNIT_VALUES, config.rawUnit));
        etRegex.setText(config.customRegex);
        // The sample frame is always reset to this fixed text on load; it is not persisted.
        etSample.setText("ST,GS,+ 12.35kg");
        tvRaw.setText("最近报文：等待数据");
        tvStatus.setText("正在准备蓝牙秤连接");
        updatePreview(etSample.getText().toString());
    }

    /**
     * 展开或收起高级参数。
     */
    private void toggleAdvancedSettings() {
        // Any visibility other than VISIBLE counts as collapsed, so INVISIBLE also expands.
        boolean expanded = advancedLayout.getVisibility() != View.VISIBLE;
        advancedLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
        tvAdvancedToggle.setText(expanded ? "收起高级设置" : "高级设置");
        // A resource id of 0 removes the drawable, so the chevron appears only while collapsed.
        tvAdvancedToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                expanded ? 0 : R.drawable.ic_chevron_right, 0);
    }

    /**
     * 保存当前页面的协议、单位和正则配置，并在需要时给出用户提示。
     */
    private void saveConfig(boolean showToast) {
        BluetoothScalePrefs.save(this, buildConfig());
        updatePreview(etSample.getText().toString());
        if (showToast) {
            ToastUtils.toast("蓝牙秤设置已保存");
        }
    }

    /**
     * 根据下拉框索引生成配置对象，确保设备设置总能保存有效枚举值。
     */
    private BluetoothScalePrefs.Config buildConfig() {
        // Positions are clamped into range, because getSelectedItemPosition returns -1 when
        // nothing is selected; for example -1 becomes max(0, -1) = 0, which is "auto". Arguments
        // go in the order protocol, connection mode, unit, regex.
        return new BluetoothScalePrefs.Config(
                PROTOCOL_VALUES[Math.min(Math.max(0, spProtocol.getSelectedItemPosition()), PROTOCOL_VALUES.length - 1)],
                CONNECTION_VALUES[Math.min(Math.max(0, spConnectionMode.getSelectedItemPosition()), CONNECTION_VALUES.length - 1)],
                UNIT_VALUES[Math.min(Math.max(0, spUnit.getSelectedItemPosition()), UNIT_VALUES.length - 1)],
                etRegex.getText() == null ? "" : etRegex.getText().toString());
    }

    /**
     * 清空旧读数并重新启动蓝牙秤连接。
     */
    private void restartScale() {
        // Clears the old reading before stopping and starting, so a stale weight is not shown
        // during reconnect.
        tvWeight.setText("-- kg");
        tvRaw.setText("最近报文：等待数据");
        if (scaleManager != null) {
            scaleManager.stop();
        }
        startScaleIfReady();
    }

    /**
     * 权限齐全且蓝牙已开启时启动连接，否则申请权限或提示开启蓝牙。
     */
    private void startScaleIfReady() {
        if (!hasConnectPermission()) {
            // Cleared so the permission callback takes the connect branch and calls this method
            // again.
            pendingSearch = false;
            permissionLauncher.launch(bluetoothPermissions());
            return;
        }
        if (adapter == null || !adapter.isEnabled()) {
            tvStatus.setText("请先开启蓝牙");
            return;
        }
        // The manager is created once and reused across restarts and onStart calls. Its listener
        // moves every callback onto the UI thread with runOnUiThread before touching views.
        if (scaleManager == null) {
            scaleManager = new BluetoothScaleManager(this, new BluetoothScaleManager.Listener() {
                @Override
                public void onStatus(String message) {
                    runOnUiThread(() -> tvStatus.setText(message));
                }

                @Override
                public void onConnected(String deviceName, String modeLabel) {
                    runOnUiThread(() -> renderConnectedDevice(deviceName, modeLabel));
                }

                @Override
                public void onRaw(String rawText) {
                    runOnUiThread(() -> {
                        tvRaw.setText("最近报文：" + rawText);
                        // Raw frames are also parsed with the page's current, possibly unsaved,
                        // config, so the user sees how those settings would read live data.
                        updatePreview(rawText);
                    });
                }

                @Override
                public void onWeight(double weight, String rawText) {
                    runOnUiThread(() -> {
                        // The manager's weight is formatted with trim and always labelled kg.
                        String value = trim(weight) + " kg";
                        tvWeight.setText(value);
                        tvStatus.setText("实时读取中：" + value);
                        tvPreview.setText("实时解析结果：" + value);
                    });
                }

                @Override
                public void onError(String message) {
                    runOnUiThread(() -> tvStatus.setText(message));
                }
            });
        }
        scaleManager.start();
    }

    /**
     * 按连接方式启动经典蓝牙和 BLE 搜索，到时自动结束。
     */
    private void startSearch() {
        if (!hasSearchPermission()) {
            // Set so the permission callback resumes the search rather than connecting.
            pendingSearch = true;
            permissionLauncher.launch(bluetoothPermissions());
            return;
        }
        if (adapter == null || !adapter.isEnabled()) {
            tvStatus.setText("请先开启蓝牙");
            return;
        }
        // The scale connection is stopped for the duration of the search.
        if (scaleManager != null) {
            scaleManager.stop();
        }
        // Resets any earlier search before the map is cleared; on a first search finishSearch
        // returns at once because searching is false.
        stopSearch();
        foundDevices.clear();

        searching = true;
        searchResultsLayout.setVisibility(View.VISIBLE);
        // Saved and bonded devices are loaded first, so the list is not empty while scanning
        // starts.
        addSavedAndPairedDevices();
        llDevices.removeAllViews();
        renderFoundDevices();
        btnRefresh.setEnabled(false);
        btnRefresh.setText("搜索中");
        tvScanHint.setText("正在搜索附近的经典蓝牙和 BLE 设备");
        tvStatus.setText("正在发现蓝牙秤，点击搜索结果即可保存并连接");

        // The mode comes from the spinner, not from prefs. "auto" runs both classic discovery and
        // BLE, "ble" skips classic, and "classic" skips BLE.
        BluetoothScalePrefs.Config config = buildConfig();
        try {
            if (!"ble".equals(config.connectionMode)) {
                // Cancelling first restarts a discovery that may already be running.
                adapter.cancelDiscovery();
                adapter.startDiscovery();
            }
            if (!"classic".equals(config.connectionMode)) {
                bleScanner = adapter.getBluetoothLeScanner();
                // If no LE scanner is returned, only classic discovery runs and bleScanning stays
                // false.
                if (bleScanner != null) {
                    bleScanner.startScan(bleCallback);
                    bleScanning = true;
                }
            }
        } catch (SecurityException e) {
            // searching stays true and the timeout below is still posted, so finishSearch still
            // re-enables the refresh button.
            tvStatus.setText("无法启动蓝牙搜索");
        }
        handler.postDelayed(endSearch, SCAN_DURATION_MS);
    }

    /**
     * 把已保存和已配对设备加入设备列表。
     */
    private void addSavedAndPairedDevices() {
        // The saved device goes in before bonded ones. Entries are keyed by address, so a saved
        // device that is also bonded is stored once.
        BluetoothScalePrefs.SelectedDevice selected = BluetoothScalePrefs.loadSelectedDevice(this);
        try {
            if (!TextUtils.isEmpty(selected.address)) {
                // getRemoteDevice throws IllegalArgumentException for a malformed address; the
                // catch then skips the bonded devices too.
                BluetoothDevice device = adapter.getRemoteDevice(selected.address);
                foundDevices.put(address(device), device);
            }
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    if (device != null && !TextUtils.isEmpty(address(device))) {
                        foundDevices.put(address(device), device);
                    }
                }
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    /**
     * 展示已保存和已配对设备。
     */
    private void showKnownDevices() {
        // Without connect permission, bonded device details cannot be read, so only the hint
        // changes and the map is left as is.
        if (adapter == null || !hasConnectPermission()) {
            tvScanHint.setText("授权蓝牙权限后显示已保存设备");
            return;
        }
        // Discards earlier scan results, so only saved and paired devices are listed.
        foundDevices.clear();
        addSavedAndPairedDevices();
        renderFoundDevices();
        tvScanHint.setText(foundDevices.isEmpty()
                ? "暂无已保存设备，点击刷新搜索附近蓝牙秤"
                : "已保存和已配对设备，可直接点击连接");
    }

    /**
     * 结束经典蓝牙和 BLE 扫描并恢复刷新按钮状态。
     */
    private void finishSearch() {
        // Makes repeat calls no-ops; this runs from the timeout, stopSearch, selectDevice and
        // onStop paths.
        if (!searching) {
            return;
        }
        searching = false;
        // Matters when a search ends early, so the timeout does not fire later.
        handler.removeCallbacks(endSearch);
        try {
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException ignored) {
        }
        if (bleScanning && bleScanner != null) {
            try {
                bleScanner.stopScan(bleCallback);
            } catch (SecurityException ignored) {
            }
        }
        bleScanning = false;
        // Any pending batched render is dropped in favour of the direct final render below.
        handler.removeCallbacks(renderDevices);
        deviceRenderScheduled = false;
        renderFoundDevices();
        btnRefresh.setEnabled(true);
        btnRefresh.setText("刷新");
        if (foundDevices.isEmpty()) {
            tvScanHint.setText("未发现设备，请确认蓝牙秤已开启且在附近");
        } else {
            tvScanHint.setText("已找到 " + foundDevices.size() + " 个设备，已配对和已保存设备优先显示");
        }
    }

    /**
     * 停止搜索，统一由 {@link #finishSearch()} 完成清理。
     */
    private void stopSearch() {
        // Delegates so every way of ending a search goes through the same reset.
        finishSearch();
    }

    /**
     * 去重接收扫描结果，避免同一台蓝牙秤在列表中重复出现。
     */
    private void addFoundDevice(BluetoothDevice device) {
        // Null devices and empty addresses are filtered out before hopping to the UI thread.
        if (device == null) {
            return;
        }
        String address = address(device);
        if (TextUtils.isEmpty(address)) {
            return;
        }
        // The check and the insert run on the UI thread, so the map is only mutated there. The
        // first report for an address wins, and later ones for the same address are ignored.
        runOnUiThread(() -> {
            if (foundDevices.containsKey(address)) {
                return;
            }
            foundDevices.put(address, device);
            scheduleDeviceRender();
        });
    }

    /**
     * At most one render is pending per 250 ms window; for example, 30 results within 250 ms
     * produce one rebuild.
     */
    private void scheduleDeviceRender() {
        if (deviceRenderScheduled) {
            return;
        }
        deviceRenderScheduled = true;
        handler.postDelayed(renderDevices, 250);
    }

    /**
     * 把扫描结果渲染为可点击的设备列表。
     */
    private void renderFoundDevices() {
        // Rebuilds the whole list each time rather than updating rows.
        llDevices.removeAllViews();
        List<BluetoothDevice> devices = new ArrayList<>(foundDevices.values());
        // Reloaded on every render, so the "saved" marker follows the latest saveSelectedDevice.
        BluetoothScalePrefs.SelectedDevice selected = BluetoothScalePrefs.loadSelectedDevice(this);
        String selectedAddress = selected.address;
        // Sorted by rank, highest first (b is compared to a), with ties broken by case-insensitive
        // display name.
        devices.sort((a, b) -> {
            int rankCompare = Integer.compare(deviceRank(b, selectedAddress), deviceRank(a, selectedAddress));
            return rankCompare == 0 ? name(a).compareToIgnoreCase(name(b)) : rankCompare;
        });
        for (BluetoothDevice device : devices) {
            LinearLayout deviceRow = new LinearLayout(this);
            deviceRow.setOrientation(LinearLayout.HORIZONTAL);
            deviceRow.setGravity(Gravity.CENTER_VERTICAL);
            deviceRow.setMinimumHeight(dp(62));
            deviceRow.setPadding(dp(12), dp(6), dp(12), dp(6));
            deviceRow.setBackgroundResource(R.drawable.wms_bg_input);
            // Each row captures its own device for the click.
            deviceRow.setOnClickListener(v -> selectDevice(device));

            boolean saved = !TextUtils.isEmpty(selected.address)
                    && selected.address.equalsIgnoreCase(address(device));
            LinearLayout textColumn = new LinearLayout(this);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(this);
            name.setText(name(device));
            name.setTextSize(14);
            name.setTextColor(ContextCompat.getColor(this, R.color.wms_text_primary));
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(name);

            TextView meta = new TextView(this);
            meta.setText(deviceMeta(device));
            meta.setTextSize(12);
            meta.setTextColor(ContextCompat.getColor(this, R.color.wms_text_secondary));
            meta.setSingleLine(true);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(meta);
            // Width 0 with weight 1 lets the name column fill the space left by the action label.
            deviceRow.addView(textColumn, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView action = new TextView(this);
            action.setText(saved ? "已保存" : "连接");
            action.setTextSize(13);
            action.setTextColor(ContextCompat.getColor(this,
                    saved ? R.color.wms_success : R.color.wms_primary));
            action.setPadding(dp(10), 0, 0, 0);
            deviceRow.addView(action);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(6);
            llDevices.addView(deviceRow, params);
        }
    }

    /**
     * Score is 100 for the saved device, 20 if bonded and 10 if it has a name. A saved, unnamed,
     * unbonded device (100) still outranks a bonded named one (30). A SecurityException skips the
     * remaining points.
     */
    private int deviceRank(BluetoothDevice device, String selectedAddress) {
        int score = 0;
        if (!TextUtils.isEmpty(selectedAddress) && selectedAddress.equalsIgnoreCase(address(device))) {
            score += 100;
        }
        try {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                score += 20;
            }
            if (!TextUtils.isEmpty(device.getName())) {
                score += 10;
            }
        } catch (SecurityException ignored) {
        }
        return score;
    }

    private String deviceMeta(BluetoothDevice device) {
        String type;
        String paired = "";
        try {
            int deviceType = device.getType();
            // Any type other than LE or CLASSIC, including dual and unknown, shows as dual-mode.
            type = deviceType == BluetoothDevice.DEVICE_TYPE_LE ? "BLE"
                    : deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC ? "经典蓝牙"
                    : "双模";
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                paired = " · 已配对";
            }
        } catch (SecurityException ignored) {
            // On SecurityException the generic label is used and no paired suffix is added.
            type = "蓝牙设备";
        }
        // Parts are joined with " · ", ending with the address; selectDevice relies on that suffix
        // to strip it.
        return type + paired + " · " + address(device);
    }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.0, dp(62) is 124 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * 保存设备选择后刷新页面状态，并用当前配置立即连接目标秤。
     */
    private void selectDevice(BluetoothDevice device) {
        String address = address(device);
        if (TextUtils.isEmpty(address)) {
            ToastUtils.toast("无法读取设备地址");
            return;
        }
        String deviceName = name(device);
        // Ends any running search before the device is saved and the connection restarts.
        finishSearch();
        BluetoothScalePrefs.saveSelectedDevice(this, deviceName, address);
        renderFoundDevices();
        tvConnection.setText(deviceName);
        // Removes the trailing " · address" from deviceMeta, leaving the type and the paired
        // marker.
        tvStatus.setText("已保存，正在连接 · " + deviceMeta(device).replace(" · " + address, ""));
        restartScale();
    }

    /**
     * 检查 Android 12 以上设备连接权限，低版本系统直接视为已授权。
     */
    private boolean hasConnectPermission() {
        // Before API 31 (S) there is no runtime BLUETOOTH_CONNECT permission, so it counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查经典蓝牙和 BLE 扫描所需权限。
     */
    private boolean hasSearchPermission() {
        // From S on, a search needs both connect and scan; before that, fine location is the only
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return hasConnectPermission()
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 按系统版本返回扫描和连接所需的蓝牙权限数组。
     */
    private String[] bluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The same array is used by both the search and the connect flows, so a connect
            // request also asks for scan on S and later.
            return new String[]{
                    android.Manifest.permission.BLUETOOTH_CONNECT,
                    android.Manifest.permission.BLUETOOTH_SCAN
            };
        }
        return new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * 注册经典蓝牙发现广播，接收页面可见期间的设备扫描结果。
     */
    private void registerDiscoveryReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered as not exported, so only system broadcasts reach it.
        ContextCompat.registerReceiver(this, discoveryReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
    }

    /**
     * 离开页面时移除系统广播，避免 Activity 销毁后的无效回调。
     */
    private void unregisterDiscoveryReceiver() {
        if (!receiverRegistered) {
            return;
        }
        // Failures are swallowed and the flag is cleared anyway, so the next onStart registers
        // again.
        try {
            unregisterReceiver(discoveryReceiver);
        } catch (Exception ignored) {
        }
        receiverRegistered = false;
    }

    /**
     * 根据已保存设备信息渲染连接状态。
     */
    private void renderConnectionInfo() {
        BluetoothScalePrefs.ConnectionInfo info = BluetoothScalePrefs.loadLastConnection(this);
        BluetoothScalePrefs.SelectedDevice device = BluetoothScalePrefs.loadSelectedDevice(this);
        // With no saved name, the page shows the not-selected state and skips the mode info.
        if (TextUtils.isEmpty(device.name)) {
            tvConnection.setText("未选择蓝牙秤");
            tvStatus.setText("搜索并选择设备后将自动保存");
            return;
        }
        tvConnection.setText(device.name);
        // When the last connection matches the saved device (case-insensitive), it shows the mode
        // actually used; otherwise it shows the mode currently in the spinner.
        if (!TextUtils.isEmpty(info.address) && info.address.equalsIgnoreCase(device.address)) {
            tvStatus.setText("已保存 · 上次通过 " + BluetoothScaleManager.connectionModeLabel(info.mode) + " 连接");
        } else {
            tvStatus.setText("已保存 · " + BluetoothScaleManager.connectionModeLabel(buildConfig().connectionMode));
        }
    }

    /**
     * 展示连接成功后的目标设备和实际使用的通道。
     */
    private void renderConnectedDevice(String name, String modeLabel) {
        tvConnection.setText(name);
        // The label from the manager is passed through connectionModeLabel again before display.
        tvStatus.setText("已连接 · " + BluetoothScaleManager.connectionModeLabel(modeLabel));
        renderFoundDevices();
    }

    /**
     * 用当前协议配置解析示例或实时报文，即时向用户展示数据接入结果。
     */
    private void updatePreview(String raw) {
        // Parses with the page's current, unsaved config. The parse runs even for empty text, but
        // the empty check comes first.
        Double weight = buildConfig().parseWeight(raw);
        if (TextUtils.isEmpty(raw)) {
            tvPreview.setText("解析结果：等待输入报文");
        } else if (weight == null) {
            tvPreview.setText("解析结果：未识别到有效重量");
        } else {
            tvPreview.setText("解析结果：" + trim(weight) + " kg");
        }
    }

    /**
     * 优先使用设备友好名称展示，并在系统限制读取名称时退回到地址。
     */
    private String name(BluetoothDevice device) {
        try {
            // Fallback order: friendly name, then address, then a fixed placeholder.
            String name = device.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (SecurityException ignored) {
        }
        String address = address(device);
        return TextUtils.isEmpty(address) ? "未命名设备" : address;
    }

    /**
     * 安全读取蓝牙设备地址，避免权限或系统限制导致页面崩溃。
     */
    private String address(BluetoothDevice device) {
        try {
            // Returns "" rather than null on a missing address or a SecurityException; callers
            // test with TextUtils.isEmpty.
            String address = device.getAddress();
            return address == null ? "" : address;
        } catch (SecurityException ignored) {
        }
        return "";
    }

    /**
     * 按配置值反查下拉位置，配置异常时统一回到默认首项。
     */
    private int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            // Exact, case-sensitive match; a null value matches nothing and yields 0.
            if (values[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 将重量约定为三位小数并去除尾随零，保持预览结果稳定简洁。
     */
    private String trim(double value) {
        // Rounds half-up to three decimals, then drops trailing zeros: 12.3456 gives 12.346 and
        // 12.350 gives 12.35. toPlainString keeps 10.0 as "10" instead of "1E+1".
        return BigDecimal.valueOf(value)
                .setScale(3, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }
}
