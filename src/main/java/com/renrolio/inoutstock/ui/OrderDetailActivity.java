/*
 * Shows one inventory order: it builds a summary from the local lines that IORepo returns and
 * binds the header rows, images, FIFO batch text and line list. In online mode it also fetches the
 * server detail on a background thread and rebinds through bindOrderState. currentSummary,
 * currentLines and currentFifoDetails are shared by the options menu, the workflow calls and
 * receipt printing. onCreate seeds them and bindOrderState replaces them on each later bind.
 * Workflow menu items are shown from the summary's quantities, server actions, current step and
 * permissions; a successful workflow post reloads the remote detail, which refreshes the menu.
 */
package com.renrolio.inoutstock.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.print.ReceiptBitmapFactory;
import com.renrolio.inoutstock.core.print.ReceiptTemplatePrefs;
import com.renrolio.inoutstock.data.model.ImageRef;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.InventoryOrderSummary;
import com.renrolio.inoutstock.data.repo.IORepo;
import com.renrolio.inoutstock.sync.RolePermissions;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.ReceiptTemplateService;
import com.renrolio.inoutstock.sync.net.WmsApi;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.adapter.HistoryAdapter;
import com.renrolio.inoutstock.utils.RemoteImageLoader;
import com.renrolio.library.util.BitmapUtil;
import com.renrolio.printerlibrary.print.PrintManager;
import com.xuexiang.xutil.tip.ToastUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;

/**
 * Network calls run on plain threads and hand results back with runOnUiThread; view and state
 * changes happen only inside those posted blocks.
 */
