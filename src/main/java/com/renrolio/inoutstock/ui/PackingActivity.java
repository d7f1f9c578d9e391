/*
 * Runs a packing screen that gathers items into one case and saves it to the server. There are two
 * modes. Free packing accepts any item. Outbound packing only accepts items from a chosen outbound
 * order, and each item is capped by its remaining quantity. Items arrive from scan events, from
 * typed codes, from picker screens or from an order's item dialog. They are merged into the shared
 * lines list, which the RecyclerView adapter displays and edits in place. Server calls run on
 * plain background threads and post their results back through runOnUiThread. After any change to
 * the mode, order or lines, updateModeUi and updateSummary must be called to refresh the controls.
 */
package com.renrolio.inoutstock.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsApi;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.library.util.MessageEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * State lives in fields that both the UI callbacks and the background-thread result lambdas read.
 * Every field write below happens on the main thread, either directly or inside a runOnUiThread
 * block.
 */
public class PackingActivity extends AppCompatActivity {

    /**
     * Order launch extras. An id greater than zero switches onCreate into outbound mode and loads
     * that order. The number is only a fallback for display.
     */
    public static final String EXTRA_OUTBOUND_ORDER_ID = "extra_outbound_order_id";
    public static final String EXTRA_OUTBOUND_ORDER_NO = "extra_outbound_order_no";
    /**
     * Resume extras. The case id is read in onCreate and onNewIntent. The case-number extra is
     * used only when the fetched case comes back with an empty number.
     */
    public static final String EXTRA_RESUME_CASE_ID = "extra_resume_case_id";
    public static final String EXTRA_RESUME_ORDER_ID = "extra_resume_order_id";
    public static final String EXTRA_RESUME_CASE_NO = "extra_resume_case_no";
    public static final String EXTRA_RESUME_ORDER_NO = "extra_resume_order_no";

    private static final double MIN_POSITIVE_QTY = 0.001;

    private EditText etCaseNo;
    private EditText etWarehouse;
    private EditText etCode;
    private EditText etOrder;
    private TextView tvSummary;
    private TextView emptyView;
    private TextView tvFreeMode;
    private TextView tvOutboundMode;
    private TextView tvPackingExisting;
    private View orderLayout;
    private PackingLineAdapter adapter;

    /**
     * Rows shown by the adapter and sent on save. addItem and buildOutboundLines merge entries by
     * item id. In outbound mode, each line's expectedQty is the cap that addItem and changeQty
     * enforce.
     */
    private final List<PackingLine> lines = new ArrayList<>();
    private boolean outboundMode;
    /**
     * Zero means no order is loaded. Code entry, scanning, the item dialog and
     * verifyOutboundComplete all test it against greater than zero.
     */
    private long outboundOrderId;
    private String outboundOrderNo = "";
    /**
     * Comes from the server when the order is already fully packed. It disables code entry and the
     * save button, and it keeps lines empty.
     */
    private boolean outboundPackingComplete;
    private final List<WmsOnlineService.PackingCaseSummary> packingCases = new ArrayList<>();
    /**
     * Set just before the save thread starts and reset only on failure. On success the activity
     * finishes, so a second tap can never start a duplicate save.
     */
    private boolean saving;

