/*
 * Runs one warehouse task (receiving, QC, putaway, picking, review, shipping and so on) for an
 * order on the server, then moves on to the order's next task. Order lines are fetched on a
 * background thread and merged into `lines`, a list the adapter shares. Barcode events and
 * Bluetooth scale readings fill in each line's scanned quantity against the quantity the order
 * expects. Completion can require that every line matches and that at least one photo has been
 * uploaded. After the server accepts a completion, the activity reloads itself in place for the
 * next task on the same order, or closes if there is none. The `loading` flag is set while a load
 * or completion is running and blocks scans, refreshes, photos and completion during that time.
 */
package com.renrolio.inoutstock.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.scale.BluetoothScaleManager;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsApi;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.library.util.MessageEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WarehouseTaskActivity extends AppCompatActivity {
    /**
     * These extra keys are also reused as keys in the saved-instance bundle, so one name covers
     * both the launch value and the restored value.
     */
    public static final String EXTRA_TASK_ID = "extra_task_id";
    public static final String EXTRA_ORDER_ID = "extra_order_id";
    public static final String EXTRA_ORDER_NO = "extra_order_no";
    public static final String EXTRA_TASK_TYPE = "extra_task_type";
    public static final String EXTRA_INBOUND = "extra_inbound";
    public static final String EXTRA_REQUIRE_SCAN = "extra_require_scan";
    public static final String EXTRA_REQUIRE_PHOTO = "extra_require_photo";
    public static final String EXTRA_PHOTO_COUNT = "extra_photo_count";
    /**
     * Holds the absolute path of the pending camera output file, so the photo result can still be
     * found after the activity is recreated.
     */
    private static final String STATE_CAMERA_FILE = "state_camera_file";

    private TextView tvOrderNo;
    private TextView tvWarehouse;
    private TextView tvTaskStatus;
    private TextView tvProgress;
    private TextView tvScaleWeight;
    private TextView tvScaleStatus;
    private View scalePanel;
    private View photoPanel;
    private TextView tvPhotoStatus;
    private Button photoButton;
    private TextView emptyView;
    private Button completeButton;
    private SwipeRefreshLayout refreshLayout;
    private TaskLineAdapter adapter;

    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place and never
     * reassigned; each change must be followed by an adapter notify call.
     */
    private final List<TaskLine> lines = new ArrayList<>();
    private BluetoothScaleManager scaleManager;
    private long taskId;
    private long orderId;
    private String orderNo = "";
    private String warehouseName = "";
    private String taskType = "";
    private boolean inbound;
    private boolean requireScan;
    private boolean requirePhoto;
    private int photoCount;
    /**
     * True from the start of an upload until its result is posted back to the UI thread. While
     * true, the photo button and the complete button are disabled.
     */
    private boolean photoUploading;
    private Uri cameraUri;
    private File cameraFile;
    /**
     * Set while order lines are loading, and from the completion request until the next-task
     * lookup is handled. It also keeps scans, pull-to-refresh and the photo button idle.
     */
    private boolean loading;
    /**
     * Last reading from the scale, clamped at zero or above. It stays 0 until the first reading
     * and is reset when the activity moves to a new task.
     */
    private double latestWeightKg;
    /**
     * The weight line that new scale readings are written into. It is null until a weight line is
     * scanned or tapped, and cleared whenever the line objects are replaced or reset.
     */
    private TaskLine activeWeightLine;

    /**
     * Launched by ensureScaleStarted on Android 12 and above when either Bluetooth runtime
     * permission is missing.
     */
    private final ActivityResultLauncher<String[]> bluetoothPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                // Every requested permission must be granted. An empty result map counts as
                // denied.
                boolean granted = !results.isEmpty();
                for (Boolean item : results.values()) granted &= Boolean.TRUE.equals(item);
                if (granted) startScale();
                else updateScaleStatus("缺少蓝牙权限，无法读取称重物料");
            });

    /**
     * When the permission is granted, the flow continues straight into opening the camera, so the
     * user does not have to tap the photo button again.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (Boolean.TRUE.equals(granted)) openCamera();
                else Toast.makeText(this, "缺少相机权限，无法上传作业图片", Toast.LENGTH_LONG).show();
            });

    private final ActivityResultLauncher<Uri> takePhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), taken -> {
                // The camera writes into the file behind cameraUri. The existence check covers a
                // cancelled capture and the case where only the restored path survived.
                if (Boolean.TRUE.equals(taken) && cameraFile != null && cameraFile.exists()) {
                    uploadTaskPhoto(cameraFile);
                } else {
                    Toast.makeText(this, "未拍摄作业图片", Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a remote session nothing here can work, because every load, upload and
        // completion goes to the server.
        if (!SyncPrefs.hasRemoteSession(this)) {
            Toast.makeText(this, "仓库作业需要连接服务器", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        readIntent(getIntent());
        // Restoring after readIntent lets saved values override the intent's. This matters once
        // transitionTo has moved to a later task than the one the activity was launched with.
        if (savedInstanceState != null) restoreState(savedInstanceState);
        // Validation runs before setContentView, so an activity that is about to close never
        // inflates its layout.
        if (taskId <= 0 || orderId <= 0 || TextUtils.isEmpty(taskType)) {
            Toast.makeText(this, "作业任务参数不完整", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_warehouse_task);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        tvOrderNo = findViewById(R.id.tv_order_no);
        tvWarehouse = findViewById(R.id.tv_warehouse);
        tvTaskStatus = findViewById(R.id.tv_task_status);
        tvProgress = findViewById(R.id.tv_progress);
        tvScaleWeight = findViewById(R.id.tv_scale_weight);
        tvScaleStatus = findViewById(R.id.tv_scale_status);
        scalePanel = findViewById(R.id.layout_scale_panel);
        photoPanel = findViewById(R.id.layout_photo_panel);
        tvPhotoStatus = findViewById(R.id.tv_photo_status);
        photoButton = findViewById(R.id.btn_task_photo);
        emptyView = findViewById(R.id.empty_view);
        completeButton = findViewById(R.id.btn_complete_task);
        refreshLayout = findViewById(R.id.swipe_refresh);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the intent's scan flag. Later changes reach it through
        // bindTaskRequirements.
        adapter = new TaskLineAdapter(lines, requireScan, this::selectWeightLine);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btn_view_order).setOnClickListener(v -> openOrderDetail());
        findViewById(R.id.btn_reset_scans).setOnClickListener(v -> confirmResetScans());
        photoButton.setOnClickListener(v -> takeTaskPhoto());
        completeButton.setOnClickListener(v -> prepareComplete());
        // A pull during an in-flight load just stops the spinner, because loadOrderLines returns
        // early while loading is true.
        refreshLayout.setOnRefreshListener(this::loadOrderLines);

        // The header is bound first from intent data. It is bound again once the server header
        // arrives, with the warehouse name and the confirmed order number.
        bindHeader();
        loadOrderLines();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Task id, type, flags and photo count are saved because transitionTo can change them. The
        // order id, order number and direction are read again from the launching intent.
        outState.putLong(EXTRA_TASK_ID, taskId);
        outState.putString(EXTRA_TASK_TYPE, taskType);
        outState.putBoolean(EXTRA_REQUIRE_SCAN, requireScan);
        outState.putBoolean(EXTRA_REQUIRE_PHOTO, requirePhoto);
        outState.putInt(EXTRA_PHOTO_COUNT, photoCount);
        if (cameraFile != null) outState.putString(STATE_CAMERA_FILE, cameraFile.getAbsolutePath());
    }

    private void restoreState(@NonNull Bundle state) {
        taskId = state.getLong(EXTRA_TASK_ID, taskId);
        taskType = safe(state.getString(EXTRA_TASK_TYPE, taskType));
        requireScan = state.getBoolean(EXTRA_REQUIRE_SCAN, requireScan);
        requirePhoto = state.getBoolean(EXTRA_REQUIRE_PHOTO, requirePhoto);
        // Clamped so a bad stored value can never make photoCount negative.
        photoCount = Math.max(0, state.getInt(EXTRA_PHOTO_COUNT, photoCount));
        String path = state.getString(STATE_CAMERA_FILE);
        if (path != null) cameraFile = new File(path);
    }

    private void readIntent(@NonNull Intent intent) {
        taskId = intent.getLongExtra(EXTRA_TASK_ID, 0);
        orderId = intent.getLongExtra(EXTRA_ORDER_ID, 0);
        orderNo = safe(intent.getStringExtra(EXTRA_ORDER_NO));
        // The type is trimmed and upper-cased with Locale.ROOT. Comparisons such as
        // "QC".equals(taskType) therefore ignore the server's casing and the device locale.
        taskType = safe(intent.getStringExtra(EXTRA_TASK_TYPE)).toUpperCase(Locale.ROOT);
        inbound = intent.getBooleanExtra(EXTRA_INBOUND, false);
        // When the launcher omits the scan flag, the default is derived from the task type and
        // direction; see defaultRequireScan.
        requireScan = intent.getBooleanExtra(EXTRA_REQUIRE_SCAN, defaultRequireScan(taskType, inbound));
        requirePhoto = intent.getBooleanExtra(EXTRA_REQUIRE_PHOTO, false);
        photoCount = Math.max(0, intent.getIntExtra(EXTRA_PHOTO_COUNT, 0));
    }

    private void bindHeader() {
        String typeTitle = taskLabel(taskType);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(typeTitle + "作业");
        // With no order number known, the header falls back to the numeric order id.
        tvOrderNo.setText(TextUtils.isEmpty(orderNo) ? "单据 #" + orderId : orderNo);
        tvWarehouse.setText(TextUtils.isEmpty(warehouseName) ? "正在读取仓库信息" : warehouseName);
        tvTaskStatus.setText(typeTitle);
        completeButton.setText("完成" + typeTitle);
        bindTaskRequirements();
        updateProgress();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The guard prevents a double registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        // The scale only starts when scanning is required and at least one line is measured by
        // weight. On the first start the lines are usually still empty, and the load callback
        // starts it instead.
        if (requiresScan() && hasWeightLines()) ensureScaleStarted();
    }

    @Override
    protected void onStop() {
        // The scale connection is released and scan events stop arriving while the activity is not
        // visible.
        if (scaleManager != null) scaleManager.stop();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScan(MessageEvent event) {
        // Only events with message code 17 and a non-null payload are treated as scans. The
        // payload is turned into a string and trimmed before it is matched.
        if (event == null || event.getMsgCode() != 17 || event.getEventObj() == null) return;
        handleScan(String.valueOf(event.getEventObj()).trim());
    }

    private void loadOrderLines() {
        // Re-entry guard: a load that is already running wins, and the refresh spinner that
        // triggered the second call is just dismissed.
        if (loading) {
            refreshLayout.setRefreshing(false);
            return;
        }
        loading = true;
        refreshLayout.setRefreshing(true);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText("正在加载作业明细");
        new Thread(() -> {
            try {
                // Runs on a plain background thread. Every view update below is posted back with
                // runOnUiThread.
                JsonObject data = requireData(WmsApi.get(this).getRaw(
                        "/pda/io-order/detail?id=" + orderId)).getAsJsonObject();
                JsonObject header = object(data, "header");
                String loadedNo = text(header, "orderNo", orderNo);
                String loadedWarehouse = text(header, "warehouseName", "");
                List<TaskLine> parsed = parseLines(array(data, "lines"));
                // Throwing here sends an empty line list for a scan task into the failure branch.
                // Tasks that do not require scanning accept an empty list.
                if (parsed.isEmpty() && requiresScan()) throw new IllegalStateException("单据没有可扫码的物料明细");
                runOnUiThread(() -> {
                    orderNo = loadedNo;
                    warehouseName = loadedWarehouse;
                    lines.clear();
                    lines.addAll(parsed);
                    // The old TaskLine objects have just been discarded, so any selected weight
                    // line would point at a stale object.
                    activeWeightLine = null;
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
                    emptyView.setText(lines.isEmpty() ? "当前作业无需物料扫码" : "");
                    bindHeader();
                    if (requiresScan() && hasWeightLines()) ensureScaleStarted();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("作业明细加载失败");
                    Toast.makeText(this, operationError(e), Toast.LENGTH_LONG).show();
                });
            } finally {
                // This runnable is posted after the success or failure runnable, so it runs last.
                // Because loading is false by then, updateProgress can re-enable the complete
                // button.
                runOnUiThread(() -> {
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    updateProgress();
                });
            }
        }).start();
    }

    private List<TaskLine> parseLines(@Nullable JsonArray array) {
        // Rows are merged by item id. The LinkedHashMap keeps the order in which each item was
        // first seen.
        Map<Long, TaskLine> map = new LinkedHashMap<>();
        if (array == null) return new ArrayList<>();
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject row = element.getAsJsonObject();
            // The direction-specific quantity is used when it is positive, otherwise the generic
            // "qty". Rows where both are missing or not positive, or that have no item id, are
            // skipped.
            double expected = number(row, inbound ? "inQty" : "outQty");
            if (expected <= 0) expected = number(row, "qty");
            if (expected <= 0) continue;
            long itemId = longNumber(row, "itemId");
            if (itemId <= 0) continue;
            TaskLine line = map.get(itemId);
            if (line == null) {
                line = new TaskLine();
                line.itemId = itemId;
                line.name = text(row, "itemName", "物料 #" + itemId);
                line.code = text(row, "itemCode", "");
                line.unit = text(row, "unit", "");
                line.measureType = text(row, "measureType", "quantity");
                line.weightPrecision = (int) longNumber(row, "weightPrecision");
                // A missing or non-positive precision falls back to 3 decimal places.
                if (line.weightPrecision <= 0) line.weightPrecision = 3;
                map.put(itemId, line);
            }
            // Duplicate rows add up. Two rows for item 5 with outQty 2 and 3 give one line that
            // expects 5.
            line.expectedQty += expected;
            // The item code, QR code and barcode of every merged row all become valid scan codes
            // for the line, normalised the same way matches() normalises input.
            addCode(line.scanCodes, text(row, "itemCode", ""));
            addCode(line.scanCodes, text(row, "qrCode", ""));
            addCode(line.scanCodes, text(row, "barcode", ""));
        }
        return new ArrayList<>(map.values());
    }

    private void handleScan(@NonNull String rawCode) {
        // Scans that arrive while loading are dropped, because `lines` may be about to be
        // replaced.
        if (TextUtils.isEmpty(rawCode) || loading) return;
        if (!requiresScan()) {
            Toast.makeText(this, "当前作业按后台配置无需扫码", Toast.LENGTH_SHORT).show();
            return;
        }
        TaskLine match = null;
        // The first line whose code set contains the scanned code wins. A code shared by two items
        // therefore always selects the earlier one.
        for (TaskLine line : lines) {
            if (line.matches(rawCode)) {
                match = line;
                break;
            }
        }
        if (match == null) {
            Toast.makeText(this, "该条码不属于当前作业单据：" + rawCode, Toast.LENGTH_LONG).show();
            return;
        }
        // A scan of a weight line does not count one unit. It selects the line so that the scale
        // reading fills it in.
        if (match.isWeight()) {
            selectWeightLine(match);
            if (latestWeightKg > 0) applyWeight(match, latestWeightKg);
            else Toast.makeText(this, "已选择称重物料，请保持物料在蓝牙秤上", Toast.LENGTH_SHORT).show();
            return;
        }
        if (match.scannedQty >= match.expectedQty) {
            Toast.makeText(this, match.name + " 已完成扫码，不能超出单据数量", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each scan adds one, capped at the expected quantity. With 2.5 expected and 2 scanned,
        // the next scan gives min(2.5, 3) = 2.5, which counts as matched.
        match.scannedQty = Math.min(match.expectedQty, match.scannedQty + 1);
        // indexOf compares with equals, which TaskLine does not override, so it finds this exact
        // object's row.
        adapter.notifyItemChanged(lines.indexOf(match));
        updateProgress();
    }

    /**
     * Reached from a scan of a weight line and from a tap on a weight row. A reading that already
     * arrived is applied at once, so the user does not have to wait for a new one.
     */
    private void selectWeightLine(@Nullable TaskLine line) {
        if (line == null || !line.isWeight()) return;
        activeWeightLine = line;
        updateScaleStatus("正在称重：" + line.name + "，稳定重量将自动写入");
        ensureScaleStarted();
        if (latestWeightKg > 0) applyWeight(line, latestWeightKg);
    }

    private void applyWeight(@Nullable TaskLine line, double kg) {
        if (line == null || !line.isWeight() || kg <= 0) return;
        // Precision is clamped to 0–6 decimal places. At precision 3, a reading of 1.23456 kg
        // gives round(1234.56) / 1000 = 1.235.
        int scale = Math.max(0, Math.min(6, line.weightPrecision));
        double factor = Math.pow(10, scale);
        // Each reading replaces the line's quantity rather than adding to it, so the line always
        // shows the latest stable weight.
        line.scannedQty = Math.round(kg * factor) / factor;
        adapter.notifyItemChanged(lines.indexOf(line));
        updateProgress();
        updateScaleStatus("正在称重：" + line.name + "，当前 " + trim(line.scannedQty) + " kg");
    }

    private void ensureScaleStarted() {
        // From Android 12, both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions.
        // Below that version the scale starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                bluetoothPermissionLauncher.launch(new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN});
                return;
            }
        }
        startScale();
    }

    private void startScale() {
        // The manager is created once and reused. onStop calls stop() and later starts call
        // start() on the same instance.
        if (scaleManager == null) {
            scaleManager = new BluetoothScaleManager(this, new BluetoothScaleManager.Listener() {
                @Override public void onStatus(String message) { postScaleStatus(message); }

                @Override public void onWeight(double kg, String rawText) {
                    // Listener callbacks are posted to the UI thread before they touch fields or
                    // views, because the scale may report from its own thread.
                    runOnUiThread(() -> {
                        latestWeightKg = Math.max(0, kg);
                        tvScaleWeight.setText(trim(latestWeightKg) + " kg");
                        if (activeWeightLine != null) applyWeight(activeWeightLine, latestWeightKg);
                    });
                }

                @Override public void onError(String message) { postScaleStatus(message); }

                @Override public void onConnected(String name, String address) {
                    postScaleStatus("已连接 " + name + "（" + address + "）");
                }
            });
        }
        // The scale panel is shown whenever the scale is started. transitionTo hides it again for
        // the next task.
        scalePanel.setVisibility(View.VISIBLE);
        scaleManager.start();
    }

    private void postScaleStatus(String message) {
        runOnUiThread(() -> updateScaleStatus(message));
    }

    private void updateScaleStatus(String message) {
        if (tvScaleStatus != null) tvScaleStatus.setText(message);
    }

    private void bindTaskRequirements() {
        View resetButton = findViewById(R.id.btn_reset_scans);
        // The reset button is only shown when the task requires scanning. The photo panel is only
        // shown when a photo is required.
        if (resetButton != null) resetButton.setVisibility(requiresScan() ? View.VISIBLE : View.GONE);
        if (photoPanel != null) photoPanel.setVisibility(requirePhoto ? View.VISIBLE : View.GONE);
        // The adapter is null when this runs before the adapter is created, so the check avoids a
        // crash in that case.
        if (adapter != null) adapter.setRequireScan(requiresScan());
        updatePhotoStatus();
    }

    private void updatePhotoStatus() {
        if (tvPhotoStatus == null) return;
        // While uploading, the status line shows the upload. Otherwise it shows the uploaded
        // count, or the requirement when nothing has been uploaded yet.
        if (photoUploading) {
            tvPhotoStatus.setText("正在上传作业图片，请稍候");
        } else if (photoCount > 0) {
            tvPhotoStatus.setText("已上传 " + photoCount + " 张，可继续补充");
        } else {
            tvPhotoStatus.setText("后台要求上传至少一张现场图片");
        }
        if (photoButton != null) {
            // The button also stays disabled while lines load or a completion runs, not only
            // during an upload.
            photoButton.setEnabled(requirePhoto && !photoUploading && !loading);
            photoButton.setText(photoUploading ? "上传中" : "拍照上传");
        }
    }

    private void takeTaskPhoto() {
        // Ignored when no photo is required or an upload is already running, so two uploads never
        // overlap.
        if (!requirePhoto || photoUploading) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            return;
        }
        openCamera();
    }

    private void openCamera() {
        try {
            // Photos go to the app-specific external files directory. A null result means external
            // storage is not available.
            File directory = getExternalFilesDir("images/temp");
            if (directory == null) throw new IllegalStateException("无法访问图片目录");
            if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("无法创建图片目录");
            // The task id and current time make each file name unique, so repeated photos never
            // overwrite one another.
            cameraFile = new File(directory, "task_" + taskId + "_" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus ".fileprovider". getUriForFile throws when no
            // matching provider path is configured, and the catch below shows that as a toast.
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            takePhotoLauncher.launch(cameraUri);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相机：" + safe(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    private void uploadTaskPhoto(@Nullable File file) {
        if (file == null || !file.exists() || photoUploading) return;
        photoUploading = true;
        updatePhotoStatus();
        new Thread(() -> {
            try {
                JsonObject data = requireData(WmsApi.get(this)
                        .uploadWorkflowTaskImage(file, inbound, taskId)).getAsJsonObject();
                // A missing "photoCount" in the response reads as 0.
                int serverCount = (int) longNumber(data, "photoCount");
                runOnUiThread(() -> {
                    photoUploading = false;
                    // The count takes the larger of the local count plus one and the server's
                    // count. Locally 1 with server 0 gives 2; locally 1 with server 3 gives 3.
                    photoCount = Math.max(photoCount + 1, serverCount);
                    updatePhotoStatus();
                    updateProgress();
                    Toast.makeText(this, "作业图片上传成功", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    photoUploading = false;
                    updatePhotoStatus();
                    // A failed upload leaves photoCount unchanged, so the photo requirement still
                    // blocks completion.
                    Toast.makeText(this, WmsOnlineService.describeOperationError(e,
                            "作业图片上传失败"), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void confirmResetScans() {
        // Nothing to clear, so no dialog is shown when no line has a scanned quantity.
        if (!hasScanProgress()) return;
        new AlertDialog.Builder(this)
                .setTitle("清空扫码进度")
                .setMessage("将清空当前任务已扫描的数量，是否继续？")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (dialog, which) -> {
                    // Clearing sets the quantity of every line to 0, including weight lines. The
                    // active weight line is dropped so the next reading does not fill one in
                    // straight away.
                    for (TaskLine line : lines) line.scannedQty = 0;
                    activeWeightLine = null;
                    adapter.notifyDataSetChanged();
                    updateProgress();
                }).show();
    }

    private void prepareComplete() {
        // The checks below repeat the complete button's enabling rules, because a click may come
        // before updateProgress has run.
        if (loading) return;
        if (requiresScan() && !allMatched()) {
            Toast.makeText(this, "扫码数量尚未与单据完全一致", Toast.LENGTH_LONG).show();
            return;
        }
        if (requirePhoto && photoCount <= 0) {
            Toast.makeText(this, "请先上传当前作业图片", Toast.LENGTH_LONG).show();
            return;
        }
        // Inbound QC first asks for a release result. The chosen option's value, not its label, is
        // sent as qualityResult.
        if (inbound && "QC".equals(taskType)) {
            String[] labels = {"放行", "冻结", "禁售"};
            String[] values = {"available", "frozen", "banned"};
            new AlertDialog.Builder(this)
                    .setTitle("质检结果")
                    .setSingleChoiceItems(labels, 0, null)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认", (dialog, which) -> {
                        AlertDialog ad = (AlertDialog) dialog;
                        // getCheckedItemPosition returns -1 when nothing is checked. It is clamped
                        // to 0, the preselected first option.
                        int checked = Math.max(0, ad.getListView().getCheckedItemPosition());
                        completeTask(values[checked]);
                    }).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("完成" + taskLabel(taskType))
                .setMessage(requiresScan() ? "扫码数量已经核对一致，确认完成当前作业？"
                        : "当前作业无需扫码，确认完成作业？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认完成", (dialog, which) -> completeTask(null))
                .show();
    }

    private void completeTask(@Nullable String qualityResult) {
        // loading stays true through the request and the next-task lookup. It is reset in
        // handleNextTask, or on failure below.
        loading = true;
        completeButton.setEnabled(false);
        JsonObject body = new JsonObject();
        // Inbound completion is keyed by task id. Outbound completion is keyed by order id and
        // also names the task id and type.
        body.addProperty("id", inbound ? taskId : orderId);
        if (!inbound) {
            body.addProperty("taskId", taskId);
            body.addProperty("taskType", taskType);
        }
        if (!TextUtils.isEmpty(qualityResult)) body.addProperty("qualityResult", qualityResult);
        JsonArray items = new JsonArray();
        for (TaskLine line : lines) {
            JsonObject item = new JsonObject();
            item.addProperty("itemId", line.itemId);
            // Each line's scanned quantity is sent. It stays 0 for lines that were never scanned
            // or weighed.
            item.addProperty("qty", line.scannedQty);
            items.add(item);
        }
        body.add("items", items);
        String path = inbound ? "/pda/inbound-workflow/complete-task" : "/pda/outbound-workflow/complete-task";
        new Thread(() -> {
            try {
                requireData(WmsApi.get(this).postRaw(path, body.toString()));
                runOnUiThread(() -> {
                    Toast.makeText(this, taskLabel(taskType) + "已完成", Toast.LENGTH_SHORT).show();
                    // The activity stays in the loading state here, so no input is accepted until
                    // the next task is resolved.
                    loadNextTask();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loading = false;
                    updateProgress();
                    Toast.makeText(this, operationError(e), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void loadNextTask() {
        new Thread(() -> {
            try {
                String path = inbound ? "/pda/inbound-workflow/tasks" : "/pda/outbound-workflow/tasks";
                JsonElement body = requireData(WmsApi.get(this).getRaw(path));
                JsonArray tasks;
                // The inbound list may come back as a bare array. Any other shape is read from the
                // "items" array of an object, and a missing array reads as empty.
                if (inbound && body.isJsonArray()) tasks = body.getAsJsonArray();
                else tasks = array(body.getAsJsonObject(), "items");
                NextTask next = null;
                for (JsonElement element : tasks) {
                    if (element == null || !element.isJsonObject()) continue;
                    JsonObject row = element.getAsJsonObject();
                    // Only tasks of the same order qualify, and the first one in the server's
                    // order is taken.
                    if (longNumber(row, "orderId") != orderId) continue;
                    next = new NextTask();
                    next.id = longNumber(row, "id");
                    next.type = text(row, "taskType", "").toUpperCase(Locale.ROOT);
                    // A missing scan flag falls back to the default for the task type. A missing
                    // photo flag means no photo is required.
                    next.requireScan = bool(row, "requireScan", defaultRequireScan(next.type, inbound));
                    next.requirePhoto = bool(row, "requirePhoto", false);
                    next.photoCount = (int) longNumber(row, "photoCount");
                    break;
                }
                NextTask finalNext = next;
                runOnUiThread(() -> handleNextTask(finalNext));
            } catch (Exception e) {
                // If the next task cannot be fetched, the activity closes, since the current task
                // is already complete on the server.
                runOnUiThread(this::finish);
            }
        }).start();
    }

    private void handleNextTask(@Nullable NextTask next) {
        // Reset before transitionTo, because loadOrderLines returns without loading anything while
        // loading is true.
        loading = false;
        if (next == null || next.id <= 0 || TextUtils.isEmpty(next.type)) {
            finish();
            return;
        }
        // Captured before transitionTo overwrites taskType, so the packing prompt can check which
        // task just finished.
        String completedType = taskType;
        transitionTo(next);
        // After an outbound pick, users with the packing.manage permission are offered packing.
        // The next task is already loaded behind the dialog, so choosing the negative button
        // simply continues.
        if (!inbound && "PICK".equals(completedType) && SyncPrefs.hasAnyPermission(this, "packing.manage")) {
            new AlertDialog.Builder(this)
                    .setTitle("下一步作业")
                    .setMessage("拣货已完成，可进入出货装箱；装箱完成后返回继续" + taskLabel(next.type) + "。")
                    .setNegativeButton("直接" + taskLabel(next.type), null)
                    .setPositiveButton("进入装箱", (d, w) -> openPacking()).show();
        }
    }

    private void transitionTo(@NonNull NextTask next) {
        // The order stays the same while all per-task state is replaced. Scale readings and the
        // selected weight line are cleared, so no reading from the old task carries over.
        taskId = next.id;
        taskType = next.type;
        requireScan = next.requireScan;
        requirePhoto = next.requirePhoto;
        photoCount = Math.max(0, next.photoCount);
        photoUploading = false;
        lines.clear();
        adapter.notifyDataSetChanged();
        latestWeightKg = 0;
        activeWeightLine = null;
        scalePanel.setVisibility(View.GONE);
        bindHeader();
        loadOrderLines();
    }

    private void openPacking() {
        Intent intent = new Intent(this, PackingActivity.class);
        // Extra keys expected by the packing screen.
        intent.putExtra("extra_outbound_order_id", orderId);
        intent.putExtra("extra_outbound_order_no", orderNo);
        startActivity(intent);
    }

    private void openOrderDetail() {
        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.putExtra("extra_server_order_id", orderId);
        intent.putExtra("extra_order_no", orderNo);
        intent.putExtra("extra_display_order_no", orderNo);
        intent.putExtra("extra_order_type_label", inbound ? "入库" : "出库");
        startActivity(intent);
    }

    private void updateProgress() {
        // total counts lines (distinct items after merging), not units. matched counts lines whose
        // scanned quantity equals the expected quantity.
        int total = 0;
        int matched = 0;
        for (TaskLine line : lines) {
            total++;
            if (line.isMatched()) matched++;
        }
        if (tvProgress != null) {
            tvProgress.setText(requiresScan()
                    ? "已核对 " + matched + " / " + total + " 种物料"
                    : "当前作业无需重复扫描物料");
        }
        if (completeButton != null) {
            // Completion is enabled only when nothing is loading or uploading, scanning (if
            // required) has matched every line of a non-empty list, and photos (if required)
            // number at least one.
            boolean allowed = !loading && !photoUploading
                    && (!requiresScan() || (!lines.isEmpty() && allMatched()))
                    && (!requirePhoto || photoCount > 0);
            completeButton.setEnabled(allowed);
            // A disabled button is also dimmed to 55% opacity as a visual cue.
            completeButton.setAlpha(allowed ? 1f : 0.55f);
        }
        updatePhotoStatus();
    }

    /**
     * Default scan requirement by type. Inbound RECEIVE, QC and PUTAWAY scan; outbound PICK and
     * REVIEW scan. Every other type, such as SHIP, does not.
     */
    private static boolean defaultRequireScan(String type, boolean inbound) {
        if (inbound) return "RECEIVE".equals(type) || "QC".equals(type) || "PUTAWAY".equals(type);
        return "PICK".equals(type) || "REVIEW".equals(type);
    }

    private boolean allMatched() {
        // An empty list never counts as matched, so a scan task with no lines cannot be completed.
        if (lines.isEmpty()) return false;
        for (TaskLine line : lines) if (!line.isMatched()) return false;
        return true;
    }

    private boolean hasScanProgress() {
        for (TaskLine line : lines) if (line.scannedQty > 0) return true;
        return false;
    }

    private boolean hasWeightLines() {
        for (TaskLine line : lines) if (line.isWeight()) return true;
        return false;
    }

    /**
     * Maps the known type codes to display labels. Unknown types get a generic warehouse label.
     */
    private static String taskLabel(String type) {
        if ("RECEIVE".equals(type)) return "收货";
        if ("QC".equals(type)) return "质检";
        if ("PUTAWAY".equals(type)) return "上架";
        if ("PICK".equals(type)) return "拣货";
        if ("REVIEW".equals(type)) return "复核";
        if ("SHIP".equals(type)) return "发运";
        return "仓库";
    }

    /**
     * Unwraps the server's envelope. A missing or non-zero "code" throws with the server's "msg",
     * or with a default message when "msg" is missing.
     */
    private JsonElement requireData(String body) throws Exception {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        if (!root.has("code") || root.get("code").getAsInt() != 0) {
            throw new IllegalStateException(text(root, "msg", "请求失败"));
        }
        JsonElement data = root.get("data");
        // A missing or JSON-null "data" becomes an empty object, so callers can call
        // getAsJsonObject without a null check.
        return data == null || data.isJsonNull() ? new JsonObject() : data;
    }

    private String operationError(@Nullable Throwable error) {
        return WmsOnlineService.describeOperationError(error, "仓库作业失败，请稍后重试");
    }

    /**
     * Never returns null. A missing key or a value of the wrong type yields an empty object.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * Never returns null. A missing key or a non-array value yields an empty array, so loops over
     * it simply do nothing.
     */
    private static JsonArray array(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static long longNumber(JsonObject root, String key) {
        // A missing key makes root.get return null, and that exception, like an unparsable value,
        // is caught and read as 0.
        try { return root.get(key).getAsLong(); } catch (Exception ignored) { return 0; }
    }

    private static boolean bool(JsonObject root, String key, boolean fallback) {
        // Returns the fallback when the key is missing or the value cannot be read as a boolean.
        try { return root.get(key).getAsBoolean(); } catch (Exception ignored) { return fallback; }
    }

    private static double number(JsonObject root, String key) {
        try { return root.get(key).getAsDouble(); } catch (Exception ignored) { return 0; }
    }

    /**
     * Returns the fallback for a missing key, a JSON null, an empty string, or an object or array
     * (where getAsString throws).
     */
    private static String text(JsonObject root, String key, String fallback) {
        try {
            JsonElement element = root.get(key);
            if (element != null && !element.isJsonNull()) {
                String value = element.getAsString();
                if (!TextUtils.isEmpty(value)) return value;
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    private static void addCode(Set<String> codes, String code) {
        // Codes are trimmed and upper-cased with Locale.ROOT, the same normalisation matches()
        // applies to scanned input.
        if (!TextUtils.isEmpty(code)) codes.add(code.trim().toUpperCase(Locale.ROOT));
    }

    private static String safe(String value) {
        // Turns null into an empty string and trims whitespace.
        return value == null ? "" : value.trim();
    }

    /**
     * Whole numbers print without decimals, for example 2.0 as "2". Other values are rounded to
     * four decimals with trailing zeros removed: 1.5 gives "1.5" and 1.23456 gives "1.2346".
     */
    private static String trim(double value) {
        long whole = (long) value;
        if (value == whole) return String.valueOf(whole);
        return String.format(Locale.US, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private boolean requiresScan() {
        return requireScan;
    }

    /**
     * One merged order line per item id. scannedQty is filled in by scans or by the scale and is
     * compared against expectedQty.
     */
    private static final class TaskLine {
        long itemId;
        String name = "";
        String code = "";
        String unit = "";
        String measureType = "quantity";
        int weightPrecision = 3;
        double expectedQty;
        double scannedQty;
        final Set<String> scanCodes = new LinkedHashSet<>();

        /**
         * Any measureType other than "weight" (ignoring case) is treated as a counted quantity.
         */
        boolean isWeight() { return "weight".equalsIgnoreCase(measureType); }

        boolean matches(String code) {
            return !TextUtils.isEmpty(code) && scanCodes.contains(code.trim().toUpperCase(Locale.ROOT));
        }

        /**
         * A tolerance of 1e-6 absorbs floating-point error from adding fractional quantities or
         * rounding weights.
         */
        boolean isMatched() { return Math.abs(expectedQty - scannedQty) < 0.000001d; }
    }

    private interface LineClickListener { void onClick(TaskLine line); }

    /**
     * Binds the activity's line list. Which texts are shown, and whether rows respond to taps,
     * depends on the scan flag.
     */
    private static final class TaskLineAdapter extends RecyclerView.Adapter<TaskLineAdapter.Holder> {
        private final List<TaskLine> data;
        private boolean requireScan;
        private final LineClickListener listener;

        /**
         * data is the activity's own list, not a copy, so changes made there show up after a
         * notify call.
         */
        TaskLineAdapter(List<TaskLine> data, boolean requireScan, LineClickListener listener) {
            this.data = data;
            this.requireScan = requireScan;
            this.listener = listener;
        }

        void setRequireScan(boolean requireScan) {
            // A redundant rebind of every row is skipped when the flag has not changed.
            if (this.requireScan == requireScan) return;
            this.requireScan = requireScan;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_warehouse_task_line, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            TaskLine line = data.get(position);
            holder.name.setText(line.name);
            holder.code.setText("编码：" + (TextUtils.isEmpty(line.code) ? "-" : line.code));
            // Weight lines always show kg, whatever unit the order line carries.
            String unit = line.isWeight() ? "kg" : line.unit;
            holder.qty.setText(requireScan
                    ? trim(line.scannedQty) + " / " + trim(line.expectedQty) + " " + unit
                    : "单据数量 " + trim(line.expectedQty) + " " + unit);
            holder.state.setText(!requireScan ? "无需扫码" : line.isMatched() ? "已核对"
                    : line.scannedQty > 0 ? "核对中" : "待扫码");
            // Percentage of the expected quantity, capped at 100: 3 scanned of 4 gives 75. Without
            // scanning, or when nothing is expected, the bar shows full.
            int progress = requireScan && line.expectedQty > 0
                    ? (int) Math.min(100, Math.round(line.scannedQty * 100d / line.expectedQty)) : 100;
            holder.progress.setProgress(progress);
            // Taps only matter on weight lines while scanning is required. They select the line as
            // the scale target.
            holder.itemView.setOnClickListener(v -> {
                if (requireScan && line.isWeight()) listener.onClick(line);
            });
        }

        @Override
        public int getItemCount() { return data.size(); }

        static final class Holder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView code;
            final TextView qty;
            final TextView state;
            final ProgressBar progress;

            Holder(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tv_name);
                code = itemView.findViewById(R.id.tv_code);
                qty = itemView.findViewById(R.id.tv_qty);
                state = itemView.findViewById(R.id.tv_state);
                progress = itemView.findViewById(R.id.progress);
            }
        }
    }

    /**
     * Fields read from the next-task row for the same order, applied by transitionTo.
     */
    private static final class NextTask {
        long id;
        String type;
        boolean requireScan;
        boolean requirePhoto;
        int photoCount;
    }
}
