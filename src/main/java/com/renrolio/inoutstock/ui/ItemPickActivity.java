/*
 * Shows a paged, searchable list of stock items, either to pick one item and hand it back to the
 * caller or to manage items (create, edit, delete, import, export). Intent extras choose the mode,
 * a warehouse and shelf filter, and whether only items with positive quantity are listed; the
 * adapter's merge flags are derived from these once, in onCreate. Every load goes through
 * loadFirstPage or loadNextPage into loadPage, which either reads the local repo on the UI thread
 * or, in online mode, queries the service on a worker thread (possibly showing a local page first)
 * and ends in applyPageResult. The paging fields are only changed on the UI thread, and
 * loadGeneration lets replies from stale worker threads be dropped. Between onStart and onStop,
 * scan events arrive over EventBus and become either a serial-number lookup or a keyword search.
 */
package com.renrolio.inoutstock.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.LogUtils;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.data.repo.StockSimpleRepo;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.utils.DeleteAuthGuard;
import com.renrolio.inoutstock.utils.ExcelExporter;
import com.renrolio.inoutstock.utils.MasterDataResolver;
import com.renrolio.inoutstock.utils.RemoteImageLoader;
import com.renrolio.library.util.MessageEvent;
import com.xuexiang.xutil.tip.ToastUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Callers start this screen with the EXTRA_MODE and EXTRA_FILTER_* keys. In pick mode the chosen
 * row comes back with RESULT_OK under the EXTRA_ITEM_* keys, which putResultItem fills.
 */
public class ItemPickActivity extends AppCompatActivity {
    /**
     * Read in onCreate; MODE_PICK is the default when the extra is absent.
     */
    public static final String EXTRA_MODE = "extra_mode";
    public static final String EXTRA_FILTER_WAREHOUSE = "extra_filter_warehouse";
    public static final String EXTRA_FILTER_SHELF = "extra_filter_shelf";
    public static final String EXTRA_TITLE_OVERRIDE = "extra_title_override";
    public static final String EXTRA_ONLY_AVAILABLE = "extra_only_available";

    public static final int MODE_PICK = 1;
    public static final int MODE_MANAGE = 2;

    /**
     * Result keys written by putResultItem. String values pass through safe(), so null fields
     * arrive as empty strings, and the category id arrives as -1 when the item has none.
     */
    public static final String EXTRA_ITEM_ID = "extra_item_id";
    public static final String EXTRA_ITEM_QR = "extra_item_qr";
    public static final String EXTRA_ITEM_CODE = "extra_item_code";
    public static final String EXTRA_ITEM_BARCODE = "extra_item_barcode";
    public static final String EXTRA_ITEM_NAME = "extra_item_name";
    public static final String EXTRA_ITEM_SPEC = "extra_item_spec";
    public static final String EXTRA_ITEM_UNIT = "extra_item_unit";
    public static final String EXTRA_ITEM_MEASURE_TYPE = "extra_item_measure_type";
    public static final String EXTRA_ITEM_WEIGHT_PRECISION = "extra_item_weight_precision";
    public static final String EXTRA_ITEM_QTY = "extra_item_qty";
    public static final String EXTRA_ITEM_PRICE = "extra_item_price";
    public static final String EXTRA_ITEM_WAREHOUSE = "extra_item_warehouse";
    public static final String EXTRA_ITEM_SHELF = "extra_item_shelf";
    public static final String EXTRA_ITEM_EXT_JSON = "extra_item_ext_json";
    public static final String EXTRA_ITEM_SERIAL_TRACKING = "extra_item_serial_tracking";
    public static final String EXTRA_ITEM_CATEGORY_ID = "extra_item_category_id";
    public static final String EXTRA_ITEM_CATEGORY_NAME = "extra_item_category_name";
    public static final String EXTRA_ITEM_COVER = "extra_item_cover";

    /**
     * Ids of the two menu entries that onCreateOptionsMenu adds in code, next to the entries
     * inflated from the menu resource.
     */
    private static final int MENU_SEARCH = 9001;
    private static final int MENU_ADD = 9002;

    /**
     * Set once in onCreate from the extras; the strings are trimmed, and an empty string means no
     * filter.
     */
    private int pageMode = MODE_PICK;
    private String filterWarehouse = "";
    private String filterShelf = "";
    private String titleOverride = "";
    private boolean onlyAvailable = false;

    private RecyclerView rv;
    private ImageButton btnClear, btnSearch, btnAdd;
    private EditText etKeyword;
    /**
     * Built in onCreate with flags derived from onlyAvailable and filterWarehouse, so the merge
     * rules stay fixed for the life of the screen.
     */
    private ItemPickAdapter adapter;
    private View emptyView;

