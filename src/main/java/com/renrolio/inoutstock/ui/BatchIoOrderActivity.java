/*
 * Builds one inbound or outbound order from several item lines, picked from a list or scanned, and
 * saves it to the server when online mode is on, or else to the local database with a queued sync
 * operation. Items enter through addItem, which merges repeats of the same material into one Row,
 * checks outbound stock and warehouse consistency, and opens the quantity dialog for
 * serial-tracked items so their serial numbers can be entered. A Bluetooth scale writes its latest
 * weight into the active weight-managed row. submit validates every row, then either sends a
 * payload on a background thread and caches the result locally, or writes InventoryIO records and
 * a pending operation in one database transaction. Outbound lines are split into FIFO allocations
 * read from the stock detail JSON in each item's extJson.
 */
package com.renrolio.inoutstock.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.scale.BluetoothScaleManager;
import com.renrolio.inoutstock.data.model.ImageRef;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.model.TradingPartner;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.IORepo;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.data.repo.LocationRepo;
import com.renrolio.inoutstock.data.repo.StockSimpleRepo;
import com.renrolio.inoutstock.data.repo.TradingPartnerRepo;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.sync.PendingOpRepo;
import com.renrolio.inoutstock.sync.RolePermissions;
import com.renrolio.inoutstock.sync.SyncImageHelper;
import com.renrolio.inoutstock.sync.SyncOps;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.adapter.ImageGridAdapter;
import com.renrolio.inoutstock.utils.ImagePreviewUtils;
import com.renrolio.inoutstock.utils.MasterDataResolver;
import com.renrolio.inoutstock.utils.RemoteImageLoader;
import com.renrolio.library.util.MessageEvent;
import com.renrolio.library.util.SoundPoolUtil;
import com.xuexiang.xutil.tip.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * Batch inbound/outbound order page.
 */
public class BatchIoOrderActivity extends AppCompatActivity {

    /**
     * Launch extra that chooses the mode: only MODE_OUT, compared case-insensitively, starts
     * outbound mode, and any other value or a missing extra starts inbound mode.
     */
    public static final String EXTRA_INITIAL_MODE = "extra_initial_mode";
    public static final String EXTRA_PREFILL_SHELF = "extra_prefill_shelf";
    public static final String MODE_IN = "in";
    public static final String MODE_OUT = "out";
    private static final String TAG = "BatchIoOrder";

    /**
     * Prefill extras read by applyIntentPrefill; the prefill code is only added as a line when
     * EXTRA_PREFILL_AUTO_ADD is also true.
     */
    public static final String EXTRA_PREFILL_WAREHOUSE = "extra_prefill_warehouse";
    public static final String EXTRA_PREFILL_CODE = "extra_prefill_code";
    public static final String EXTRA_PREFILL_AUTO_ADD = "extra_prefill_auto_add";

    /**
     * One order line. qty is a piece count, or a weight in kg for weight-managed items. For
     * serial-tracked rows in manual mode, qty must equal the size of serialNumbers before submit.
     * warehouse and location are captured when the row is created, and buildInventoryRow prefers
     * them over the form values. serialInputMode is either "manual" or "auto".
     */
    private static class Row {
        Item item;
        double qty;
        String warehouse;
        String location;
        final List<String> serialNumbers = new ArrayList<>();
        String serialInputMode = "manual";
    }

    // Top type switch
    private TextView tvTypeIn;
    private TextView tvTypeOut;
    private View layoutTypeSwitch;

    // Document form
    private TextView tvFormToggle;
    private View panelForm;
    private View layoutBatchNoRow;
    private EditText etOrderNo, etBatchNo, etPartner, etWarehouse, etShelf, etRemark;

    // Lines
    private RecyclerView rvLines;
    private TextView tvSummary;
    private View lineSection;

    private View layoutBatchScale;

    private TextView tvBatchScaleWeight;

    private TextView tvBatchScaleStatus;

    private View btnPickItem;

    private View btnSaveBatch;

    private NestedScrollView contentScroll;

    /**
     * Serial-entry target. While non-null, scan events go to resolveBatchSerial instead of
     * addCode. It is set by the quantity dialog whenever its serial editor is visible and cleared
     * when that dialog is dismissed.
     */
    private EditText activeSerialEditor;

    /**
     * Quantity field of the open dialog; appendSerialScan keeps it equal to the number of serials
     * entered.
     */
    private EditText activeSerialQtyEditor;

    /**
     * Row the open serial editor belongs to; resolveBatchSerial compares it after a lookup to drop
     * results that belong to an earlier dialog.
     */
    private Row activeSerialRow;

    /**
     * True while one serial lookup is in flight; further scans are refused until the UI-thread
     * callback resets it.
     */
    private boolean serialScanResolving;

    // Images
    private RecyclerView rvImages;

    private BatchLineAdapter lineAdapter;

    private ImageGridAdapter imageAdapter;

    /**
     * Order lines, shared by reference with lineAdapter. Every change must be followed by
     * refreshRows, which notifies the adapter, recomputes the summary and re-picks
     * activeWeightRow.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * Staged photo references, shared with imageAdapter. Each path points under images/io_staging
     * in the external files directory, and the newest is kept first.
     */
    private final List<ImageRef> stagedImages = new ArrayList<>();

    /**
     * Target of the pending camera capture. It is saved in the instance state so the capture
     * result can still be found if the activity is recreated while the camera is open.
     */
    private Uri cameraUri;

    private BluetoothScaleManager scaleManager;

    /**
     * Last scale reading in kg, clamped to zero or more. It is kept even when no row is active, so
     * a row added later can take it at once.
     */
    private double latestWeightKg;

    /**
     * Row that scale readings are written into. refreshRows resets it to the first weight-managed
     * row when it is null, removed or no longer weight-managed.
     */
    private Row activeWeightRow;

    private Toolbar toolbar;

    /**
     * Current mode; it only changes through setType, which checks role permissions first.
     */
    private boolean isIn = true;

    private boolean formExpanded = false;

    /**
     * Makes the automatic warehouse prompt open at most once per activity instance.
     */
    private boolean warehousePromptShown;

