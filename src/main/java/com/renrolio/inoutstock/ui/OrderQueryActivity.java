/*
 * Lists in/out order summaries in pages of 20, filtered by keyword, direction, warehouse, shelf
 * and date range. Pages come from IORepo when online mode is off and from WmsOnlineService on a
 * background thread when it is on. Every filter change ends in doSearch, which bumps
 * queryGeneration and reloads page 1; scrolling near the end calls loadMore. loadPage snapshots
 * the filters, and applyPageData updates the adapter, paging flags and empty view. Online results
 * from an older generation are dropped, and onStop and onStart use reloadOnStart to request an
 * interrupted page again. In packing-pick mode a tap returns the chosen order to the caller
 * instead of opening its detail.
 */
package com.renrolio.inoutstock.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryOrderSummary;
import com.renrolio.inoutstock.data.repo.IORepo;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.adapter.OrderSummaryAdapter;
import com.renrolio.library.util.MessageEvent;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderQueryActivity extends AppCompatActivity {

    /**
     * Preset mode, keyword and pick flag are inputs; the three selected-order extras form the
     * result sent back in packing-pick mode.
     */
    public static final String EXTRA_PRESET_MODE = "extra_preset_mode";
    public static final String EXTRA_KEYWORD = "extra_keyword";
    public static final String EXTRA_PICK_FOR_PACKING = "extra_pick_for_packing";
    public static final String EXTRA_SELECTED_ORDER_ID = "extra_selected_order_id";
    public static final String EXTRA_SELECTED_ORDER_NO = "extra_selected_order_no";
    public static final String EXTRA_SELECTED_WAREHOUSE = "extra_selected_warehouse";
    /**
     * Values for EXTRA_PRESET_MODE, compared case-insensitively; any other value, or none, behaves
     * like MODE_ALL in every check.
     */
    public static final String MODE_IN = "in";
    public static final String MODE_OUT = "out";
    public static final String MODE_ALL = "all";

    /**
     * Id for the search action added to the toolbar menu in code; it only has to differ from the
     * other items in that menu.
     */
    private static final int MENU_SEARCH = 9301;
    private EditText etKeyword;
    private EditText etWarehouse, etShelf;
    private Spinner spType;
    private TextView tvStartDate, tvEndDate;
    private ImageButton btnClear;
    private RecyclerView rv;
    private View emptyView;
    private OrderSummaryAdapter adapter;
    /**
     * When true, item taps return the order to the caller instead of opening OrderDetailActivity.
     */
    private boolean pickForPacking;

    /**
     * Each holds the date last chosen in its picker, so reopening the picker starts there. They
     * start at the current date, but the labels read unlimited until a date is picked.
     */
    private final java.util.Calendar calStart = java.util.Calendar.getInstance();
    private final java.util.Calendar calEnd = java.util.Calendar.getInstance();
    private final java.text.SimpleDateFormat sdfDate =
            new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());

    private String presetMode = MODE_ALL;
    /**
     * 1-based page of the latest request. loadMore increments it before loading, and applyPageData
     * steps it back after an empty append.
     */
    private int page = 1;
    private final int pageSize = 20;
    /**
     * loading blocks overlapping page requests; noMore stops scroll paging once a short page
     * arrives.
     */
    private boolean loading = false;
    private boolean noMore = false;
    /**
     * Incremented by every new search and by onStop; online results captured under an older value
     * are discarded.
     */
    private int queryGeneration = 0;
    /**
     * Set by onStop when a page was still loading, so onStart requests that page again.
     */
    private boolean reloadOnStart = false;

    /**
     * A newly picked warehouse clears the shelf, because the shelf picker is filtered by
     * warehouse, and then searches again; an empty name changes nothing.
     */
    private final ActivityResultLauncher<Intent> pickWarehouseLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String name = result.getData().getStringExtra("warehouse_name");
                    if (!TextUtils.isEmpty(name)) {
                        etWarehouse.setText(name);
                        etShelf.setText("");
                        doSearch();
                    }
                }
            });

    /**
     * An empty shelf result changes nothing; otherwise the new shelf triggers a search.
     */
    private final ActivityResultLauncher<Intent> pickShelfLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String shelf = result.getData().getStringExtra("extra_shelf");
                    if (!TextUtils.isEmpty(shelf)) {
                        etShelf.setText(shelf);
                        doSearch();
                    }
                }
            });

    /**
     * An empty mode leaves the default MODE_ALL.
     */
    public static Intent createIntent(Context context, String presetMode) {
        Intent intent = new Intent(context, OrderQueryActivity.class);
        intent.putExtra(EXTRA_PRESET_MODE, presetMode);
        return intent;
    }

    /**
     * Outbound mode plus the packing-pick flag; the caller receives RESULT_OK with the
     * selected-order extras.
     */
    public static Intent createOutboundPackingPickIntent(Context context) {
        Intent intent = createIntent(context, MODE_OUT);
        intent.putExtra(EXTRA_PICK_FOR_PACKING, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_query);
        String mode = getIntent().getStringExtra(EXTRA_PRESET_MODE);
        if (!TextUtils.isEmpty(mode)) presetMode = mode;
        pickForPacking = getIntent().getBooleanExtra(EXTRA_PICK_FOR_PACKING, false);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> finish());
        // The title depends on presetMode and pickForPacking, so both must be read from the intent
        // before this line.
        toolbar.setTitle(resolvePageTitle());
        toolbar.getMenu().clear();
        MenuItem searchItem = toolbar.getMenu().add(0, MENU_SEARCH, 0, R.string.search);
        searchItem.setIcon(UiIconUtils.whiteIcon(this, R.drawable.ic_wms_search));
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == MENU_SEARCH) {
                showKeywordSearch();
                return true;
            }
            return false;
        });

        etKeyword = findViewById(R.id.et_keyword);
        etWarehouse = findViewById(R.id.et_warehouse);
        etShelf = findViewById(R.id.et_shelf);
        spType = findViewById(R.id.sp_type);
        tvStartDate = findViewById(R.id.tv_start_date);
        tvEndDate = findViewById(R.id.tv_end_date);
        btnClear = findViewById(R.id.btn_clear);
        // The inline search panel stays hidden and keyword search goes through the toolbar dialog,
        // but the panel's fields still supply every filter value to loadPage.
        View searchPanel = findViewById(R.id.search_panel);
        if (searchPanel != null) {
            searchPanel.setVisibility(View.GONE);
        }

        rv = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.empty_view);

        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OrderSummaryAdapter();
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Pages only while scrolling down, when not loading and not exhausted. The
                // threshold is four items from the end: with 20 items it is 16, so reaching
                // position 16 requests page 2.
                if (dy <= 0 || loading || noMore) return;
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;
                int lastVisible = lm.findLastVisibleItemPosition();
                int threshold = Math.max(0, adapter.getItemCount() - 4);
                if (lastVisible >= threshold) {
                    loadMore();
                }
            }
        });

        adapter.setOnItemClickListener((item, position) -> {
            if (pickForPacking) {
                // Packing needs a server order id, so a non-positive id is refused with a toast
                // and the activity stays open.
                if (item.getServerId() <= 0) {
                    ToastUtils.toast("请联网后选择出库单");
                    return;
                }
                android.content.Intent result = new android.content.Intent();
                result.putExtra(EXTRA_SELECTED_ORDER_ID, item.getServerId());
                result.putExtra(EXTRA_SELECTED_ORDER_NO, item.getDisplayOrderNo());
                result.putExtra(EXTRA_SELECTED_WAREHOUSE, item.getWarehouse());
                setResult(RESULT_OK, result);
                finish();
                return;
            }
            // The detail screen gets the server id, order number and local fallback record id,
            // plus display labels, so it has identifiers either way.
            Intent intent = new Intent(this, OrderDetailActivity.class);
            intent.putExtra("extra_server_order_id", item.getServerId());
            intent.putExtra("extra_order_no", item.getOrderNo());
            intent.putExtra("extra_fallback_io_id", item.getFallbackRecordId());
            intent.putExtra("extra_display_order_no", item.getDisplayOrderNo());
            intent.putExtra("extra_order_type_label", resolveOrderTypeLabel(item));
            startActivity(intent);
        });

        // Entry order matters: preset modes select positions 1 and 2, and resolveIoType matches
        // the selected text against these same strings.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                Arrays.asList(
                        getString(R.string.order_query_type_all),
                        getString(R.string.order_type_in),
                        getString(R.string.order_type_out)
                ));
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(typeAdapter);
        // A preset in or out mode locks the spinner to that type; resolveIoType also checks
        // presetMode first, so the spinner cannot override it.
        if (MODE_IN.equalsIgnoreCase(presetMode)) {
            spType.setSelection(1);
            spType.setEnabled(false);
            spType.setAlpha(0.7f);
        } else if (MODE_OUT.equalsIgnoreCase(presetMode)) {
            spType.setSelection(2);
            spType.setEnabled(false);
            spType.setAlpha(0.7f);
        }

        // The unlimited label does not parse in parseDate, which yields null and so no date bound.
        tvStartDate.setText(R.string.order_query_date_unlimited);
        tvEndDate.setText(R.string.order_query_date_unlimited);
        String presetKeyword = getIntent().getStringExtra(EXTRA_KEYWORD);
        if (!TextUtils.isEmpty(presetKeyword)) {
            etKeyword.setText(presetKeyword);
        }

        findViewById(R.id.btn_search).setOnClickListener(v -> doSearch());
        // Clearing resets the keyword and both dates but not the warehouse, shelf or type, and it
        // does not search by itself.
        btnClear.setOnClickListener(v -> {
            etKeyword.setText("");
            tvStartDate.setText(R.string.order_query_date_unlimited);
            tvEndDate.setText(R.string.order_query_date_unlimited);
        });
        tvStartDate.setOnClickListener(v -> pickDate(OrderQueryActivity.this, tvStartDate, calStart));
        tvEndDate.setOnClickListener(v -> pickDate(OrderQueryActivity.this, tvEndDate, calEnd));
        // Either the IME search action or an Enter key event runs a search.
        etKeyword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                doSearch();
                return true;
            }
            return false;
        });
        etKeyword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Warehouse and shelf cannot be typed into; they are filled only through the pickers.
        etWarehouse.setFocusable(false);
        etWarehouse.setInputType(android.text.InputType.TYPE_NULL);
        etWarehouse.setOnClickListener(v -> {
            Intent intent = new Intent(this, WarehouseManageActivity.class);
            intent.putExtra("mode", "pick");
            pickWarehouseLauncher.launch(intent);
        });

        etShelf.setFocusable(false);
        etShelf.setInputType(android.text.InputType.TYPE_NULL);
        etShelf.setOnClickListener(v -> {
            // The shelf picker needs a warehouse first and is filtered by it.
            String warehouse = textOf(etWarehouse);
            if (TextUtils.isEmpty(warehouse)) {
                ToastUtils.toast(getString(R.string.io_pick_warehouse_first));
                return;
            }
            Intent intent = new Intent(this, LocationPickActivity.class);
            intent.putExtra("arg_mode", 0);
            intent.putExtra("arg_filter_warehouse", warehouse);
            pickShelfLauncher.launch(intent);
        });

        // First load, using the preset keyword if one was passed in.
        doSearch();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered check avoids registering twice across start and stop cycles.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Requests again the page that was loading at stop; page 1 means it was a refresh, so the
        // list is replaced rather than appended.
        if (reloadOnStart) {
            reloadOnStart = false;
            loadPage(page == 1);
        }
    }

    @Override
    protected void onStop() {
        // Any page still loading will be discarded when it returns and requested again on start.
        if (loading) reloadOnStart = true;
        // Invalidates any in-flight online result so it is not applied while stopped.
        queryGeneration++;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only MessageEvent code 17 with a non-null payload is handled. The trimmed payload text
        // becomes the keyword and starts a new search; blank text is ignored.
        if (event == null || event.getMsgCode() != 17 || event.getEventObj() == null) {
            return;
        }
        String keyword = String.valueOf(event.getEventObj()).trim();
        if (TextUtils.isEmpty(keyword) || etKeyword == null) return;
        etKeyword.setText(keyword);
        etKeyword.setSelection(keyword.length());
        doSearch();
    }

    private void pickDate(android.content.Context ctx, TextView target,
                          java.util.Calendar calendar) {
        // The picker's month is zero-based like Calendar.MONTH, so it is stored as given; picking
        // a date searches at once.
        new android.app.DatePickerDialog(ctx, (view, y, m, d) -> {
            calendar.set(java.util.Calendar.YEAR, y);
            calendar.set(java.util.Calendar.MONTH, m);
            calendar.set(java.util.Calendar.DAY_OF_MONTH, d);
            target.setText(sdfDate.format(calendar.getTime()));
            doSearch();
        }, calendar.get(java.util.Calendar.YEAR),
                calendar.get(java.util.Calendar.MONTH),
                calendar.get(java.util.Calendar.DAY_OF_MONTH)).show();
    }

    private void doSearch() {
        // Bumping the generation discards any pending online page. Clearing loading keeps the new
        // first page from being blocked by that stale request.
        queryGeneration++;
        loading = false;
        page = 1;
        noMore = false;
        loadPage(true);
    }

    private void showKeywordSearch() {
        SearchDialogHelper.show(
                this,
                getString(R.string.search),
                getString(R.string.order_query_hint_keyword),
                textOf(etKeyword),
                keyword -> {
                    etKeyword.setText(keyword);
                    doSearch();
                });
    }

    private void loadMore() {
        if (loading || noMore) return;
        page++;
        loadPage(false);
    }

    private void loadPage(boolean refresh) {
        loading = true;
        // Generation, page and all filters are captured on the calling thread, so the background
        // thread never reads views or fields.
        final int generation = queryGeneration;
        final int targetPage = page;
        final String keyword = textOf(etKeyword);
        final Integer ioType = resolveIoType();
        final String warehouse = textOf(etWarehouse);
        final String shelf = textOf(etShelf);
        final Date start = parseDate(tvStartDate.getText().toString().trim(), true);
        final Date end = parseDate(tvEndDate.getText().toString().trim(), false);

        // The offline path runs synchronously on the calling thread and never reports a failure.
        if (!WmsOnlineService.isOnlineMode(this)) {
            List<InventoryOrderSummary> local = loadLocalPage(keyword, ioType, warehouse, shelf, start, end, targetPage);
            applyPageData(refresh, targetPage, local, false);
            return;
        }

        new Thread(() -> {
            List<InventoryOrderSummary> list;
            boolean failed = false;
            try {
                list = WmsOnlineService.queryIoOrders(this, keyword, ioType, warehouse, shelf,
                        start, end, targetPage, pageSize);
            } catch (Exception e) {
                failed = true;
                list = new ArrayList<>();
            }

            final List<InventoryOrderSummary> resultList = list;
            final boolean resultFailed = failed;
            runOnUiThread(() -> {
                // Drops the result if a newer search or onStop ran in the meantime, or the
                // activity is ending; loading is then managed by that newer call.
                if (generation != queryGeneration || isFinishing() || isDestroyed()) return;
                applyPageData(refresh, targetPage, resultList, resultFailed);
            });
        }).start();
    }

    private List<InventoryOrderSummary> loadLocalPage(String keyword, Integer ioType,
                                                      String warehouse, String shelf,
                                                      Date start, Date end, int targetPage) {
        return IORepo.queryOrderSummariesPaged(keyword, ioType, warehouse, shelf,
                start, end, targetPage, pageSize);
    }

    private void applyPageData(boolean refresh, int targetPage, List<InventoryOrderSummary> list, boolean failed) {
        try {
            if (failed) {
                ToastUtils.toast("数据加载失败，请检查网络或权限");
            }
            if (refresh) {
                adapter.submit(list);
            } else {
                adapter.append(list);
            }
            // A short page ends paging, for example 7 rows when pageSize is 20, and so does a null
            // list; a failure never does, so scrolling can retry.
            noMore = !failed && (list == null || list.size() < pageSize);
            // An empty append undoes loadMore's increment, so page 3 coming back empty sets page
            // to 2. After a failure noMore stays false, so the next loadMore asks for page 3
            // again.
            if (!refresh && (list == null || list.isEmpty())) {
                page = Math.max(1, targetPage - 1);
                if (!failed) ToastUtils.toast(getString(R.string.list_no_more));
            }
            boolean showEmpty = adapter.getItemCount() == 0;
            emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
            rv.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            ToastUtils.toast(getString(R.string.order_query_failed));
            emptyView.setVisibility(View.VISIBLE);
            rv.setVisibility(View.GONE);
        } finally {
            // Runs on success and on failure alike, so paging is never left blocked.
            loading = false;
        }
    }

    /**
     * Returns 1 for inbound, -1 for outbound and null for no type filter; presetMode takes
     * priority over the spinner.
     */
    private Integer resolveIoType() {
        if (MODE_IN.equalsIgnoreCase(presetMode)) return 1;
        if (MODE_OUT.equalsIgnoreCase(presetMode)) return -1;
        String selected = String.valueOf(spType.getSelectedItem());
        if (getString(R.string.order_type_in).equals(selected)) return 1;
        if (getString(R.string.order_type_out).equals(selected)) return -1;
        return null;
    }

    /**
     * Parses yyyy-MM-dd text and widens it to 00:00:00 for a start or 23:59:59 for an end, so a
     * range of one day covers that whole day. Text that does not parse, such as the unlimited
     * label, returns null.
     */
    private Date parseDate(String text, boolean startOfDay) {
        try {
            java.util.Date parsed = sdfDate.parse(text);
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(parsed);
            if (startOfDay) {
                calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
                calendar.set(java.util.Calendar.MINUTE, 0);
                calendar.set(java.util.Calendar.SECOND, 0);
            } else {
                calendar.set(java.util.Calendar.HOUR_OF_DAY, 23);
                calendar.set(java.util.Calendar.MINUTE, 59);
                calendar.set(java.util.Calendar.SECOND, 59);
            }
            return calendar.getTime();
        } catch (Exception ignored) {
            return null;
        }
    }

    private String resolvePageTitle() {
        if (pickForPacking) return "选择出库单";
        if (MODE_IN.equalsIgnoreCase(presetMode)) return getString(R.string.order_query_title_in);
        if (MODE_OUT.equalsIgnoreCase(presetMode)) return getString(R.string.order_query_title_out);
        return getString(R.string.order_query_title_all);
    }

    /**
     * A positive inbound quantity with no outbound gives in, and the reverse gives out; both,
     * neither, or a null item give the combined label.
     */
    private String resolveOrderTypeLabel(InventoryOrderSummary item) {
        if (item == null) return getString(R.string.order_type_both);
        if (item.getTotalInQty() > 0 && item.getTotalOutQty() <= 0) return getString(R.string.order_type_in);
        if (item.getTotalOutQty() > 0 && item.getTotalInQty() <= 0) return getString(R.string.order_type_out);
        return getString(R.string.order_type_both);
    }

    /**
     * Returns trimmed text, or an empty string when the view or its text is null.
     */
    private String textOf(EditText edit) {
        return edit == null || edit.getText() == null ? "" : edit.getText().toString().trim();
    }
}