    // 分页状态
    private int page = 1;
    /**
     * Serves as both the requested page size and the threshold that decides noMore in
     * applyPageResult.
     */
    private final int pageSize = 30;
    /**
     * Stops overlapping loads. loadPage sets it; applyPageResult, the online failure path,
     * loadFirstPage and onStop clear it.
     */
    private boolean loading = false;
    private boolean noMore = false;
    /**
     * Keyword captured when the first page loads, so later pages query the same keyword even after
     * the text field changes.
     */
    private String lastKeyword = "";
    /**
     * Bumped by loadFirstPage and onStop. Worker callbacks compare the value they captured with
     * this one and drop their result when it differs.
     */
    private int loadGeneration = 0;
    /**
     * Set by onStop when a load was cut off, so that onStart starts it again.
     */
    private boolean reloadOnStart = false;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_pick);

        MaterialToolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tb.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        // 读取 extras（mode、filterWarehouse、filterShelf、title、onlyAvailable）
        Intent in = getIntent();
        // A missing mode falls back to pick; missing string extras become empty through
        // text(String).
        pageMode = in.getIntExtra(EXTRA_MODE, MODE_PICK);
        filterWarehouse = text(in.getStringExtra(EXTRA_FILTER_WAREHOUSE));
        filterShelf = text(in.getStringExtra(EXTRA_FILTER_SHELF));
        titleOverride = text(in.getStringExtra(EXTRA_TITLE_OVERRIDE));
        onlyAvailable = in.getBooleanExtra(EXTRA_ONLY_AVAILABLE, false);

        // Must follow reading the extras, because resolveTitle depends on the mode, override and
        // filter fields.
        setTitle(resolveTitle());

        etKeyword = findViewById(R.id.et_keyword);
        btnClear = findViewById(R.id.btn_clear);
        btnSearch = findViewById(R.id.btn_search);
        btnAdd = findViewById(R.id.btn_add);
        View searchPanel = findViewById(R.id.search_panel);
        // The inline search panel is hidden. Searching goes through the toolbar search entry and
        // its dialog, which writes into this hidden etKeyword.
        if (searchPanel != null) {
            searchPanel.setVisibility(android.view.View.GONE);
        }

        rv = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.empty_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Flags: restrictOutOfStock is onlyAvailable; cross-warehouse merging needs onlyAvailable
        // with no warehouse filter; name/spec merging needs a warehouse filter. The two merge
        // flags can therefore never both be true. For example, onlyAvailable with no warehouse
        // collapses equal code/name/spec rows from different warehouses into one row with summed
        // quantity.
        adapter = new ItemPickAdapter(new ArrayList<>(), pageMode, onlyAvailable,
                onlyAvailable && TextUtils.isEmpty(filterWarehouse),
                !TextUtils.isEmpty(filterWarehouse));
        rv.setAdapter(adapter);

        // 滚动监听：接近底部时触发下一页
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging, and never while a load runs or after
                // the last page.
                if (dy <= 0) return;
                if (loading || noMore) return;
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;
                int last = lm.findLastVisibleItemPosition();
                int total = adapter.getItemCount();
                // With 30 rows loaded, the threshold is 26, so the next page is requested once row
                // index 26 is visible. Math.max keeps the threshold at 0 when fewer than 4 rows
                // are shown.
                if (last >= Math.max(0, total - 4)) { // 剩余 4 条时开始加载
                    loadNextPage();
                }
            }
        });

        // 点击事件：选择模式返回物料，管理模式打开详情
        adapter.setOnItemClickListener(it -> {
            // A second guard beside the adapter's disabled row: in pick mode with onlyAvailable, a
            // row at zero or negative quantity is refused with a toast.
            if (pageMode == MODE_PICK && onlyAvailable && it.getQty() <= 0) {
                ToastUtils.toast(getString(R.string.item_pick_out_of_stock));
                return;
            }
            // The item passed here is the adapter's merged copy, so its quantity may be a sum and
            // its warehouse or shelf may hold a combined label.
            if (pageMode == MODE_PICK) {
                Intent out = new Intent();
                putResultItem(out, it);
                setResult(RESULT_OK, out);
                finish();
            } else {
                // Manage mode opens the detail screen. detailLauncher reloads the first page only
                // when that screen returns RESULT_OK.
                Intent i = new Intent(this, ItemDetailActivity.class);
                i.putExtra(EXTRA_ITEM_ID, it.getId());
                i.putExtra(EXTRA_ITEM_CODE, safe(it.getSyncCode()));
                detailLauncher.launch(i);
            }
        });
        adapter.setRowActionListener(new ItemPickAdapter.RowActionListener() {
            @Override
            public void onEdit(Item item) {
                openEditPage(item.getId());
            }

            @Override
            public void onDelete(Item item) {
                confirmDelete(item);
            }
        });

        // 搜索交互
        btnClear.setOnClickListener(v -> etKeyword.setText(""));
        btnSearch.setOnClickListener(v -> performSearch());
        btnAdd.setVisibility(pageMode == MODE_MANAGE ? View.VISIBLE : View.GONE);
        btnAdd.setOnClickListener(v -> openCreatePage());
        // Both the IME search action and a hardware Enter key run the search and consume the
        // event.
        etKeyword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                performSearch();
                return true;
            }
            return false;
        });

        // 输入时控制 × 的显示
        etKeyword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        if (swipeRefreshLayout != null) {
            // Pull-to-refresh passes true, so the success or failure toast is shown; the first
            // load from onCreate stays silent.
            swipeRefreshLayout.setOnRefreshListener(() -> refreshFromServer(true));
        }

        // 首次加载
        loadFirstPage();
        // The first page appears at once from loadFirstPage, and refreshFromServer then reloads it
        // after its service query succeeds.
        refreshFromServer(false);
        // Makes onPrepareOptionsMenu run again, so the manage-only entries follow pageMode.
        invalidateOptionsMenu();
    }

    /*---------------- 工具 ----------------*/

    private static String text(EditText e) { return (e == null || e.getText() == null) ? "" : e.getText().toString().trim(); }

    private static String text(String s) { return s == null ? "" : s.trim(); }

    /**
     * Resets paging to page 1 and bumps the generation so replies from earlier loads are ignored.
     * loading is cleared so a stale in-flight load cannot block this one.
     */
    private void loadFirstPage() {
        page = 1;
        noMore = false;
        loadGeneration++;
        loading = false;
        lastKeyword = text(etKeyword);
        loadPage(true);
    }

    /**
     * The page number is advanced before loading; applyPageResult steps it back when that page
     * comes back empty.
     */
    private void loadNextPage() {
        if (loading || noMore) return;
        page++;
        loadPage(false);
    }

    private void performSearch() {
        // 关键字可能已改变 → 第一页重查
        loadFirstPage();
    }

    private void loadPage(boolean firstPage) {
        if (loading) return;
        loading = true;
        // Page, keyword and generation are copied to locals so the worker threads use the values
        // current at call time.
        int p = page;
        String kw = lastKeyword;
        int generation = loadGeneration;
        if (WmsOnlineService.isOnlineMode(this)) {
            // While the online first page is pending and nothing is shown yet, a local page is
            // read on a separate thread. It is applied only if the generation is unchanged, the
            // list is still empty and the cache returned rows, so it never overwrites online rows
            // that arrived first.
            if (firstPage && adapter.getItemCount() == 0) {
                new Thread(() -> {
                    List<Item> cached = loadLocalPage(kw, p);
                    runOnUiThread(() -> {
                        if (generation != loadGeneration || adapter.getItemCount() > 0 || cached.isEmpty()) return;
                        applyCachedPage(cached);
                    });
                }, "item-list-cache").start();
            }
            new Thread(() -> {
                try {
                    List<Item> list = loadOnlinePage(kw, p);
                    runOnUiThread(() -> {
                        // Drops the online reply if loadFirstPage or onStop ran while the request
                        // was in flight.
                        if (generation != loadGeneration) return;
                        applyPageResult(firstPage, list, false);
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        if (generation != loadGeneration) return;
                        // On failure with nothing shown, an empty result is applied, which shows
                        // the empty view and sets noMore (0 < 30). With rows already shown, only
                        // loading is cleared and the rows stay.
                        if (adapter.getItemCount() == 0) {
                            applyPageResult(firstPage, new ArrayList<>(), false);
                        } else {
                            loading = false;
                        }
                        ToastUtils.toast(WmsOnlineService.describeOperationError(e, "物料加载失败"));
                    });
                }
            }).start();
            return;
        }
        // In offline mode the local query runs synchronously on the UI thread.
        List<Item> list = loadLocalPage(kw, p);
        applyPageResult(firstPage, list, false);
    }

    /**
     * Applies the same positive-quantity filter as applyPageResult but leaves loading and noMore
     * alone, because the online reply still finishes the load. An empty filtered list leaves the
     * view unchanged.
     */
    private void applyCachedPage(List<Item> list) {
        if (onlyAvailable) {
            List<Item> filtered = new ArrayList<>();
            for (Item it : list) {
                if (it != null && it.getQty() > 0) filtered.add(it);
            }
            list = filtered;
        }
        if (list.isEmpty()) return;
        adapter.submit(list);
        emptyView.setVisibility(View.GONE);
        rv.setVisibility(View.VISIBLE);
    }

    /**
     * With onlyAvailable, stock is queried with the shelf filter and then narrowed to the
     * warehouse. Otherwise items are searched, and the warehouse narrowing runs only when a
     * warehouse filter is set.
     */
    private List<Item> loadOnlinePage(String kw, int p) throws Exception {
        if (onlyAvailable) {
            return filterBySelectedWarehouse(WmsOnlineService.queryStock(this, kw, filterWarehouse, filterShelf, p, pageSize));
        }
        List<Item> items = WmsOnlineService.searchItems(this, kw, filterWarehouse, p, pageSize);
        return TextUtils.isEmpty(filterWarehouse) ? items : filterBySelectedWarehouse(items);
    }

    private List<Item> filterBySelectedWarehouse(List<Item> source) {
        // Returns the input unchanged when no warehouse filter is set or there is nothing to
        // filter, and an empty list for null input.
        if (TextUtils.isEmpty(filterWarehouse) || source == null || source.isEmpty()) return source == null ? new ArrayList<>() : source;
        // The allowed names are the raw filter plus the code and name MasterDataResolver gives for
        // it. addUnique skips empty values and case-insensitive duplicates, so a filter that
        // resolves to its own code adds only one entry for both.
        List<String> allowed = new ArrayList<>();
        addUnique(allowed, filterWarehouse);
        addUnique(allowed, MasterDataResolver.resolveWarehouseCode(filterWarehouse));
        addUnique(allowed, MasterDataResolver.resolveWarehouseName(filterWarehouse));
        List<Item> result = new ArrayList<>();
        for (Item item : source) {
            if (item == null) continue;
            if (matchesSelectedWarehouse(item, allowed)) result.add(item);
        }
        return result;
    }

    /**
     * Checked in order: a direct match on the item's warehouse; then, when ext JSON exists, a
     * match inside its stockDetails or stockWarehouses arrays. Unparsable JSON and no match both
     * fall through to the last line, which keeps only items with a blank warehouse.
     */
    private static boolean matchesSelectedWarehouse(Item item, List<String> allowed) {
        String code = text(item.getWarehouse());
        if (!TextUtils.isEmpty(code) && containsIgnoreCase(allowed, code)) return true;
        if (TextUtils.isEmpty(item.getExtJson())) return TextUtils.isEmpty(code);
        try {
            JsonObject ext = JsonParser.parseString(item.getExtJson()).getAsJsonObject();
            if (matchesWarehouseArray(ext, "stockDetails", allowed) || matchesWarehouseArray(ext, "stockWarehouses", allowed)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return TextUtils.isEmpty(code);
    }

    private static boolean matchesWarehouseArray(JsonObject root, String key, List<String> allowed) {
        // A missing key or a non-array value counts as no match. Non-object entries are skipped,
        // and each entry matches on either warehouseCode or warehouseName.
        if (!root.has(key) || !root.get(key).isJsonArray()) return false;
        for (JsonElement el : root.getAsJsonArray(key)) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject detail = el.getAsJsonObject();
            if (containsIgnoreCase(allowed, jsonString(detail, "warehouseCode"))
                    || containsIgnoreCase(allowed, jsonString(detail, "warehouseName"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims the value, then adds it only when it is non-empty and not already present ignoring
     * case.
     */
    private static void addUnique(List<String> values, String value) {
        String text = text(value);
        if (!TextUtils.isEmpty(text) && !containsIgnoreCase(values, text)) values.add(text);
    }

    private static boolean containsIgnoreCase(List<String> values, String value) {
        // An empty value never matches, so blank JSON fields cannot match the allowed list.
        if (TextUtils.isEmpty(value)) return false;
        for (String item : values) {
            if (value.equalsIgnoreCase(item)) return true;
        }
        return false;
    }

    private static String jsonString(JsonObject obj, String key) {
        // Gives an empty string for a missing or JSON-null key, and for any value Gson cannot read
        // as a string.
        if (obj == null || TextUtils.isEmpty(key) || !obj.has(key) || obj.get(key).isJsonNull()) return "";
        try {
            return obj.get(key).getAsString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Picks one of three repo queries, all sorted QTY_DESC: available stock with the warehouse and
     * shelf filters, inbound items for a filtered warehouse, or all items by name. Any Throwable
     * results in an empty list, so a failed local read looks like an empty page.
     */
    private List<Item> loadLocalPage(String kw, int p) {
        try {
            if (onlyAvailable) {
                return StockSimpleRepo.queryAvailableItems(kw, filterWarehouse, filterShelf, "QTY_DESC", p, pageSize);
            }
            if (!TextUtils.isEmpty(filterWarehouse)) {
                return StockSimpleRepo.queryInboundItems(kw, filterWarehouse, "QTY_DESC", p, pageSize);
            }
            return StockSimpleRepo.queryItemsByName(kw, "", "", "QTY_DESC", p, pageSize);
        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    private void applyPageResult(boolean firstPage, List<Item> list, boolean onlineFallback) {
        if (list == null) list = new ArrayList<>();
        // The raw size is taken before filtering and is used for noMore below.
        int rawSize = list.size();
        // In onlyAvailable mode, rows with zero or negative quantity are removed before reaching
        // the adapter.
        if (onlyAvailable && !list.isEmpty()) {
            List<Item> filtered = new ArrayList<>();
            for (Item it : list) {
                if (it != null && it.getQty() > 0) filtered.add(it);
            }
            list = filtered;
        }
        if (firstPage) {
            // A first page replaces the rows; later pages are appended and re-merged with the rows
            // already shown.
            adapter.submit(list);
        } else {
            adapter.append(list);
        }
        if (onlineFallback && firstPage) {
            ToastUtils.toast(getString(R.string.item_pick_online_fallback));
        }
        loading = false;
        // noMore is judged on the count before the qty > 0 filter and before the adapter merges
        // rows. With pageSize 30, a reply of 30 rows of which 2 have zero stock still counts as 30
        // and paging continues.
        noMore = rawSize < pageSize;
        // An empty later page moves page back to the last page that returned rows; Math.max keeps
        // it at 1 or above.
        if (!firstPage && rawSize == 0) {
            page = Math.max(1, page - 1);
            ToastUtils.toast(getString(R.string.list_no_more));
        }

        // Emptiness is judged on the adapter after merging, not on this page's list, so an empty
        // later page keeps earlier rows visible.
        boolean empty = adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        rv.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The resource supplies the import and export entries. Search is added in code and always
        // shown; add is added in code and kept in the overflow.
        getMenuInflater().inflate(R.menu.menu_item_manage, menu);
        MenuItem searchItem = menu.add(0, MENU_SEARCH, 0, R.string.search);
        searchItem.setIcon(com.renrolio.inoutstock.ui.UiIconUtils.whiteIcon(this, com.renrolio.inoutstock.R.drawable.ic_wms_search));
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem addItem = menu.add(0, MENU_ADD, 1, R.string.add);
        addItem.setIcon(com.renrolio.inoutstock.R.drawable.ic_wms_add);
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Import, export and add are visible only in manage mode, while search stays visible in
        // both modes.
        boolean manage = pageMode == MODE_MANAGE;
        menu.findItem(R.id.action_import).setVisible(manage);
        menu.findItem(R.id.action_export).setVisible(manage);
        menu.findItem(MENU_ADD).setVisible(manage);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_import) {
            // The wildcard type together with EXTRA_MIME_TYPES lets the picker offer spreadsheet,
            // CSV, plain-text and generic binary files.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.ms-excel",
                    "text/csv",
                    "text/plain",
                    "application/csv",
                    "application/octet-stream"
            });
            importFileLauncher.launch(intent);
            return true;
        }
        if (id == R.id.action_export) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            // The suggested file name embeds a local timestamp, so repeated exports do not propose
            // the same name.
            String fileName = getString(
                    R.string.item_pick_export_file_name,
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(System.currentTimeMillis())
            );
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            exportFileLauncher.launch(intent);
            return true;
        }
        if (id == MENU_SEARCH) {
            showKeywordSearch();
            return true;
        }
        if (id == MENU_ADD) {
            openCreatePage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * The dialog is prefilled with the current keyword. Its callback writes the keyword into the
     * hidden field and reloads from page 1.
     */
    private void showKeywordSearch() {
        SearchDialogHelper.show(this, getString(R.string.search), getString(R.string.item_pick_hint_keyword),
                text(etKeyword), keyword -> {
                    etKeyword.setText(keyword);
                    performSearch();
                });
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * androidx result API requires. The import runs on the UI thread with ItemRepo::bulkUpsert as
     * the writer; the toast reports affected, skipped and error counts, then the list reloads.
     */
    private final ActivityResultLauncher<Intent> importFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                Uri uri = result.getData().getData();
                if (uri == null) {
                    ToastUtils.toast(getString(R.string.item_pick_no_file_selected));
                    return;
                }
                ExcelExporter.ImportResult r = ExcelExporter.importItems(this, uri, ItemRepo::bulkUpsert);
                ToastUtils.toast(getString(R.string.item_pick_import_result, r.affected, r.skipped, r.errors.size()));
                loadFirstPage();
            });

    /**
     * Also registered as a field. The export runs on a worker thread and reads all items in chunks
     * of 500 with an empty keyword and no warehouse, regardless of this screen's filters. It
     * writes an xlsx file and copies it to the chosen document, with toasts posted back to the UI
     * thread.
     */
    private final ActivityResultLauncher<Intent> exportFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                Uri uri = result.getData().getData();
                if (uri == null) {
                    ToastUtils.toast(getString(R.string.item_pick_no_export_target));
                    return;
                }
                new Thread(() -> {
                    try {
                        java.io.File file = ExcelExporter.exportItems(
                                this,
                                ExcelExporter.paged((offset, limit) -> StockSimpleRepo.queryItemsByName(
                                        "", "", "", "QTY_DESC", offset, limit), 500),
                                "xlsx"
                        );
                        copyFileToUri(file, uri);
                        runOnUiThread(() -> ToastUtils.toast(getString(R.string.item_pick_export_success, file.getName())));
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> ToastUtils.toast(getString(R.string.item_pick_export_failed, e.getMessage())));
                    }
                }).start();
            });

    /**
     * Streams the file in 8 KB chunks. try-with-resources closes both streams even when a write
     * throws, and a null output stream from the resolver becomes an IllegalStateException that the
     * caller turns into a failure toast.
     */
    private void copyFileToUri(java.io.File source, Uri target) throws Exception {
        try (java.io.InputStream in = new java.io.FileInputStream(source);
             java.io.OutputStream out = getContentResolver().openOutputStream(target)) {
            if (out == null) throw new IllegalStateException(getString(R.string.item_pick_export_target_unavailable));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            out.flush();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so scan events are received only
        // while the screen is started.
        EventBus.getDefault().register(this);
        if (reloadOnStart) {
            reloadOnStart = false;
            // Restarts the load that onStop cut off: page 1 replaces the rows, and any higher page
            // is loaded again and appended.
            loadPage(page == 1);
        }
    }

    @Override
    public void onStop() {
        // Invalidates in-flight loads, so replies that arrive while stopped are discarded; an
        // interrupted load is started again in onStart.
        loadGeneration++;
        // Must be read before loading is cleared on the next line.
        reloadOnStart = loading;
        loading = false;
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        LogUtils.i(event.getMsgCode() + "," + event.getEventObj());
        // 17：扫码结果事件
        if (event.getMsgCode() == 17) {
            // String.valueOf accepts a null payload without throwing.
            final String barcode = String.valueOf(event.getEventObj());
            android.util.Log.d("ItemPickActivity", "SCAN_RESULT barcode=" + barcode);
            runOnUiThread(() -> {
                try {
                    if (TextUtils.isEmpty(barcode)) return;
                    handleScannedCode(barcode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Offline, a scan becomes a keyword search. Online, the code is first looked up as a serial
     * number in the filtered warehouse, asking for one row of page 1.
     */
    private void handleScannedCode(String barcode) {
        if (!WmsOnlineService.isOnlineMode(this)) {
            etKeyword.setText(barcode);
            performSearch();
            return;
        }
        new Thread(() -> {
            try {
                WmsOnlineService.SerialNumberDetailPage page = WmsOnlineService.fetchSerialNumberDetails(
                        this, 0L, 0L, barcode, filterWarehouse, 1, 1);
                runOnUiThread(() -> {
                    // The lookup runs on a worker thread, so the activity may have finished by the
                    // time the result arrives.
                    if (isFinishing() || isDestroyed()) return;
                    if (page != null && !page.items.isEmpty()) {
                        // Pick mode returns the first detail row converted to an Item. Manage mode
                        // opens the serial detail screen for the scanned code.
                        if (pageMode == MODE_PICK) {
                            Intent out = new Intent();
                            putResultItem(out, page.items.get(0).toItem());
                            setResult(RESULT_OK, out);
                            finish();
                        } else {
                            Intent intent = new Intent(this, SerialNumberDetailActivity.class);
                            intent.putExtra("extra_serial_detail_serial_no", barcode);
                            intent.putExtra("extra_serial_detail_warehouse", filterWarehouse);
                            intent.putExtra("extra_serial_detail_title", getString(R.string.serial_detail_title));
                            startActivity(intent);
                        }
                        return;
                    }
                    // No serial match: the scanned code is used as the search keyword. A failed
                    // lookup below does the same.
                    etKeyword.setText(barcode);
                    performSearch();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    etKeyword.setText(barcode);
                    performSearch();
                });
            }
        }).start();
    }

    /**
     * Offline, only the refresh spinner is stopped. Online, page 1 is queried with
     * Math.max(pageSize, 50), which is 50 here, and the result is not used. Success reloads the
     * first page; both outcomes stop the spinner, and toasts appear only when forceToast is set.
     */
    private void refreshFromServer(boolean forceToast) {
        if (!WmsOnlineService.isOnlineMode(this)) {
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            return;
        }
        new Thread(() -> {
            try {
                if (onlyAvailable) {
                    WmsOnlineService.queryStock(this, text(etKeyword), filterWarehouse, filterShelf, 1, Math.max(pageSize, 50));
                } else {
                    WmsOnlineService.searchItems(this, text(etKeyword), filterWarehouse, 1, Math.max(pageSize, 50));
                }
                runOnUiThread(() -> {
                    loadFirstPage();
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    if (forceToast) ToastUtils.toast(getString(R.string.item_pick_refresh_success));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    if (forceToast) ToastUtils.toast(getString(R.string.item_pick_refresh_failed, e.getMessage()));
                });
            }
        }).start();
    }

    /**
     * Reloads the first page only when the detail screen reports RESULT_OK; a cancelled return
     * leaves the list as it is.
     */
    private final ActivityResultLauncher<Intent> detailLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    loadFirstPage();
                }
            }
    );

    /**
     * Shared by create and edit; RESULT_OK from either reloads the first page.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    loadFirstPage();
                }
            }
    );

    private void openCreatePage() {
        Intent i = new Intent(this, ItemEditActivity.class);
        // Edit mode 1 is used for a new item, and openEditPage uses mode 2 together with the item
        // id.
        i.putExtra("extra_edit_mode", 1);
        editLauncher.launch(i);
    }

    private void openEditPage(long itemId) {
        Intent i = new Intent(this, ItemEditActivity.class);
        i.putExtra("extra_edit_mode", 2);
        i.putExtra(EXTRA_ITEM_ID, itemId);
        editLauncher.launch(i);
    }

    private void confirmDelete(Item item) {
        // The confirmation dialog is built only through DeleteAuthGuard's callback, and the delete
        // runs only on the positive button.
        DeleteAuthGuard.confirm(this, () -> new AlertDialog.Builder(this)
                .setMessage(R.string.item_pick_confirm_delete)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (d, w) -> deleteItem(item))
                .show());
    }

    private void deleteItem(Item item) {
        // Offline deletes the local row right away.
        if (!WmsOnlineService.isOnlineMode(this)) {
            item.delete();
            ToastUtils.toast(getString(R.string.deleted));
            loadFirstPage();
            return;
        }
        new Thread(() -> {
            try {
                // Online, the server delete comes first; if it throws, the local delete is skipped
                // and only the error toast is shown.
                WmsOnlineService.deleteItems(this, java.util.Collections.singletonList(item.getId()));
                item.delete();
                runOnUiThread(() -> {
                    ToastUtils.toast(getString(R.string.deleted));
                    loadFirstPage();
                });
            } catch (Exception e) {
                runOnUiThread(() -> ToastUtils.toast("删除失败：" + errorMessage(e)));
            }
        }).start();
    }

    private static String errorMessage(Exception e) {
        // Falls back to a fixed hint when the exception or its message is missing.
        return e == null || TextUtils.isEmpty(e.getMessage()) ? "请检查网络和操作权限" : e.getMessage();
    }

    /**
     * Precedence: manage title, then the caller's override, then the outbound title (warehouse
     * with onlyAvailable), then the warehouse title, then the plain pick title. For example, an
     * override given in manage mode is ignored.
     */
    private String resolveTitle() {
        if (pageMode == MODE_MANAGE) {
            return getString(R.string.item_pick_title_manage);
        }
        if (!TextUtils.isEmpty(titleOverride)) {
            return titleOverride;
        }
        if (!TextUtils.isEmpty(filterWarehouse) && onlyAvailable) {
            return getString(R.string.item_pick_title_outbound, filterWarehouse);
        }
        if (!TextUtils.isEmpty(filterWarehouse)) {
            return getString(R.string.item_pick_title_warehouse, filterWarehouse);
        }
        return getString(R.string.item_pick_title_pick);
    }

    /**
     * Every string field passes through safe(). A missing category id is written as -1L so the
     * receiver can read it as a primitive long.
     */
    private static void putResultItem(Intent out, Item it) {
        out.putExtra(EXTRA_ITEM_ID, it.getId());
        out.putExtra(EXTRA_ITEM_QR, safe(it.getQrCode()));
        out.putExtra(EXTRA_ITEM_CODE, safe(it.getItemCode()));
        out.putExtra(EXTRA_ITEM_BARCODE, safe(it.getBarcode()));
        out.putExtra(EXTRA_ITEM_NAME, safe(it.getName()));
        out.putExtra(EXTRA_ITEM_SPEC, safe(it.getSpec()));
        out.putExtra(EXTRA_ITEM_UNIT, safe(it.getUnit()));
        out.putExtra(EXTRA_ITEM_MEASURE_TYPE, it.getMeasureType());
        out.putExtra(EXTRA_ITEM_WEIGHT_PRECISION, it.getWeightPrecision());
        out.putExtra(EXTRA_ITEM_QTY, it.getQty());
        out.putExtra(EXTRA_ITEM_PRICE, it.getPrice());
        out.putExtra(EXTRA_ITEM_WAREHOUSE, safe(it.getWarehouse()));
        out.putExtra(EXTRA_ITEM_SHELF, safe(it.getShelf()));
        out.putExtra(EXTRA_ITEM_EXT_JSON, safe(it.getExtJson()));
        out.putExtra(EXTRA_ITEM_SERIAL_TRACKING, isSerialTracked(it));
        out.putExtra(EXTRA_ITEM_CATEGORY_ID, it.getCategoryId() == null ? -1L : it.getCategoryId());
        out.putExtra(EXTRA_ITEM_CATEGORY_NAME, safe(it.getCategoryName()));
        out.putExtra(EXTRA_ITEM_COVER, safe(it.getCoverImageUrl()));
    }

    /**
     * True only when the ext JSON is an object whose serialTrackingEnabled value reads as true.
     * Empty or unparsable JSON, a non-object root or an unreadable value gives false.
     */
    private static boolean isSerialTracked(Item item) {
        if (TextUtils.isEmpty(item.getExtJson())) return false;
        try {
            JsonObject object = JsonParser.parseString(item.getExtJson()).getAsJsonObject();
            return object.has("serialTrackingEnabled") && object.get("serialTrackingEnabled").getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }
    /**
     * Maps null to an empty string and leaves every other string, blank ones included, unchanged.
     */
    private static String safe(String s) { return s == null ? "" : s; }

    /* ====================== Adapter ====================== */
    private static class ItemPickAdapter extends RecyclerView.Adapter<ItemPickAdapter.VH> {
        /**
         * Row taps go to the activity's click handler, and the edit and delete choices from the
         * row menu go to RowActionListener.
         */
        interface OnItemClickListener { void onItemClick(Item item); }
        interface RowActionListener { void onEdit(Item item); void onDelete(Item item); }

        /**
         * Holds merged copies built by mergeStockItems, never the lists passed in. submit and
         * append replace the contents in place.
         */
        private final List<Item> data;
        private final int pageMode;
        /**
         * Drops the warehouse from the merge key, so rows from different warehouses can fold
         * together.
         */
        private final boolean mergeAcrossWarehouses;
        /**
         * Drops the item code from the merge key, so only warehouse, name and spec decide which
         * rows fold together.
         */
        private final boolean mergeByNameSpec;
        /**
         * With pick mode, rows at zero or negative quantity are drawn faded and disabled.
         */
        private final boolean restrictOutOfStock;
        private OnItemClickListener clickListener;
        private RowActionListener rowActionListener;

        ItemPickAdapter(List<Item> init, int pageMode, boolean restrictOutOfStock, boolean mergeAcrossWarehouses, boolean mergeByNameSpec) {
            this.data = init;
            this.pageMode = pageMode;
            this.restrictOutOfStock = restrictOutOfStock;
            this.mergeAcrossWarehouses = mergeAcrossWarehouses;
            this.mergeByNameSpec = mergeByNameSpec;
        }

        /**
         * Merging happens only within the new list, and any rows shown before are discarded.
         */
        void submit(List<Item> newData) {
            data.clear();
            data.addAll(mergeStockItems(newData, mergeAcrossWarehouses, mergeByNameSpec));
            notifyDataSetChanged();
        }

        /**
         * Rebuilds the whole list from the shown rows plus the new ones. A new row whose key
         * matches an earlier one folds into it, so the row count can grow by fewer than the number
         * of rows added.
         */
        void append(List<Item> more) {
            if (more == null || more.isEmpty()) return;
            List<Item> merged = new ArrayList<>(data);
            merged.addAll(more);
            data.clear();
            data.addAll(mergeStockItems(merged, mergeAcrossWarehouses, mergeByNameSpec));
            notifyDataSetChanged();
        }

        void setOnItemClickListener(OnItemClickListener l) { this.clickListener = l; }
        void setRowActionListener(RowActionListener l) { this.rowActionListener = l; }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_pick, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            Item it = data.get(position);
            Context ctx = holder.itemView.getContext();

            holder.tvTitle.setText(nonBlank(it.getName()));
            // The cover image is loaded remotely, and tapping it opens a preview of the same URL.
            RemoteImageLoader.load(holder.imgCover, it.getCoverImageUrl());
            holder.imgCover.setOnClickListener(v -> RemoteImageLoader.showPreview(ctx, it.getCoverImageUrl()));
            holder.tvCode.setText(ctx.getString(R.string.item_pick_code, nonBlank(it.getSyncCode())));

            String spec = ItemPickActivity.safe(it.getSpec());
            holder.tvSpec.setText(ctx.getString(R.string.item_pick_spec, nonBlank(spec)));
            // Blank warehouse or shelf values are shown as a dash by nonBlank.
            holder.tvLocation.setText("仓库：" + nonBlank(it.getWarehouse()) + "    库位：" + nonBlank(it.getShelf()));
            // The detail line is the batch text; the remark is appended only when it differs from
            // it. mergeInto stores the batch text as the remark, so merged rows show it once.
            String batch = buildBatchText(it);
            String remark = safe(it.getRemark());
            String detail = !TextUtils.isEmpty(batch) ? batch : "";
            if (!TextUtils.isEmpty(remark) && !remark.equals(batch)) {
                detail = TextUtils.isEmpty(detail) ? remark : detail + "    " + remark;
            }
            holder.tvDetail.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);
            holder.tvDetail.setText(detail);

            // For example, a quantity of 2.5 with unit kg is shown as 2.5kg, and a blank unit adds
            // nothing.
            holder.tvRight.setText(trimQty(it.getQty()) + nonBlankUnit(it.getUnit()));
            // Checked on every bind; the quantity text is shown only when SyncPrefs reports the
            // stock.view permission.
            boolean canViewStockQty = com.renrolio.inoutstock.sync.SyncPrefs.hasAnyPermission(holder.itemView.getContext(), "stock.view");
            holder.tvRight.setVisibility(canViewStockQty ? View.VISIBLE : View.GONE);

            // Faded rows use a different quantity colour, and setEnabled marks them disabled; the
            // activity's click handler still refuses them separately.
            boolean disabled = pageMode == MODE_PICK && restrictOutOfStock && it.getQty() <= 0;
            holder.itemView.setAlpha(disabled ? 0.45f : 1f);
            holder.itemView.setEnabled(!disabled);
            holder.tvRight.setTextColor(disabled ? 0xFFD14343 : 0xFF2563EB);

            // Set again on every bind so the listener always captures the item at the current
            // position.
            holder.itemView.setOnClickListener(v -> {
                if (clickListener != null) clickListener.onItemClick(it);
            });

            boolean manage = pageMode == MODE_MANAGE;
            holder.rowActions.setVisibility(manage ? View.VISIBLE : View.GONE);
            holder.btnMore.setVisibility(manage ? View.VISIBLE : View.GONE);
            // The menu ids 1 and 2 are local to this popup: 1 calls onEdit, 2 calls onDelete, and
            // any other id is consumed with no action.
            holder.btnMore.setOnClickListener(v -> {
                if (!manage || rowActionListener == null) return;
                PopupMenu menu = new PopupMenu(ctx, holder.btnMore);
                menu.getMenu().add(0, 1, 0, R.string.edit);
                menu.getMenu().add(0, 2, 1, R.string.delete);
                menu.setOnMenuItemClickListener(menuItem -> {
                    if (menuItem.getItemId() == 1) {
                        rowActionListener.onEdit(it);
                    } else if (menuItem.getItemId() == 2) {
                        rowActionListener.onDelete(it);
                    }
                    return true;
                });
                menu.show();
            });
        }

        @Override
        public int getItemCount() { return data.size(); }

        /** 数量格式化：最多 3 位小数，去掉末尾 0 */
        private static String trimQty(double v) {
            return BigDecimal.valueOf(v)
                    .setScale(3, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString();
        }
        /**
         * Shows a dash for null or empty text.
         */
        private static String nonBlank(String s) {
            String v = ItemPickActivity.safe(s);
            return TextUtils.isEmpty(v) ? "-" : v;
        }
        /**
         * Shows nothing for a null or empty unit, so the quantity stands alone.
         */
        private static String nonBlankUnit(String s) {
            String v = ItemPickActivity.safe(s);
            return TextUtils.isEmpty(v) ? "" : v;
        }

        /**
         * Looks up each row's views once, when the holder is created.
         */
        static class VH extends RecyclerView.ViewHolder {
            ImageView imgCover;
            TextView tvTitle, tvCode, tvSpec, tvLocation, tvDetail, tvRight;
            View rowActions;
            ImageButton btnMore;
            VH(@NonNull View v) {
                super(v);
                imgCover = v.findViewById(R.id.img_cover);
                tvTitle = v.findViewById(R.id.tv_title);
                tvCode = v.findViewById(R.id.tv_code);
                tvSpec = v.findViewById(R.id.tv_spec);
                tvLocation = v.findViewById(R.id.tv_location);
                tvDetail = v.findViewById(R.id.tv_detail);
                tvRight = v.findViewById(R.id.tv_right);
                rowActions = v.findViewById(R.id.row_actions);
                btnMore = v.findViewById(R.id.btn_more);
            }
        }

        /**
         * LinkedHashMap keeps first-seen order. The first item of each key is copied and later
         * ones are merged into that copy, so the caller's Item objects are not changed. Null input
         * gives an empty list, and null entries are skipped.
         */
        private static List<Item> mergeStockItems(List<Item> source, boolean mergeAcrossWarehouses, boolean mergeByNameSpec) {
            Map<String, Item> map = new LinkedHashMap<>();
            if (source == null) return new ArrayList<>();
            for (Item raw : source) {
                if (raw == null) continue;
                String key = mergeKey(raw, mergeAcrossWarehouses, mergeByNameSpec);
                Item current = map.get(key);
                if (current == null) {
                    map.put(key, copyItem(raw));
                } else {
                    mergeInto(current, raw);
                }
            }
            return new ArrayList<>(map.values());
        }

        /**
         * The key is warehouse|code|name|spec, where the code is itemCode, else syncCode, else the
         * id when it is positive. For example, code C named Bolt with spec M6 in W1 and in W2
         * gives W1|C|Bolt|M6 and W2|C|Bolt|M6. With cross-warehouse merging both become |C|Bolt|M6
         * and fold together.
         */
        private static String mergeKey(Item item, boolean mergeAcrossWarehouses, boolean mergeByNameSpec) {
            String code = !TextUtils.isEmpty(item.getItemCode()) ? item.getItemCode() : item.getSyncCode();
            if (TextUtils.isEmpty(code) && item.getId() > 0) code = String.valueOf(item.getId());
            if (mergeByNameSpec) code = "";
            String warehouse = mergeAcrossWarehouses ? "" : ItemPickActivity.safe(item.getWarehouse()).trim();
            return warehouse
                    + "|" + ItemPickActivity.safe(code).trim()
                    + "|" + ItemPickActivity.safe(item.getName()).trim()
                    + "|" + ItemPickActivity.safe(item.getSpec()).trim();
        }

        /**
         * The copy's ext JSON is normalized, so every merged row carries a stockDetails array that
         * later merges can extend.
         */
        private static Item copyItem(Item source) {
            Item item = new Item();
            item.setId(source.getId());
            item.setQrCode(source.getQrCode());
            item.setItemCode(source.getItemCode());
            item.setBarcode(source.getBarcode());
            item.setName(source.getName());
            item.setSpec(source.getSpec());
            item.setUnit(source.getUnit());
            item.setMeasureType(source.getMeasureType());
            item.setWeightUnit(source.getWeightUnit());
            item.setWeightPrecision(source.getWeightPrecision());
            item.setCategoryId(source.getCategoryId());
            item.setCategoryName(source.getCategoryName());
            item.setCoverImageUrl(source.getCoverImageUrl());
            item.setQty(source.getQty());
            item.setPrice(source.getPrice());
            item.setWarehouse(source.getWarehouse());
            item.setShelf(source.getShelf());
            item.setRemark(source.getRemark());
            item.setExtJson(normalizeStockExtJson(source));
            item.setCreatedAt(source.getCreatedAt());
            item.setUpdatedAt(source.getUpdatedAt());
            item.setDeleted(source.getDeleted());
            return item;
        }

        /**
         * Quantities are summed, and blank fields on the target are filled from the source. A
         * differing non-empty shelf or warehouse is replaced with a fixed combined label, and the
         * detail arrays are concatenated.
         */
        private static void mergeInto(Item target, Item source) {
            target.setQty(target.getQty() + source.getQty());
            if (TextUtils.isEmpty(target.getUnit())) target.setUnit(source.getUnit());
            if (target.getCategoryId() == null) target.setCategoryId(source.getCategoryId());
            if (TextUtils.isEmpty(target.getCategoryName())) target.setCategoryName(source.getCategoryName());
            if (TextUtils.isEmpty(target.getCoverImageUrl())) target.setCoverImageUrl(source.getCoverImageUrl());
            if (TextUtils.isEmpty(target.getQrCode())) target.setQrCode(source.getQrCode());
            if (TextUtils.isEmpty(target.getItemCode())) target.setItemCode(source.getItemCode());
            if (TextUtils.isEmpty(target.getBarcode())) target.setBarcode(source.getBarcode());
            if (TextUtils.isEmpty(target.getShelf())) {
                target.setShelf(source.getShelf());
            } else if (!TextUtils.isEmpty(source.getShelf()) && !target.getShelf().equals(source.getShelf())) {
                target.setShelf("多库位");
            }
            if (TextUtils.isEmpty(target.getWarehouse())) {
                target.setWarehouse(source.getWarehouse());
            } else if (!TextUtils.isEmpty(source.getWarehouse()) && !target.getWarehouse().equals(source.getWarehouse())) {
                target.setWarehouse("多仓库");
            }
            target.setExtJson(mergeStockExtJson(target.getExtJson(), source));
            // A source remark that already starts with the same prefix buildBatchText writes is
            // taken over as-is. Otherwise the remark is rebuilt from the merged details, and left
            // as it was when they yield no text.
            String sourceRemark = ItemPickActivity.safe(source.getRemark());
            if (!TextUtils.isEmpty(sourceRemark) && sourceRemark.startsWith("明细：")) {
                target.setRemark(sourceRemark);
            } else {
                String batchText = buildBatchText(target);
                if (!TextUtils.isEmpty(batchText)) target.setRemark(batchText);
            }
        }

        /**
         * When the item has no stored details but positive quantity, one detail is built from its
         * own warehouse, shelf and quantity. For example, qty 5 in W1 with no ext JSON gives a
         * single detail with qty 5.
         */
        private static String normalizeStockExtJson(Item item) {
            JsonArray details = readStockDetails(item.getExtJson());
            if (details.size() == 0 && item.getQty() > 0) {
                details.add(buildDetail(item));
            }
            return buildStockExtJson(details);
        }

        /**
         * Appends the source details to the target's, with no de-duplication. For example, a
         * target with 2 details plus a source with none and qty 5 gives 3 details and a
         * detailCount of 3.
         */
        private static String mergeStockExtJson(String targetExtJson, Item sourceItem) {
            JsonArray merged = readStockDetails(targetExtJson);
            JsonArray incoming = readStockDetails(sourceItem.getExtJson());
            if (incoming.size() == 0 && sourceItem.getQty() > 0) {
                incoming.add(buildDetail(sourceItem));
            }
            for (JsonElement element : incoming) {
                if (element != null && element.isJsonObject()) {
                    merged.add(element.getAsJsonObject());
                }
            }
            return buildStockExtJson(merged);
        }

        /**
         * The item's warehouse fills both warehouseCode and warehouseName. Ids are 0 and the batch
         * is empty, and the quantity is clamped at 0.
         */
        private static JsonObject buildDetail(Item item) {
            JsonObject detail = new JsonObject();
            detail.addProperty("warehouseId", 0);
            detail.addProperty("warehouseCode", ItemPickActivity.safe(item.getWarehouse()));
            detail.addProperty("warehouseName", ItemPickActivity.safe(item.getWarehouse()));
            detail.addProperty("locationId", 0);
            detail.addProperty("locationCode", "");
            detail.addProperty("shelf", ItemPickActivity.safe(item.getShelf()));
            detail.addProperty("batchId", 0);
            detail.addProperty("batchNo", "");
            detail.addProperty("qty", Math.max(0, item.getQty()));
            return detail;
        }

        /**
         * Always returns a new array. Empty or unparsable JSON, a missing or non-array
         * stockDetails, and non-object entries all contribute nothing.
         */
        private static JsonArray readStockDetails(String extJson) {
            JsonArray details = new JsonArray();
            if (TextUtils.isEmpty(extJson)) return details;
            try {
                JsonObject ext = JsonParser.parseString(extJson).getAsJsonObject();
                if (ext.has("stockDetails") && ext.get("stockDetails").isJsonArray()) {
                    for (JsonElement element : ext.getAsJsonArray("stockDetails")) {
                        if (element != null && element.isJsonObject()) {
                            details.add(element.getAsJsonObject());
                        }
                    }
                }
            } catch (Exception ignored) {}
            return details;
        }

        /**
         * The output always has fifo true, detailCount and stockDetails. Keys of the input ext
         * JSON other than stockDetails are not carried into it.
         */
        private static String buildStockExtJson(JsonArray details) {
            JsonObject root = new JsonObject();
            root.addProperty("fifo", true);
            root.addProperty("detailCount", details.size());
            root.add("stockDetails", details);
            return root.toString();
        }

        /**
         * Each detail is formatted as warehouse/location/batch, with the quantity added only when
         * positive. Name beats code and shelf beats location code, and a blank batch uses a fixed
         * no-batch label. At most 3 groups are listed; with 5 details, the first 3 are joined and
         * a suffix gives the total of 5.
         */
        private static String buildBatchText(Item item) {
            JsonArray details = readStockDetails(item.getExtJson());
            if (details.size() == 0) return "";
            List<String> groups = new ArrayList<>();
            for (JsonElement element : details) {
                if (element == null || !element.isJsonObject()) continue;
                JsonObject detail = element.getAsJsonObject();
                String warehouse = nonBlank(firstNonBlank(
                        jsonString(detail, "warehouseName"),
                        jsonString(detail, "warehouseCode")
                ));
                String location = nonBlank(firstNonBlank(
                        jsonString(detail, "shelf"),
                        jsonString(detail, "locationCode")
                ));
                String batch = nonBlank(firstNonBlank(jsonString(detail, "batchNo"), "无批次"));
                double qty = jsonDouble(detail, "qty");
                StringBuilder group = new StringBuilder();
                group.append(warehouse).append("/").append(location).append("/").append(batch);
                if (qty > 0) group.append(" ").append(trimQty(qty));
                groups.add(group.toString());
            }
            if (groups.isEmpty()) return "";
            StringBuilder result = new StringBuilder("明细：");
            int limit = Math.min(groups.size(), 3);
            for (int i = 0; i < limit; i++) {
                if (i > 0) result.append("；");
                result.append(groups.get(i));
            }
            if (groups.size() > limit) {
                result.append("；等").append(groups.size()).append("项");
            }
            return result.toString();
        }

        /**
         * Returns the first value that is neither null nor empty, or an empty string when there is
         * none.
         */
        private static String firstNonBlank(String... values) {
            if (values == null) return "";
            for (String value : values) {
                if (!TextUtils.isEmpty(ItemPickActivity.safe(value))) return ItemPickActivity.safe(value);
            }
            return "";
        }

        /**
         * Same rules as the activity's jsonString: missing, JSON-null or unreadable values become
         * an empty string.
         */
        private static String jsonString(JsonObject json, String name) {
            if (json == null || TextUtils.isEmpty(name) || !json.has(name) || json.get(name).isJsonNull()) return "";
            try {
                return json.get(name).getAsString();
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Missing, JSON-null or non-numeric values read as 0, and buildBatchText then leaves the
         * quantity out of the group.
         */
        private static double jsonDouble(JsonObject json, String name) {
            if (json == null || TextUtils.isEmpty(name) || !json.has(name) || json.get(name).isJsonNull()) return 0D;
            try {
                return json.get(name).getAsDouble();
            } catch (Exception ignored) {
                return 0D;
            }
        }
    }
}
