/*
 * Shows a warehouse work list for online sessions, split into inbound tasks, outbound tasks and
 * outbound waves, with each tab shown only when the user's permissions allow it. switchMode sets
 * the current mode and calls loadRows. loadRows fetches JSON on a background thread, checks the
 * response envelope in requireData, turns the items into OperationRow values in parseRows, and
 * hands them to the adapter on the UI thread. One loading flag is shared by the list load, wave
 * release, wave creation and the draft-order lookup, so only one request runs at a time. Tapping a
 * task row opens WarehouseTaskActivity, tapping a draft wave offers to release it, and the
 * create-wave button lists draft outbound orders from one warehouse to put into a new wave.
 */
package com.renrolio.inoutstock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WarehouseOperationsActivity extends AppCompatActivity {

    /**
     * The mode picks the endpoint, the response shape parseRows expects, and which tab is
     * highlighted.
     */
    private enum Mode { INBOUND, OUTBOUND, WAVE }

    private TextView inboundTab;
    private TextView outboundTab;
    private TextView waveTab;
    private Button createWaveButton;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Null until the first switchMode call; loadRows and onResume do nothing while it is null.
     */
    private Mode mode;
    /**
     * Busy flag that is only read and written on the UI thread. It is set before a worker thread
     * starts and cleared by the runnable that worker posts from its finally block.
     */
    private boolean loading;

    /**
     * The adapter holds this same list. Its contents are replaced only on the UI thread, and then
     * notifyDataSetChanged is called.
     */
    private final List<OperationRow> rows = new ArrayList<>();
    private final OperationAdapter adapter = new OperationAdapter(rows, this::openRow);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a remote session the activity closes before the layout is set, so every view
        // field stays null.
        if (!SyncPrefs.hasRemoteSession(this)) {
            Toast.makeText(this, "仓库作业中心仅支持在线模式", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_warehouse_operations);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        inboundTab = findViewById(R.id.tab_inbound);
        outboundTab = findViewById(R.id.tab_outbound);
        waveTab = findViewById(R.id.tab_wave);
        createWaveButton = findViewById(R.id.btn_create_wave);
        emptyView = findViewById(R.id.empty_view);
        refreshLayout = findViewById(R.id.swipe_refresh);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // The inbound tab needs the view permission plus at least one action. For example,
        // inbound.view with only inbound.qc shows the tab, while inbound.view alone hides it.
        boolean canInbound = has("inbound.view") && hasAny("inbound.receive", "inbound.qc", "inbound.putaway");
        boolean canOutbound = has("outbound.view") && hasAny("outbound.pick", "outbound.review", "outbound.ship");
        // Both permissions go to has together, so the wave tab needs outbound.view and
        // outbound.wave.
        boolean canWave = has("outbound.view", "outbound.wave");
        inboundTab.setVisibility(canInbound ? View.VISIBLE : View.GONE);
        outboundTab.setVisibility(canOutbound ? View.VISIBLE : View.GONE);
        waveTab.setVisibility(canWave ? View.VISIBLE : View.GONE);

        inboundTab.setOnClickListener(v -> switchMode(Mode.INBOUND));
        outboundTab.setOnClickListener(v -> switchMode(Mode.OUTBOUND));
        waveTab.setOnClickListener(v -> switchMode(Mode.WAVE));
        createWaveButton.setOnClickListener(v -> loadDraftOrdersForWave());
        refreshLayout.setOnRefreshListener(this::loadRows);

        // Picks the first allowed tab in the order inbound, outbound, wave, which also starts the
        // first load.
        if (canInbound) switchMode(Mode.INBOUND);
        else if (canOutbound) switchMode(Mode.OUTBOUND);
        else if (canWave) switchMode(Mode.WAVE);
        else {
            Toast.makeText(this, "当前角色没有仓库作业权限", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private boolean has(String... permissions) { return SyncPrefs.hasAllPermissions(this, permissions); }
    private boolean hasAny(String... permissions) { return SyncPrefs.hasAnyPermission(this, permissions); }

    private void switchMode(Mode nextMode) {
        mode = nextMode;
        updateTab(inboundTab, nextMode == Mode.INBOUND);
        updateTab(outboundTab, nextMode == Mode.OUTBOUND);
        updateTab(waveTab, nextMode == Mode.WAVE);
        // canWave already requires outbound.wave, so on the wave tab this check passes whenever
        // the tab is visible.
        createWaveButton.setVisibility(nextMode == Mode.WAVE && has("outbound.wave") ? View.VISIBLE : View.GONE);
        loadRows();
    }

    private void updateTab(TextView tab, boolean active) {
        // Hidden tabs are skipped, so their look never changes.
        if (tab.getVisibility() != View.VISIBLE) return;
        tab.setSelected(active);
        tab.setTextColor(active ? 0xFFFFFFFF : getColor(R.color.wms_text_primary));
        tab.setBackgroundResource(active ? R.drawable.wms_bg_button_primary : android.R.color.transparent);
    }

    private void loadRows() {
        // A refresh or tab switch that arrives during a request is dropped here and the swipe
        // spinner is stopped. A tab switch is still honoured, because the finally runnable reloads
        // whenever mode has changed.
        if (loading || mode == null) {
            refreshLayout.setRefreshing(false);
            return;
        }
        loading = true;
        refreshLayout.setRefreshing(true);
        // Captures the tab this request belongs to, so the parsing and the UI update stay tied to
        // it even if mode changes.
        Mode requestMode = mode;
        new Thread(() -> {
            try {
                String json;
                if (requestMode == Mode.INBOUND) {
                    json = WmsApi.get(this).getRaw("/pda/inbound-workflow/tasks");
                } else if (requestMode == Mode.OUTBOUND) {
                    json = WmsApi.get(this).getRaw("/pda/outbound-workflow/tasks");
                } else {
                    // Waves come from a fixed first page of 100, so any further waves are not
                    // listed.
                    json = WmsApi.get(this).postRaw("/pda/outbound-workflow/waves", "{\"page\":1,\"pageSize\":100}");
                }
                List<OperationRow> loadedRows = parseRows(json, requestMode);
                runOnUiThread(() -> {
                    // Results for a tab the user has already left are thrown away. The finally
                    // runnable then loads the new tab.
                    if (mode != requestMode) return;
                    rows.clear();
                    rows.addAll(loadedRows);
                    adapter.notifyDataSetChanged();
                    emptyView.setText(requestMode == Mode.WAVE ? "暂无出库波次" : "暂无待办作业");
                    emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            } finally {
                // Posted even after success or failure, so loading is cleared only after the rows
                // or the error have been applied on the UI thread. A tab chosen meanwhile is loaded next.
                runOnUiThread(() -> {
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    if (mode != requestMode) loadRows();
                });
            }
        }).start();
    }

    /**
     * Inbound data is a bare array, while outbound and wave data is an object with an items array.
     * A missing or differently shaped payload gives an empty list. An item that is not an object
     * makes getAsJsonObject throw, and loadRows shows that as an error toast.
     */
    private List<OperationRow> parseRows(String raw, Mode mode) throws Exception {
        JsonElement data = requireData(raw);
        JsonArray array;
        if (mode == Mode.INBOUND) {
            array = data != null && data.isJsonArray() ? data.getAsJsonArray() : new JsonArray();
        } else {
            JsonObject object = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
            array = object.has("items") && object.get("items").isJsonArray() ? object.getAsJsonArray("items") : new JsonArray();
        }
        List<OperationRow> result = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            OperationRow row = new OperationRow();
            row.id = number(object, "id");
            row.wave = mode == Mode.WAVE;
            if (row.wave) {
                row.title = text(object, "waveNo", "未编号波次");
                row.subtitle = text(object, "warehouseName", "未指定仓库");
                row.status = waveStatus(text(object, "status", "draft"));
                // A missing orderCount is read as 0, which gives "出库单 0 张".
                row.meta = "出库单 " + number(object, "orderCount") + " 张";
                // Keeps the server's status string for openRow's draft check, while status holds
                // the display label. A missing status counts as draft in both.
                row.rawStatus = text(object, "status", "draft");
            } else {
                row.orderId = number(object, "orderId");
                row.orderNo = text(object, "orderNo", "");
                // Falls back to the order id, so an empty orderNo with orderId 42 becomes "单据
                // #42".
                row.title = TextUtils.isEmpty(row.orderNo) ? "单据 #" + row.orderId : row.orderNo;
                String warehouse = text(object, "warehouseName", "");
                row.subtitle = TextUtils.isEmpty(warehouse) ? "仓库 #" + number(object, "warehouseId") : warehouse;
                row.taskType = text(object, "taskType", "");
                // A requireScan sent by the server wins. When it is absent, null or unreadable,
                // the task-type default from defaultRequireScan applies.
                row.requireScan = bool(object, "requireScan", defaultRequireScan(row.taskType, mode == Mode.INBOUND));
                row.requirePhoto = bool(object, "requirePhoto", false);
                row.photoCount = (int) number(object, "photoCount");
                row.status = taskLabel(row.taskType);
                row.meta = (mode == Mode.INBOUND ? "入库作业" : "出库作业") + " · " + taskRequirements(row);
                // Only outbound rows get true here; openRow sends the negation as extra_inbound.
                row.outbound = mode == Mode.OUTBOUND;
            }
            result.add(row);
        }
        return result;
    }

    private boolean defaultRequireScan(String taskType, boolean inbound) {
        // The check ignores case and treats null as empty. Inbound RECEIVE, QC and PUTAWAY need a
        // scan by default; outbound only PICK and REVIEW do. For example, outbound "ship" gives
        // false.
        String type = taskType == null ? "" : taskType.toUpperCase(Locale.ROOT);
        return inbound
                ? "RECEIVE".equals(type) || "QC".equals(type) || "PUTAWAY".equals(type)
                : "PICK".equals(type) || "REVIEW".equals(type);
    }

    private String taskRequirements(OperationRow row) {
        // The scan-plus-photo case is checked first. For a photo-only task the text depends on
        // photoCount: requirePhoto with photoCount 2 gives "图片已上传", and with 0 it gives "需上传图片".
        if (row.requireScan && row.requirePhoto) return "扫码并上传图片";
        if (row.requireScan) return "扫码核对";
        if (row.requirePhoto) return row.photoCount > 0 ? "图片已上传" : "需上传图片";
        return "直接确认";
    }

    private String taskLabel(String taskType) {
        String type = taskType == null ? "" : taskType.toUpperCase(Locale.ROOT);
        switch (type) {
            case "RECEIVE": return "收货";
            case "QC": return "质检";
            case "PUTAWAY": return "上架";
            case "PICK": return "拣货";
            case "REVIEW": return "复核";
            case "SHIP": return "发运";
            // Unknown types are shown in upper case as received, so "count" shows "COUNT". An
            // empty type shows the pending label.
            default: return TextUtils.isEmpty(type) ? "待处理" : type;
        }
    }

    private String waveStatus(String status) {
        // Any status other than released, including unknown ones, shows the draft label.
        return "released".equalsIgnoreCase(status) ? "已释放" : "草稿";
    }

    private void openRow(OperationRow row) {
        if (row.wave) {
            // Only draft waves can be released, and only with the wave permission. Every other
            // wave tap does nothing.
            if ("draft".equalsIgnoreCase(row.rawStatus) && has("outbound.wave")) {
                new AlertDialog.Builder(this)
                        .setTitle("释放波次")
                        .setMessage("释放后将按仓库策略为波次内出库单预留库存，是否继续？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认释放", (dialog, which) -> releaseWave(row.id))
                        .show();
            }
            return;
        }
        Intent intent = new Intent(this, WarehouseTaskActivity.class);
        // The extras carry the row as loaded, including the photo count at load time.
        intent.putExtra("extra_task_id", row.id);
        intent.putExtra("extra_order_id", row.orderId);
        intent.putExtra("extra_order_no", row.orderNo);
        intent.putExtra("extra_task_type", row.taskType);
        intent.putExtra("extra_inbound", !row.outbound);
        intent.putExtra("extra_require_scan", row.requireScan);
        intent.putExtra("extra_require_photo", row.requirePhoto);
        intent.putExtra("extra_photo_count", row.photoCount);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads when the user comes back, for example from a task screen. On first launch
        // switchMode has already set loading, so this check avoids a second request.
        if (refreshLayout != null && mode != null && !loading) loadRows();
    }

    private void releaseWave(long waveId) {
        // The body is built by joining the long id into the JSON text, for example {"id":15}.
        postAndRefresh("/pda/outbound-workflow/waves/release", "{\"id\":" + waveId + "}", "波次释放成功");
    }

    private void loadDraftOrdersForWave() {
        // Skipped while any load or post is running. Unlike postAndRefresh, this does not reload
        // the list afterwards, unless another tab was chosen meanwhile.
        if (loading) return;
        loading = true;
        refreshLayout.setRefreshing(true);
        new Thread(() -> {
            try {
                // Asks for the first 200 outbound orders in draft status.
                String json = WmsApi.get(this).postRaw(
                        "/pda/io-order/list",
                        "{\"page\":1,\"pageSize\":200,\"type\":\"OUT\",\"status\":\"draft\"}"
                );
                List<WaveOrder> orders = parseDraftOrders(json);
                runOnUiThread(() -> showWaveOrderPicker(orders));
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            } finally {
                runOnUiThread(() -> {
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    // Staying on the wave tab does not reload the list. Only a tab switch made
                    // during the request triggers a load.
                    if (mode != Mode.WAVE) loadRows();
                });
            }
        }).start();
    }

    private List<WaveOrder> parseDraftOrders(String raw) throws Exception {
        JsonElement data = requireData(raw);
        JsonObject object = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        JsonArray array = object.has("items") && object.get("items").isJsonArray() ? object.getAsJsonArray("items") : new JsonArray();
        List<WaveOrder> result = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject item = element.getAsJsonObject();
            // Filters on draft status again on the client, so items with a missing or different
            // status are skipped.
            if (!"draft".equalsIgnoreCase(text(item, "status", ""))) continue;
            WaveOrder order = new WaveOrder();
            order.id = number(item, "id");
            order.warehouseId = number(item, "warehouseId");
            // The fallback labels use ids, so warehouseId 7 with no name becomes "仓库 #7".
            order.warehouseName = text(item, "warehouseName", "仓库 #" + order.warehouseId);
            order.orderNo = text(item, "orderNo", "出库单 #" + order.id);
            result.add(order);
        }
        return result;
    }

    /**
     * The checked array is shared by the selection listener and the create button. The dialog
     * keeps it in step with the list as items are toggled.
     */
    private void showWaveOrderPicker(List<WaveOrder> orders) {
        if (orders.isEmpty()) {
            Toast.makeText(this, "暂无可加入波次的草稿出库单", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[orders.size()];
        boolean[] checked = new boolean[orders.size()];
        for (int i = 0; i < orders.size(); i++) labels[i] = orders.get(i).orderNo + " · " + orders.get(i).warehouseName;
        new AlertDialog.Builder(this)
                .setTitle("选择同一仓库的出库单")
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
                    if (!isChecked) return;
                    // A wave may only contain orders from a single warehouse; undo a conflicting selection.
                    long warehouseId = orders.get(which).warehouseId;
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i] && orders.get(i).warehouseId != warehouseId) {
                            checked[which] = false;
                            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                            Toast.makeText(this, "一个波次只能选择同一仓库的出库单", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .setPositiveButton("创建", (dialog, which) -> {
                    JsonArray orderIds = new JsonArray();
                    // Ids are collected in list order, not in the order they were tapped.
                    for (int i = 0; i < orders.size(); i++) if (checked[i]) orderIds.add(orders.get(i).id);
                    if (orderIds.size() == 0) {
                        Toast.makeText(this, "请至少选择一张出库单", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JsonObject body = new JsonObject();
                    body.add("orderIds", orderIds);
                    postAndRefresh("/pda/outbound-workflow/waves/create", body.toString(), "波次创建成功");
                })
                .show();
    }

    /**
     * Used for both wave release and wave creation. Only the envelope code is checked and the
     * response data is ignored. The list is always reloaded afterwards, whether the call succeeded
     * or failed.
     */
    private void postAndRefresh(String path, String body, String successText) {
        if (loading) return;
        loading = true;
        refreshLayout.setRefreshing(true);
        new Thread(() -> {
            try {
                // requireData throws on any non-zero code, so the success toast only appears for
                // code 0.
                requireData(WmsApi.get(this).postRaw(path, body));
                runOnUiThread(() -> Toast.makeText(this, successText, Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            } finally {
                runOnUiThread(() -> {
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    loadRows();
                });
            }
        }).start();
    }

    private JsonElement requireData(String raw) throws Exception {
        // The response must be a JSON object carrying code, msg and data. Any other JSON makes
        // getAsJsonObject throw.
        JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
        // A missing or non-zero code becomes an Exception carrying msg, or a default text when msg
        // is missing or empty.
        if (!root.has("code") || root.get("code").getAsInt() != 0) {
            throw new Exception(text(root, "msg", "请求失败"));
        }
        // Returns null when data is absent, and every caller treats null as an empty result.
        return root.get("data");
    }

    /**
     * A missing key or JSON null gives the default. A value Gson cannot read as a boolean also
     * gives the default, because the exception is caught.
     */
    private boolean bool(JsonObject object, String key, boolean defaultValue) {
        try {
            JsonElement element = object.get(key);
            return element == null || element.isJsonNull() ? defaultValue : element.getAsBoolean();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A missing key, a null or a value that cannot be read as a long all give 0. For example,
     * "abc" gives 0 instead of throwing.
     */
    private long number(JsonObject object, String key) {
        try {
            JsonElement element = object.get(key);
            return element == null || element.isJsonNull() ? 0 : element.getAsLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An empty string also gives the fallback. An object or array value makes getAsString throw,
     * which gives the fallback too.
     */
    private String text(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object.get(key);
            if (element == null || element.isJsonNull()) return fallback;
            String value = element.getAsString();
            return TextUtils.isEmpty(value) ? fallback : value;
        } catch (Exception e) {
            return fallback;
        }
    }

    private void showError(Exception e) {
        // For example, "HTTP 500| 库存不足" shows "库存不足". If nothing follows the separator, as in "x|
        // ", the whole message is kept.
        String message = e == null ? "请求失败" : e.getMessage();
        if (TextUtils.isEmpty(message)) message = "请求失败，请检查网络后重试";
        // Show only the part after the "| " separator, if present.
        int separator = message.indexOf("| ");
        if (separator >= 0 && separator + 2 < message.length()) {
            message = message.substring(separator + 2);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A wave row uses id, title, subtitle, status, meta and rawStatus. A task row uses the order,
     * task-type, scan and photo fields, and outbound.
     */
    private static final class OperationRow {
        long id;
        long orderId;
        String orderNo;
        String title;
        String subtitle;
        String status;
        String meta;
        String taskType;
        String rawStatus;
        boolean wave;
        boolean outbound;
        boolean requireScan;
        boolean requirePhoto;
        int photoCount;
    }

    /**
     * One draft outbound order offered in the wave picker. warehouseId enforces the
     * single-warehouse rule.
     */
    private static final class WaveOrder {
        long id;
        long warehouseId;
        String warehouseName;
        String orderNo;
    }

    private interface RowClickListener { void onClick(OperationRow row); }

    /**
     * Holds the activity's list by reference, so it sees new contents as soon as
     * notifyDataSetChanged is called.
     */
    private static final class OperationAdapter extends RecyclerView.Adapter<OperationAdapter.Holder> {
        private final List<OperationRow> data;
        private final RowClickListener listener;
        OperationAdapter(List<OperationRow> data, RowClickListener listener) {
            this.data = data;
            this.listener = listener;
        }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_warehouse_operation, parent, false);
            return new Holder(view);
        }
        @Override public void onBindViewHolder(Holder holder, int position) {
            OperationRow row = data.get(position);
            holder.title.setText(row.title);
            holder.subtitle.setText(row.subtitle);
            holder.status.setText(row.status);
            holder.meta.setText(row.meta);
            // The click handler captures the row bound at this position. Rebinding the holder
            // replaces it with the new row.
            holder.itemView.setOnClickListener(v -> listener.onClick(row));
        }
        @Override public int getItemCount() { return data.size(); }

        static final class Holder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView subtitle;
            final TextView status;
            final TextView meta;
            Holder(View view) {
                super(view);
                title = view.findViewById(R.id.tv_title);
                subtitle = view.findViewById(R.id.tv_subtitle);
                status = view.findViewById(R.id.tv_status);
                meta = view.findViewById(R.id.tv_meta);
            }
        }
    }
}