    /**
     * Applies a picked warehouse. The shelf is always cleared because it belonged to the old
     * warehouse. If a different, non-empty warehouse is replaced while lines exist, all lines are
     * dropped. For example, with "A" set and three rows, picking "B" empties the list. Otherwise
     * inbound rows move to the new warehouse with an empty location, and outbound rows keep their
     * own values.
     */
    private final ActivityResultLauncher<Intent> pickWarehouseLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                    return;
                }
                String warehouseName = result.getData().getStringExtra("warehouse_name");
                if (TextUtils.isEmpty(warehouseName)) {
                    return;
                }
                String previousWarehouse = textOf(etWarehouse);
                etWarehouse.setText(warehouseName);
                etShelf.setText("");
                if (!TextUtils.isEmpty(previousWarehouse)
                        && !previousWarehouse.equals(warehouseName)
                        && !rows.isEmpty()) {
                    rows.clear();
                    activeWeightRow = null;
                } else if (isIn) {
                    for (Row row : rows) {
                        row.warehouse = warehouseName;
                        row.location = "";
                    }
                }
                updateItemPickerState();
                updateBatchSuggestion(true);
                refreshRows();
            });

    /**
     * Applies a picked warehouse and shelf. Only non-empty extras overwrite the form. Inbound rows
     * then take the form values, while outbound rows keep the location of the stock they were
     * taken from.
     */
    private final ActivityResultLauncher<Intent> pickLocationLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                    return;
                }
                String warehouseName = result.getData().getStringExtra("extra_warehouse");
                String shelfName = result.getData().getStringExtra("extra_shelf");
                if (!TextUtils.isEmpty(warehouseName)) {
                    etWarehouse.setText(warehouseName);
                }
                if (!TextUtils.isEmpty(shelfName)) {
                    etShelf.setText(shelfName);
                }
                if (isIn) {
                    for (Row row : rows) {
                        row.warehouse = textOf(etWarehouse);
                        row.location = textOf(etShelf);
                    }
                }
                updateBatchSuggestion(true);
                refreshRows();
            });

    /**
     * The picked item is rebuilt from the result extras, with a local lookup by id as the
     * fallback. addItem then handles merging, stock checks and serial entry.
     */
    private final ActivityResultLauncher<Intent> pickItemLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Item item = buildPickedItem(result.getData());
                    if (item == null) {
                        long itemId = result.getData().getLongExtra("extra_item_id", -1L);
                        if (itemId > 0) {
                            item = ItemRepo.findById(itemId);
                        }
                    }
                    if (item != null) {
                        addItem(item);
                    }
                }
            });

    /**
     * On a successful capture, copies the photo at cameraUri into the staging directory; a copy
     * failure is shown as a toast with the exception message.
     */
    private final ActivityResultLauncher<Uri> takePhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                if (Boolean.TRUE.equals(success) && cameraUri != null) {
                    try {
                        addStagedImageFromUri(cameraUri);
                    } catch (Exception e) {
                        ToastUtils.toast(getString(R.string.batch_error_photo_save, e.getMessage()));
                    }
                }
            });

    /**
     * Opens the camera once the permission is granted; a denial only shows a toast.
     */
    private final ActivityResultLauncher<String> requestCameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (Boolean.TRUE.equals(granted)) {
                    actuallyLaunchCamera();
                } else {
                    ToastUtils.toast(getString(R.string.batch_error_camera_permission));
                }
            });

    /**
     * A single selection arrives in getData, and a multiple selection arrives in ClipData. Each
     * URI is copied on its own and failures are skipped, so one unreadable image does not drop the
     * others. The final full notify runs after the per-item inserts made by addStagedImageFromUri.
     */
    private final ActivityResultLauncher<Intent> pickImagesLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    List<Uri> uris = new ArrayList<>();
                    if (data.getData() != null) {
                        uris.add(data.getData());
                    } else if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            Uri uri = clipData.getItemAt(i).getUri();
                            if (uri != null) {
                                uris.add(uri);
                            }
                        }
                    }
                    for (Uri uri : uris) {
                        try {
                            addStagedImageFromUri(uri);
                        } catch (Exception ignored) {
                        }
                    }
                    imageAdapter.notifyDataSetChanged();
                }
            });

    /**
     * Checks the role permission before inflating the layout, so a user without the right for the
     * requested mode leaves without seeing the page. The calls at the end run in a fixed order:
     * mode first, then prefill, then the summary. The warehouse prompt is posted last so that a
     * warehouse prefilled from the intent suppresses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target from the saved state so a capture that finishes after
        // recreation is still staged.
        if (savedInstanceState != null) cameraUri = savedInstanceState.getParcelable("camera_uri");
        boolean defaultIn = !MODE_OUT.equalsIgnoreCase(getIntent().getStringExtra(EXTRA_INITIAL_MODE));
        if (!canUseMode(defaultIn)) {
            ToastUtils.toast("当前角色无批量出入库操作权限");
            finish();
            return;
        }
        setContentView(R.layout.activity_batch_io);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.batch_title);
        }

        tvTypeIn = findViewById(R.id.tv_type_in);
        tvTypeOut = findViewById(R.id.tv_type_out);
        layoutTypeSwitch = findViewById(R.id.layout_type_switch);
        tvFormToggle = findViewById(R.id.tv_form_toggle);
        panelForm = findViewById(R.id.panel_form);
        layoutBatchNoRow = findViewById(R.id.layout_batch_no_row);
        etOrderNo = findViewById(R.id.et_order_no);
        etBatchNo = findViewById(R.id.et_batch_no);
        etPartner = findViewById(R.id.et_partner);
        etWarehouse = findViewById(R.id.et_warehouse);
        etWarehouse.setOnClickListener(v -> openWarehousePicker());
        etShelf = findViewById(R.id.et_shelf);
        etRemark = findViewById(R.id.et_remark);
        rvLines = findViewById(R.id.rv_lines);
        rvImages = findViewById(R.id.rv_images);
        tvSummary = findViewById(R.id.tv_summary);
        layoutBatchScale = findViewById(R.id.layout_batch_scale);
        tvBatchScaleWeight = findViewById(R.id.tv_batch_scale_weight);
        tvBatchScaleStatus = findViewById(R.id.tv_batch_scale_status);
        btnPickItem = findViewById(R.id.btn_pick_item);
        contentScroll = findViewById(R.id.scroll_content);
        lineSection = findViewById(R.id.card_line_section);
        setupBluetoothScale();
        View btnApplyWeight = findViewById(R.id.btn_batch_apply_weight);
        btnApplyWeight.setOnClickListener(v -> applyLatestBatchWeight(true));

        // Auto generate order no so the user doesn't need to type it everytime.
        if (TextUtils.isEmpty(textOf(etOrderNo))) {
            etOrderNo.setText(buildAutoOrderNo());
        }

        findViewById(R.id.btn_gen_order_no).setOnClickListener(v ->
                etOrderNo.setText(buildAutoOrderNo()));
        findViewById(R.id.btn_pick_partner).setOnClickListener(v -> showPartnerPicker());
        findViewById(R.id.btn_pick_warehouse).setOnClickListener(v -> openWarehousePicker());
        // A shelf can only be picked inside a chosen warehouse, so a missing warehouse sends the
        // user to the warehouse picker first.
        findViewById(R.id.btn_pick_location).setOnClickListener(v -> {
            if (TextUtils.isEmpty(textOf(etWarehouse))) {
                openWarehousePicker();
                return;
            }
            Intent intent = new Intent(this, LocationPickActivity.class);
            intent.putExtra("arg_filter_warehouse", textOf(etWarehouse));
            pickLocationLauncher.launch(intent);
        });

        // The item picker is filtered by the current warehouse. In outbound mode it also asks for
        // items with available stock only, so only stock that can be issued is offered.
        btnPickItem.setOnClickListener(v -> {
            if (TextUtils.isEmpty(textOf(etWarehouse))) {
                openWarehousePicker();
                return;
            }
            Intent intent = new Intent(this, ItemPickActivity.class);
            intent.putExtra("extra_mode", 1);
            intent.putExtra("extra_filter_warehouse", textOf(etWarehouse));
            if (!isIn) {
                intent.putExtra("extra_only_available", true);
            }
            pickItemLauncher.launch(intent);
        });

        btnSaveBatch = findViewById(R.id.btn_save_batch);
        btnSaveBatch.setOnClickListener(v -> submit());

        tvFormToggle.setOnClickListener(v -> toggleForm());

        rvLines.setLayoutManager(new LinearLayoutManager(this));
        // For a weight-managed row, editing first makes it the scale target and applies the latest
        // reading, so the dialog opens with the current weight already in the row.
        lineAdapter = new BatchLineAdapter(rows, new BatchLineAdapter.Callback() {
            @Override
            public void onEdit(int position) {
                if (position >= 0 && position < rows.size() && rows.get(position).item.isWeightManaged()) {
                    activeWeightRow = rows.get(position);
                    applyLatestBatchWeight(false);
                    updateBatchScaleStatus("正在称重：" + safe(activeWeightRow.item.getName()));
                }
                showEditQtyDialog(position);
            }

            @Override
            public void onDelete(int position) {
                if (position >= 0 && position < rows.size()) {
                    if (rows.get(position) == activeWeightRow) {
                        activeWeightRow = null;
                    }
                    rows.remove(position);
                    refreshRows();
                }
            }
        });
        rvLines.setAdapter(lineAdapter);

        rvImages.setLayoutManager(new GridLayoutManager(this, 4));
        imageAdapter = new ImageGridAdapter(this, stagedImages, new ImageGridAdapter.Callback() {
            @Override
            public void onAddClick() {
                showAddImageSheet();
            }

            @Override
            public void onImageClick(ImageRef ref) {
                ImagePreviewUtils.previewImage(BatchIoOrderActivity.this, ref);
            }

            @Override
            public void onDeleteClick(ImageRef ref) {
                stagedImages.remove(ref);
                imageAdapter.notifyDataSetChanged();
            }
        });
        rvImages.setAdapter(imageAdapter);

        // The document form starts collapsed.
        panelForm.setVisibility(View.GONE);
        tvFormToggle.setText(R.string.batch_expand_doc);
        formExpanded = false;

        // The permission for defaultIn was already checked above, so setType applies here instead
        // of returning early.
        setType(defaultIn);
        applyRoleModeState();
        applyIntentPrefill();
        updateItemPickerState();
        refreshRows();
        updateBatchSuggestion(true);
        // Posted so the prompt opens after the first layout pass and after the prefill has run.
        btnPickItem.post(this::ensureWarehouseSelected);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraUri != null) outState.putParcelable("camera_uri", cameraUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_batch_io, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_batch) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers for scan events and starts the scale while the page is visible; onStop undoes
     * both, in reverse order.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (scaleManager != null) {
            scaleManager.start();
        }
    }

    @Override
    public void onStop() {
        if (scaleManager != null) {
            scaleManager.stop();
        }
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Routes each scan. An open serial editor takes it first. With no warehouse chosen, the
     * warehouse picker opens instead. Otherwise the code is resolved to an item line.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent msgEvent) {
        // 17: scanned code event
        if (msgEvent.getMsgCode() != 17) {
            return;
        }
        String code = String.valueOf(msgEvent.getEventObj()).trim();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        if (activeSerialEditor != null) {
            resolveBatchSerial(code, isIn);
            return;
        }
        if (TextUtils.isEmpty(textOf(etWarehouse))) {
            openWarehousePicker();
            return;
        }
        addCode(code);
    }

    /**
     * Runs after setType so an auto-added code is resolved in the final mode. addCode opens the
     * warehouse picker instead of adding the code when no warehouse was prefilled.
     */
    private void applyIntentPrefill() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String warehouseName = intent.getStringExtra(EXTRA_PREFILL_WAREHOUSE);
        String shelf = intent.getStringExtra(EXTRA_PREFILL_SHELF);
        String code = intent.getStringExtra(EXTRA_PREFILL_CODE);
        if (!TextUtils.isEmpty(warehouseName)) {
            etWarehouse.setText(warehouseName);
        }
        if (!TextUtils.isEmpty(shelf)) {
            etShelf.setText(shelf);
        }
        if (!TextUtils.isEmpty(code)
                && intent.getBooleanExtra(EXTRA_PREFILL_AUTO_ADD, false)) {
            addCode(code);
        }
    }

    private boolean canUseMode(boolean inMode) {
        return inMode ? RolePermissions.canCommitInbound(this) : RolePermissions.canCommitOutbound(this);
    }

    private void applyRoleModeState() {
        // The mode switch stays hidden; the mode comes from the launch intent.
        tvTypeIn.setVisibility(View.GONE);
        tvTypeOut.setVisibility(View.GONE);
        layoutTypeSwitch.setVisibility(View.GONE);
    }

    /**
     * Switches modes only when the role allows it. The order number is regenerated only when it is
     * empty or starts with "IN" or "OUT", so a number the user typed survives a mode switch, while
     * an "IN..." number becomes an "OUT..." number.
     */
    private void setType(boolean isIn) {
        if (!canUseMode(isIn)) {
            ToastUtils.toast("当前角色无此操作权限");
            return;
        }
        this.isIn = isIn;
        tvTypeIn.setSelected(isIn);
        tvTypeOut.setSelected(!isIn);
        updateBatchInputState(isIn);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(isIn ? R.string.batch_in : R.string.batch_out));
        }
        String orderNo = textOf(etOrderNo);
        if (TextUtils.isEmpty(orderNo) || orderNo.startsWith("IN") || orderNo.startsWith("OUT")) {
            etOrderNo.setText(buildAutoOrderNo());
        }
        updateBatchSuggestion(true);
    }

    private void toggleForm() {
        formExpanded = !formExpanded;
        panelForm.setVisibility(formExpanded ? View.VISIBLE : View.GONE);
        tvFormToggle.setText(formExpanded ? R.string.batch_collapse_doc : R.string.batch_expand_doc);
    }

    /**
     * Resolves a scanned or prefilled code to an item line. Outbound mode first looks for locally
     * cached available stock. Online, it then asks the server about a serial number before falling
     * back to a stock query. Inbound mode searches local stock in the warehouse. Online, it then
     * searches server items and falls back to a serial lookup. Network errors are swallowed, so
     * they end in the same not-found toast.
     */
    private void addCode(String code) {
        String barcode = code.trim();
        if (TextUtils.isEmpty(barcode)) {
            ToastUtils.toast(getString(R.string.batch_error_enter_code));
            return;
        }

        if (TextUtils.isEmpty(textOf(etWarehouse))) {
            openWarehousePicker();
            return;
        }

        if (!isIn) {
            String warehouse = textOf(etWarehouse);
            Item outboundItem = findAvailableOutboundItem(barcode, warehouse);
            if (outboundItem != null) {
                addResolvedItem(outboundItem);
                return;
            }
            if (WmsOnlineService.isOnlineMode(this)) {
                // Runs the network lookups off the UI thread and hands the results back through
                // runOnUiThread.
                new Thread(() -> {
                    Item hitItem = null;
                    WmsOnlineService.SerialNumberResolution serialResolution = null;
                    try {
                        serialResolution = WmsOnlineService.resolveSerialNumber(
                                this, barcode, true, warehouse, textOf(etShelf));
                        if (!serialResolution.exists) {
                            List<Item> onlineItems = WmsOnlineService.queryStock(
                                    this, barcode, warehouse, "", 1, 20);
                            if (TextUtils.isEmpty(warehouse)) {
                                onlineItems = mergeOutboundStockItems(onlineItems);
                            }
                            hitItem = findMatch(onlineItems, barcode);
                        }
                    } catch (Exception ignored) {
                    }
                    WmsOnlineService.SerialNumberResolution finalSerial = serialResolution;
                    Item finalHit = hitItem;
                    runOnUiThread(() -> {
                        // A server-known serial number takes precedence over a stock match for the
                        // same code.
                        if (finalSerial != null && finalSerial.exists) {
                            addResolvedOutboundSerial(finalSerial, barcode);
                            return;
                        }
                        // A stock match is only accepted when it has a positive quantity, because
                        // outbound lines cannot take from empty stock.
                        if (finalHit != null && finalHit.getQty() > 0) {
                            addResolvedItem(finalHit);
                            return;
                        }
                        ToastUtils.toast(getString(R.string.io_serial_not_available_outbound));
                    });
                }).start();
                return;
            }
            ToastUtils.toast(getString(R.string.batch_error_item_not_found, barcode));
            return;
        }

        // Inbound lookup: warehouse-scoped stock when a warehouse is set, otherwise the item
        // catalog by QR code and then by item code.
        String warehouse = textOf(etWarehouse);
        Item item = TextUtils.isEmpty(warehouse)
                ? findInboundItem(barcode)
                : findInboundItemInWarehouse(barcode, warehouse);
        if (item == null && WmsOnlineService.isOnlineMode(this)) {
            new Thread(() -> {
                Item onlineItem = null;
                WmsOnlineService.SerialNumberResolution serialResolution = null;
                try {
                    List<Item> searchResult = WmsOnlineService.searchItems(
                            this, barcode, warehouse, 1, 20);
                    onlineItem = findMatch(searchResult, barcode);
                    if (onlineItem == null) {
                        serialResolution = WmsOnlineService.resolveSerialNumber(
                                this, barcode, false, warehouse, textOf(etShelf));
                    }
                } catch (Exception ignored) {
                }
                Item finalOnlineItem = onlineItem;
                WmsOnlineService.SerialNumberResolution finalSerial = serialResolution;
                runOnUiThread(() -> {
                    if (finalOnlineItem != null) {
                        addResolvedItem(finalOnlineItem);
                    } else if (finalSerial != null && finalSerial.exists) {
                        addResolvedInboundSerial(finalSerial, barcode);
                    } else {
                        ToastUtils.toast(getString(R.string.io_serial_scan_item_first));
                    }
                });
            }).start();
            return;
        }
        if (item == null) {
            ToastUtils.toast(getString(R.string.batch_error_item_not_found, barcode));
            return;
        }
        addResolvedItem(item);
    }

    private void addResolvedItem(Item item) {
        addItem(item);
    }

    /**
     * Asks for up to 20 available stock entries for the code, largest quantity first, and returns
     * the first exact field match. Without a warehouse, entries of the same material are merged
     * first so the match carries the combined quantity.
     */
    private Item findAvailableOutboundItem(String barcode, String warehouse) {
        List<Item> items = StockSimpleRepo.queryAvailableItems(
                barcode, warehouse, "", "QTY_DESC", 1, 20);
        if (TextUtils.isEmpty(warehouse)) {
            items = mergeOutboundStockItems(items);
        }
        return findMatch(items, barcode);
    }

    /**
     * Same exact-match search as findAvailableOutboundItem, but over inbound stock entries in one
     * warehouse, without merging.
     */
    private Item findInboundItemInWarehouse(String barcode, String warehouse) {
        List<Item> items = StockSimpleRepo.queryInboundItems(
                barcode, warehouse, "QTY_DESC", 1, 20);
        return findMatch(items, barcode);
    }

    private Item findInboundItem(String barcode) {
        Item item = ItemRepo.findByQr(barcode);
        if (item == null) {
            item = ItemRepo.findByCode(barcode);
        }
        return item;
    }

    /**
     * Returns the first item, in list order, whose QR code, item code, barcode, scan code, sync
     * code, name or spec equals the scanned text, ignoring case. Because the query may return
     * partial matches, only exact equality counts here. A null list or no match gives null.
     */
    private Item findMatch(List<Item> items, String barcode) {
        if (items == null) {
            return null;
        }
        for (Item item : items) {
            if (item == null) {
                continue;
            }
            if (barcode.equalsIgnoreCase(safe(item.getQrCode()))
                    || barcode.equalsIgnoreCase(safe(item.getItemCode()))
                    || barcode.equalsIgnoreCase(safe(item.getBarcode()))
                    || barcode.equalsIgnoreCase(safe(item.getScanCode()))
                    || barcode.equalsIgnoreCase(safe(item.getSyncCode()))
                    || barcode.equalsIgnoreCase(safe(item.getName()))
                    || barcode.equalsIgnoreCase(safe(item.getSpec()))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Adds or merges one item into the order. Picked outbound stock is cached first so
     * availability checks can find it. Serial-tracked items get one row starting at quantity 0 and
     * the quantity dialog opens for serial entry. A repeat of a counted material adds 1, subject
     * to stock. For example, three scans of an item with stock 2 leave quantity 2 and show a
     * shortage toast. A repeat of a weight-managed material only makes that row the scale target.
     */
    private void addItem(Item item) {
        if (item == null) {
            return;
        }
        syncSelectedOutboundStock(item);
        if (!isIn && !ensureOutboundWarehouse(item)) {
            return;
        }
        if (isSerialTracked(item)) {
            Row serialRow = findRowByItem(item);
            if (serialRow == null) {
                serialRow = new Row();
                serialRow.item = item;
                serialRow.qty = 0;
                // The row keeps the form warehouse when one is set, otherwise the item's own. The
                // location comes from the item only for inbound rows with an empty form shelf;
                // otherwise it is the form shelf, which may be empty.
                serialRow.warehouse = !TextUtils.isEmpty(textOf(etWarehouse))
                        ? textOf(etWarehouse)
                        : safe(item.getWarehouse());
                serialRow.location = isIn && TextUtils.isEmpty(textOf(etShelf))
                        ? safe(item.getShelf())
                        : textOf(etShelf);
                rows.add(serialRow);
            } else {
                mergeSelectedItem(serialRow.item, item);
            }
            // The first row back-fills empty form fields, so later rows and the submit payload
            // share its warehouse and inbound shelf.
            if (TextUtils.isEmpty(textOf(etWarehouse))) {
                etWarehouse.setText(serialRow.warehouse);
            }
            if (isIn && TextUtils.isEmpty(textOf(etShelf))) {
                etShelf.setText(serialRow.location);
            }
            updateBatchSuggestion(false);
            refreshRows();
            revealLineSection();
            showEditQtyDialog(rows.indexOf(serialRow));
            return;
        }
        for (Row row : rows) {
            if (isSamePickedMaterial(row.item, item)) {
                mergeSelectedItem(row.item, item);
                if (!isIn) {
                    row.warehouse = textOf(etWarehouse);
                    row.location = textOf(etShelf);
                }
                if (row.item.isWeightManaged()) {
                    activeWeightRow = row;
                    applyLatestBatchWeight(false);
                    updateBatchScaleStatus("正在称重：" + safe(row.item.getName()) + "，秤值自动写入");
                } else {
                    // Counted rows grow by one piece per scan or pick, and the step is refused
                    // when outbound stock would be exceeded.
                    double nextQty = row.qty + 1;
                    if (validateOutboundQty(row, nextQty, true)) {
                        row.qty = nextQty;
                    } else {
                        return;
                    }
                }
                refreshRows();
                revealLineSection();
                return;
            }
        }
        Row row = new Row();
        row.item = item;
        // A new weight-managed row starts at 0 and waits for a scale reading, and submit rejects
        // it until a positive weight is set; other rows start at 1 piece.
        row.qty = item.isWeightManaged() ? 0d : 1d;
        row.warehouse = !TextUtils.isEmpty(textOf(etWarehouse))
                ? textOf(etWarehouse)
                : safe(item.getWarehouse());
        row.location = isIn && TextUtils.isEmpty(textOf(etShelf))
                ? safe(item.getShelf())
                : textOf(etShelf);
        // Checked before the row is added, so an outbound item with no available stock never
        // appears in the list.
        if (!validateOutboundQty(row, row.qty, true)) {
            return;
        }
        rows.add(row);
        if (item.isWeightManaged()) {
            activeWeightRow = row;
            applyLatestBatchWeight(false);
            updateBatchScaleStatus("正在称重：" + safe(item.getName()) + "，秤值自动写入");
        }
        if (TextUtils.isEmpty(textOf(etWarehouse))) {
            etWarehouse.setText(row.warehouse);
        }
        if (isIn && TextUtils.isEmpty(textOf(etShelf))) {
            etShelf.setText(row.location);
        }
        updateBatchSuggestion(false);
        refreshRows();
        revealLineSection();
    }

    /**
     * Finds the existing row for the same material using isSamePickedMaterial's rules: code, then
     * id, then name and spec.
     */
    private Row findRowByItem(Item item) {
        for (Row row : rows) {
            if (isSamePickedMaterial(row.item, item)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Adds a server-resolved outbound serial. The serial must be eligible and belong to an item
     * with a positive id. When the form shelf is empty, the serial's location is used for the row
     * and also written into the form, so later rows share it. The server's normalized serial is
     * stored when present, otherwise the scanned text.
     */
    private void addResolvedOutboundSerial(WmsOnlineService.SerialNumberResolution resolution,
                                           String scannedCode) {
        if (!resolution.eligible || resolution.item == null || resolution.item.getId() <= 0) {
            ToastUtils.toast(getString(R.string.io_serial_not_available_outbound));
            return;
        }
        Row row = findRowByItem(resolution.item);
        if (row == null) {
            row = new Row();
            row.item = resolution.item;
            row.qty = 0;
            row.warehouse = textOf(etWarehouse);
            row.location = TextUtils.isEmpty(textOf(etShelf))
                    ? resolution.locationCode : textOf(etShelf);
            rows.add(row);
        } else {
            mergeSelectedItem(row.item, resolution.item);
        }
        if (TextUtils.isEmpty(textOf(etShelf)) && !TextUtils.isEmpty(resolution.locationCode)) {
            etShelf.setText(resolution.locationCode);
            row.location = resolution.locationCode;
        }
        appendSerialToRow(row, !TextUtils.isEmpty(resolution.serialNo)
                ? resolution.serialNo : scannedCode);
    }

    /**
     * Inbound version of addResolvedOutboundSerial. The row always takes the form warehouse and
     * shelf, because inbound stock is placed where the form says.
     */
    private void addResolvedInboundSerial(WmsOnlineService.SerialNumberResolution resolution,
                                          String scannedCode) {
        if (!resolution.eligible || resolution.item == null || resolution.item.getId() <= 0) {
            ToastUtils.toast(getString(R.string.io_serial_not_available_inbound));
            return;
        }
        Row row = findRowByItem(resolution.item);
        if (row == null) {
            row = new Row();
            row.item = resolution.item;
            row.qty = 0;
            row.warehouse = textOf(etWarehouse);
            row.location = textOf(etShelf);
            rows.add(row);
        } else {
            mergeSelectedItem(row.item, resolution.item);
        }
        appendSerialToRow(row, !TextUtils.isEmpty(resolution.serialNo)
                ? resolution.serialNo : scannedCode);
    }

    /**
     * Rejects a serial already in the row, ignoring case, and otherwise sets qty to the serial
     * count. For example, three distinct scans give quantity 3, and a fourth scan repeating one of
     * them changes nothing.
     */
    private void appendSerialToRow(Row row, String serialNo) {
        for (String serial : row.serialNumbers) {
            if (serial.equalsIgnoreCase(serialNo)) {
                ToastUtils.toast(getString(R.string.io_serial_already_added));
                return;
            }
        }
        row.serialNumbers.add(serialNo);
        row.qty = row.serialNumbers.size();
        refreshRows();
        revealLineSection();
        SoundPoolUtil.getInstance(this).playRinging(R.raw.scan_ok);
    }

    /**
     * Scrolling is posted so it runs after the new row has been laid out and lineSection has its
     * final top.
     */
    private void revealLineSection() {
        if (contentScroll == null || lineSection == null) {
            return;
        }
        contentScroll.post(() -> contentScroll.smoothScrollTo(0, Math.max(0, lineSection.getTop())));
    }

    /**
     * An outbound order draws from one warehouse. An item without a warehouse, or an empty form,
     * is accepted; in the second case the form takes the item's warehouse, shown by name when it
     * resolves. Otherwise both names are resolved to codes, and the item is refused only when both
     * codes resolve and differ, ignoring case.
     */
    private boolean ensureOutboundWarehouse(Item item) {
        String itemWarehouse = safe(item.getWarehouse());
        if (TextUtils.isEmpty(itemWarehouse)) {
            return true;
        }
        String currentWarehouse = textOf(etWarehouse);
        if (TextUtils.isEmpty(currentWarehouse)) {
            String warehouseName = MasterDataResolver.resolveWarehouseName(itemWarehouse);
            etWarehouse.setText(TextUtils.isEmpty(warehouseName) ? itemWarehouse : warehouseName);
            return true;
        }
        String currentCode = MasterDataResolver.resolveWarehouseCode(currentWarehouse);
        String itemCode = MasterDataResolver.resolveWarehouseCode(itemWarehouse);
        if (TextUtils.isEmpty(currentCode) || TextUtils.isEmpty(itemCode)
                || currentCode.equalsIgnoreCase(itemCode)) {
            return true;
        }
        ToastUtils.toast("当前出库单已选择仓库“" + currentWarehouse
                + "”，不能加入仓库“" + itemWarehouse + "”的库存");
        return false;
    }

    /**
     * Scale callbacks are moved onto the UI thread before touching views or row state. Each weight
     * reading is stored and applied to the active row without a toast.
     */
    private void setupBluetoothScale() {
        scaleManager = new BluetoothScaleManager(this, new BluetoothScaleManager.Listener() {
            @Override
            public void onStatus(String message) {
                runOnUiThread(() -> updateBatchScaleStatus(message));
            }

            @Override
            public void onWeight(double kg, String unit) {
                runOnUiThread(() -> {
                    latestWeightKg = Math.max(0d, kg);
                    if (tvBatchScaleWeight != null) {
                        tvBatchScaleWeight.setText(trim(latestWeightKg) + " kg");
                    }
                    applyLatestBatchWeight(false);
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> updateBatchScaleStatus(message));
            }

            @Override
            public void onConnected(String name, String address) {
                runOnUiThread(() -> updateBatchScaleStatus("已连接 " + name + "（" + address + "）"));
            }
        });
    }

    /**
     * Writes the latest reading into the active weight row, rounded to the item's precision. For
     * example, 1.23456 kg at precision 2 gives a scale of 100, round(123.456) = 123, so the result
     * is 1.23. Outbound weights are also checked against available stock. Toasts are shown only
     * when the user pressed the apply button.
     */
    private void applyLatestBatchWeight(boolean showToast) {
        if (activeWeightRow == null || activeWeightRow.item == null || !activeWeightRow.item.isWeightManaged()) {
            if (showToast) {
                ToastUtils.toast("请先添加或选择称重物料");
            }
            return;
        }
        if (latestWeightKg <= 0) {
            if (showToast) {
                ToastUtils.toast("尚未读取到有效重量");
            }
            return;
        }
        int precision = activeWeightRow.item.getWeightPrecision();
        double weightScale = Math.pow(10d, precision);
        double weight = Math.round(latestWeightKg * weightScale) / weightScale;
        if (!validateOutboundQty(activeWeightRow, weight, showToast)) {
            return;
        }
        activeWeightRow.qty = weight;
        refreshRows();
        updateBatchScaleStatus("正在称重：" + safe(activeWeightRow.item.getName())
                + "，实时 " + trim(weight) + " kg");
        if (showToast) {
            ToastUtils.toast("已应用 " + trim(weight) + " kg");
        }
    }

    private void updateBatchScaleStatus(String message) {
        if (tvBatchScaleStatus != null) {
            tvBatchScaleStatus.setText(message);
        }
    }

    /**
     * Stores a picked outbound item with positive stock in the local item cache, so
     * getAvailableQty can find it by id. A caching failure is only logged and does not block
     * adding the line.
     */
    private void syncSelectedOutboundStock(Item item) {
        if (isIn || item.getQty() <= 0) {
            return;
        }
        try {
            ItemRepo.cacheFromServer(java.util.Collections.singletonList(item));
        } catch (Exception e) {
            Log.w(TAG, "sync selected outbound stock failed", e);
        }
    }

    /**
     * Refreshes an existing row's item with newer picked data. Non-empty identity fields
     * overwrite, and measure settings always overwrite. Category and cover image only fill gaps.
     * Inbound mode takes the newer location and extJson and the larger quantity. Outbound mode
     * combines stock details. A price overwrites only when positive, so a pick without a price
     * keeps the known one.
     */
    private void mergeSelectedItem(Item existing, Item selected) {
        if (!TextUtils.isEmpty(selected.getQrCode())) {
            existing.setQrCode(selected.getQrCode());
        }
        if (!TextUtils.isEmpty(selected.getItemCode())) {
            existing.setItemCode(selected.getItemCode());
        }
        if (!TextUtils.isEmpty(selected.getBarcode())) {
            existing.setBarcode(selected.getBarcode());
        }
        if (!TextUtils.isEmpty(selected.getName())) {
            existing.setName(selected.getName());
        }
        if (!TextUtils.isEmpty(selected.getSpec())) {
            existing.setSpec(selected.getSpec());
        }
        if (!TextUtils.isEmpty(selected.getUnit())) {
            existing.setUnit(selected.getUnit());
        }
        existing.setMeasureType(selected.getMeasureType());
        existing.setWeightUnit(selected.getWeightUnit());
        existing.setWeightPrecision(selected.getWeightPrecision());
        if (existing.getCategoryId() == null) {
            existing.setCategoryId(selected.getCategoryId());
        }
        if (TextUtils.isEmpty(existing.getCategoryName())) {
            existing.setCategoryName(selected.getCategoryName());
        }
        if (TextUtils.isEmpty(existing.getCoverImageUrl())) {
            existing.setCoverImageUrl(selected.getCoverImageUrl());
        }
        if (isIn) {
            if (!TextUtils.isEmpty(selected.getWarehouse())) {
                existing.setWarehouse(selected.getWarehouse());
            }
            if (!TextUtils.isEmpty(selected.getShelf())) {
                existing.setShelf(selected.getShelf());
            }
            if (!TextUtils.isEmpty(selected.getExtJson())) {
                existing.setExtJson(selected.getExtJson());
            }
            existing.setQty(Math.max(existing.getQty(), selected.getQty()));
        } else {
            mergeSelectedOutboundStock(existing, selected);
        }
        if (selected.getPrice() > 0) {
            existing.setPrice(selected.getPrice());
        }
    }

    /**
     * Combines outbound stock from another pick of the same material. Warehouse and shelf become a
     * fixed marker value once two picks disagree. Stock details are unioned by their full key, and
     * the quantity becomes the largest of both quantities and the detail sum. For example,
     * existing details [A:5] with qty 5 plus a selected [B:3] give details [A:5, B:3] and qty
     * max(5, 3, 8) = 8.
     */
    private void mergeSelectedOutboundStock(Item existing, Item selected) {
        if (selectedValueDiffers(existing.getWarehouse(), selected.getWarehouse())) {
            existing.setWarehouse("多仓库");
        } else if (TextUtils.isEmpty(existing.getWarehouse())) {
            existing.setWarehouse(selected.getWarehouse());
        }
        if (selectedValueDiffers(existing.getShelf(), selected.getShelf())) {
            existing.setShelf("多库位");
        } else if (TextUtils.isEmpty(existing.getShelf())) {
            existing.setShelf(selected.getShelf());
        }
        JsonArray details = readStockDetailArray(existing.getExtJson());
        JsonArray appendDetails = readStockDetailArray(normalizeOutboundStockExtJson(selected));
        for (JsonElement element : appendDetails) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject detail = element.getAsJsonObject();
            if (!containsStockDetail(details, detail)) {
                details.add(detail);
            }
        }
        if (details.size() > 0) {
            existing.setExtJson(buildStockDetailExtJson(details));
        } else if (!TextUtils.isEmpty(selected.getExtJson())) {
            existing.setExtJson(selected.getExtJson());
        }
        existing.setQty(Math.max(Math.max(existing.getQty(), selected.getQty()),
                sumStockDetailQty(details)));
    }

    /**
     * Two items count as the same material when their codes match ignoring case, where the code is
     * the item code or else the sync code. Failing that, equal positive ids match. As a last
     * resort, equal name and spec match, but only when the name is non-empty. The second item must
     * be non-null.
     */
    private boolean isSamePickedMaterial(Item a, Item b) {
        if (a == null) {
            return false;
        }
        String aCode = !TextUtils.isEmpty(a.getItemCode()) ? a.getItemCode() : a.getSyncCode();
        String bCode = !TextUtils.isEmpty(b.getItemCode()) ? b.getItemCode() : b.getSyncCode();
        if (!TextUtils.isEmpty(aCode) && !TextUtils.isEmpty(bCode) && aCode.equalsIgnoreCase(bCode)) {
            return true;
        }
        if (a.getId() > 0 && b.getId() > 0 && a.getId() == b.getId()) {
            return true;
        }
        return safe(a.getName()).equalsIgnoreCase(safe(b.getName()))
                && safe(a.getSpec()).equalsIgnoreCase(safe(b.getSpec()))
                && !TextUtils.isEmpty(safe(a.getName()));
    }

    /**
     * Groups stock entries with positive quantity by outboundMergeKey, keeping the order in which
     * each key was first seen. The first entry of a group is copied and later ones are added into
     * the copy, so the input items are not changed. The result holds one item per material, with
     * the quantities summed.
     */
    private List<Item> mergeOutboundStockItems(List<Item> items) {
        Map<String, Item> merged = new LinkedHashMap<>();
        if (items == null) {
            return new ArrayList<>();
        }
        for (Item item : items) {
            if (item == null || item.getQty() <= 0) {
                continue;
            }
            String key = outboundMergeKey(item);
            Item existing = merged.get(key);
            if (existing == null) {
                merged.put(key, copyOutboundStockItem(item));
            } else {
                mergeOutboundStockItem(existing, item);
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * The key is "code|name|spec", trimmed. The code is the item code, then the sync code, then
     * the id. For example, code "C1", name "Bolt" and spec "M6" give "C1|Bolt|M6".
     */
    private String outboundMergeKey(Item item) {
        String code = !TextUtils.isEmpty(item.getItemCode())
                ? item.getItemCode()
                : item.getSyncCode();
        if (TextUtils.isEmpty(code) && item.getId() > 0) {
            code = String.valueOf(item.getId());
        }
        return safe(code).trim() + "|" + safe(item.getName()).trim()
                + "|" + safe(item.getSpec()).trim();
    }

    /**
     * The copy's extJson is normalized so it always carries a stockDetails array that later merges
     * can append to.
     */
    private Item copyOutboundStockItem(Item source) {
        Item target = new Item();
        target.setId(source.getId());
        target.setQrCode(source.getQrCode());
        target.setItemCode(source.getItemCode());
        target.setBarcode(source.getBarcode());
        target.setName(source.getName());
        target.setSpec(source.getSpec());
        target.setUnit(source.getUnit());
        target.setMeasureType(source.getMeasureType());
        target.setWeightUnit(source.getWeightUnit());
        target.setWeightPrecision(source.getWeightPrecision());
        target.setCategoryId(source.getCategoryId());
        target.setCategoryName(source.getCategoryName());
        target.setCoverImageUrl(source.getCoverImageUrl());
        target.setQty(source.getQty());
        target.setPrice(source.getPrice());
        target.setWarehouse(source.getWarehouse());
        target.setShelf(source.getShelf());
        target.setRemark(source.getRemark());
        target.setExtJson(normalizeOutboundStockExtJson(source));
        return target;
    }

    /**
     * Adds another stock entry of the same material into a merged copy. Unlike
     * mergeSelectedOutboundStock, quantities are summed and details are appended without a
     * duplicate check, since each input entry is separate stock. The remark is cleared on the
     * merged item.
     */
    private void mergeOutboundStockItem(Item target, Item source) {
        target.setQty(target.getQty() + source.getQty());
        if (TextUtils.isEmpty(target.getUnit())) {
            target.setUnit(source.getUnit());
        }
        if (target.getCategoryId() == null) {
            target.setCategoryId(source.getCategoryId());
        }
        if (TextUtils.isEmpty(target.getCategoryName())) {
            target.setCategoryName(source.getCategoryName());
        }
        if (TextUtils.isEmpty(target.getCoverImageUrl())) {
            target.setCoverImageUrl(source.getCoverImageUrl());
        }
        if (TextUtils.isEmpty(target.getQrCode())) {
            target.setQrCode(source.getQrCode());
        }
        if (TextUtils.isEmpty(target.getItemCode())) {
            target.setItemCode(source.getItemCode());
        }
        if (TextUtils.isEmpty(target.getBarcode())) {
            target.setBarcode(source.getBarcode());
        }
        if (selectedValueDiffers(target.getWarehouse(), source.getWarehouse())) {
            target.setWarehouse("多仓库");
        } else if (TextUtils.isEmpty(target.getWarehouse())) {
            target.setWarehouse(source.getWarehouse());
        }
        if (selectedValueDiffers(target.getShelf(), source.getShelf())) {
            target.setShelf("多库位");
        } else if (TextUtils.isEmpty(target.getShelf())) {
            target.setShelf(source.getShelf());
        }
        JsonArray details = readStockDetailArray(target.getExtJson());
        JsonArray appendDetails = readStockDetailArray(normalizeOutboundStockExtJson(source));
        for (JsonElement element : appendDetails) {
            if (element != null && element.isJsonObject()) {
                details.add(element.getAsJsonObject());
            }
        }
        target.setExtJson(buildStockDetailExtJson(details));
        target.setRemark("");
    }

    /**
     * True only when both values are non-empty, differ, and the existing one is not already a
     * marker. Once a marker is set it stays, because the callers only fill a value that is empty.
     */
    private boolean selectedValueDiffers(String existing, String incoming) {
        return !TextUtils.isEmpty(existing)
                && !TextUtils.isEmpty(incoming)
                && !"多仓库".equals(existing)
                && !"多库位".equals(existing)
                && !existing.equals(incoming);
    }

    /**
     * An item that has no detail array but has a positive quantity gets one detail made from its
     * own warehouse, shelf and quantity, so FIFO allocation always has something to draw from.
     */
    private String normalizeOutboundStockExtJson(Item item) {
        JsonArray details = readStockDetailArray(item.getExtJson());
        if (details.size() == 0 && item.getQty() > 0) {
            details.add(buildStockDetailFromItem(item));
        }
        return buildStockDetailExtJson(details);
    }

    /**
     * Ids are 0 and location code and batch are empty, so allocations built from this detail carry
     * only names and codes; buildFifoPayloadList leaves the zero ids out.
     */
    private JsonObject buildStockDetailFromItem(Item item) {
        JsonObject detail = new JsonObject();
        detail.addProperty("warehouseId", 0);
        detail.addProperty("warehouseCode", safe(item.getWarehouse()));
        detail.addProperty("warehouseName", safe(item.getWarehouse()));
        detail.addProperty("locationId", 0);
        detail.addProperty("locationCode", "");
        detail.addProperty("shelf", safe(item.getShelf()));
        detail.addProperty("batchId", 0);
        detail.addProperty("batchNo", "");
        detail.addProperty("qty", Math.max(0d, item.getQty()));
        return detail;
    }

    /**
     * Tolerant reader. Empty text, malformed JSON or a non-object root gives an empty array
     * through the caught exception. Only object elements of stockDetails are kept.
     */
    private JsonArray readStockDetailArray(String extJson) {
        JsonArray details = new JsonArray();
        if (TextUtils.isEmpty(extJson)) {
            return details;
        }
        try {
            JsonObject root = JsonParser.parseString(extJson).getAsJsonObject();
            if (root.has("stockDetails") && root.get("stockDetails").isJsonArray()) {
                JsonArray source = root.getAsJsonArray("stockDetails");
                for (JsonElement element : source) {
                    if (element != null && element.isJsonObject()) {
                        details.add(element.getAsJsonObject());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return details;
    }

    /**
     * Builds the object with the fifo flag set to true, detailCount and the stockDetails array,
     * the same shape that readStockDetailArray reads back.
     */
    private String buildStockDetailExtJson(JsonArray details) {
        JsonObject ext = new JsonObject();
        ext.addProperty("fifo", true);
        ext.addProperty("detailCount", details.size());
        ext.add("stockDetails", details);
        return ext.toString();
    }

    private boolean containsStockDetail(JsonArray existing, JsonObject detail) {
        String key = stockDetailKey(detail);
        for (JsonElement element : existing) {
            if (element != null && element.isJsonObject()
                    && key.equals(stockDetailKey(element.getAsJsonObject()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Identity of a stock detail, using every field including the quantity. Two details for the
     * same batch and location with different quantities therefore both survive a union. The
     * quantity is formatted by trim, so 5.0 and 5 give the same key.
     */
    private String stockDetailKey(JsonObject detail) {
        return jsonString(detail, "warehouseId")
                + "|" + jsonString(detail, "warehouseCode")
                + "|" + jsonString(detail, "warehouseName")
                + "|" + jsonString(detail, "locationId")
                + "|" + jsonString(detail, "locationCode")
                + "|" + jsonString(detail, "shelf")
                + "|" + jsonString(detail, "batchId")
                + "|" + jsonString(detail, "batchNo")
                + "|" + trim(jsonDouble(detail, "qty"));
    }

    /**
     * Negative detail quantities count as zero in the total.
     */
    private double sumStockDetailQty(JsonArray details) {
        double total = 0d;
        for (JsonElement element : details) {
            if (element != null && element.isJsonObject()) {
                total += Math.max(0d, jsonDouble(element.getAsJsonObject(), "qty"));
            }
        }
        return total;
    }

    /**
     * Recomputes the summary with piece counts and kg weights totalled separately, re-picks the
     * scale target, and shows the scale panel only while a weight-managed row exists. For example,
     * counted rows of 2 and 3 plus a weighed row of 1.5 show 3 materials, quantity 5 and 1.5 kg.
     */
    private void refreshRows() {
        if (lineAdapter != null) {
            lineAdapter.notifyDataSetChanged();
        }
        int itemCount = rows.size();
        double qtyTotal = 0;
        double weightTotal = 0;
        Row weightedRow = null;
        for (Row row : rows) {
            if (row.item != null && row.item.isWeightManaged()) {
                weightTotal += row.qty;
                if (weightedRow == null) {
                    weightedRow = row;
                }
            } else {
                qtyTotal += row.qty;
            }
        }
        boolean hasWeightedMaterial = weightedRow != null;
        if (!hasWeightedMaterial) {
            activeWeightRow = null;
        } else if (activeWeightRow == null
                || !rows.contains(activeWeightRow)
                || activeWeightRow.item == null
                || !activeWeightRow.item.isWeightManaged()) {
            activeWeightRow = weightedRow;
        }
        if (layoutBatchScale != null) {
            layoutBatchScale.setVisibility(hasWeightedMaterial ? View.VISIBLE : View.GONE);
        }
        String summary = "物料 " + itemCount + " 种 · 数量 " + trim(qtyTotal);
        if (hasWeightedMaterial) {
            summary += " · 重量 " + trim(weightTotal) + " kg";
        }
        tvSummary.setText(summary);
    }

    /**
     * Edits one row's quantity and serials. The positive button is replaced after show() so
     * invalid input keeps the dialog open. While the serial editor is visible it is the scan
     * target. Dismissal clears the target only if it still points at this dialog's editor. The
     * auto-serial switch is offered only for inbound rows whose item allows generated serials.
     */
    private void showEditQtyDialog(int position) {
        if (position < 0 || position >= rows.size()) {
            return;
        }
        Row row = rows.get(position);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_batch_qty_edit, null, false);
        TextView tvStock = dialogView.findViewById(R.id.tv_stock);
        EditText qtyEditor = dialogView.findViewById(R.id.et_qty);
        TextView tvSerialLabel = dialogView.findViewById(R.id.tv_serial_label);
        SwitchCompat swSerialAuto = dialogView.findViewById(R.id.sw_serial_auto);
        EditText serialEditor = dialogView.findViewById(R.id.et_serial_numbers);
        boolean serialTracked = isSerialTracked(row.item);
        boolean canAutoSerial = isIn && serialTracked && canAutoGenerateSerial(row.item);
        boolean autoSerialMode = canAutoSerial && "auto".equalsIgnoreCase(row.serialInputMode);
        tvSerialLabel.setVisibility(serialTracked ? View.VISIBLE : View.GONE);
        swSerialAuto.setVisibility(canAutoSerial ? View.VISIBLE : View.GONE);
        swSerialAuto.setChecked(autoSerialMode);
        serialEditor.setVisibility(serialTracked && !autoSerialMode ? View.VISIBLE : View.GONE);
        // Turning auto mode on hides and empties the editor and stops routing scans to it; turning
        // it off makes this editor the scan target again.
        swSerialAuto.setOnCheckedChangeListener((buttonView, isChecked) -> {
            serialEditor.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            if (isChecked) {
                serialEditor.setText("");
                if (activeSerialEditor == serialEditor) {
                    activeSerialEditor = null;
                    activeSerialQtyEditor = null;
                    activeSerialRow = null;
                }
            } else {
                activeSerialEditor = serialEditor;
                activeSerialQtyEditor = qtyEditor;
                activeSerialRow = row;
            }
        });
        // Existing serials are shown one per line, which parseSerialNumbers accepts back as
        // separators.
        serialEditor.setText(TextUtils.join("\n", row.serialNumbers));
        // Besides returning the stock, this refreshes row.item from the local store, so the tip
        // shows the latest known figure.
        double currentStock = getAvailableQty(row);
        if (tvStock != null) {
            tvStock.setText(getString(R.string.batch_edit_qty_stock_tip,
                    trim(currentStock), safe(row.item == null ? "" : row.item.getUnit())));
        }
        qtyEditor.setText(trim(row.qty));
        qtyEditor.setSelection(qtyEditor.getText().length());

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.batch_edit_qty_title)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.delete, (d, which) -> {
                    rows.remove(position);
                    refreshRows();
                })
                .setPositiveButton(R.string.ok, null)
                .show();
        if (serialTracked && !autoSerialMode) {
            activeSerialEditor = serialEditor;
            activeSerialQtyEditor = qtyEditor;
            activeSerialRow = row;
        }
        dialog.setOnDismissListener(d -> {
            if (activeSerialEditor == serialEditor) {
                activeSerialEditor = null;
                activeSerialQtyEditor = null;
                activeSerialRow = null;
            }
        });
        // A non-numeric entry throws while parsing and is reported by the catch as an invalid
        // quantity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                double qty = Double.parseDouble(qtyEditor.getText().toString().trim());
                if (qty <= 0) {
                    ToastUtils.toast(getString(R.string.batch_error_invalid_qty));
                    return;
                }
                if (!validateOutboundQty(row, qty, true)) {
                    return;
                }
                boolean useAutoSerial = canAutoSerial && swSerialAuto.isChecked();
                List<String> serialNumbers = useAutoSerial
                        ? Collections.emptyList()
                        : parseSerialNumbers(serialEditor.getText().toString());
                if (serialTracked) {
                    // Serial-tracked quantities must be whole. In manual mode the serial count
                    // must match; for example, quantity 3 with 2 serials is refused and the toast
                    // reports the current count of 2.
                    if (qty != Math.rint(qty)) {
                        ToastUtils.toast("序列号物料数量必须为整数");
                        return;
                    }
                    if (!useAutoSerial && serialNumbers.size() != (int) qty) {
                        ToastUtils.toast("序列号数量必须与物料数量一致，当前 "
                                + serialNumbers.size() + " 个");
                        return;
                    }
                }
                // On success the row's serial list is replaced wholesale; in auto mode it becomes
                // empty, because the server generates the serials.
                row.qty = qty;
                row.serialInputMode = useAutoSerial ? "auto" : "manual";
                row.serialNumbers.clear();
                row.serialNumbers.addAll(serialNumbers);
                refreshRows();
                dialog.dismiss();
            } catch (Exception e) {
                ToastUtils.toast(getString(R.string.batch_error_invalid_qty));
            }
        });
    }

    /**
     * Checks a scanned serial for the open dialog against the server, which requires online mode,
     * and allows one lookup at a time. The outbound flag passed to the lookup is the inverse of
     * inMode. Outbound serials must exist, be eligible and belong to the same material as the row.
     */
    private void resolveBatchSerial(String scannedCode, boolean inMode) {
        Row row = activeSerialRow;
        EditText editor = activeSerialEditor;
        if (row == null || editor == null) {
            return;
        }
        if (!WmsOnlineService.isOnlineMode(this)) {
            ToastUtils.toast(getString(R.string.io_serial_online_required));
            return;
        }
        if (serialScanResolving) {
            ToastUtils.toast("正在校验上一条序列号，请稍候");
            return;
        }
        serialScanResolving = true;
        new Thread(() -> {
            WmsOnlineService.SerialNumberResolution resolution = null;
            Exception failure = null;
            try {
                resolution = WmsOnlineService.resolveSerialNumber(this, scannedCode, !inMode,
                        textOf(etWarehouse), textOf(etShelf));
            } catch (Exception e) {
                failure = e;
            }
            Exception error = failure;
            WmsOnlineService.SerialNumberResolution result = resolution;
            runOnUiThread(() -> {
                // The busy flag is reset before the staleness check, so a dialog closed mid-lookup
                // does not block later scans.
                serialScanResolving = false;
                // Drops the result when the dialog was closed or replaced while the lookup ran.
                if (activeSerialEditor != editor || activeSerialRow != row) {
                    return;
                }
                if (error != null) {
                    ToastUtils.toast(getString(R.string.io_serial_resolve_failed, safe(error.getMessage())));
                    return;
                }
                if (inMode && (result == null || !result.exists)) {
                    // Inbound serials the server does not know yet are taken as scanned.
                    appendSerialScan(editor, scannedCode);
                    return;
                }
                if (result == null || !result.exists || !result.eligible || result.item == null
                        || !isSamePickedMaterial(row.item, result.item)) {
                    ToastUtils.toast(getString(inMode
                            ? R.string.io_serial_not_available_inbound
                            : R.string.io_serial_not_available_outbound));
                    return;
                }
                appendSerialScan(editor, !TextUtils.isEmpty(result.serialNo)
                        ? result.serialNo : scannedCode);
            });
        }).start();
    }

    /**
     * Re-parses the editor so manual edits count. A case-insensitive duplicate is refused.
     * Otherwise the quantity field is set to the new serial count, so the quantity check in the
     * dialog passes without retyping.
     */
    private void appendSerialScan(EditText editor, String code) {
        List<String> values = parseSerialNumbers(editor.getText().toString());
        for (String value : values) {
            if (value.equalsIgnoreCase(code)) {
                ToastUtils.toast("序列号已录入");
                return;
            }
        }
        values.add(code);
        editor.setText(TextUtils.join("\n", values));
        editor.setSelection(editor.getText().length());
        if (activeSerialEditor == editor && activeSerialQtyEditor != null) {
            activeSerialQtyEditor.setText(String.valueOf(values.size()));
            activeSerialQtyEditor.setSelection(activeSerialQtyEditor.getText().length());
        }
        SoundPoolUtil.getInstance(this).playRinging(R.raw.scan_ok);
    }

    /**
     * Splits on line breaks, commas and semicolons, in both ASCII and full-width forms, and drops
     * blanks. Duplicates are removed ignoring case; the first position is kept with the last
     * spelling. For example, "AB, ab; CD" gives ["ab", "CD"].
     */
    private List<String> parseSerialNumbers(String raw) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (raw == null) {
            return new ArrayList<>();
        }
        String[] parts = raw.split("[\\r\\n,，;；]+");
        for (String part : parts) {
            String value = part.trim();
            if (!value.isEmpty()) {
                values.put(value.toLowerCase(Locale.ROOT), value);
            }
        }
        return new ArrayList<>(values.values());
    }

    private boolean hasSerialTrackedRows() {
        for (Row row : rows) {
            if (row != null && isSerialTracked(row.item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inbound rows in auto mode only need a positive whole quantity. Every other serial-tracked
     * row needs a positive whole quantity equal to its serial count; for example, qty 4 with 3
     * serials fails.
     */
    private boolean validateSerialRows() {
        for (Row row : rows) {
            if (!isSerialTracked(row.item)) {
                continue;
            }
            if (isIn && "auto".equalsIgnoreCase(row.serialInputMode) && canAutoGenerateSerial(row.item)) {
                if (row.qty != Math.rint(row.qty) || row.qty <= 0) {
                    ToastUtils.toast("物料 " + safe(row.item.getName()) + " 的数量必须为正整数");
                    return false;
                }
                continue;
            }
            if (row.qty != Math.rint(row.qty) || row.qty <= 0) {
                ToastUtils.toast("物料 " + safe(row.item.getName()) + " 的数量必须为整数");
                return false;
            }
            if (row.serialNumbers.size() != (int) row.qty) {
                ToastUtils.toast("物料 " + safe(row.item.getName()) + " 需要录入 "
                        + trim(row.qty) + " 个序列号，当前 " + row.serialNumbers.size() + " 个");
                return false;
            }
        }
        return true;
    }

    private boolean isSerialTracked(Item item) {
        return isSerialTrackedStatic(item);
    }

    /**
     * Generated serials are inbound only, and they need the serialAutoGenerateEnabled flag in the
     * item's extJson. Missing or unparsable JSON means false.
     */
    private boolean canAutoGenerateSerial(Item item) {
        if (!isIn || item == null || TextUtils.isEmpty(item.getExtJson())) {
            return false;
        }
        try {
            JsonObject root = JsonParser.parseString(item.getExtJson()).getAsJsonObject();
            return root.has("serialAutoGenerateEnabled")
                    && !root.get("serialAutoGenerateEnabled").isJsonNull()
                    && root.get("serialAutoGenerateEnabled").getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Static so the adapter can use it. The serialTrackingEnabled flag in extJson decides, and
     * missing, null or unparsable data means the item is not tracked.
     */
    private static boolean isSerialTrackedStatic(Item item) {
        if (item == null || TextUtils.isEmpty(item.getExtJson())) {
            return false;
        }
        try {
            JsonObject root = JsonParser.parseString(item.getExtJson()).getAsJsonObject();
            return root.has("serialTrackingEnabled")
                    && !root.get("serialTrackingEnabled").isJsonNull()
                    && root.get("serialTrackingEnabled").getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Adds serialTrackingEnabled=true when the picker reports tracking, keeping the other keys. If
     * the JSON cannot be parsed it is replaced by an object holding only the flag. Without
     * tracking the text is returned as is, with null turned into empty.
     */
    private String withSerialTrackingMetadata(String extJson, boolean serialTracked) {
        String metadata = safe(extJson);
        if (!serialTracked) {
            return metadata;
        }
        try {
            JsonObject root = TextUtils.isEmpty(metadata) ? new JsonObject() : JsonParser.parseString(metadata).getAsJsonObject();
            root.addProperty("serialTrackingEnabled", true);
            return root.toString();
        } catch (Exception ignored) {
            return "{\"serialTrackingEnabled\":true}";
        }
    }

    private void openWarehousePicker() {
        Intent intent = new Intent(this, WarehouseManageActivity.class);
        intent.putExtra("mode", "pick");
        pickWarehouseLauncher.launch(intent);
    }

    /**
     * Skips the prompt when the page is closing, when it was already shown, or when a warehouse is
     * already set.
     */
    private void ensureWarehouseSelected() {
        if (isFinishing() || isDestroyed() || warehousePromptShown || !TextUtils.isEmpty(textOf(etWarehouse))) {
            return;
        }
        warehousePromptShown = true;
        openWarehousePicker();
    }

    /**
     * Validates, then saves. The checks run in order: permission, warehouse, order number, lines,
     * per-row quantity, outbound stock, serial counts, and online mode for serial rows. Online,
     * the payload is built first, before any write, then submitted on a background thread; after
     * success, images are uploaded and the lines are cached locally without a sync job. Offline,
     * the lines and a pending sync job are committed together in one transaction.
     */
    private void submit() {
        if (!canUseMode(isIn)) {
            ToastUtils.toast("当前角色无此操作权限");
            return;
        }
        String orderNo = textOf(etOrderNo);
        String batchNo = textOf(etBatchNo);
        String partnerName = textOf(etPartner);
        String warehouse = textOf(etWarehouse);
        String shelf = textOf(etShelf);
        String remark = textOf(etRemark);
        String operator = SyncPrefs.getOperator(this);

        if (TextUtils.isEmpty(warehouse)) {
            ToastUtils.toast(getString(R.string.batch_error_warehouse_required));
            openWarehousePicker();
            return;
        }
        if (TextUtils.isEmpty(orderNo)) {
            ToastUtils.toast(getString(R.string.batch_error_order_required));
            return;
        }
        if (rows.isEmpty()) {
            ToastUtils.toast(getString(R.string.batch_error_lines_required));
            return;
        }
        for (Row row : rows) {
            if (row == null || row.item == null || row.qty <= 0) {
                ToastUtils.toast(row != null && row.item != null && row.item.isWeightManaged()
                        ? "请读取或输入物料 " + safe(row.item.getName()) + " 的有效重量"
                        : getString(R.string.batch_error_invalid_qty));
                return;
            }
        }
        if (!validateAllOutboundRows()
                || !validateSerialRows()) {
            return;
        }
        if (hasSerialTrackedRows() && !WmsOnlineService.isOnlineMode(this)) {
            ToastUtils.toast(getString(R.string.io_serial_online_required));
            return;
        }

        // An empty partner is allowed, but a typed partner must match an existing one by name or
        // code.
        TradingPartner partner = TradingPartnerRepo.findByNameOrCode(partnerName);
        if (!TextUtils.isEmpty(partnerName) && partner == null) {
            ToastUtils.toast("请选择已有往来单位");
            return;
        }

        Warehouse warehouseEntity = findWarehouseByNameOrCode(warehouse);
        Location locationEntity = findLocationByNameOrCode(shelf, warehouse);
        long createdAt = System.currentTimeMillis();
        // Staged paths are deduplicated here, and the same list is used for upload and for local
        // copies.
        List<String> imagePaths = collectCurrentStagedImagePaths();

        if (WmsOnlineService.isOnlineMode(this)) {
            final Map<String, Object> payload;
            try {
                // The payload is built on the UI thread, before the thread starts, so errors such
                // as a serial and allocation mismatch are reported without sending anything. Local
                // ids are empty and the warehouse and location entities null because no local rows
                // exist yet.
                payload = buildBatchSyncPayload(orderNo, partner, null, null, isIn ? batchNo : "", remark,
                        operator, java.util.Collections.emptyList(), imagePaths);
            } catch (Exception e) {
                ToastUtils.toast(WmsOnlineService.describeOperationError(e, "出入库数据校验失败"));
                return;
            }
            // The save button stays disabled on success because the activity then finishes; it is
            // only re-enabled on failure.
            setSubmitting(true);
            new Thread(() -> {
                Exception failure;
                try {
                    WmsOnlineService.SubmitIoResult result = WmsOnlineService.submitBatchIo(this, payload);
                    final String displayOrderNo = TextUtils.isEmpty(result.orderNo) ? orderNo : result.orderNo;
                    String warnings = "";
                    try {
                        // An image upload failure does not fail the order and is only appended to
                        // the success toast.
                        SyncImageHelper.uploadIoImagesByPaths(this, result.orderId, imagePaths);
                    } catch (Exception imageError) {
                        warnings = "；图片上传失败：" + WmsOnlineService.describeOperationError(imageError, "请稍后重试");
                    }
                    final String finalWarnings = warnings;
                    List<Long> savedLocalIds = java.util.Collections.emptyList();
                    boolean cached;
                    try {
                        // triggerSync is false because the server already holds the order, so no
                        // pending operation is queued and stock update failures are only logged.
                        savedLocalIds = persistBatchLocally(displayOrderNo, batchNo, partner, partnerName,
                                warehouse, shelf, remark, operator, createdAt, warehouseEntity, locationEntity,
                                imagePaths, false);
                        persistImagesForLocalRows(savedLocalIds, imagePaths);
                        cached = true;
                    } catch (Exception cacheError) {
                        Log.w(TAG, "server order saved but local cache persistence failed", cacheError);
                        cached = false;
                    }
                    final boolean finalCached = cached;
                    final List<Long> finalLocalIds = savedLocalIds;
                    runOnUiThread(() -> {
                        if (finalCached) {
                            ToastUtils.toast("保存成功，单号：" + displayOrderNo + finalWarnings);
                            Runnable openDetail = () -> openSavedOrderDetail(displayOrderNo, result.orderId,
                                    finalLocalIds.isEmpty() ? -1L : finalLocalIds.get(0));
                            // Generated serial labels are offered for printing before the detail
                            // page opens.
                            if (!result.generatedSerialLabels.isEmpty()) {
                                showGeneratedSerialLabelPrompt(result.generatedSerialLabels, openDetail);
                            } else {
                                openDetail.run();
                            }
                        } else {
                            ToastUtils.toast("服务器已保存成功，单号：" + displayOrderNo
                                    + "；本地缓存更新失败，请刷新记录");
                            openSavedOrderDetail(displayOrderNo, result.orderId, -1L);
                        }
                    });
                    return;
                } catch (Exception e) {
                    failure = e;
                }
                final Exception finalFailure = failure;
                runOnUiThread(() -> {
                    setSubmitting(false);
                    ToastUtils.toast(WmsOnlineService.describeOperationError(finalFailure, "出入库保存失败"));
                });
            }).start();
            return;
        }

        List<Long> savedIoIds;
        try {
            savedIoIds = persistBatchLocally(
                orderNo,
                batchNo,
                partner,
                partnerName,
                warehouse,
                shelf,
                remark,
                operator,
                createdAt,
                warehouseEntity,
                locationEntity,
                imagePaths,
                true
        );
            persistImagesForLocalRows(savedIoIds, imagePaths);
        } catch (Exception e) {
            ToastUtils.toast(WmsOnlineService.describeOperationError(e, "离线保存失败"));
            return;
        }

        // Runs only after the local transaction has committed, so the queued operation exists when
        // sync starts.
        SyncOps.triggerSyncIfOnline();
        ToastUtils.toast("已离线保存 " + rows.size() + " 条明细，联网后自动同步");
        openSavedOrderDetail(orderNo, 0L, savedIoIds.isEmpty() ? -1L : savedIoIds.get(0));
    }

    /**
     * Lists at most the first 5 serials and adds an ellipsis line when there are more; for
     * example, 7 labels show 5 lines and then the ellipsis. Either button and cancelling all run
     * finishFlow, and printing starts the label activity first.
     */
    private void showGeneratedSerialLabelPrompt(List<WmsOnlineService.GeneratedSerialLabel> labels,
                                                Runnable finishFlow) {
        StringBuilder preview = new StringBuilder();
        int previewCount = Math.min(5, labels.size());
        for (int i = 0; i < previewCount; i++) {
            if (i > 0) {
                preview.append("\n");
            }
            preview.append(labels.get(i).serialNo);
        }
        if (labels.size() > previewCount) {
            preview.append("\n…");
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("已生成 " + labels.size() + " 个序列号")
                .setMessage("序列号：\n" + preview + "\n\n是否立即进入标签打印？")
                .setNegativeButton("稍后打印", (dialog, which) -> finishFlow.run())
                .setPositiveButton("打印标签", (dialog, which) -> {
                    long[] serialRecordIds = new long[labels.size()];
                    for (int i = 0; i < labels.size(); i++) {
                        serialRecordIds[i] = labels.get(i).serialRecordId;
                    }
                    Intent intent = new Intent(this, LabelBatchPrintActivity.class);
                    intent.putExtra("extra_serial_label_mode", true);
                    intent.putExtra("extra_serial_record_ids", serialRecordIds);
                    startActivity(intent);
                    finishFlow.run();
                })
                .setOnCancelListener(dialog -> finishFlow.run())
                .show();
    }

    /**
     * The server id is passed only when positive, and -1 marks a missing local id. This page
     * finishes afterwards, so returning from the detail page does not come back to a submitted
     * form.
     */
    private void openSavedOrderDetail(String orderNo, long serverOrderId, long fallbackIoId) {
        Intent intent = new Intent(this, OrderDetailActivity.class);
        if (serverOrderId > 0) {
            intent.putExtra("extra_server_order_id", serverOrderId);
        }
        intent.putExtra("extra_order_no", orderNo);
        intent.putExtra("extra_fallback_io_id", fallbackIoId);
        intent.putExtra("extra_display_order_no", orderNo);
        intent.putExtra("extra_order_type_label",
                getString(isIn ? R.string.order_type_in : R.string.order_type_out));
        startActivity(intent);
        finish();
    }

    private void updateItemPickerState() {
        if (btnPickItem != null && etWarehouse != null) {
            btnPickItem.setEnabled(true);
            btnPickItem.setAlpha(1f);
        }
    }

    /**
     * Disables and dims the save button while a server submit is running, which blocks a second
     * submit.
     */
    private void setSubmitting(boolean submitting) {
        if (btnSaveBatch != null) {
            btnSaveBatch.setEnabled(!submitting);
            btnSaveBatch.setAlpha(submitting ? 0.55f : 1f);
        }
    }

    /**
     * Writes one InventoryIO per row inside a single transaction, adjusts cached stock by inQty
     * minus outQty (an outbound row of 4 gives -4) and updates the cached shelf. Stock and shelf
     * update failures are fatal only for offline inbound saves; otherwise they are logged. With
     * triggerSync, the pending sync job is added inside the same transaction. Any exception skips
     * setTransactionSuccessful, so all the writes roll back together.
     */
    private List<Long> persistBatchLocally(String orderNo,
                                           @Nullable String batchNo,
                                           @Nullable TradingPartner partner,
                                           String partnerName,
                                           String warehouse,
                                           String shelf,
                                           String remark,
                                           String operator,
                                           long createdAt,
                                           @Nullable Warehouse warehouseEntity,
                                           @Nullable Location locationEntity,
                                           List<String> imagePaths,
                                           boolean triggerSync) {
        List<Long> savedIoIds = new ArrayList<>();
        SQLiteDatabase database = LitePal.getDatabase();
        database.beginTransaction();
        try {
            for (Row row : rows) {
                InventoryIO io = buildInventoryRow(row, warehouse, shelf, partner, partnerName,
                        orderNo, batchNo, remark, operator, createdAt);
                if (!io.save()) {
                    throw new IllegalStateException("本地出入库记录写入失败");
                }
                double delta = io.getInQty() - io.getOutQty();
                if (!ItemRepo.adjustQty(io.getItemId(), delta)) {
                    if (triggerSync && isIn) {
                        throw new IllegalStateException("本地物料库存更新失败");
                    }
                    Log.w(TAG, "local stock cache adjust skipped, itemId=" + io.getItemId()
                            + ", delta=" + delta
                            + ", orderNo=" + orderNo
                            + ", serverConfirmed=" + (!triggerSync));
                }
                if (!ItemRepo.updateShelf(row.item.getId(), io.getWarehouse(), io.getShelf())) {
                    if (triggerSync && isIn) {
                        throw new IllegalStateException("本地物料库位更新失败");
                    }
                    Log.w(TAG, "local stock cache shelf update skipped, itemId=" + row.item.getId()
                            + ", warehouse=" + io.getWarehouse()
                            + ", shelf=" + io.getShelf()
                            + ", serverConfirmed=" + (!triggerSync));
                }
                savedIoIds.add(io.getId());
            }
            if (triggerSync
                    && !PendingOpRepo.add(SyncOps.buildBatchIoOrderPendingOp(
                    buildBatchSyncPayload(orderNo, partner, warehouseEntity, locationEntity,
                            isIn ? batchNo : "", remark, operator, savedIoIds, imagePaths), orderNo))) {
                throw new IllegalStateException("待同步任务创建失败");
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return savedIoIds;
    }

    /**
     * Maps a row to a local record, preferring the row's own warehouse and location over the form.
     * In outbound mode, the batch number comes from the FIFO allocation: the single batch, a
     * marker when several batches are used, or empty when no allocation exists. The allocations
     * are recorded in extJson.
     */
    private InventoryIO buildInventoryRow(Row row,
                                          String fallbackWarehouse,
                                          String fallbackShelf,
                                          @Nullable TradingPartner partner,
                                          String partnerNameFallback,
                                          String orderNo,
                                          @Nullable String batchNo,
                                          String remark,
                                          String operator,
                                          long createdAt) {
        InventoryIO io = new InventoryIO();
        io.setItemId(row.item.getId());
        io.setQrCode(resolveItemSyncCode(row.item));
        io.setItemName(row.item.getName());
        io.setSpec(row.item.getSpec());
        io.setWarehouse(!TextUtils.isEmpty(row.warehouse) ? row.warehouse : fallbackWarehouse);
        io.setShelf(!TextUtils.isEmpty(row.location) ? row.location : fallbackShelf);
        io.setUnit(row.item.getUnit());
        io.setPrice(row.item.getPrice());
        io.setOperator(operator);
        io.setOrderNo(orderNo);
        io.setSourceNo(orderNo);
        io.setBizType(isIn ? "采购入库" : "销售出库");
        io.setSerialNumbersJson(toSerialNumbersJson(row.serialNumbers));
        io.setBatchNo(isIn ? batchNo : "");
        io.setPartnerCode(partner != null ? safe(partner.getCode()) : "");
        io.setPartnerName(partner != null && !TextUtils.isEmpty(partner.getName())
                ? partner.getName()
                : partnerNameFallback);
        io.setRemark(remark);
        if (!isIn) {
            List<FifoAllocation> allocations = resolveFifoAllocations(row, row.qty);
            io.setBatchNo(resolveLocalFifoBatchNo(allocations));
            io.setExtJson(buildFifoExtJson(allocations));
        }
        io.setCreatedAt(createdAt);
        io.setUpdatedAt(createdAt);
        if (isIn) {
            io.setInQty(row.qty);
            io.setOutQty(0);
        } else {
            io.setInQty(0);
            io.setOutQty(row.qty);
        }
        return io;
    }

    /**
     * Builds the server payload. The partner is sent under three key sets. The idempotency key
     * includes the current time, so each call gets a new one. An outbound row with FIFO
     * allocations becomes one line per allocation, with serials sliced in order; for example, 5
     * serials over allocations of 3 and 2 give serials 0 to 2 and then 3 to 4. Other rows become
     * one line with the form batch number.
     */
    private Map<String, Object> buildBatchSyncPayload(String orderNo,
                                                      @Nullable TradingPartner partner,
                                                      @Nullable Warehouse warehouseEntity,
                                                      @Nullable Location locationEntity,
                                                      @Nullable String batchNo,
                                                      String remark,
                                                      String operator,
                                                      List<Long> localIds,
                                                      List<String> imagePaths) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", isIn ? "IN" : "OUT");
        payload.put("bizType", isIn ? "采购入库" : "销售出库");
        // Locale.US keeps ASCII digits in the date regardless of the device locale.
        payload.put("orderDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        payload.put("sourceNo", orderNo);
        putPartnerPayload(payload, partner, textOf(etPartner));
        if (warehouseEntity != null && warehouseEntity.getId() > 0) {
            payload.put("warehouseId", warehouseEntity.getId());
        }
        payload.put("warehouseCode", warehouseEntity != null ? safe(warehouseEntity.getCode())
                : com.renrolio.inoutstock.utils.MasterDataResolver.resolveWarehouseCode(textOf(etWarehouse)));
        payload.put("orderNo", orderNo);
        payload.put("remark", remark);
        payload.put("batchNo", batchNo);
        payload.put("operator", operator);
        payload.put("localRefIds", new ArrayList<>(localIds));
        payload.put("imagePaths", new ArrayList<>(imagePaths));
        payload.put("idempotencyKey", "batch_" + orderNo + "_" + System.currentTimeMillis());
        List<Map<String, Object>> lines = new ArrayList<>();
        for (Row row : rows) {
            List<FifoAllocation> allocations = isIn ? java.util.Collections.emptyList() : resolveFifoAllocations(row, row.qty);
            if (!isIn && !allocations.isEmpty()) {
                int serialOffset = 0;
                for (FifoAllocation allocation : allocations) {
                    String allocationWarehouseCode = !TextUtils.isEmpty(allocation.warehouseCode)
                            ? allocation.warehouseCode
                            : com.renrolio.inoutstock.utils.MasterDataResolver.resolveWarehouseCode(allocation.warehouseName);
                    List<String> serials = java.util.Collections.emptyList();
                    if (isSerialTracked(row.item)) {
                        // Serials are assigned per allocation, so each allocation of a
                        // serial-tracked row must be a whole number of pieces.
                        if (allocation.qty != Math.rint(allocation.qty)) {
                            throw new IllegalStateException("序列号物料的批次分配数量必须为整数");
                        }
                        int count = (int) allocation.qty;
                        serials = serialSlice(row.serialNumbers, serialOffset, count);
                        serialOffset += count;
                    }
                    lines.add(buildBatchPayloadLine(
                            row,
                            locationEntity,
                            allocation.qty,
                            allocation.locationId,
                            allocation.locationCode,
                            allocation.warehouseId,
                            allocationWarehouseCode,
                            allocation.batchId,
                            allocation.batchNo,
                            java.util.Collections.singletonList(allocation),
                            serials
                    ));
                }
                // Every serial must be consumed by the allocations, otherwise the payload is
                // refused.
                if (isSerialTracked(row.item) && serialOffset != row.serialNumbers.size()) {
                    throw new IllegalStateException("序列号数量与批次分配数量不一致");
                }
                continue;
            }
            String lineWarehouse = TextUtils.isEmpty(row.warehouse) ? textOf(etWarehouse) : row.warehouse;
            String lineShelf = TextUtils.isEmpty(row.location) ? textOf(etShelf) : row.location;
            lines.add(buildBatchPayloadLine(
                    row,
                    locationEntity,
                    row.qty,
                    locationEntity != null ? locationEntity.getId() : 0L,
                    com.renrolio.inoutstock.utils.MasterDataResolver.resolveLocationCode(lineWarehouse, lineShelf),
                    0L,
                    com.renrolio.inoutstock.utils.MasterDataResolver.resolveWarehouseCode(lineWarehouse),
                    0L,
                    batchNo,
                    null,
                    new ArrayList<>(row.serialNumbers)
            ));
        }
        payload.put("lines", lines);
        return payload;
    }

    /**
     * Stores the serials as a JSON array of strings, with empty entries dropped.
     */
    private String toSerialNumbersJson(List<String> serialNumbers) {
        JsonArray array = new JsonArray();
        for (String serialNo : serialNumbers) {
            if (!TextUtils.isEmpty(serialNo)) {
                array.add(serialNo);
            }
        }
        return array.toString();
    }

    /**
     * Returns a copy of the range, so later changes to the row's list do not alter a built line; a
     * range past the end throws.
     */
    private List<String> serialSlice(List<String> all, int offset, int count) {
        if (offset < 0 || count < 0 || offset + count > all.size()) {
            throw new IllegalStateException("序列号数量不足，无法完成批次分配");
        }
        return new ArrayList<>(all.subList(offset, offset + count));
    }

    /**
     * Builds one payload line. itemId is sent only when the item has no sync code. The sync code
     * is repeated under three keys. The warehouse code falls back to the row or form warehouse,
     * and a missing location id falls back to the form location entity. Zero ids and an empty
     * batch number are left out. Serial numbers are omitted for inbound auto mode.
     */
    private Map<String, Object> buildBatchPayloadLine(Row row,
                                                      @Nullable Location fallbackLocationEntity,
                                                      double qty,
                                                      long locationId,
                                                      String locationCode,
                                                      long warehouseId,
                                                      String warehouseCode,
                                                      long batchId,
                                                      @Nullable String batchNo,
                                                      @Nullable List<FifoAllocation> fifoAllocations,
                                                      List<String> serialNumbers) {
        Map<String, Object> line = new HashMap<>();
        String syncCode = resolveItemSyncCode(row.item);
        if (TextUtils.isEmpty(syncCode) && row.item.getId() > 0) {
            line.put("itemId", row.item.getId());
        }
        line.put("barcode", syncCode);
        line.put("itemCode", syncCode);
        line.put("code", syncCode);
        line.put("scanBarcode", safe(row.item.getBarcode()));
        line.put("qty", qty);
        if (warehouseId > 0) {
            line.put("warehouseId", warehouseId);
        }
        line.put("warehouseCode", safe(!TextUtils.isEmpty(warehouseCode)
                ? warehouseCode
                : com.renrolio.inoutstock.utils.MasterDataResolver.resolveWarehouseCode(
                TextUtils.isEmpty(row.warehouse) ? textOf(etWarehouse) : row.warehouse)));
        locationId = locationId > 0 ? locationId : (fallbackLocationEntity == null ? 0L : fallbackLocationEntity.getId());
        if (locationId > 0) {
            line.put("locationId", locationId);
        }
        line.put("locationCode", safe(locationCode));
        if (!TextUtils.isEmpty(batchNo)) {
            line.put("batchNo", batchNo);
        }
        if (batchId > 0) {
            line.put("batchId", batchId);
        }
        if (fifoAllocations != null && !fifoAllocations.isEmpty()) {
            line.put("fifo", true);
            line.put("fifoBatches", buildFifoPayloadList(fifoAllocations));
        }
        line.put("serialInputMode", isIn && "auto".equalsIgnoreCase(row.serialInputMode) ? "auto" : "manual");
        if (!(isIn && "auto".equalsIgnoreCase(row.serialInputMode)) && !serialNumbers.isEmpty()) {
            line.put("serialNumbers", serialNumbers);
        }
        line.put("unitPrice", row.item.getPrice());
        return line;
    }

    private void returnSaveFailed() {
        ToastUtils.toast(getString(R.string.batch_error_save_failed));
    }

    /**
     * Uses local enabled partners that suit the mode. If none fit and online mode is on, it
     * fetches up to 100 from the server on a background thread, and shows the dialog only if the
     * page is still open. Offline with no local partner, it only shows a toast.
     */
    private void showPartnerPicker() {
        List<TradingPartner> partners = filterAllowedPartners(TradingPartnerRepo.queryEnabledPaged("", 1, 100));
        if (partners == null || partners.isEmpty()) {
            if (!WmsOnlineService.isOnlineMode(this)) {
                ToastUtils.toast(getString(R.string.batch_error_partner_empty));
                return;
            }
            ToastUtils.toast(getString(R.string.batch_partner_loading));
            new Thread(() -> {
                List<TradingPartner> onlinePartners = new ArrayList<>();
                String error = null;
                try {
                    onlinePartners = WmsOnlineService.queryTradingPartners(
                            this, "", "", 1, 1, 100);
                } catch (Exception e) {
                    error = e.getMessage();
                }
                List<TradingPartner> filtered = filterAllowedPartners(
                        TradingPartnerRepo.filterEnabled(onlinePartners));
                String finalError = error;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (filtered == null || filtered.isEmpty()) {
                        if (!TextUtils.isEmpty(finalError)) {
                            ToastUtils.toast(getString(R.string.batch_partner_load_failed, finalError));
                        } else {
                            ToastUtils.toast(getString(R.string.batch_error_partner_empty));
                        }
                        return;
                    }
                    showPartnerPickerDialog(filtered);
                });
            }).start();
            return;
        }
        showPartnerPickerDialog(partners);
    }

    /**
     * The type is compared in lower case. "both" always fits, suppliers fit inbound orders and
     * customers fit outbound orders, and each is accepted in either spelling listed.
     */
    private List<TradingPartner> filterAllowedPartners(List<TradingPartner> partners) {
        List<TradingPartner> allowed = new ArrayList<>();
        if (partners == null) {
            return allowed;
        }
        for (TradingPartner partner : partners) {
            if (partner == null) {
                continue;
            }
            String type = safe(partner.getType()).toLowerCase(Locale.ROOT);
            if ("both".equals(type)
                    || (isIn && ("supplier".equals(type) || "供应商".equals(type)))
                    || (!isIn && ("customer".equals(type) || "客户".equals(type)))) {
                allowed.add(partner);
            }
        }
        return allowed;
    }

    /**
     * Entry 0 clears the partner, so the partner at list index i is shown at position i + 1.
     * Code-less partners show their name alone.
     */
    private void showPartnerPickerDialog(List<TradingPartner> partners) {
        String[] items = new String[partners.size() + 1];
        items[0] = getString(R.string.batch_partner_clear);
        for (int i = 0; i < partners.size(); i++) {
            TradingPartner partner = partners.get(i);
            String code = safe(partner.getCode());
            String name = safe(partner.getName());
            items[i + 1] = TextUtils.isEmpty(code) ? name : name + " (" + code + ")";
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.batch_pick_partner_title)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        etPartner.setText("");
                        return;
                    }
                    TradingPartner partner = partners.get(which - 1);
                    etPartner.setText(!TextUtils.isEmpty(partner.getName())
                            ? partner.getName()
                            : partner.getCode());
                })
                .show();
    }

    /**
     * Without force, a batch number the user has typed is kept. Inbound mode generates one from
     * the current time; outbound mode clears it, because outbound batches come from the FIFO
     * allocation.
     */
    private void updateBatchSuggestion(boolean force) {
        if (!force && !TextUtils.isEmpty(textOf(etBatchNo))) {
            return;
        }
        if (isIn) {
            etBatchNo.setText(IORepo.buildAutoBatchNo(System.currentTimeMillis()));
            return;
        }
        etBatchNo.setText("");
    }

    /**
     * Outbound mode hides and empties the batch field and makes it unfocusable. It stays enabled,
     * so only focus and editing change.
     */
    private void updateBatchInputState(boolean inbound) {
        if (etBatchNo == null) {
            return;
        }
        if (layoutBatchNoRow != null) {
            layoutBatchNoRow.setVisibility(inbound ? View.VISIBLE : View.GONE);
        }
        if (!inbound) {
            etBatchNo.setText("");
        }
        etBatchNo.setEnabled(true);
        etBatchNo.setFocusable(inbound);
        etBatchNo.setFocusableInTouchMode(inbound);
        etBatchNo.setCursorVisible(inbound);
        etBatchNo.setLongClickable(inbound);
    }

    private void putPartnerPayload(Map<String, Object> payload,
                                   @Nullable TradingPartner partner,
                                   String fallbackName) {
        // Without a matched partner, the id is 0, the code is empty and the name is the typed
        // text.
        long partnerId = partner != null ? partner.getId() : 0L;
        String partnerCode = partner != null ? safe(partner.getCode()) : "";
        String partnerName = partner != null && !TextUtils.isEmpty(partner.getName())
                ? partner.getName()
                : fallbackName;
        payload.put("partnerId", partnerId);
        payload.put("partnerCode", partnerCode);
        payload.put("partnerName", partnerName);
        // The same partner values are also sent under the company* and counterparty* keys.
        payload.put("companyId", partnerId);
        payload.put("companyCode", partnerCode);
        payload.put("companyName", partnerName);
        payload.put("counterpartyId", partnerId);
        payload.put("counterpartyCode", partnerCode);
        payload.put("counterpartyName", partnerName);
    }

    /**
     * Checks each outbound row on its own, then sums non-serial rows by item id. For example, two
     * rows of the same item with 3 and 4, against 5 available, pass one by one but fail together
     * with 7 requested. The stock is read from the first row of each item.
     */
    private boolean validateAllOutboundRows() {
        if (isIn) {
            return true;
        }
        Map<Long, Double> requestedByItem = new HashMap<>();
        Map<Long, Row> rowByItem = new HashMap<>();
        for (Row row : rows) {
            double qty = row != null ? row.qty : 0;
            if (!validateOutboundQty(row, qty, true)) {
                return false;
            }
            if (row == null || row.item == null || isSerialTracked(row.item)) {
                continue;
            }
            long itemId = row.item.getId();
            double requested = requestedByItem.containsKey(itemId)
                    ? requestedByItem.get(itemId) + row.qty
                    : row.qty;
            requestedByItem.put(itemId, requested);
            if (!rowByItem.containsKey(itemId)) {
                rowByItem.put(itemId, row);
            }
        }
        for (Map.Entry<Long, Double> entry : requestedByItem.entrySet()) {
            Row row = rowByItem.get(entry.getKey());
            double available = getAvailableQty(row);
            double requested = entry.getValue() == null ? 0 : entry.getValue();
            if (requested > available) {
                if (row != null && row.item != null) {
                    ToastUtils.toast(getString(R.string.batch_error_insufficient_stock,
                            safe(row.item.getName()), trim(available), trim(requested)));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Inbound rows, missing rows and serial-tracked rows always pass; other outbound quantities
     * must not exceed the available stock.
     */
    private boolean validateOutboundQty(Row row, double nextQty, boolean showMessage) {
        if (isIn || row == null || row.item == null) {
            return true;
        }
        if (isSerialTracked(row.item)) {
            return true;
        }
        double available = getAvailableQty(row);
        if (nextQty <= available) {
            return true;
        }
        if (showMessage) {
            ToastUtils.toast(getString(R.string.batch_error_insufficient_stock,
                    safe(row.item.getName()), trim(available), trim(nextQty)));
        }
        return false;
    }

    /**
     * Returns the larger of the row's stock snapshot and the local store's figure, both clamped at
     * zero. For example, a row at 3 and a store at 5 give 5. As a side effect it merges the stored
     * item into row.item and writes the result back as its quantity.
     */
    private double getAvailableQty(Row row) {
        if (row == null || row.item == null) {
            return 0;
        }
        double available = Math.max(0, row.item.getQty());
        Item current = ItemRepo.findById(row.item.getId());
        if (current != null) {
            available = Math.max(available, Math.max(0, current.getQty()));
            mergeSelectedItem(row.item, current);
            row.item.setQty(available);
        }
        return available;
    }

    /**
     * Takes stock from the details in their stored order, taking as much as each can give. For
     * example, details of 4 and 6 with a target of 7 give allocations of 4 and 3. When the details
     * cannot cover the whole target, beyond a 1e-6 rounding tolerance, the result is empty rather
     * than partial.
     */
    private List<FifoAllocation> resolveFifoAllocations(Row row, double targetQty) {
        List<FifoAllocation> details = parseFifoStockDetails(row == null ? null : row.item);
        List<FifoAllocation> allocations = new ArrayList<>();
        if (targetQty <= 0 || details.isEmpty()) {
            return allocations;
        }
        double remaining = targetQty;
        for (FifoAllocation detail : details) {
            if (remaining <= 0) {
                break;
            }
            if (detail.qty <= 0) {
                continue;
            }
            double take = Math.min(remaining, detail.qty);
            FifoAllocation allocation = new FifoAllocation();
            allocation.warehouseId = detail.warehouseId;
            allocation.warehouseCode = detail.warehouseCode;
            allocation.warehouseName = detail.warehouseName;
            allocation.locationId = detail.locationId;
            allocation.locationCode = detail.locationCode;
            allocation.shelf = detail.shelf;
            allocation.batchId = detail.batchId;
            allocation.batchNo = detail.batchNo;
            allocation.qty = take;
            allocations.add(allocation);
            remaining -= take;
        }
        if (remaining > 1e-6) {
            return new ArrayList<>();
        }
        return allocations;
    }

    /**
     * Reads stockDetails into allocation records and drops those with no positive quantity. A
     * parse failure is logged, and whatever was read before it is returned.
     */
    private List<FifoAllocation> parseFifoStockDetails(Item item) {
        List<FifoAllocation> allocations = new ArrayList<>();
        if (item == null || TextUtils.isEmpty(item.getExtJson())) {
            return allocations;
        }
        try {
            JsonObject root = JsonParser.parseString(item.getExtJson()).getAsJsonObject();
            if (!root.has("stockDetails") || !root.get("stockDetails").isJsonArray()) {
                return allocations;
            }
            for (JsonElement element : root.getAsJsonArray("stockDetails")) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject detail = element.getAsJsonObject();
                FifoAllocation allocation = new FifoAllocation();
                allocation.warehouseId = jsonLong(detail, "warehouseId");
                allocation.warehouseCode = jsonString(detail, "warehouseCode");
                allocation.warehouseName = jsonString(detail, "warehouseName");
                allocation.locationId = jsonLong(detail, "locationId");
                allocation.locationCode = jsonString(detail, "locationCode");
                allocation.shelf = jsonString(detail, "shelf");
                allocation.batchId = jsonLong(detail, "batchId");
                allocation.batchNo = jsonString(detail, "batchNo");
                allocation.qty = Math.max(0d, jsonDouble(detail, "qty"));
                if (allocation.qty > 0) {
                    allocations.add(allocation);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "parse fifo stock details failed", e);
        }
        return allocations;
    }

    /**
     * Returns the one batch number shared by all allocations, a marker when they differ, or empty
     * when there are none.
     */
    private String resolveLocalFifoBatchNo(List<FifoAllocation> allocations) {
        if (allocations.isEmpty()) {
            return "";
        }
        String firstBatchNo = safe(allocations.get(0).batchNo);
        for (FifoAllocation allocation : allocations) {
            if (!firstBatchNo.equals(safe(allocation.batchNo))) {
                return "多批次";
            }
        }
        return firstBatchNo;
    }

    /**
     * Records the allocations under fifoBatches, keeping zero ids; with no allocations the result
     * is empty text rather than an empty object.
     */
    private String buildFifoExtJson(List<FifoAllocation> allocations) {
        if (allocations.isEmpty()) {
            return "";
        }
        JsonObject ext = new JsonObject();
        ext.addProperty("fifo", true);
        JsonArray array = new JsonArray();
        for (FifoAllocation allocation : allocations) {
            JsonObject detail = new JsonObject();
            detail.addProperty("warehouseId", allocation.warehouseId);
            detail.addProperty("warehouseCode", safe(allocation.warehouseCode));
            detail.addProperty("warehouseName", safe(allocation.warehouseName));
            detail.addProperty("locationId", allocation.locationId);
            detail.addProperty("locationCode", safe(allocation.locationCode));
            detail.addProperty("shelf", safe(allocation.shelf));
            detail.addProperty("batchId", allocation.batchId);
            detail.addProperty("batchNo", safe(allocation.batchNo));
            detail.addProperty("qty", allocation.qty);
            array.add(detail);
        }
        ext.add("fifoBatches", array);
        return ext.toString();
    }

    /**
     * Server form of the allocations; ids are added only when positive, while codes and names are
     * always present, with null turned into empty.
     */
    private List<Map<String, Object>> buildFifoPayloadList(List<FifoAllocation> allocations) {
        List<Map<String, Object>> payload = new ArrayList<>();
        for (FifoAllocation allocation : allocations) {
            Map<String, Object> detail = new HashMap<>();
            if (allocation.warehouseId > 0) {
                detail.put("warehouseId", allocation.warehouseId);
            }
            detail.put("warehouseCode", safe(allocation.warehouseCode));
            detail.put("warehouseName", safe(allocation.warehouseName));
            if (allocation.locationId > 0) {
                detail.put("locationId", allocation.locationId);
            }
            detail.put("locationCode", safe(allocation.locationCode));
            detail.put("shelf", safe(allocation.shelf));
            if (allocation.batchId > 0) {
                detail.put("batchId", allocation.batchId);
            }
            detail.put("batchNo", safe(allocation.batchNo));
            detail.put("qty", allocation.qty);
            payload.add(detail);
        }
        return payload;
    }

    /**
     * Missing, null or unconvertible values give an empty string; numbers come back in their
     * string form.
     */
    private static String jsonString(JsonObject object, String key) {
        if (object == null || TextUtils.isEmpty(key) || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        try {
            return object.get(key).getAsString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Missing, null or non-numeric values give 0.
     */
    private static long jsonLong(JsonObject object, String key) {
        if (object == null || TextUtils.isEmpty(key) || !object.has(key) || object.get(key).isJsonNull()) {
            return 0L;
        }
        try {
            return object.get(key).getAsLong();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Missing, null or non-numeric values give 0.
     */
    private static double jsonDouble(JsonObject object, String key) {
        if (object == null || TextUtils.isEmpty(key) || !object.has(key) || object.get(key).isJsonNull()) {
            return 0d;
        }
        try {
            return object.get(key).getAsDouble();
        } catch (Exception ignored) {
            return 0d;
        }
    }

    /**
     * Holds both a parsed stock detail and the amount taken from it; qty means available stock in
     * the first case and allocated stock in the second.
     */
    private static class FifoAllocation {
        long warehouseId;
        String warehouseCode;
        String warehouseName;
        long locationId;
        String locationCode;
        String shelf;
        long batchId;
        String batchNo;
        double qty;
    }

    /**
     * Copies staged images into images/io and links every copy to the first local record, with
     * reference type 2. Missing source files are skipped. The index in the file name keeps copies
     * made in the same millisecond apart. Failures throw, so the online caller catches them as a
     * local cache failure and the offline caller reports the save as failed.
     */
    private void persistImagesForLocalRows(List<Long> localIds, List<String> imagePaths) {
        if (imagePaths == null || imagePaths.isEmpty() || localIds == null || localIds.isEmpty()) {
            return;
        }
        File externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir == null) {
            throw new IllegalStateException("无法访问本地图片目录");
        }
        File imagesDir = new File(externalFilesDir, "images/io");
        if (!imagesDir.exists() && !imagesDir.mkdirs()) {
            throw new IllegalStateException("无法创建本地图片目录");
        }
        long ioId = localIds.get(0);
        int index = 0;
        for (String relPath : imagePaths) {
            File srcFile = fileFromRelPath(relPath);
            if (!srcFile.exists()) {
                continue;
            }
            File destFile = new File(imagesDir, "io_" + ioId + "_" + System.currentTimeMillis() + "_" + (index++) + ".jpg");
            copyFile(srcFile, destFile);
            ImageRef imageRef = new ImageRef();
            imageRef.setRefType(2);
            imageRef.setRefId(ioId);
            imageRef.setPath("/images/io/" + destFile.getName());
            imageRef.setCreatedAt(System.currentTimeMillis());
            if (!imageRef.save()) {
                throw new IllegalStateException("本地图片引用写入失败");
            }
        }
    }

    /**
     * Paths are kept in the staged order, with duplicates removed.
     */
    private List<String> collectCurrentStagedImagePaths() {
        List<String> paths = new ArrayList<>();
        for (ImageRef ref : stagedImages) {
            if (ref == null || TextUtils.isEmpty(ref.getPath())) {
                continue;
            }
            if (!paths.contains(ref.getPath())) {
                paths.add(ref.getPath());
            }
        }
        return paths;
    }

    private void showAddImageSheet() {
        String[] options = new String[]{
                getString(R.string.batch_image_sheet_camera),
                getString(R.string.batch_image_sheet_gallery)
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.batch_image_sheet_title)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        launchCamera();
                    } else {
                        pickImages();
                    }
                })
                .show();
    }

    private void pickImages() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pickImagesLauncher.launch(intent);
    }

    /**
     * Asks for the camera permission first when it has not been granted; the permission callback
     * then opens the camera.
     */
    private void launchCamera() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission.launch(android.Manifest.permission.CAMERA);
        } else {
            actuallyLaunchCamera();
        }
    }

    /**
     * The photo goes to a temporary file under images/temp. The FileProvider authority is the
     * package name plus ".fileprovider", and it must match a provider declared with that
     * authority.
     */
    private void actuallyLaunchCamera() {
        File photoFile = new File(getExternalFilesDir("images/temp"), "batch_" + System.currentTimeMillis() + ".jpg");
        if (!photoFile.getParentFile().exists()) {
            photoFile.getParentFile().mkdirs();
        }
        cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        takePhotoLauncher.launch(cameraUri);
    }

    /**
     * Copies the chosen content into the staging directory under a time-based name and records a
     * path relative to the external files directory, at the front of the grid.
     */
    private void addStagedImageFromUri(Uri uri) throws Exception {
        File stagingDir = new File(getExternalFilesDir(null), "images/io_staging");
        if (!stagingDir.exists()) {
            stagingDir.mkdirs();
        }
        File destFile = new File(stagingDir, "batch_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(destFile)) {
            byte[] buf = new byte[16 * 1024];
            int len;
            while (in != null && (len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
        ImageRef ref = new ImageRef();
        ref.setPath("/images/io_staging/" + destFile.getName());
        stagedImages.add(0, ref);
        imageAdapter.notifyItemInserted(0);
    }

    @Nullable
    private Warehouse findWarehouseByNameOrCode(String warehouseKeyword) {
        if (TextUtils.isEmpty(warehouseKeyword)) {
            return null;
        }
        return WarehouseRepo.findByCodeOrName(warehouseKeyword);
    }

    @Nullable
    private Location findLocationByNameOrCode(String shelfKeyword, String warehouseKeyword) {
        if (TextUtils.isEmpty(shelfKeyword)) {
            return null;
        }
        return LocationRepo.findByWarehouseAndCodeOrShelf(warehouseKeyword, shelfKeyword);
    }

    /**
     * The stored paths start with "/", so the slash is stripped to resolve under the external
     * files directory; for example, "/images/io_staging/x.jpg" becomes
     * <files>/images/io_staging/x.jpg.
     */
    private File fileFromRelPath(String relPath) {
        File root = getExternalFilesDir(null);
        String trimmed = relPath.startsWith("/") ? relPath.substring(1) : relPath;
        return new File(root, trimmed);
    }

    /**
     * Wraps I/O errors in an unchecked exception, so a failed copy aborts
     * persistImagesForLocalRows.
     */
    private void copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[16 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The mode prefix plus the local time to the second, for example "IN" followed by 14 digits;
     * two taps within the same second give the same number.
     */
    private String buildAutoOrderNo() {
        String prefix = isIn ? "IN" : "OUT";
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        return prefix + time;
    }

    private String textOf(EditText editText) {
        return editText == null || editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    /**
     * Unlike the adapter's safeStatic, this also trims.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Drops a zero fraction: 3.0 gives "3", while 2.5 stays "2.5".
     */
    private String trim(double value) {
        return (value == (long) value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /**
     * Returns null only when id, name and QR code are all missing. Weight precision defaults to 3,
     * and a category is set only for a positive id. The serial tracking flag is folded into
     * extJson so that isSerialTracked can read it.
     */
    @Nullable
    private Item buildPickedItem(@Nullable Intent data) {
        if (data == null) {
            return null;
        }
        long id = data.getLongExtra("extra_item_id", -1);
        String name = data.getStringExtra("extra_item_name");
        String qrCode = data.getStringExtra("extra_item_qr");
        // If both ID and name/qr are missing, the data is invalid
        if (id <= 0 && TextUtils.isEmpty(name) && TextUtils.isEmpty(qrCode)) {
            return null;
        }
        Item item = new Item();
        item.setId(id);
        item.setQrCode(safe(data.getStringExtra("extra_item_qr")));
        item.setItemCode(safe(data.getStringExtra("extra_item_code")));
        item.setBarcode(safe(data.getStringExtra("extra_item_barcode")));
        item.setName(safe(data.getStringExtra("extra_item_name")));
        item.setSpec(safe(data.getStringExtra("extra_item_spec")));
        item.setUnit(safe(data.getStringExtra("extra_item_unit")));
        item.setMeasureType(safe(data.getStringExtra("extra_item_measure_type")));
        item.setWeightPrecision(data.getIntExtra("extra_item_weight_precision", 3));
        long categoryId = data.getLongExtra("extra_item_category_id", -1);
        if (categoryId > 0) {
            item.setCategoryId(categoryId);
        }
        item.setCategoryName(safe(data.getStringExtra("extra_item_category_name")));
        item.setCoverImageUrl(safe(data.getStringExtra("extra_item_cover")));
        item.setQty(data.getDoubleExtra("extra_item_qty", 0));
        item.setPrice(data.getDoubleExtra("extra_item_price", 0));
        item.setWarehouse(safe(data.getStringExtra("extra_item_warehouse")));
        item.setShelf(safe(data.getStringExtra("extra_item_shelf")));
        item.setExtJson(withSerialTrackingMetadata(data.getStringExtra("extra_item_ext_json"),
                data.getBooleanExtra("extra_item_serial_tracking", false)));
        return item;
    }

    /**
     * Shows the shared rows list; clicks report the holder's current binding position, so an edit
     * or delete after the list has changed still targets the tapped row.
     */
    private static class BatchLineAdapter extends RecyclerView.Adapter<BatchLineAdapter.VH> {

        interface Callback {
            void onEdit(int position);

            void onDelete(int position);
        }

        private final List<Row> data;
        private final Callback callback;

        BatchLineAdapter(List<Row> data, Callback callback) {
            this.data = data;
            this.callback = callback;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_batch_io_line, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            Row row = data.get(position);
            Context ctx = holder.itemView.getContext();

            RemoteImageLoader.load(holder.imgCover, row.item.getCoverImageUrl());
            holder.imgCover.setOnClickListener(v ->
                    RemoteImageLoader.showPreview(ctx, row.item.getCoverImageUrl()));

            holder.tvName.setText(row.item.getName());
            holder.tvSpec.setText(TextUtils.isEmpty(row.item.getSpec())
                    ? ctx.getString(R.string.batch_row_spec_empty)
                    : ctx.getString(R.string.batch_row_spec, row.item.getSpec()));
            holder.tvCode.setText(ctx.getString(R.string.batch_row_code, safeStatic(row.item.getSyncCode())));
            // Weight-managed rows always show kg, matching the unit the scale writes.
            String unit = row.item.isWeightManaged() ? "kg" : safeStatic(row.item.getUnit());
            holder.tvQty.setText(ctx.getString(R.string.batch_row_qty_value, trimStatic(row.qty), unit));
            String price = ctx.getString(R.string.batch_row_price, trimStatic(row.item.getPrice()));
            // Serial-tracked rows add either the auto-generation note or the entered count against
            // the quantity, such as 2/3.
            String serialText = BatchIoOrderActivity.isSerialTrackedStatic(row.item)
                    ? price + " · " + ("auto".equalsIgnoreCase(row.serialInputMode)
                    ? "自动生成" : "序列号 " + row.serialNumbers.size() + "/" + trimStatic(row.qty))
                    : price;
            holder.tvMeta.setText(serialText);
            holder.tvLocation.setText(ctx.getString(R.string.batch_row_location,
                    safeStatic(row.warehouse), safeStatic(row.location)));

            holder.btnEdit.setOnClickListener(v -> callback.onEdit(holder.getBindingAdapterPosition()));
            holder.btnDelete.setOnClickListener(v -> callback.onDelete(holder.getBindingAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        private static String trimStatic(double value) {
            return (value == (long) value) ? String.valueOf((long) value) : String.valueOf(value);
        }

        /**
         * Unlike the activity's safe, this does not trim.
         */
        private static String safeStatic(String value) {
            return value == null ? "" : value;
        }

        static class VH extends RecyclerView.ViewHolder {
            ImageView imgCover;
            TextView tvName;
            TextView tvSpec;
            TextView tvCode;
            TextView tvMeta;
            TextView tvLocation;
            TextView tvQty;
            View btnEdit;
            View btnDelete;

            VH(@NonNull View itemView) {
                super(itemView);
                imgCover = itemView.findViewById(R.id.img_cover);
                tvName = itemView.findViewById(R.id.tv_name);
                tvSpec = itemView.findViewById(R.id.tv_spec);
                tvCode = itemView.findViewById(R.id.tv_code);
                tvMeta = itemView.findViewById(R.id.tv_meta);
                tvLocation = itemView.findViewById(R.id.tv_location);
                tvQty = itemView.findViewById(R.id.tv_qty);
                btnEdit = itemView.findViewById(R.id.btn_edit);
                btnDelete = itemView.findViewById(R.id.btn_delete);
            }
        }
    }

    /**
     * Returns the item's sync code, falling back to its QR code.
     * @param item the item to get code for
     * @return the sync code, the QR code, or an empty string
     */
    private static String resolveItemSyncCode(@Nullable Item item) {
        if (item == null) {
            return "";
        }
        String syncCode = item.getSyncCode();
        if (!TextUtils.isEmpty(syncCode)) {
            return syncCode;
        }
        return item.getQrCode() != null ? item.getQrCode() : "";
    }
}