public class OrderDetailActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate. A caller gives a server id, an order number or a local
     * fallback line id; the display order number and type label extras override whatever summary
     * is loaded, local or remote.
     */
    public static final String EXTRA_FALLBACK_IO_ID = "extra_fallback_io_id";
    public static final String EXTRA_ORDER_NO = "extra_order_no";
    public static final String EXTRA_SERVER_ORDER_ID = "extra_server_order_id";
    public static final String EXTRA_DISPLAY_ORDER_NO = "extra_display_order_no";
    public static final String EXTRA_ORDER_TYPE_LABEL = "extra_order_type_label";

    /**
     * Formats the header creation time and is passed to the receipt renderer; every use shown runs
     * on the UI thread.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * This same list instance is handed to OrderImageAdapter, so bindImages clears and refills it
     * in place rather than reassigning it.
     */
    private final List<ImageRef> imageData = new ArrayList<>();
    /**
     * Filled from each remote detail; bindImages only uses these URLs when no local image for the
     * order is usable.
     */
    private final List<String> remoteImageUrls = new ArrayList<>();
    /**
     * Cleared and refilled by bindOrderState; printReceipt reads it, so the receipt matches the
     * last bound state.
     */
    private final List<String> currentFifoDetails = new ArrayList<>();

    private OrderImageAdapter imageAdapter;
    private HistoryAdapter lineAdapter;
    private InventoryOrderSummary currentSummary;
    /**
     * Drives the visibility of the serial details menu item; it only becomes true after an online
     * probe finds at least one record.
     */
    private boolean hasSerialDetails;
    /**
     * The server order id that the last serial probe was started for. It stops repeated binds of
     * the same order from querying again and lets late replies for another id be dropped; -1 never
     * matches a real id because only ids above 0 are probed.
     */
    private long serialDetailsOrderId = -1L;
    private List<InventoryIO> currentLines = new ArrayList<>();
    /**
     * Set once from the local lines; images always come from these, even after a remote rebind
     * replaces currentLines.
     */
    private List<InventoryIO> localLinesForImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Runs asynchronously; receipt printing later reads whatever ReceiptTemplatePrefs.load
        // returns at that moment.
        ReceiptTemplateService.refreshAsync(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Same effect as the android.R.id.home branch in onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView recyclerImages = findViewById(R.id.recycler_images);
        recyclerImages.setLayoutManager(new GridLayoutManager(this, 4));
        imageAdapter = new OrderImageAdapter(imageData);
        recyclerImages.setAdapter(imageAdapter);

        // Missing extras fall back to 0 for the server id and -1 for the fallback id; later checks
        // treat only a server id above 0 as usable.
        long serverOrderId = getIntent().getLongExtra(EXTRA_SERVER_ORDER_ID, 0L);
        String orderNo = getIntent().getStringExtra(EXTRA_ORDER_NO);
        long fallbackId = getIntent().getLongExtra(EXTRA_FALLBACK_IO_ID, -1L);
        String displayOrderNo = getIntent().getStringExtra(EXTRA_DISPLAY_ORDER_NO);
        String typeLabel = getIntent().getStringExtra(EXTRA_ORDER_TYPE_LABEL);

        List<InventoryIO> lines = IORepo.listByOrderRef(orderNo, fallbackId);
        boolean hasLocalOrder = lines != null && !lines.isEmpty();
        // Close only when nothing is stored locally and nothing can be fetched. Examples: offline
        // with no local lines, or online with server id 0 and an empty order number.
        if (!hasLocalOrder && !(WmsOnlineService.isOnlineMode(this)
                && (serverOrderId > 0L || !TextUtils.isEmpty(orderNo)))) {
            ToastUtils.toast(getString(R.string.order_detail_not_found));
            finish();
            return;
        }
        localLinesForImages = lines == null ? new ArrayList<>() : new ArrayList<>(lines);

        // With no local lines an empty summary is bound first as a placeholder, and the remote
        // load below replaces it.
        InventoryOrderSummary summary = hasLocalOrder
                ? IORepo.summarizeOrder(lines, orderNo, fallbackId)
                : new InventoryOrderSummary();
        if (!TextUtils.isEmpty(displayOrderNo)) {
            summary.setDisplayOrderNo(displayOrderNo);
        }
        if (!TextUtils.isEmpty(typeLabel)) {
            summary.setTypeLabel(typeLabel);
        }
        currentSummary = summary;
        currentLines = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        // The first bind uses local data with fromRemote false, so tapping a line opens its local
        // history detail.
        bindOrderState(summary, currentLines, extractFifoDetails(currentLines), false);

        // Uses the same condition as the guard above, so the server detail also overwrites a
        // locally found order whenever online mode is on.
        if (WmsOnlineService.isOnlineMode(this) && (serverOrderId > 0L || !TextUtils.isEmpty(orderNo))) {
            loadRemoteDetail(serverOrderId, orderNo, displayOrderNo, typeLabel);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-evaluated after every invalidateOptionsMenu, which bindOrderState and the serial
        // probe trigger once state changes.
        boolean hasIn = currentSummary != null && currentSummary.getTotalInQty() > 0;
        boolean hasOut = currentSummary != null && currentSummary.getTotalOutQty() > 0;
        boolean onlineOrder = currentSummary != null && WmsOnlineService.isOnlineMode(this);
        // The status items appear only when the server reports at least one of these six actions
        // for the order.
        boolean workflowEnabled = onlineOrder && (hasAction("start")
                || hasAction("reserve")
                || hasAction("release")
                || hasAction("task")
                || hasAction("pack")
                || hasAction("confirm"));
        int[] inIds = new int[]{
                R.id.action_inbound_status,
                R.id.action_inbound_start,
                R.id.action_inbound_receive,
                R.id.action_inbound_qc,
                R.id.action_inbound_putaway,
                R.id.action_inbound_confirm
        };
        int[] outIds = new int[]{
                R.id.action_outbound_status,
                R.id.action_outbound_start,
                R.id.action_outbound_reserve,
                R.id.action_outbound_release,
                R.id.action_outbound_pick,
                R.id.action_outbound_review,
                R.id.action_outbound_ship,
                R.id.action_outbound_pack,
                R.id.action_outbound_confirm
        };
        // Every workflow item is hidden first and then shown only if its rule holds below. Items
        // outside these arrays, such as print, keep the visibility set in the menu resource.
        for (int id : inIds) {
            setMenuVisible(menu, id, false);
        }
        for (int id : outIds) {
            setMenuVisible(menu, id, false);
        }

        setMenuVisible(menu, R.id.action_inbound_status, onlineOrder && hasIn && workflowEnabled
                && SyncPrefs.hasAnyPermission(this, "inbound.view"));
        // Each item needs an online order, a positive quantity in its direction, the matching
        // server action and a permission. Task items also need the current step, e.g. out qty 5,
        // actions [task], step "PICK" shows only pick, plus status if outbound.view is held.
        setMenuVisible(menu, R.id.action_inbound_start, onlineOrder && hasIn
                && hasAction("start") && SyncPrefs.hasAnyPermission(this, "inbound.start"));
        setMenuVisible(menu, R.id.action_inbound_receive, onlineOrder && hasIn
                && hasAction("task") && isCurrentStep("RECEIVE")
                && SyncPrefs.hasAnyPermission(this, "inbound.receive"));
        setMenuVisible(menu, R.id.action_inbound_qc, onlineOrder && hasIn
                && hasAction("task") && isCurrentStep("QC")
                && SyncPrefs.hasAnyPermission(this, "inbound.qc"));
        setMenuVisible(menu, R.id.action_inbound_putaway, onlineOrder && hasIn
                && hasAction("task") && isCurrentStep("PUTAWAY")
                && SyncPrefs.hasAnyPermission(this, "inbound.putaway"));
        setMenuVisible(menu, R.id.action_inbound_confirm, onlineOrder && hasIn
                && hasAction("confirm") && SyncPrefs.hasAnyPermission(this, "inbound.confirm"));

        setMenuVisible(menu, R.id.action_outbound_status, onlineOrder && hasOut && workflowEnabled
                && SyncPrefs.hasAnyPermission(this, "outbound.view"));
        setMenuVisible(menu, R.id.action_outbound_start, onlineOrder && hasOut
                && hasAction("start") && SyncPrefs.hasAnyPermission(this, "outbound.start"));
        setMenuVisible(menu, R.id.action_outbound_reserve, onlineOrder && hasOut
                && hasAction("reserve") && SyncPrefs.hasAnyPermission(this, "outbound.reserve"));
        // Release is gated by the reserve permission, not a permission of its own.
        setMenuVisible(menu, R.id.action_outbound_release, onlineOrder && hasOut
                && hasAction("release") && SyncPrefs.hasAnyPermission(this, "outbound.reserve"));
        setMenuVisible(menu, R.id.action_outbound_pick, onlineOrder && hasOut
                && hasAction("task") && isCurrentStep("PICK")
                && SyncPrefs.hasAnyPermission(this, "outbound.pick"));
        setMenuVisible(menu, R.id.action_outbound_review, onlineOrder && hasOut
                && hasAction("task") && isCurrentStep("REVIEW")
                && SyncPrefs.hasAnyPermission(this, "outbound.review"));
        setMenuVisible(menu, R.id.action_outbound_ship, onlineOrder && hasOut
                && hasAction("task") && isCurrentStep("SHIP")
                && SyncPrefs.hasAnyPermission(this, "outbound.ship"));
        // Packing uses the packing.manage permission instead of an outbound one.
        setMenuVisible(menu, R.id.action_outbound_pack, onlineOrder && hasOut
                && hasAction("pack") && SyncPrefs.hasAnyPermission(this, "packing.manage"));
        setMenuVisible(menu, R.id.action_outbound_confirm, onlineOrder && hasOut
                && hasAction("confirm") && SyncPrefs.hasAnyPermission(this, "outbound.confirm"));
        // Not tied to onlineOrder here, but refreshSerialDetailAvailability only sets the flag
        // after an online query.
        setMenuVisible(menu, R.id.action_serial_details, hasSerialDetails);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Case-insensitive match against the server-supplied action list of the current summary; a
     * null summary or empty action gives false.
     */
    private boolean hasAction(String action) {
        if (currentSummary == null || TextUtils.isEmpty(action)) {
            return false;
        }
        List<String> actions = currentSummary.getAvailableActions();
        for (String item : actions) {
            if (action.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive; a null current step on the summary never matches.
     */
    private boolean isCurrentStep(String step) {
        return currentSummary != null
                && step != null
                && step.equalsIgnoreCase(currentSummary.getCurrentStep());
    }

    /**
     * An id missing from the inflated menu is ignored instead of failing.
     */
    private static void setMenuVisible(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_print) {
            printReceipt();
            return true;
        }
        if (id == R.id.action_serial_details) {
            openSerialDetails();
            return true;
        }
        // Outbound pick, review and ship share the complete-task endpoint and differ only by
        // taskType. Inbound receive and putaway share complete-by-type, and QC first asks for a
        // quality result.
        if (id == R.id.action_outbound_status) {
            loadOutboundWorkflowStatus();
            return true;
        }
        if (id == R.id.action_outbound_start) {
            runOutboundWorkflow("start", null);
            return true;
        }
        if (id == R.id.action_outbound_reserve) {
            runOutboundWorkflow("reserve", null);
            return true;
        }
        if (id == R.id.action_outbound_release) {
            runOutboundWorkflow("release", null);
            return true;
        }
        if (id == R.id.action_outbound_pick) {
            runOutboundWorkflow("complete-task", "PICK");
            return true;
        }
        if (id == R.id.action_outbound_review) {
            runOutboundWorkflow("complete-task", "REVIEW");
            return true;
        }
        if (id == R.id.action_outbound_ship) {
            runOutboundWorkflow("complete-task", "SHIP");
            return true;
        }
        // Passes the server order id and display order number to PackingActivity under its own
        // extra keys.
        if (id == R.id.action_outbound_pack) {
            Intent intent = new Intent(this, PackingActivity.class);
            intent.putExtra("extra_outbound_order_id",
                    currentSummary.getServerId());
            intent.putExtra("extra_outbound_order_no",
                    currentSummary.getDisplayOrderNo());
            startActivity(intent);
            return true;
        }
        // Both directions post to the same io-order confirm endpoint; the flag only selects the
        // checks and the success text.
        if (id == R.id.action_outbound_confirm) {
            confirmOrder(false);
            return true;
        }
        if (id == R.id.action_inbound_status) {
            loadInboundWorkflowStatus();
            return true;
        }
        if (id == R.id.action_inbound_start) {
            runInboundWorkflow("start", null);
            return true;
        }
        if (id == R.id.action_inbound_receive) {
            runInboundWorkflow("complete-by-type", "RECEIVE");
            return true;
        }
        if (id == R.id.action_inbound_qc) {
            chooseInboundQualityResult();
            return true;
        }
        if (id == R.id.action_inbound_putaway) {
            runInboundWorkflow("complete-by-type", "PUTAWAY");
            return true;
        }
        if (id == R.id.action_inbound_confirm) {
            confirmOrder(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The order id is read on the UI thread before the worker starts. Reservation rows get a fixed
     * label and task rows are named from their taskType. If no rows come back, a fixed note is
     * shown instead of an empty dialog.
     */
    private void loadOutboundWorkflowStatus() {
        if (!requireOnlineOrder(false)) {
            return;
        }
        long orderId = currentSummary.getServerId();
        new Thread(() -> {
            try {
                JsonObject data = requireApiData(WmsApi.get(this).getRaw(
                        "/pda/outbound-workflow/status?id=" + orderId));
                StringBuilder message = new StringBuilder();
                appendWorkflowRows(message, data, "reservations", "预留", null);
                appendWorkflowRows(message, data, "tasks", null, "taskType");
                if (message.length() == 0) {
                    message.append("当前仓库未配置额外出库步骤");
                }
                showWorkflowDialog("出库进度", message.toString());
            } catch (Exception e) {
                runOnUiThread(() -> ToastUtils.toast("查询出库进度失败：" + safeMessage(e)));
            }
        }).start();
    }

    private void runOutboundWorkflow(String action, String taskType) {
        if (!requireOnlineOrder(false)) {
            return;
        }
        runWorkflow("/pda/outbound-workflow/" + action, taskType, null, "出库作业已完成");
    }

    /**
     * Same flow as the outbound status, but lists task rows only, since the inbound status has no
     * reservations section here.
     */
    private void loadInboundWorkflowStatus() {
        if (!requireOnlineOrder(true)) {
            return;
        }
        long orderId = currentSummary.getServerId();
        new Thread(() -> {
            try {
                JsonObject data = requireApiData(WmsApi.get(this).getRaw("/pda/inbound-workflow/status?id=" + orderId));
                StringBuilder message = new StringBuilder();
                appendWorkflowRows(message, data, "tasks", null, "taskType");
                if (message.length() == 0) {
                    message.append("当前仓库未配置额外入库步骤");
                }
                showWorkflowDialog("入库进度", message.toString());
            } catch (Exception e) {
                runOnUiThread(() -> ToastUtils.toast("查询入库进度失败：" + safeMessage(e)));
            }
        }).start();
    }

    /**
     * The labels and values arrays are parallel: the tapped index picks the value that is sent as
     * qualityResult with task type QC.
     */
    private void chooseInboundQualityResult() {
        if (!requireOnlineOrder(true)) {
            return;
        }
        String[] labels = new String[]{"放行", "冻结", "禁售"};
        String[] values = new String[]{"available", "frozen", "banned"};
        new AlertDialog.Builder(this)
                .setTitle("选择质检结果")
                .setItems(labels, (dialog, which) -> runWorkflow("/pda/inbound-workflow/complete-by-type",
                        "QC", values[which], "质检结果已保存"))
                .setNegativeButton("取消", null)
                .show();
    }

    private void runInboundWorkflow(String action, String taskType) {
        if (!requireOnlineOrder(true)) {
            return;
        }
        runWorkflow("/pda/inbound-workflow/" + action, taskType, null, "入库作业已完成");
    }

    /**
     * Uses the inbound or outbound checks of requireOnlineOrder, then posts the order id with no
     * task type.
     */
    private void confirmOrder(boolean inbound) {
        if (!requireOnlineOrder(inbound)) {
            return;
        }
        runWorkflow("/pda/io-order/confirm", null, null,
                inbound ? "入库单已确认" : "出库单已确认");
    }

    /**
     * Rejects a missing summary, an order with no quantity in the requested direction, or an order
     * with no server id, then rejects offline mode. Each case shows its own toast and returns
     * false.
     */
    private boolean requireOnlineOrder(boolean inbound) {
        if (currentSummary == null
                || (inbound ? currentSummary.getTotalInQty() <= 0
                : currentSummary.getTotalOutQty() <= 0)
                || currentSummary.getServerId() <= 0L) {
            ToastUtils.toast(inbound ? "仅在线入库单支持入库作业" : "仅在线出库单支持出库作业");
            return false;
        }
        if (!WmsOnlineService.isOnlineMode(this)) {
            ToastUtils.toast("仓库作业需要联网");
            return false;
        }
        return true;
    }

    /**
     * Body example: a QC "frozen" call sends {"id":42,"taskType":"QC","qualityResult":"frozen"};
     * empty task type or result keys are left out. requireApiData throws on a non-zero code, so
     * the success toast and reload only follow an accepted call.
     */
    private void runWorkflow(String path, String taskType, String qualityResult, String successText) {
        final long orderId = currentSummary.getServerId();
        new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("id", orderId);
                if (!TextUtils.isEmpty(taskType)) {
                    body.addProperty("taskType", taskType);
                }
                if (!TextUtils.isEmpty(qualityResult)) {
                    body.addProperty("qualityResult", qualityResult);
                }
                requireApiData(WmsApi.get(this).postRaw(path, body.toString()));
                runOnUiThread(() -> {
                    ToastUtils.toast(successText);
                    // The display order number is passed as the lookup order number too, and the
                    // type label is kept, so the reloaded summary keeps the same header text.
                    loadRemoteDetail(orderId, currentSummary.getDisplayOrderNo(),
                            currentSummary.getDisplayOrderNo(), currentSummary.getTypeLabel());
                });
            } catch (Exception e) {
                runOnUiThread(() -> ToastUtils.toast("仓库作业失败：" + safeMessage(e)));
            }
        }).start();
    }

    /**
     * Reads the {code,msg,data} envelope. A missing code counts as success, and a non-zero code
     * throws with msg or a fixed fallback text. Data that is absent or not an object yields an
     * empty object. Parse errors also propagate to the caller's catch.
     */
    private JsonObject requireApiData(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (root.has("code") && root.get("code").getAsInt() != 0) {
            throw new IllegalStateException(root.has("msg") && !root.get("msg").isJsonNull()
                    ? root.get("msg").getAsString() : "操作失败");
        }
        return root.has("data") && root.get("data").isJsonObject()
                ? root.getAsJsonObject("data") : new JsonObject();
    }

    /**
     * Adds one line per object row of the named array and skips non-object elements. A fixed name
     * wins; otherwise the nameKey value is translated, with a generic label if neither exists.
     * Example: {"taskType":"PICK","status":"pending","qty":3} gives pick label, pending label and
     * quantity 3.
     */
    private void appendWorkflowRows(StringBuilder message, JsonObject data,
            String arrayKey, @Nullable String fixedName, @Nullable String nameKey) {
        if (!data.has(arrayKey) || !data.get(arrayKey).isJsonArray()) {
            return;
        }
        for (JsonElement element : data.getAsJsonArray(arrayKey)) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject row = element.getAsJsonObject();
            String name = TextUtils.isEmpty(fixedName)
                    && nameKey != null && row.has(nameKey)
                    ? workflowTaskName(row.get(nameKey).getAsString())
                    : fixedName;
            String status = row.has("status")
                    ? workflowStatusName(row.get("status").getAsString()) : "-";
            if (TextUtils.isEmpty(name)) {
                name = "任务";
            }
            message.append(name).append("：").append(status);
            if (row.has("qty") && !row.get("qty").isJsonNull()) {
                message.append("，数量 ").append(row.get("qty").getAsString());
            }
            // Each row ends with a newline; showWorkflowDialog trims the final one.
            message.append('\n');
        }
    }

    /**
     * Unknown task types are returned unchanged so new server types still show as raw text.
     */
    private String workflowTaskName(String type) {
        if ("RECEIVE".equalsIgnoreCase(type)) return "收货";
        if ("QC".equalsIgnoreCase(type)) return "质检";
        if ("PUTAWAY".equalsIgnoreCase(type)) return "上架";
        if ("PICK".equalsIgnoreCase(type)) return "拣货";
        if ("REVIEW".equalsIgnoreCase(type)) return "复核";
        if ("PACK".equalsIgnoreCase(type)) return "装箱";
        if ("SHIP".equalsIgnoreCase(type)) return "发运";
        return type;
    }

    /**
     * Unknown statuses pass through unchanged.
     */
    private String workflowStatusName(String status) {
        if ("pending".equalsIgnoreCase(status)) return "待处理";
        if ("processing".equalsIgnoreCase(status)) return "处理中";
        if ("completed".equalsIgnoreCase(status)) return "已完成";
        if ("cancelled".equalsIgnoreCase(status)) return "已取消";
        return status;
    }

    /**
     * Called from worker threads: the message is trimmed there and only the dialog is built on the
     * UI thread.
     */
    private void showWorkflowDialog(String title, String message) {
        String safeMessage = message.trim();
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(safeMessage)
                .setPositiveButton("确定", null)
                .show());
    }

    /**
     * Fills the labelled header rows. bindRow shows "-" for empty values, and the batch row is
     * hidden and left unbound unless shouldShowSummaryBatch holds.
     */
    private void bindSummary(InventoryOrderSummary summary) {
        bindRow(R.id.row_order_no_wrap, getString(R.string.order_detail_label_order_no), safe(summary.getDisplayOrderNo()));
        bindRow(R.id.row_order_type_wrap, getString(R.string.order_detail_label_type), safe(summary.getTypeLabel()));
        bindRow(R.id.row_order_time_wrap, getString(R.string.order_detail_label_time),
                summary.getCreatedAt() > 0 ? sdf.format(new Date(summary.getCreatedAt())) : "");
        View batchRow = findViewById(R.id.row_order_batch_wrap);
        if (batchRow != null) {
            batchRow.setVisibility(shouldShowSummaryBatch(summary) ? View.VISIBLE : View.GONE);
        }
        if (shouldShowSummaryBatch(summary)) {
            bindRow(R.id.row_order_batch_wrap, getString(R.string.order_detail_label_batch), safe(summary.getBatchNo()));
        }
        bindRow(R.id.row_order_partner_wrap, getString(R.string.order_detail_label_partner), safe(summary.getPartnerName()));
        // Warehouse and shelf are joined with " / ", or whichever one is present is shown alone.
        bindRow(R.id.row_order_warehouse_wrap, getString(R.string.order_detail_label_warehouse),
                joinMiddle(safe(summary.getWarehouse()), safe(summary.getShelf()), " / "));
        bindRow(R.id.row_order_operator_wrap, getString(R.string.order_detail_label_operator), safe(summary.getOperator()));
        bindRow(R.id.row_order_qty_wrap, getString(R.string.order_detail_label_qty), buildQtyText(summary));
        bindRow(R.id.row_order_lines_wrap, getString(R.string.order_detail_label_lines),
                getString(R.string.order_detail_line_summary, summary.getLineCount(), summary.getItemCount()));
        TextView tvRemark = findViewById(R.id.tv_order_remark);
        View rowRemark = findViewById(R.id.row_remark);
        if (TextUtils.isEmpty(summary.getRemark())) {
            rowRemark.setVisibility(View.GONE);
        } else {
            rowRemark.setVisibility(View.VISIBLE);
            tvRemark.setText(summary.getRemark());
        }
    }

    /**
     * The direction comes from the quantities, or from the type label text when both are zero.
     * Each known direction needs its view permission; with neither known, the history permission
     * decides. Example: both quantities zero and a label naming both directions requires both
     * permissions.
     */
    private boolean canViewOrder(InventoryOrderSummary summary) {
        if (summary == null) {
            return RolePermissions.canViewIoHistory(this);
        }
        boolean hasIn = summary.getTotalInQty() > 0;
        boolean hasOut = summary.getTotalOutQty() > 0;
        String typeLabel = summary.getTypeLabel() == null ? "" : summary.getTypeLabel();
        if (!hasIn && !hasOut) {
            hasIn = typeLabel.contains("入库");
            hasOut = typeLabel.contains("出库");
        }
        if (hasIn && !SyncPrefs.hasAnyPermission(this, "inbound.view")) {
            return false;
        }
        if (hasOut && !SyncPrefs.hasAnyPermission(this, "outbound.view")) {
            return false;
        }
        return hasIn || hasOut || RolePermissions.canViewIoHistory(this);
    }

    /**
     * Every bind, local or remote, first checks permission, so a remote summary can still close
     * the screen.
     */
    private void bindOrderState(InventoryOrderSummary summary,
                                List<InventoryIO> lines,
                                List<String> fifoDetails,
                                boolean fromRemote) {
        if (!canViewOrder(summary)) {
            ToastUtils.toast("无权查看该单据");
            finish();
            return;
        }
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(TextUtils.isEmpty(summary.getTypeLabel())
                ? getString(R.string.order_detail_title)
                : summary.getTypeLabel() + getString(R.string.order_detail_suffix));
        currentSummary = summary;
        currentLines = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        // The menu rules read currentSummary, so they are re-run after it changes.
        invalidateOptionsMenu();
        currentFifoDetails.clear();
        if (fifoDetails != null) {
            currentFifoDetails.addAll(fifoDetails);
        }
        bindSummary(summary);
        // Images always come from the local lines plus remoteImageUrls, whatever lines are passed
        // in.
        bindImages(localLinesForImages);
        bindFifoDetails(currentFifoDetails);
        // Server lines are bound without the click into local history detail.
        bindLines(currentLines, !fromRemote);
        refreshSerialDetailAvailability(summary);
    }

    /**
     * Online orders are probed with a one-record page, and total above 0 enables the menu item.
     * Offline or id 0 clears the flag at once.
     */
    private void refreshSerialDetailAvailability(InventoryOrderSummary summary) {
        long orderId = summary == null ? 0L : summary.getServerId();
        if (orderId <= 0L || !WmsOnlineService.isOnlineMode(this)) {
            hasSerialDetails = false;
            invalidateOptionsMenu();
            return;
        }
        if (serialDetailsOrderId == orderId) {
            return;
        }
        serialDetailsOrderId = orderId;
        hasSerialDetails = false;
        invalidateOptionsMenu();
        new Thread(() -> {
            try {
                WmsOnlineService.SerialNumberDetailPage page = WmsOnlineService.fetchSerialNumberDetails(
                        this, 0L, orderId, "", "", 1, 1);
                runOnUiThread(() -> {
                    // Drops the reply if the screen is gone or another order id was probed since
                    // this one started.
                    if (isFinishing() || isDestroyed() || serialDetailsOrderId != orderId) {
                        return;
                    }
                    hasSerialDetails = page != null && page.total > 0L;
                    invalidateOptionsMenu();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || serialDetailsOrderId != orderId) {
                        return;
                    }
                    hasSerialDetails = false;
                    invalidateOptionsMenu();
                });
            }
        }).start();
    }

    private void openSerialDetails() {
        if (currentSummary == null || currentSummary.getServerId() <= 0L) {
            ToastUtils.toast(getString(R.string.serial_detail_empty));
            return;
        }
        Intent intent = new Intent(this, SerialNumberDetailActivity.class);
        intent.putExtra("extra_serial_detail_order_id", currentSummary.getServerId());
        intent.putExtra("extra_serial_detail_title", getString(R.string.serial_detail_title));
        startActivity(intent);
    }

    /**
     * Queries stored ImageRef rows (refType "2") for each local line, newest first. Rows are
     * deduplicated by normalized key so the newest copy wins, and the LinkedHashMap keeps the
     * first-seen order. Rows whose path cannot be used are skipped.
     */
    private void bindImages(List<InventoryIO> lines) {
        RecyclerView recyclerImages = findViewById(R.id.recycler_images);
        TextView tvImagesEmpty = findViewById(R.id.tv_images_empty);
        imageData.clear();
        LinkedHashMap<String, ImageRef> imageMap = new LinkedHashMap<>();
        if (lines != null) {
            for (InventoryIO io : lines) {
                List<ImageRef> refs = LitePal.where("refType=? AND refId=?", "2", String.valueOf(io.getId()))
                        .order("createdAt desc")
                        .find(ImageRef.class);
                for (ImageRef ref : refs) {
                    String key = normalizeLocalImageKey(ref == null ? "" : ref.getPath());
                    if (TextUtils.isEmpty(key) || !isLocalImageUsable(ref.getPath())) {
                        continue;
                    }
                    if (!imageMap.containsKey(key)) {
                        imageMap.put(key, ref);
                    }
                }
            }
        }
        // Remote URLs are used only when no local image survived, so local and server copies of
        // the same picture are not both shown.
        if (imageMap.isEmpty()) {
            for (String rawPath : remoteImageUrls) {
                if (TextUtils.isEmpty(rawPath) || imageMap.containsKey(rawPath)) {
                    continue;
                }
                ImageRef remote = new ImageRef();
                remote.setPath(rawPath);
                imageMap.put(rawPath, remote);
            }
        }
        imageData.addAll(imageMap.values());
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
        tvImagesEmpty.setVisibility(imageData.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerImages.setVisibility(imageData.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // Strips the numeric prefix from local copies so the same image is only listed once.
    private String normalizeLocalImageKey(String rawPath) {
        if (TextUtils.isEmpty(rawPath)) {
            return "";
        }
        File file = resolveLocalImageFile(rawPath);
        if (file == null) {
            return rawPath;
        }
        // Paths that do not resolve to a file keep their raw form as the key. Example:
        // "5_io_12_3.jpg" becomes "io_12_3.jpg", while names outside that pattern are unchanged.
        return file.getName().replaceFirst("^\\d+_(io_\\d+_\\d+\\.jpg)$", "$1");
    }

    /**
     * http, https and content URIs are accepted without any check; any other path must resolve to
     * an existing file.
     */
    private boolean isLocalImageUsable(String rawPath) {
        if (TextUtils.isEmpty(rawPath)) {
            return false;
        }
        if (rawPath.startsWith("http://")
                || rawPath.startsWith("https://")
                || rawPath.startsWith("content://")) {
            return true;
        }
        return resolveLocalImageFile(rawPath) != null;
    }

    /**
     * Handles three forms: a file URI; a path starting with "/" or "images/" taken relative to the
     * app's external files dir (e.g. "/images/a.jpg" becomes <externalFiles>/images/a.jpg); or any
     * other path as given. Returns null unless the result is an existing regular file.
     */
    private File resolveLocalImageFile(String rawPath) {
        if (TextUtils.isEmpty(rawPath)) {
            return null;
        }
        File file;
        if (rawPath.startsWith("file://")) {
            String path = Uri.parse(rawPath).getPath();
            file = TextUtils.isEmpty(path) ? null : new File(path);
        } else if (rawPath.startsWith("/") || rawPath.startsWith("images/")) {
            File externalRoot = getExternalFilesDir(null);
            String relative = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
            file = externalRoot == null ? null : new File(externalRoot, relative);
        } else {
            file = new File(rawPath);
        }
        return file == null || !file.exists() || !file.isFile() ? null : file;
    }

    /**
     * Hides the FIFO section when there is nothing to show; otherwise one detail per line.
     */
    private void bindFifoDetails(List<String> details) {
        View layoutFifo = findViewById(R.id.layout_fifo_section);
        TextView tvFifo = findViewById(R.id.tv_fifo_content);
        if (layoutFifo == null || tvFifo == null) {
            return;
        }
        if (details == null || details.isEmpty()) {
            layoutFifo.setVisibility(View.GONE);
            tvFifo.setText("");
            return;
        }
        layoutFifo.setVisibility(View.VISIBLE);
        tvFifo.setText(TextUtils.join("\n", details));
    }

    /**
     * The adapter is created on the first bind and fed with submit afterwards. The click listener
     * is set or cleared on every call, so a remote rebind removes the local click.
     */
    private void bindLines(List<InventoryIO> lines, boolean allowLocalOperation) {
        RecyclerView recycler = findViewById(R.id.recycler);
        if (recycler.getLayoutManager() == null) {
            recycler.setLayoutManager(new LinearLayoutManager(this));
        }
        if (lineAdapter == null) {
            lineAdapter = new HistoryAdapter(lines);
            recycler.setAdapter(lineAdapter);
        } else {
            lineAdapter.submit(lines);
        }
        if (allowLocalOperation) {
            lineAdapter.setOnItemClickListener((io, pos) -> {
                Intent detail = new Intent(this, HistoryDetailActivity.class);
                detail.putExtra("extra_io_id", io.getId());
                startActivity(detail);
            });
        } else {
            lineAdapter.setOnItemClickListener(null);
        }
    }

    /**
     * A missing row or child view is skipped; empty values show as "-".
     */
    private void bindRow(int rowId, String label, String value) {
        View row = findViewById(rowId);
        if (row == null) {
            return;
        }
        TextView tvLabel = row.findViewById(R.id.tv_label);
        TextView tvValue = row.findViewById(R.id.tv_value);
        if (tvLabel != null) {
            tvLabel.setText(label);
        }
        if (tvValue != null) {
            tvValue.setText(TextUtils.isEmpty(value) ? "-" : value);
        }
    }

    /**
     * Only positive totals appear, joined by " / ". Example: in 2.5 and out 1 gives the in text
     * with "2.5", then " / ", then the out text with "1"; both zero gives an empty string, which
     * bindRow shows as "-".
     */
    private String buildQtyText(InventoryOrderSummary summary) {
        StringBuilder builder = new StringBuilder();
        if (summary.getTotalInQty() > 0) {
            builder.append(getString(R.string.order_field_in, trim(summary.getTotalInQty())));
        }
        if (summary.getTotalOutQty() > 0) {
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            builder.append(getString(R.string.order_field_out, trim(summary.getTotalOutQty())));
        }
        return builder.toString();
    }

    private void loadRemoteDetail(long serverOrderId,
                                  @Nullable String orderNo,
                                  @Nullable String displayOrderNo,
                                  @Nullable String typeLabel) {
        // On success the display extras again override the server summary before the rebind. A
        // failure closes the screen only when no lines were shown; otherwise the current view
        // stays without notice.
        new Thread(() -> {
            try {
                WmsOnlineService.OnlineOrderDetail remote =
                        WmsOnlineService.fetchIoOrderDetail(this, serverOrderId, orderNo);
                InventoryOrderSummary remoteSummary = remote.summary == null
                        ? new InventoryOrderSummary()
                        : remote.summary;
                if (!TextUtils.isEmpty(displayOrderNo)) {
                    remoteSummary.setDisplayOrderNo(displayOrderNo);
                }
                if (!TextUtils.isEmpty(typeLabel)) {
                    remoteSummary.setTypeLabel(typeLabel);
                }
                runOnUiThread(() -> {
                    // The reply can arrive after the activity is closed, so binding stops then.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    remoteImageUrls.clear();
                    remoteImageUrls.addAll(remote.imageUrls);
                    bindOrderState(remoteSummary, remote.lines, remote.fifoDetails, true);
                });
            } catch (Exception e) {
                if (currentLines == null || currentLines.isEmpty()) {
                    runOnUiThread(() -> {
                        ToastUtils.toast(getString(R.string.order_detail_not_found));
                        finish();
                    });
                }
            }
        }).start();
    }

    /**
     * Renders and sends on the UI thread. Blank margins are removed from the bitmap first, and the
     * "sent" toast only means printImage returned without throwing.
     */
    private void printReceipt() {
        try {
            Bitmap bitmap = BitmapUtil.removeBlankSpace(buildReceiptBitmap());
            PrintManager.get().printImage(bitmap, false, 0);
            ToastUtils.toast(getString(R.string.order_detail_print_sent));
        } catch (Exception e) {
            ToastUtils.toast(getString(R.string.order_detail_print_failed, safeMessage(e)));
        }
    }

    /**
     * Uses the current bound state and loads the template again on every print.
     */
    private Bitmap buildReceiptBitmap() {
        return ReceiptBitmapFactory.renderOrder(currentSummary, currentLines, currentFifoDetails,
                sdf, ReceiptTemplatePrefs.load(this));
    }

    /**
     * A batch number counts only when it is non-blank after trimming and the order has a positive
     * quantity in either direction.
     */
    private boolean shouldShowSummaryBatch(@Nullable InventoryOrderSummary summary) {
        return summary != null
                && !TextUtils.isEmpty(safe(summary.getBatchNo()))
                && (summary.getTotalInQty() > 0 || summary.getTotalOutQty() > 0);
    }

    /**
     * y is the top of the text line. With top -20, bottom 5, y 100 and gap 4, the baseline is 120
     * and the next y returned is 129.
     */
    private int drawText(Canvas canvas, String text, int x, int y, Paint paint, int lineGap) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int baseline = (int) (y - metrics.top);
        canvas.drawText(text, x, baseline, paint);
        return (int) (baseline + metrics.bottom + lineGap);
    }

    /**
     * Draws a light grey 1px line inset by margin on both sides and returns the y 14px below it
     * for the next element.
     */
    private int drawDivider(Canvas canvas, int width, int margin, int cursorY) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFBBBBBB);
        paint.setStrokeWidth(1.0f);
        canvas.drawLine(margin, cursorY, width - margin, cursorY, paint);
        return cursorY + 14;
    }

    /**
     * Empty parts are dropped so no stray separator appears; both empty gives "".
     */
    private String joinMiddle(String left, String right, String separator) {
        if (TextUtils.isEmpty(left) && TextUtils.isEmpty(right)) {
            return "";
        }
        if (TextUtils.isEmpty(left)) {
            return right;
        }
        if (TextUtils.isEmpty(right)) {
            return left;
        }
        return left + separator + right;
    }

    /**
     * Rounds half-up to three decimals and strips trailing zeros: 2.50 becomes "2.5", 1.23456
     * becomes "1.235" and 3.0 becomes "3". toPlainString keeps 10 from printing as "1E+1".
     */
    private String trim(double value) {
        BigDecimal decimal = BigDecimal.valueOf(value);
        decimal = decimal.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
        return decimal.toPlainString();
    }

    /**
     * Null becomes "" and other values are trimmed, so blank strings count as empty in the
     * TextUtils checks.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private String safeMessage(@Nullable Exception e) {
        return e == null || TextUtils.isEmpty(e.getMessage()) ? "-" : e.getMessage();
    }

    /**
     * Reads the "fifoBatches" array from each line's extension JSON. Each batch becomes "batchNo /
     * shelf xqty" with missing parts left out, e.g. "B1 / A-01 x2". A line reads as "name -> B1 /
     * A-01 x2, B2 x1". Lines with malformed JSON are skipped silently.
     */
    private List<String> extractFifoDetails(List<InventoryIO> lines) {
        List<String> details = new ArrayList<>();
        if (lines == null) {
            return details;
        }
        for (InventoryIO io : lines) {
            if (TextUtils.isEmpty(io.getExtJson())) {
                continue;
            }
            try {
                JsonObject ext = JsonParser.parseString(io.getExtJson()).getAsJsonObject();
                if (!ext.has("fifoBatches") || !ext.get("fifoBatches").isJsonArray()) {
                    continue;
                }
                JsonArray arr = ext.getAsJsonArray("fifoBatches");
                List<String> parts = new ArrayList<>();
                for (JsonElement el : arr) {
                    if (el == null || !el.isJsonObject()) {
                        continue;
                    }
                    JsonObject batch = el.getAsJsonObject();
                    String batchNo = batch.has("batchNo") && !batch.get("batchNo").isJsonNull()
                            ? batch.get("batchNo").getAsString() : "";
                    String shelf = batch.has("shelf") && !batch.get("shelf").isJsonNull()
                            ? batch.get("shelf").getAsString() : "";
                    double qty = batch.has("qty") && !batch.get("qty").isJsonNull()
                            ? batch.get("qty").getAsDouble() : 0d;
                    StringBuilder part = new StringBuilder();
                    if (!TextUtils.isEmpty(batchNo)) {
                        part.append(batchNo);
                    }
                    if (!TextUtils.isEmpty(shelf)) {
                        if (part.length() > 0) {
                            part.append(" / ");
                        }
                        part.append(shelf);
                    }
                    // A zero or missing quantity is left out; a quantity alone prints with no " x"
                    // prefix.
                    if (qty > 0) {
                        if (part.length() > 0) {
                            part.append(" x");
                        }
                        part.append(trim(qty));
                    }
                    if (part.length() > 0) {
                        parts.add(part.toString());
                    }
                }
                if (!parts.isEmpty()) {
                    details.add(safe(io.getItemName()) + " -> " + TextUtils.join(", ", parts));
                }
            } catch (Exception ignored) {
            }
        }
        return details;
    }

    /**
     * Square thumbnails over the activity's imageData list; it holds no copy, so changes made by
     * bindImages show after notifyDataSetChanged.
     */
    private static class OrderImageAdapter extends RecyclerView.Adapter<OrderImageAdapter.VH> {
        private final List<ImageRef> data;

        OrderImageAdapter(List<ImageRef> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            // 72dp cells with a 4dp margin, converted to pixels with the screen density.
            int size = (int) (parent.getResources().getDisplayMetrics().density * 72);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
            int margin = (int) (parent.getResources().getDisplayMetrics().density * 4);
            params.setMargins(margin, margin, margin, margin);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundResource(android.R.drawable.picture_frame);
            return new VH(imageView);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            ImageRef ref = data.get(position);
            ImageView imageView = (ImageView) holder.itemView;
            // A null entry loads an empty path; tapping opens a preview only for non-null entries.
            RemoteImageLoader.load(imageView, ref == null ? "" : ref.getPath());
            imageView.setOnClickListener(v -> {
                if (ref != null) {
                    RemoteImageLoader.showPreview(v.getContext(), ref.getPath());
                }
            });
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        static class VH extends RecyclerView.ViewHolder {
            VH(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
