/*
 * Shows a paged, pull-to-refresh list of stock-check orders from the server, switchable between
 * open-only and all orders, and opens the check screen for a tapped order or for a new one.
 * onCreate leaves at once when there is no remote session. Otherwise tab taps, swipe refresh,
 * onResume and scrolling near the end all lead into loadPage, which makes the HTTP call on a
 * background thread and hands parsed rows back to the UI thread. The loading, page, hasMore and
 * openOnly fields are changed only on the UI thread. Together they keep one request running at a
 * time and stop results for an old filter from reaching the list.
 */
package com.renrolio.inoutstock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.renrolio.inoutstock.sync.net.WmsOnlineService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InventoryCheckOrdersActivity extends AppCompatActivity {
    /**
     * Keys under which selectOrder passes the chosen order's id and number to
     * InventoryCheckActivity.
     */
    public static final String EXTRA_ORDER_ID = "extra_stock_check_order_id";
    public static final String EXTRA_ORDER_NO = "extra_stock_check_order_no";
    /**
     * Menu item id that onCreateOptionsMenu assigns and onOptionsItemSelected matches.
     */
    private static final int MENU_CREATE = 9101;
    /**
     * Sent as pageSize and also used to end paging, since a page returning fewer than 30 rows sets
     * hasMore to false.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * The adapter holds this same list, so changing rows and then calling notifyDataSetChanged is
     * how the screen updates.
     */
    private final List<OrderRow> rows = new ArrayList<>();
    private final OrdersAdapter adapter = new OrdersAdapter(rows, this::selectOrder);

    private TextView openTab;
    private TextView allTab;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * True means the request adds status=open; switchFilter toggles it.
     */
    private boolean openOnly = true;
    /**
     * Set before a request starts and cleared in its finally callback; while it is true, further
     * loadPage calls are ignored.
     */
    private boolean loading;
    private boolean hasMore = true;
    /**
     * Next page to request; after each successful load it is set to the page just loaded plus one.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a server session there is nothing to list, so the activity closes before
        // inflating any views.
        if (!SyncPrefs.hasRemoteSession(this)) {
            Toast.makeText(this, "盘点记录需要连接服务器", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_inventory_check_orders);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> finish());

        openTab = findViewById(R.id.tab_open);
        allTab = findViewById(R.id.tab_all);
        emptyView = findViewById(R.id.empty_view);
        refreshLayout = findViewById(R.id.swipe_refresh);
        RecyclerView recycler = findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        openTab.setOnClickListener(view -> switchFilter(true));
        allTab.setOnClickListener(view -> switchFilter(false));
        refreshLayout.setOnRefreshListener(this::reload);
        // Loads the next page once the last visible row is within five of the end, for example at
        // position 25 or later when 30 rows are loaded; dy > 0 limits this to downward scrolls.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 向下滚动接近列表末尾时加载下一页
                if (dy > 0 && hasMore && !loading
                        && layoutManager.findLastVisibleItemPosition() >= rows.size() - 5) {
                    loadNextPage();
                }
            }
        });
        updateTabs();
        reload();
    }

    /**
     * Tapping the tab that is already active returns early, so it does not restart from page 1.
     */
    private void switchFilter(boolean open) {
        if (openOnly == open) {
            return;
        }
        openOnly = open;
        updateTabs();
        reload();
    }

    private void updateTabs() {
        styleTab(openTab, openOnly);
        styleTab(allTab, !openOnly);
    }

    private void styleTab(TextView view, boolean active) {
        // The active tab gets white text on the primary button background; the inactive one gets
        // the primary text colour on a transparent background.
        view.setTextColor(active ? 0xFFFFFFFF : getColor(R.color.wms_text_primary));
        view.setBackgroundResource(active ? R.drawable.wms_bg_button_primary : android.R.color.transparent);
    }

    /**
     * Resets paging and asks for page 1 with reset set, which clears the old rows only after the
     * new page arrives.
     */
    private void reload() {
        page = 1;
        hasMore = true;
        loadPage(true);
    }

    private void loadNextPage() {
        if (hasMore) {
            loadPage(false);
        }
    }

    /**
     * If a request is already running, only the swipe spinner is cleared; a refresh pulled during
     * a load therefore does nothing.
     */
    private void loadPage(boolean reset) {
        if (loading) {
            refreshLayout.setRefreshing(false);
            return;
        }
        loading = true;
        refreshLayout.setRefreshing(true);
        // Captures the page and filter so the background thread and the later UI callbacks use the
        // values from when the request was made.
        int requestPage = reset ? 1 : page;
        boolean requestOpenOnly = openOnly;
        new Thread(() -> {
            try {
                String raw = WmsApi.get(this).getRaw("/pda/stock-check/orders?page=" + requestPage
                        + "&pageSize=" + PAGE_SIZE + (requestOpenOnly ? "&status=open" : ""));
                JsonObject data = requireData(raw).getAsJsonObject();
                JsonArray items = array(data, "items");
                long total = longNumber(data, "total");
                List<OrderRow> pageRows = parseRows(items);
                runOnUiThread(() -> {
                    // Results for a filter the user has since left are thrown away; the finally
                    // callback then reloads with the current filter.
                    if (requestOpenOnly != openOnly) {
                        return;
                    }
                    if (reset) {
                        rows.clear();
                    }
                    rows.addAll(pageRows);
                    adapter.notifyDataSetChanged();
                    // Example with total 45: the first page returns 30 rows, so 30 < 45 and 30 ==
                    // 30 keep hasMore true and page becomes 2. The second page returns 15 rows, so
                    // 45 < 45 is false and paging stops.
                    page = requestPage + 1;
                    hasMore = rows.size() < total && pageRows.size() == PAGE_SIZE;
                    emptyView.setText(requestOpenOnly ? "暂无未完成盘点" : "暂无盘点记录");
                    emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                // On failure the rows already shown are kept; the failure text appears in the
                // empty view only when nothing is loaded.
                runOnUiThread(() -> {
                    emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    if (rows.isEmpty()) {
                        emptyView.setText("盘点记录加载失败");
                    }
                    Toast.makeText(this, operationError(e), Toast.LENGTH_LONG).show();
                });
            } finally {
                // Posted after the success or failure runnable from the same thread, so it runs
                // after them and loading clears only once the rows are updated.
                runOnUiThread(() -> {
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    // A filter chosen while this request ran was dropped by the guard, so load it now.
                    if (requestOpenOnly != openOnly) {
                        reload();
                    }
                });
            }
        }).start();
    }

    /**
     * Non-object entries are skipped, and each missing field gets a default. For example, a row
     * with id 12 and no orderNo is shown as "盘点单 #12", and missing counts become 0.
     */
    private List<OrderRow> parseRows(JsonArray items) {
        List<OrderRow> parsed = new ArrayList<>();
        for (JsonElement e : items) {
            if (e == null || !e.isJsonObject()) {
                continue;
            }
            JsonObject o = e.getAsJsonObject();
            OrderRow row = new OrderRow();
            row.id = longNumber(o, "id");
            row.orderNo = text(o, "orderNo", "盘点单 #" + row.id);
            row.status = text(o, "status", "draft");
            row.warehouse = text(o, "warehouseName", "未指定仓库");
            row.createdAt = formatDate(text(o, "createdAt", ""));
            // The server values are read as long and narrowed to int for display.
            row.itemCount = (int) longNumber(o, "itemCount");
            row.checkedCount = (int) longNumber(o, "checkedCount");
            row.diffCount = (int) longNumber(o, "diffCount");
            parsed.add(row);
        }
        return parsed;
    }

    private void selectOrder(OrderRow row) {
        Intent intent = new Intent(this, InventoryCheckActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, row.id);
        intent.putExtra(EXTRA_ORDER_NO, row.orderNo);
        startActivity(intent);
    }

    /**
     * Starts InventoryCheckActivity with no order extras, which is how it is opened for creating
     * an order.
     */
    private void createOrder() {
        startActivity(new Intent(this, InventoryCheckActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem add = menu.add(0, MENU_CREATE, 0, "创建盘点单");
        add.setIcon(UiIconUtils.whiteIcon(this, R.drawable.ic_wms_add));
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Shown only when both stockcheck.view and stockcheck.manage are granted;
        // onOptionsItemSelected checks them again before acting.
        add.setVisible(SyncPrefs.hasAllPermissions(this, "stockcheck.view", "stockcheck.manage"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CREATE) {
            if (!SyncPrefs.hasAllPermissions(this, "stockcheck.view", "stockcheck.manage")) {
                Toast.makeText(this, "当前账号无创建盘点单权限", Toast.LENGTH_SHORT).show();
                return true;
            }
            createOrder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads on every return to the foreground. It is skipped when onCreate left early
     * (refreshLayout stays null) and on first start, because the reload from onCreate has already
     * set loading.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (refreshLayout != null && !loading) {
            reload();
        }
    }

    /**
     * Accepts only a response whose code is 0 and throws otherwise, using the server msg as the
     * error text. A missing or null data becomes an empty object, which yields no items and a
     * total of 0.
     */
    private JsonElement requireData(String raw) throws Exception {
        JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
        if (!root.has("code") || root.get("code").getAsInt() != 0) {
            throw new IllegalStateException(text(root, "msg", "盘点记录加载失败"));
        }
        JsonElement data = root.get("data");
        return data == null || data.isJsonNull() ? new JsonObject() : data;
    }

    private String operationError(Throwable e) {
        return WmsOnlineService.describeOperationError(e, "盘点记录加载失败，请稍后重试");
    }

    /**
     * A missing or non-array value becomes an empty array, so parseRows simply adds nothing.
     */
    private static JsonArray array(JsonObject root, String key) {
        JsonElement e = root == null ? null : root.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /**
     * Any failure, including a missing key or a non-numeric value, gives 0.
     */
    private static long longNumber(JsonObject o, String key) {
        try {
            return o.get(key).getAsLong();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Returns the fallback when the value is missing, JSON null, empty, or cannot be read as a
     * string.
     */
    private static String text(JsonObject o, String key, String fallback) {
        try {
            JsonElement e = o.get(key);
            if (e != null && !e.isJsonNull()) {
                String value = e.getAsString();
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Replaces the T separator with a space and keeps at most the first 16 characters. A
     * 19-character timestamp with seconds is cut to minutes, and shorter values are kept whole.
     */
    private static String formatDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String normalized = value.replace('T', ' ');
        return normalized.length() >= 16 ? normalized.substring(0, 16) : normalized;
    }

    /**
     * Matches status codes case-insensitively. An unknown code is shown in its lower-case form,
     * and an empty or null code is shown as "未知状态".
     */
    private static String statusLabel(String status) {
        String normalized = status == null ? "" : status.toLowerCase(Locale.ROOT);
        if ("draft".equals(normalized)) {
            return "待盘点";
        }
        if ("checking".equals(normalized)) {
            return "盘点中";
        }
        if ("finished".equals(normalized)) {
            return "待复核";
        }
        if ("posted".equals(normalized)) {
            return "已过账";
        }
        if ("cancelled".equals(normalized)) {
            return "已取消";
        }
        return TextUtils.isEmpty(normalized) ? "未知状态" : normalized;
    }

    /**
     * One parsed order; the three counts are the item, checked and difference totals shown in each
     * row.
     */
    private static final class OrderRow {
        long id;
        String orderNo;
        String status;
        String warehouse;
        String createdAt;
        int itemCount;
        int checkedCount;
        int diffCount;
    }

    private interface RowListener {
        void onClick(OrderRow row);
    }

    /**
     * Binds rows from the list it shares with the activity and sends each tap to the listener,
     * which is selectOrder.
     */
    private static final class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.Holder> {
        private final List<OrderRow> data;
        private final RowListener listener;

        OrdersAdapter(List<OrderRow> data, RowListener listener) {
            this.data = data;
            this.listener = listener;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_inventory_check_order, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            OrderRow row = data.get(position);
            holder.orderNo.setText(row.orderNo);
            holder.status.setText(statusLabel(row.status));
            // The separator and creation time are added only when createdAt is not empty.
            holder.warehouse.setText(row.warehouse + (TextUtils.isEmpty(row.createdAt) ? "" : "  ·  " + row.createdAt));
            holder.progress.setText("明细 " + row.itemCount + "  ·  已盘 " + row.checkedCount);
            holder.diff.setText("差异 " + row.diffCount);
            // The listener holds this row, so a recycled view always reports the row it was last
            // bound to.
            holder.itemView.setOnClickListener(view -> listener.onClick(row));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Looks up the five text views once per inflated row so later binds do not search the
         * layout again.
         */
        static final class Holder extends RecyclerView.ViewHolder {
            final TextView orderNo;
            final TextView status;
            final TextView warehouse;
            final TextView progress;
            final TextView diff;

            Holder(@NonNull View itemView) {
                super(itemView);
                orderNo = itemView.findViewById(R.id.tv_order_no);
                status = itemView.findViewById(R.id.tv_status);
                warehouse = itemView.findViewById(R.id.tv_warehouse);
                progress = itemView.findViewById(R.id.tv_progress);
                diff = itemView.findViewById(R.id.tv_diff);
            }
        }
    }
}