    /**
     * Result from the item picker. itemFromResult rebuilds an Item from the extras, and addItem
     * then applies the same merge and outbound rules used for scanned codes.
     */
    private final ActivityResultLauncher<Intent> itemPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                    return;
                }
                Item item = itemFromResult(result.getData());
                if (item != null) {
                    addItem(item);
                }
            });

    /**
     * Only a positive selected order id starts a load. The returned order number is passed along
     * as a display fallback.
     */
    private final ActivityResultLauncher<Intent> orderPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                    return;
                }
                long orderId = result.getData().getLongExtra("extra_selected_order_id", 0L);
                if (orderId > 0L) {
                    String orderNo = result.getData().getStringExtra("extra_selected_order_no");
                    loadOutboundOrder(orderId, orderNo);
                }
            });

    /**
     * Fills the warehouse field only when the picker returns a non-empty name. A cancelled pick or
     * an empty name leaves the current value.
     */
    private final ActivityResultLauncher<Intent> warehousePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                    return;
                }
                String warehouseName = result.getData().getStringExtra("warehouse_name");
                if (!TextUtils.isEmpty(warehouseName)) {
                    etWarehouse.setText(warehouseName);
                }
            });

    /**
     * Wires the views and listeners, then applies the launch extras. setPackingMode(true) runs
     * before loadOutboundOrder because a mode switch resets the order fields. Calling it
     * afterwards would wipe the order that the load had just filled in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packing);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("扫码装箱");
        }
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        etCaseNo = findViewById(R.id.et_packing_case_no);
        etWarehouse = findViewById(R.id.et_packing_warehouse);
        etCode = findViewById(R.id.et_packing_code);
        etOrder = findViewById(R.id.et_packing_order);
        tvSummary = findViewById(R.id.tv_packing_summary);
        emptyView = findViewById(R.id.tv_packing_empty);
        tvFreeMode = findViewById(R.id.tv_packing_mode_free);
        tvOutboundMode = findViewById(R.id.tv_packing_mode_outbound);
        tvPackingExisting = findViewById(R.id.tv_packing_existing);
        orderLayout = findViewById(R.id.layout_packing_order);

        // Each new screen starts with a timestamp-based case number. The user can still edit it
        // before saving.
        etCaseNo.setText(newCaseNo());

        RecyclerView recyclerView = findViewById(R.id.rv_packing_lines);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PackingLineAdapter();
        recyclerView.setAdapter(adapter);

        tvFreeMode.setOnClickListener(v -> setPackingMode(false));
        tvOutboundMode.setOnClickListener(v -> setPackingMode(true));
        etOrder.setOnClickListener(v -> pickOutboundOrder());
        // In outbound mode the warehouse comes from the loaded order, so tapping the field only
        // explains this instead of opening the picker.
        etWarehouse.setOnClickListener(v -> {
            if (outboundMode) {
                Toast.makeText(this, "出货装箱的仓库以出库单为准", Toast.LENGTH_SHORT).show();
                return;
            }
            pickWarehouse();
        });
        // The same field opens different choosers. In outbound mode it shows the order's own
        // lines; otherwise it opens the general item picker.
        etCode.setOnClickListener(v -> {
            if (outboundMode) {
                showOutboundItemPicker();
                return;
            }
            pickItem();
        });
        findViewById(R.id.btn_packing_save).setOnClickListener(v -> save());

        // Applies the initial free-mode state before any launch extras change it.
        updateModeUi();
        updateSummary();
        long orderId = getIntent().getLongExtra(EXTRA_OUTBOUND_ORDER_ID, 0L);
        if (orderId > 0L) {
            setPackingMode(true);
            loadOutboundOrder(orderId, getIntent().getStringExtra(EXTRA_OUTBOUND_ORDER_NO));
        }
        long caseId = getIntent().getLongExtra(EXTRA_RESUME_CASE_ID, 0L);
        if (caseId > 0L) {
            loadPackingCase(caseId);
        }
        // Forces onPrepareOptionsMenu to run again so the case-list action reflects the current
        // online and permission state.
        invalidateOptionsMenu();
    }

    /**
     * For an activity that is already running, only the resume-case extra is acted on. An outbound
     * order id in the new intent is stored by setIntent but not loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        long caseId = intent.getLongExtra(EXTRA_RESUME_CASE_ID, 0L);
        if (caseId > 0L) {
            loadPackingCase(caseId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_packing, menu);
        MenuItem casesItem = menu.findItem(R.id.action_packing_cases);
        if (casesItem != null) {
            casesItem.setIcon(UiIconUtils.whiteIcon(this, R.drawable.ic_wms_inventory_list));
        }
        return true;
    }

    /**
     * The case-list action is shown only in online mode and only when the user holds the
     * "packing.view" permission.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem casesItem = menu.findItem(R.id.action_packing_cases);
        if (casesItem != null) {
            casesItem.setVisible(WmsOnlineService.isOnlineMode(this)
                    && SyncPrefs.hasAllPermissions(this, "packing.view"));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_packing_cases) {
            Intent intent = new Intent(this, PackingCaseListActivity.class);
            // These flags bring an existing list screen forward instead of stacking a new one on
            // top.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registration is checked first so that a repeated onStart does not register twice. Scans are
     * therefore delivered only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * Delivered on the main thread. The event object's string form is treated as a scanned code
     * and goes through the same path as a typed code. A null event or a null payload is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScan(MessageEvent event) {
        if (event == null || event.getEventObj() == null) {
            return;
        }
        addCode(String.valueOf(event.getEventObj()));
    }

    /**
     * Switching mode discards the order, its cases, all lines and the case number, and generates a
     * new case number. Calling it with the current mode only refreshes the UI. On a fresh activity
     * outboundMode is false, so onCreate's call with true always performs the full reset.
     */
    private void setPackingMode(boolean outbound) {
        if (outboundMode == outbound) {
            updateModeUi();
            return;
        }
        outboundMode = outbound;
        outboundOrderId = 0;
        outboundOrderNo = "";
        outboundPackingComplete = false;
        packingCases.clear();
        etOrder.setText("");
        etCaseNo.setText(newCaseNo());
        lines.clear();
        adapter.notifyDataSetChanged();
        updateModeUi();
        updateSummary();
    }

    /**
     * Derives every control's state from outboundMode, outboundOrderId and
     * outboundPackingComplete. Code entry is enabled in free mode, or in outbound mode once an
     * order id is set. In either case it is disabled while the order is marked complete.
     */
    private void updateModeUi() {
        tvFreeMode.setSelected(!outboundMode);
        tvOutboundMode.setSelected(outboundMode);
        tvFreeMode.setTextColor(getColor(outboundMode ? R.color.wms_text_primary : R.color.wms_text_inverse));
        tvOutboundMode.setTextColor(getColor(outboundMode ? R.color.wms_text_inverse : R.color.wms_text_primary));
        orderLayout.setVisibility(outboundMode ? View.VISIBLE : View.GONE);
        etWarehouse.setEnabled(!outboundMode);
        etWarehouse.setAlpha(outboundMode ? 0.75f : 1f);
        boolean codeEnabled = !outboundMode || outboundOrderId > 0;
        etCode.setEnabled(codeEnabled && !outboundPackingComplete);
        etCode.setAlpha(codeEnabled && !outboundPackingComplete ? 1f : 0.6f);
        etCode.setHint(outboundMode
                ? (outboundOrderId > 0 ? "点击选择出库单内物料，或直接扫描条码" : "请先选择出库单")
                : "点击选择物料，或直接扫描条码");
        // In outbound mode this view's visibility is left to renderExistingPacking.
        if (!outboundMode && tvPackingExisting != null) {
            tvPackingExisting.setVisibility(View.GONE);
        }
        findViewById(R.id.btn_packing_save).setEnabled(!outboundPackingComplete);
    }

    private void pickItem() {
        Intent intent = new Intent(this, ItemPickActivity.class);
        intent.putExtra("extra_mode", 1);
        itemPickerLauncher.launch(intent);
    }

    private void pickWarehouse() {
        Intent intent = new Intent(this, WarehouseManageActivity.class);
        intent.putExtra("mode", "pick");
        warehousePickerLauncher.launch(intent);
    }

    /**
     * Choosing an outbound order needs the online service, so offline users get a message and no
     * picker.
     */
    private void pickOutboundOrder() {
        if (!WmsOnlineService.isOnlineMode(this)) {
            Toast.makeText(this, "出货装箱需要联网选择出库单", Toast.LENGTH_LONG).show();
            return;
        }
        orderPickerLauncher.launch(OrderQueryActivity.createOutboundPackingPickIntent(this));
    }

    /**
     * Fetches and validates the order off the main thread. A null detail, a missing summary or a
     * total out quantity of zero or less is rejected. An order that yields no packable lines is
     * also rejected, unless the server reports it as already complete. Order fields are assigned
     * only on the UI thread after validation passes.
     */
    private void loadOutboundOrder(long orderId, String orderNo) {
        // Temporary text that either the success path or the failure path overwrites.
        etOrder.setText("正在加载出库单...");
        new Thread(() -> {
            try {
                WmsOnlineService.OnlineOrderDetail detail = WmsOnlineService.fetchIoOrderDetail(this, orderId, orderNo);
                if (detail == null || detail.summary == null || detail.summary.getTotalOutQty() <= 0) {
                    throw new IllegalStateException("选择的单据不是有效出库单");
                }
                List<PackingLine> packingLines = buildOutboundLines(detail.lines, detail.packingRemainingByItem);
                if (packingLines.isEmpty() && !detail.packingComplete) {
                    throw new IllegalStateException("该出库单没有可装箱物料或装箱数据不完整");
                }
                runOnUiThread(() -> {
                    outboundOrderId = orderId;
                    // Prefers the display number, then the plain order number, then the number
                    // passed in. The chosen value is trimmed.
                    outboundOrderNo = firstNonEmpty(
                            detail.summary.getDisplayOrderNo(),
                            detail.summary.getOrderNo(),
                            orderNo);
                    outboundPackingComplete = detail.packingComplete;
                    packingCases.clear();
                    packingCases.addAll(detail.packingCases);
                    etOrder.setText(outboundOrderNo);
                    etWarehouse.setText(detail.summary.getWarehouse());
                    lines.clear();
                    // A completed order keeps lines empty, so the empty view shows the
                    // completed-order message and save is blocked.
                    if (!outboundPackingComplete) {
                        lines.addAll(packingLines);
                    }
                    adapter.notifyDataSetChanged();
                    renderExistingPacking(detail);
                    updateModeUi();
                    updateSummary();
                    invalidateOptionsMenu();
                });
            } catch (Exception e) {
                // The failure path clears the order id and the completion flag, so updateModeUi
                // disables code entry until another order loads.
                runOnUiThread(() -> {
                    outboundOrderId = 0;
                    outboundPackingComplete = false;
                    etOrder.setText("");
                    renderExistingPacking(null);
                    updateModeUi();
                    Toast.makeText(this, "出库单加载失败：" + messageOf(e), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Reopens a case from the server and continues it in free mode. A status equal to "closed", in
     * any letter case, is rejected with a message. Items missing from the local repo get a
     * placeholder Item carrying the server id and a generated name, so the line can still be shown
     * and saved with that id.
     */
    private void loadPackingCase(long caseId) {
        new Thread(() -> {
            try {
                WmsOnlineService.PackingCaseDetail detail = WmsOnlineService.fetchPackingCaseDetail(this, caseId);
                if ("closed".equalsIgnoreCase(detail.status)) {
                    throw new IllegalStateException("该装箱单已完成，不能继续装箱");
                }
                List<PackingLine> packingLines = new ArrayList<>();
                for (WmsOnlineService.PackingCaseLine line : detail.items) {
                    Item item = ItemRepo.findById(line.itemId);
                    if (item == null) {
                        item = new Item();
                        item.setId(line.itemId);
                        item.setName("物料 " + line.itemId);
                    }
                    // Resumed lines start at the server quantity with an expected quantity of 0,
                    // because free mode ignores expectedQty.
                    packingLines.add(new PackingLine(item, line.qty, 0));
                }
                runOnUiThread(() -> {
                    // Fields are set directly rather than through setPackingMode. That method
                    // would replace the server's case number with a new one and clear the lines
                    // being restored.
                    outboundMode = false;
                    outboundOrderId = 0L;
                    outboundOrderNo = "";
                    outboundPackingComplete = false;
                    packingCases.clear();
                    // Falls back to the case-number extra when the server returns an empty case
                    // number.
                    etCaseNo.setText(TextUtils.isEmpty(detail.caseNo)
                            ? getIntent().getStringExtra(EXTRA_RESUME_CASE_NO) : detail.caseNo);
                    etWarehouse.setText(detail.warehouseName);
                    etOrder.setText("");
                    lines.clear();
                    lines.addAll(packingLines);
                    adapter.notifyDataSetChanged();
                    updateModeUi();
                    updateSummary();
                    Toast.makeText(this, "已打开进行中的装箱单，可继续扫码或调整数量", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        "装箱单加载失败：" + messageOf(e), Toast.LENGTH_LONG).show());
            }
        }, "packing-case-detail").start();
    }

    /**
     * Merges order lines by item id. Each out quantity is added to expectedQty, and packed qty
     * starts at 0. Null lines, non-positive item ids and non-positive out quantities are skipped.
     * For example, two lines for item 7 with out quantities 3 and 2 produce one line expecting 5.
     * Item code, barcode and QR code are all filled from the line's QR code.
     */
    private List<PackingLine> buildOutboundLines(List<InventoryIO> ioLines,
                                                 Map<Long, Double> remainingByItem) {
        List<PackingLine> result = new ArrayList<>();
        if (ioLines == null) {
            return result;
        }
        for (InventoryIO line : ioLines) {
            if (line == null || line.getItemId() <= 0 || line.getOutQty() <= 0) {
                continue;
            }
            PackingLine packingLine = null;
            for (PackingLine existing : result) {
                if (existing.item.getId() == line.getItemId()) {
                    packingLine = existing;
                    break;
                }
            }
            if (packingLine == null) {
                Item item = new Item();
                item.setId(line.getItemId());
                item.setItemCode(line.getQrCode());
                item.setBarcode(line.getQrCode());
                item.setQrCode(line.getQrCode());
                item.setName(line.getItemName());
                item.setSpec(line.getSpec());
                item.setUnit(line.getUnit());
                result.add(new PackingLine(item, 0, line.getOutQty()));
            } else {
                packingLine.expectedQty += line.getOutQty();
            }
        }
        // Items found in the map have their expectedQty replaced, clamped at 0. Items absent from
        // the map keep their summed out quantity. For example, expected 5 with remaining 2 becomes
        // 2, while remaining 0 or -1 becomes 0 and the line is dropped below.
        if (remainingByItem != null && !remainingByItem.isEmpty()) {
            // 服务端返回的剩余待装数量优先于出库数量
            for (PackingLine line : result) {
                Double remaining = remainingByItem.get(line.item.getId());
                if (remaining != null) {
                    line.expectedQty = Math.max(0, remaining);
                }
            }
            result.removeIf(line -> line.expectedQty <= 0);
        }
        return result;
    }

    /**
     * Labels each line as "name  packed/expected". Picking a row calls addItem with that line's
     * item, which adds one unit under the same cap as a scan.
     */
    private void showOutboundItemPicker() {
        if (outboundOrderId <= 0) {
            Toast.makeText(this, "请先选择出库单", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            PackingLine line = lines.get(i);
            names[i] = safe(line.item.getName()) + "  "
                    + formatQty(line.qty) + "/" + formatQty(line.expectedQty);
        }
        new AlertDialog.Builder(this)
                .setTitle("选择出库单内物料")
                .setItems(names, (dialog, which) -> addItem(lines.get(which).item))
                .show();
    }

    /**
     * The lookup order differs by mode. Online, a code is first tried as a serial number, scoped
     * to the current order in outbound mode, and then as an item code. Offline, only the local
     * repo is searched by code. In outbound mode, a serial that exists only outside the current
     * order throws a message instead of falling back to the item-code lookup. Only the first
     * serial result is used.
     */
    private void addCode(String code) {
        String text = code == null ? "" : code.trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, "请扫描或输入物料编码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both checks run before any thread starts, so an empty code or a missing order costs no
        // network call.
        if (outboundMode && outboundOrderId <= 0) {
            Toast.makeText(this, "请先选择出库单", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            try {
                Item item;
                if (WmsOnlineService.isOnlineMode(this)) {
                    boolean serialResolved = false;
                    item = null;
                    if (outboundMode && outboundOrderId > 0) {
                        WmsOnlineService.SerialNumberDetailPage page = WmsOnlineService.fetchSerialNumberDetails(
                                this, 0, outboundOrderId, text,
                                etWarehouse.getText().toString().trim(), 1, 1);
                        if (page != null && page.total > 0 && !page.items.isEmpty()) {
                            item = page.items.get(0).toItem();
                            serialResolved = true;
                        } else {
                            WmsOnlineService.SerialNumberDetailPage anyPage = WmsOnlineService.fetchSerialNumberDetails(
                                    this, 0, 0, text, etWarehouse.getText().toString().trim(), 1, 1);
                            if (anyPage != null && anyPage.total > 0) {
                                throw new IllegalStateException("该序列号不属于当前出库单");
                            }
                        }
                    } else {
                        WmsOnlineService.SerialNumberDetailPage page = WmsOnlineService.fetchSerialNumberDetails(
                                this, 0, 0, text, etWarehouse.getText().toString().trim(), 1, 1);
                        if (page != null && page.total > 0 && !page.items.isEmpty()) {
                            item = page.items.get(0).toItem();
                            serialResolved = true;
                        }
                    }
                    if (!serialResolved) {
                        item = WmsOnlineService.findItemByCodeOnline(this, text);
                    }
                } else {
                    item = ItemRepo.findByCode(text);
                }
                final Item result = item;
                runOnUiThread(() -> {
                    // The code field is cleared only after a successful add, so an unknown code
                    // stays visible for correction.
                    if (result == null) {
                        Toast.makeText(this, "未找到物料：" + text, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    addItem(result);
                    etCode.setText("");
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, messageOf(e), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Matches by item id. An existing line gains one unit, but in outbound mode the increase is
     * refused when it would exceed expectedQty. For example, packed 4 of 4 is refused, while 3 of
     * 4 becomes 4. Free mode appends unknown items with quantity 1. Outbound mode never appends,
     * so items outside the order are rejected.
     */
    private void addItem(Item item) {
        for (PackingLine line : lines) {
            if (line.item.getId() == item.getId()) {
                if (outboundMode && line.qty + 1 > line.expectedQty) {
                    Toast.makeText(this, "该物料装箱数量不能超过出库单数量", Toast.LENGTH_SHORT).show();
                    return;
                }
                line.qty += 1;
                adapter.notifyDataSetChanged();
                updateSummary();
                return;
            }
        }
        if (outboundMode) {
            Toast.makeText(this, "该物料不在所选出库单中", Toast.LENGTH_SHORT).show();
            return;
        }
        lines.add(new PackingLine(item, 1, 0));
        adapter.notifyItemInserted(lines.size() - 1);
        updateSummary();
    }

    /**
     * Prefers the local repo copy of the item. Otherwise it builds an Item from the picker's
     * extras. A missing or non-positive id returns null, and the launcher callback then ignores
     * the result.
     */
    private Item itemFromResult(Intent data) {
        long itemId = data.getLongExtra("extra_item_id", 0L);
        Item item = itemId > 0 ? ItemRepo.findById(itemId) : null;
        if (item != null) {
            return item;
        }
        if (itemId <= 0) {
            return null;
        }
        Item remote = new Item();
        remote.setId(itemId);
        remote.setItemCode(data.getStringExtra("extra_item_code"));
        remote.setName(data.getStringExtra("extra_item_name"));
        remote.setSpec(data.getStringExtra("extra_item_spec"));
        remote.setUnit(data.getStringExtra("extra_item_unit"));
        return remote;
    }

    /**
     * Shows how many cases the order already has, followed by their case numbers. A status equal
     * to "closed" is labelled closed; any other non-empty status is labelled in progress. Free
     * mode or a null detail hides the view, and the failure path of loadOutboundOrder passes null.
     */
    private void renderExistingPacking(WmsOnlineService.OnlineOrderDetail detail) {
        if (tvPackingExisting == null) {
            return;
        }
        if (!outboundMode || detail == null) {
            tvPackingExisting.setVisibility(View.GONE);
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append("已装箱 ").append(detail.packingCases.size()).append(" 箱");
        if (!detail.packingCases.isEmpty()) {
            text.append("：");
            for (int i = 0; i < detail.packingCases.size(); i++) {
                if (i > 0) {
                    text.append("、");
                }
                WmsOnlineService.PackingCaseSummary summary = detail.packingCases.get(i);
                text.append(TextUtils.isEmpty(summary.caseNo) ? "未命名箱" : summary.caseNo);
                if (!TextUtils.isEmpty(summary.status)) {
                    text.append("(").append("closed".equalsIgnoreCase(summary.status) ? "已关闭" : "进行中").append(")");
                }
            }
        }
        tvPackingExisting.setText(text.toString());
        tvPackingExisting.setVisibility(View.VISIBLE);
    }

    /**
     * The scope is captured before the thread starts. Outbound mode queries the current order's
     * cases; free mode passes 0, so the query is not filtered by order.
     */
    private void showPackingCases() {
        long orderId = outboundMode ? outboundOrderId : 0L;
        new Thread(() -> {
            try {
                List<WmsOnlineService.PackingCaseSummary> cases =
                        WmsOnlineService.queryPackingCases(this, orderId, "", 1, 100);
                runOnUiThread(() -> showPackingCaseDialog(cases, orderId > 0));
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        "已装箱列表加载失败：" + messageOf(e),
                        Toast.LENGTH_LONG).show());
            }
        }, "packing-case-list").start();
    }

    /**
     * An empty result shows a message-only dialog. Otherwise each label has two lines: the case
     * number and status, then the order number (or free packing), the optional warehouse, the item
     * kind count and the total quantity. The rows have no click handler, so the dialog is display
     * only.
     */
    private void showPackingCaseDialog(List<WmsOnlineService.PackingCaseSummary> cases, boolean outboundScope) {
        if (cases.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(outboundScope ? "当前出库单的已装箱列表" : "已装箱列表")
                    .setMessage("暂无已装箱记录")
                    .setPositiveButton("关闭", null)
                    .show();
            return;
        }
        String[] labels = new String[cases.size()];
        for (int i = 0; i < cases.size(); i++) {
            WmsOnlineService.PackingCaseSummary item = cases.get(i);
            String status = "closed".equalsIgnoreCase(item.status) ? "已关闭" : "进行中";
            String order = TextUtils.isEmpty(item.orderNo) ? "自由装箱" : item.orderNo;
            labels[i] = (TextUtils.isEmpty(item.caseNo) ? "未命名箱" : item.caseNo)
                    + "  " + status + "\n"
                    + order + (TextUtils.isEmpty(item.warehouseName) ? "" : "，" + item.warehouseName) + "，"
                    + item.itemCount + " 种，" + formatQty(item.totalQty) + " 件";
        }
        new AlertDialog.Builder(this)
                .setTitle(outboundScope ? "当前出库单的已装箱列表" : "已装箱列表")
                .setItems(labels, null)
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * Recomputes totals from lines on every call. In outbound mode the state reads consistent only
     * when lines is non-empty and every line's qty equals expectedQty within 1e-6. For example,
     * lines at 5/5 and 2/2 read consistent, while 5/5 and 1/2 read pending. Free mode shows the
     * line count and the packed total.
     */
    private void updateSummary() {
        boolean outboundComplete = outboundMode && !lines.isEmpty();
        double packedTotal = 0;
        double expectedTotal = 0;
        for (PackingLine line : lines) {
            packedTotal += line.qty;
            expectedTotal += line.expectedQty;
            if (outboundMode && Math.abs(line.qty - line.expectedQty) > 1e-6) {
                outboundComplete = false;
            }
        }
        if (outboundMode && outboundPackingComplete) {
            tvSummary.setText("出货装箱（已完成）");
        } else if (outboundMode) {
            String state = outboundComplete ? "已核对一致" : "待核对";
            tvSummary.setText("出货装箱（" + state
                    + "，已装 " + formatQty(packedTotal)
                    + "/" + formatQty(expectedTotal) + "）");
        } else {
            tvSummary.setText(String.format(
                    Locale.CHINA, "装箱明细（%d 种，%s 件）", lines.size(), formatQty(packedTotal)));
        }
        emptyView.setText(outboundMode && outboundPackingComplete
                ? "该出库单已完成装箱"
                : "点击物料输入框或扫描条码开始装箱");
        emptyView.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Allows a partly filled case. It only requires each qty to lie between 0 and expectedQty,
     * with a 1e-6 tolerance, and the total to be positive. For example, packing 2 of 5 passes,
     * while 6 of 5 or a total of 0 fails. Free mode always passes.
     */
    private boolean verifyOutboundComplete() {
        if (!outboundMode) {
            return true;
        }
        if (outboundOrderId <= 0) {
            Toast.makeText(this, "请先选择出库单", Toast.LENGTH_SHORT).show();
            return false;
        }
        double packedTotal = 0;
        for (PackingLine line : lines) {
            if (line.qty < 0 || line.qty - line.expectedQty > 1e-6) {
                Toast.makeText(this, "本箱数量不能超过出库单剩余待装数量", Toast.LENGTH_LONG).show();
                return false;
            }
            packedTotal += line.qty;
        }
        if (packedTotal <= 0) {
            Toast.makeText(this, "请至少为本箱分配一件物料", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Checks run in this order: case number, non-empty lines, order not already complete, the
     * quantity rules, then online mode. The payload is built only after all of them pass.
     */
    private void save() {
        if (saving) {
            return;
        }
        String caseNo = etCaseNo.getText().toString().trim();
        if (TextUtils.isEmpty(caseNo)) {
            etCaseNo.setError("请输入箱号");
            return;
        }
        if (lines.isEmpty()) {
            Toast.makeText(this, "请先扫描或手工选择物料", Toast.LENGTH_SHORT).show();
            return;
        }
        if (outboundPackingComplete) {
            Toast.makeText(this, "该出库单已完成装箱，无需重复保存", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!verifyOutboundComplete()) {
            return;
        }
        if (!WmsOnlineService.isOnlineMode(this)) {
            Toast.makeText(this, "装箱数据需要联网后同步保存", Toast.LENGTH_LONG).show();
            return;
        }
        saving = true;
        new Thread(() -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("caseNo", caseNo);
                // Sends the warehouse field's text as shown, whether it came from the picker, a
                // loaded order or a resumed case.
                payload.addProperty("warehouseCode", etWarehouse.getText().toString().trim());
                // orderId is sent only in outbound mode. It is what ties the case to the order on
                // the server.
                if (outboundMode) {
                    payload.addProperty("orderId", outboundOrderId);
                }
                JsonArray items = new JsonArray();
                for (PackingLine line : lines) {
                    // Lines with a quantity of zero or less are left out. If none remain, the
                    // throw below routes to the failure path, which resets saving.
                    if (line.qty <= 0) {
                        continue;
                    }
                    JsonObject entry = new JsonObject();
                    entry.addProperty("itemId", line.item.getId());
                    entry.addProperty("qty", line.qty);
                    items.add(entry);
                }
                if (items.size() == 0) {
                    throw new IllegalStateException("装箱数量必须大于 0");
                }
                payload.add("items", items);
                saveToServer(payload);
                runOnUiThread(() -> {
                    Toast.makeText(this, outboundMode ? "出货装箱核对完成" : "装箱单已同步保存",
                            Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    saving = false;
                    Toast.makeText(this, "保存失败：" + messageOf(e), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Posts the JSON payload as a raw body. ensureSuccess turns a server-side rejection into an
     * exception, which save's catch block shows to the user.
     */
    private void saveToServer(JsonObject payload) throws Exception {
        ensureSuccess(WmsApi.get(this).postRaw("/pda/packing/save", payload.toString()));
    }

    /**
     * A response fails only when it carries a non-zero "code". A response without "code" counts as
     * success. When present, "msg" becomes the exception text shown in the failure toast. A body
     * that is not a JSON object makes Gson throw, and that also lands in save's catch block.
     */
    private static void ensureSuccess(String response) {
        JsonObject json = JsonParser.parseString(response).getAsJsonObject();
        if (json.has("code") && json.get("code").getAsInt() != 0) {
            throw new IllegalStateException(json.has("msg") ? json.get("msg").getAsString() : "服务器保存失败");
        }
    }

    /**
     * Falls back to a generic retry hint when the exception has no message.
     */
    private static String messageOf(Exception e) {
        return TextUtils.isEmpty(e.getMessage()) ? "请稍后重试" : e.getMessage();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the first value that TextUtils considers non-empty, trimmed, or "" when none
     * qualifies. A whitespace-only value still counts as non-empty, so ("  ", "A") returns ""
     * rather than "A".
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Builds "BX" plus a 14-digit local timestamp, down to the second. Two calls within the same
     * second give the same number.
     */
    private String newCaseNo() {
        return "BX" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
    }

    /**
     * Whole values print without decimals and any other value prints with three decimals. For
     * example, 5.0 gives "5" and 0.5 gives "0.500".
     */
    private String formatQty(double value) {
        return value == Math.rint(value)
                ? String.valueOf((long) value)
                : String.format(Locale.CHINA, "%.3f", value);
    }

    /**
     * Mutable row model that the adapter, addItem and changeQty edit in place. qty is the amount
     * packed in this case. expectedQty is the outbound cap, and it stays 0 in free mode.
     */
    private static class PackingLine {
        final Item item;
        double qty;
        double expectedQty;

        PackingLine(Item item, double qty, double expectedQty) {
            this.item = item;
            this.qty = qty;
            this.expectedQty = expectedQty;
        }
    }

    /**
     * Reads the outer lines list directly, so every change to lines must be followed by a notify
     * call.
     */
    private class PackingLineAdapter extends RecyclerView.Adapter<PackingLineAdapter.Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_packing_line, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.bind(lines.get(position));
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }

        /**
         * The binding flag stops the text watcher from writing back to the line while bind sets
         * the quantity text.
         */
        class Holder extends RecyclerView.ViewHolder {
            private final TextView name;
            private final TextView code;
            private final TextView expected;
            private final EditText qty;
            private boolean binding;

            Holder(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tv_packing_line_name);
                code = itemView.findViewById(R.id.tv_packing_line_code);
                expected = itemView.findViewById(R.id.tv_packing_line_expected);
                qty = itemView.findViewById(R.id.et_packing_line_qty);

                itemView.findViewById(R.id.btn_packing_line_minus).setOnClickListener(v -> changeQty(-1));
                itemView.findViewById(R.id.btn_packing_line_plus).setOnClickListener(v -> changeQty(1));
                // Deleting is ignored in outbound mode, so order lines cannot be removed. They can
                // only be reduced to 0, and save skips such lines.
                itemView.findViewById(R.id.btn_packing_line_delete).setOnClickListener(v -> {
                    int position = getBindingAdapterPosition();
                    if (position == RecyclerView.NO_POSITION || outboundMode) {
                        return;
                    }
                    lines.remove(position);
                    notifyItemRemoved(position);
                    updateSummary();
                });
                qty.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (binding) {
                            return;
                        }
                        // A stale or unbound holder has no position, so the edit is dropped.
                        int position = getBindingAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Accepts any parsed value of zero or more, without the expectedQty cap;
                        // verifyOutboundComplete enforces that cap at save time. Only the summary
                        // is refreshed, not the row, so the field being typed in is not rebound.
                        // Negative or unparsable text leaves qty unchanged.
                        try {
                            double value = Double.parseDouble(s.toString());
                            if (value >= 0) {
                                lines.get(position).qty = value;
                                updateSummary();
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                });
            }

            void bind(PackingLine line) {
                binding = true;
                name.setText(safe(line.item.getName()));
                // The code column shows the first non-empty value among item code, barcode and QR
                // code.
                String codeText = firstNonEmpty(line.item.getItemCode(), line.item.getBarcode(), line.item.getQrCode());
                code.setText(TextUtils.isEmpty(codeText) ? "未设置物料编码" : codeText);
                qty.setText(formatQty(line.qty));
                expected.setVisibility(outboundMode ? View.VISIBLE : View.GONE);
                if (outboundMode) {
                    expected.setText("出库单数量：" + formatQty(line.expectedQty)
                            + "    已装：" + formatQty(line.qty));
                }
                itemView.findViewById(R.id.btn_packing_line_delete)
                        .setVisibility(outboundMode ? View.GONE : View.VISIBLE);
                binding = false;
            }

            private void changeQty(double delta) {
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                PackingLine line = lines.get(position);
                // Free mode floors the minus button at MIN_POSITIVE_QTY instead of 0, so a free
                // line can never be stepped down to zero and must be deleted to drop it: 1 - 1
                // gives 0.001, shown as "0.001". Outbound mode floors at 0 and refuses any increase
                // above expectedQty.
                double next = Math.max(outboundMode ? 0 : MIN_POSITIVE_QTY, line.qty + delta);
                if (outboundMode && delta > 0 && next > line.expectedQty) {
                    Toast.makeText(PackingActivity.this, "该物料装箱数量不能超过出库单数量", Toast.LENGTH_SHORT).show();
                    return;
                }
                line.qty = next;
                // Rebinding the row refreshes both the quantity field and the packed label. The
                // binding flag keeps the watcher from echoing the new text back into the line.
                notifyItemChanged(position);
                updateSummary();
            }
        }
    }
}
