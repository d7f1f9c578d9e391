/*
 * Lists in/out movements page by page under a filter read from the form, and exports every row
 * that filter matches to an xlsx document the user picks. doSearch snapshots the form into
 * shownFilter and reloads page 1, and scrolling near the end calls loadMore for the next page.
 * Online pages are fetched on a worker thread and applied on the main thread only if
 * queryGeneration has not moved on; offline pages are read and applied at once. The loading and
 * noMore flags gate further page requests, and onStop and onStart hand an interrupted load over to
 * the next start.
 */
package com.renrolio.inoutstock.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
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
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.repo.IORepo;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.adapter.HistoryAdapter;
import com.renrolio.inoutstock.utils.ExcelExporter;
import com.renrolio.library.util.MessageEvent;
import com.xuexiang.xutil.tip.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * In/out history with filters (keyword, type, dates, and offline also warehouse and shelf) and an
 * xlsx export of every row the current filters match. Online rows come from the stock movement
 * list, offline rows from IORepo, as on the records tab.
 */
public class HistoryQueryActivity extends AppCompatActivity {

    /** Id of the export item added in code. */
    private static final int MENU_EXPORT = 9701;
    /**
     * Rows per list page; a page shorter than this marks the end of the list.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Rows per request while the export walks all pages, independent of the list paging.
     */
    private static final int EXPORT_PAGE_SIZE = 100;

    private EditText etKeyword;
    private EditText etWarehouse;
    private EditText etShelf;
    private Spinner spType;
    private TextView tvStartDate;
    private TextView tvEndDate;
    private ImageButton btnClear;
    private RecyclerView rv;
    private View emptyView;
    private HistoryAdapter adapter;

    /**
     * Dates last chosen in each picker, where the picker reopens; Clear resets only the labels,
     * not these calendars.
     */
    private final Calendar calStart = Calendar.getInstance();
    private final Calendar calEnd = Calendar.getInstance();
    /**
     * Shared by pickDate to write the labels and by parseDate to read them back, so both use the
     * same pattern.
     */
    private final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * From the inbound.view and outbound.view permissions; they fix the type spinner and take
     * precedence in resolveType.
     */
    private boolean allowIn;
    private boolean allowOut;
    /**
     * Read once in onCreate; it picks the data source, the visible filters and the detail screen
     * for this instance.
     */
    private boolean online;
    /**
     * Last page requested; loadMore raises it before loading and applyPage lowers it again after
     * an empty appended page.
     */
    private int page = 1;
    /**
     * True from loadPage until applyPage runs; blocks loadMore and the scroll trigger so only one
     * page loads at a time.
     */
    private boolean loading;
    /**
     * Set when the last page held fewer than PAGE_SIZE rows; every new search clears it.
     */
    private boolean noMore;
    /** Moved on by every new search and by onStop; late pages of an older query are dropped. */
    private int queryGeneration;
    /** Set when onStop drops a page still loading; onStart loads that page again. */
    private boolean reloadOnStart;
    /** The filters of the list on screen; the export uses the same ones. */
    private Filter shownFilter;

    /**
     * Offline only: tapping the warehouse field opens this picker.
     */
    private final ActivityResultLauncher<Intent> pickWarehouseLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String name = result.getData().getStringExtra("warehouse_name");
                    if (!TextUtils.isEmpty(name)) {
                        etWarehouse.setText(name);
                        // A shelf belongs to a warehouse, so a new warehouse drops it.
                        etShelf.setText("");
                        doSearch();
                    }
                }
            });

    /**
     * Offline only: the shelf picker is given the chosen warehouse to filter by.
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
     * Receives the document the user created in startExport; a cancel or a missing URI does
     * nothing.
     */
    private final ActivityResultLauncher<Intent> exportFileLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null
                        || result.getData().getData() == null) {
                    return;
                }
                exportTo(result.getData().getData());
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_query);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.history_query_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        etKeyword = findViewById(R.id.et_keyword);
        etWarehouse = findViewById(R.id.et_warehouse);
        etShelf = findViewById(R.id.et_shelf);
        spType = findViewById(R.id.sp_type);
        tvStartDate = findViewById(R.id.tv_start_date);
        tvEndDate = findViewById(R.id.tv_end_date);
        btnClear = findViewById(R.id.btn_clear);
        rv = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.empty_view);

        allowIn = SyncPrefs.hasAnyPermission(this, "inbound.view");
        allowOut = SyncPrefs.hasAnyPermission(this, "outbound.view");
        online = WmsOnlineService.isOnlineMode(this);

        adapter = new HistoryAdapter(new ArrayList<>());
        adapter.setOnItemClickListener((io, position) -> openDetail(io));
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls, with no page loading and more possibly left, can request
                // a page.
                if (dy <= 0 || loading || noMore) return;
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;
                // Loads when the last visible row is within four of the end; with 20 rows that is
                // position 16, and Math.max keeps the threshold at 0 for lists shorter than four.
                if (lm.findLastVisibleItemPosition() >= Math.max(0, adapter.getItemCount() - 4)) {
                    loadMore();
                }
            }
        });

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                Arrays.asList(
                        getString(R.string.history_query_type_all),
                        getString(R.string.history_type_in),
                        getString(R.string.history_type_out)));
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(typeAdapter);
        // With only one view permission the type is fixed to that direction.
        if (allowIn != allowOut) {
            // Position 1 is inbound and 2 outbound, matching the order of the adapter's entries
            // and resolveType.
            spType.setSelection(allowIn ? 1 : 2);
            spType.setEnabled(false);
            spType.setAlpha(0.7f);
        }
        spType.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            // Starts from the selection made above, so a fixed direction does not trigger a second
            // search.
            private int shownPosition = spType.getSelectedItemPosition();

            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The initial selection is reported too; the search in onCreate already covers it.
                if (position == shownPosition) return;
                shownPosition = position;
                doSearch();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        tvStartDate.setText(R.string.history_query_start);
        tvEndDate.setText(R.string.history_query_end);
        tvStartDate.setOnClickListener(v -> pickDate(tvStartDate, calStart));
        tvEndDate.setOnClickListener(v -> pickDate(tvEndDate, calEnd));

        findViewById(R.id.btn_search).setOnClickListener(v -> doSearch());
        // Resets the keyword and both date labels; type, warehouse and shelf keep their values.
        btnClear.setOnClickListener(v -> {
            etKeyword.setText("");
            tvStartDate.setText(R.string.history_query_start);
            tvEndDate.setText(R.string.history_query_end);
            doSearch();
        });
        // Either the IME search action or an Enter key starts a search; other actions fall through
        // to the default handling.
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

        if (online) {
            // The server's movement list filters by keyword, type and dates only.
            etWarehouse.setVisibility(View.GONE);
            etShelf.setVisibility(View.GONE);
        } else {
            // Warehouse and shelf come only from the pickers.
            etWarehouse.setFocusable(false);
            // With no focus and TYPE_NULL the field takes no typed input.
            etWarehouse.setInputType(InputType.TYPE_NULL);
            etWarehouse.setOnClickListener(v -> {
                Intent intent = new Intent(this, WarehouseManageActivity.class);
                intent.putExtra("mode", "pick");
                pickWarehouseLauncher.launch(intent);
            });
            etShelf.setFocusable(false);
            etShelf.setInputType(InputType.TYPE_NULL);
            etShelf.setOnClickListener(v -> {
                String warehouse = textOf(etWarehouse);
                // A shelf cannot be picked before a warehouse, since the picker is filtered by it.
                if (TextUtils.isEmpty(warehouse)) {
                    ToastUtils.toast(getString(R.string.history_query_pick_warehouse_first));
                    return;
                }
                Intent intent = new Intent(this, LocationPickActivity.class);
                intent.putExtra("arg_filter_warehouse", warehouse);
                pickShelfLauncher.launch(intent);
            });
        }

        // First load with the default filters; the spinner listener skips its initial report, so
        // only this search runs.
        doSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added in code with MENU_EXPORT as its id; shown in the bar with its text when there is
        // room.
        MenuItem export = menu.add(0, MENU_EXPORT, 0, R.string.history_query_menu_export);
        export.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EXPORT) {
            startExport();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so scan events change the search only while
        // the screen is started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (reloadOnStart) {
            reloadOnStart = false;
            // Reloads the page that onStop dropped: page 1 as a refresh, any later page appended
            // to the rows already shown.
            if (!loading) loadPage(page == 1);
        }
    }

    @Override
    protected void onStop() {
        // Remembers whether a page was in flight; bumping the generation makes that page's reply
        // be dropped.
        reloadOnStart = loading;
        queryGeneration++;
        // A page dropped by the generation check must not leave the list blocked.
        loading = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /** A scanned code becomes the keyword and starts a new search. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Events with any other code or without a payload are ignored.
        if (event == null || event.getMsgCode() != 17 || event.getEventObj() == null) {
            return;
        }
        String keyword = String.valueOf(event.getEventObj()).trim();
        if (TextUtils.isEmpty(keyword) || etKeyword == null) return;
        etKeyword.setText(keyword);
        // Puts the cursor at the end of the new keyword.
        etKeyword.setSelection(keyword.length());
        doSearch();
    }

    private void pickDate(TextView target, Calendar calendar) {
        // The chosen day is stored in the calendar and shown as yyyy-MM-dd, which parseDate reads
        // back when the filter is built.
        new DatePickerDialog(this, (view, y, m, d) -> {
            calendar.set(Calendar.YEAR, y);
            calendar.set(Calendar.MONTH, m);
            calendar.set(Calendar.DAY_OF_MONTH, d);
            target.setText(sdfDate.format(calendar.getTime()));
            doSearch();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Starts over: the generation bump drops replies of earlier queries, and the form is
     * snapshotted so later edits do not change paging until the next search.
     */
    private void doSearch() {
        queryGeneration++;
        loading = false;
        page = 1;
        noMore = false;
        shownFilter = readFilter();
        loadPage(true);
    }

    /**
     * The page is raised before loading; if that page comes back empty, applyPage steps it back.
     */
    private void loadMore() {
        if (loading || noMore) return;
        page++;
        loadPage(false);
    }

    private void loadPage(boolean refresh) {
        loading = true;
        // Generation, page and filter are captured now, since the fields can change before the
        // worker's reply arrives.
        final int generation = queryGeneration;
        final int targetPage = page;
        final Filter filter = shownFilter;
        if (!online) {
            // Offline the page is read on this thread and applied at once, so no generation check
            // is needed.
            applyPage(refresh, targetPage, queryLocal(filter, targetPage, PAGE_SIZE), null);
            return;
        }
        final Context appContext = getApplicationContext();
        // Online the request runs on a worker thread; only the UI update returns to the main
        // thread.
        new Thread(() -> {
            List<InventoryIO> rows;
            String error = null;
            try {
                rows = queryOnline(appContext, filter, targetPage, PAGE_SIZE);
            } catch (Exception e) {
                // The local copy answers instead; the error is shown only if it has nothing.
                rows = queryLocal(filter, targetPage, PAGE_SIZE);
                error = WmsOnlineService.describeOperationError(e,
                        appContext.getString(R.string.history_query_query_failed));
            }
            final List<InventoryIO> result = rows;
            final String loadError = error;
            runOnUiThread(() -> {
                // Drops the reply if a newer search or onStop moved the generation, or if the
                // activity is going away; in the generation case doSearch or onStop already reset
                // loading.
                if (generation != queryGeneration || isFinishing() || isDestroyed()) return;
                applyPage(refresh, targetPage, result, loadError);
            });
        }, "history-query").start();
    }

    private void applyPage(boolean refresh, int targetPage, List<InventoryIO> rows, String error) {
        // A null result counts as an empty page.
        List<InventoryIO> list = rows == null ? new ArrayList<>() : rows;
        if (refresh) {
            adapter.submit(list);
        } else {
            adapter.append(list);
        }
        // A full page of 20 means more may exist; 13 rows means the end was reached.
        noMore = list.size() < PAGE_SIZE;
        if (!refresh && list.isEmpty()) {
            // An empty appended page did not exist: page 3 coming back empty sets page back to 2,
            // never below 1.
            page = Math.max(1, targetPage - 1);
            ToastUtils.toast(getString(R.string.list_no_more));
        }
        // The error is shown only when the page brought nothing; otherwise the local rows stand in
        // silently.
        if (error != null && list.isEmpty()) {
            ToastUtils.toast(error);
        }
        // The empty state looks at the whole adapter, so an empty appended page keeps the list
        // visible.
        boolean empty = adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        rv.setVisibility(empty ? View.GONE : View.VISIBLE);
        loading = false;
    }

    /**
     * Offline pages filter by all six fields, including warehouse and shelf.
     */
    private List<InventoryIO> queryLocal(Filter filter, int targetPage, int size) {
        return IORepo.queryHistoryPaged(filter.keyword, filter.type, filter.warehouse, filter.shelf,
                filter.start, filter.end, targetPage, size);
    }

    private static List<InventoryIO> queryOnline(Context context, Filter filter, int targetPage, int size)
            throws Exception {
        // The online query takes no warehouse or shelf; readFilter leaves them empty online
        // anyway.
        return WmsOnlineService.queryIoMovements(context, filter.keyword, filter.type,
                filter.start, filter.end, targetPage, size);
    }

    /** Tapping a row opens the order online and the stored record offline, as on the records tab. */
    private void openDetail(InventoryIO io) {
        // Online the row's order number is sent as both the order number and the display number,
        // with 0 and -1 in the id extras; the label is inbound when inQty is positive, otherwise
        // outbound.
        if (io == null) return;
        if (online) {
            Intent intent = new Intent(this, OrderDetailActivity.class);
            intent.putExtra("extra_server_order_id", 0L);
            intent.putExtra("extra_order_no", io.getOrderNo());
            intent.putExtra("extra_fallback_io_id", -1L);
            intent.putExtra("extra_display_order_no", io.getOrderNo());
            intent.putExtra("extra_order_type_label",
                    io.getInQty() > 0 ? getString(R.string.order_type_in) : getString(R.string.order_type_out));
            startActivity(intent);
            return;
        }
        // Offline the local record id is handed to the detail screen.
        Intent intent = new Intent(this, HistoryDetailActivity.class);
        intent.putExtra(HistoryDetailActivity.EXTRA_IO_ID, io.getId());
        startActivity(intent);
    }

    private void startExport() {
        // An empty list stops the export before a file is requested; the export itself re-reads
        // every page rather than copying the adapter.
        if (adapter.getItemCount() == 0) {
            ToastUtils.toast(getString(R.string.history_query_no_export_data));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // The suggested file name carries the current time as yyyyMMdd_HHmmss.
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.history_query_export_file_name,
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())));
        exportFileLauncher.launch(intent);
    }

    /**
     * Walks every page of the shown filters, writes them with the history exporter and copies the
     * file into the chosen document.
     */
    private void exportTo(Uri target) {
        // Filter and mode are captured so the export follows the list's filters even if the form
        // changes while it runs.
        final Filter filter = shownFilter;
        final boolean exportOnline = online;
        final Context appContext = getApplicationContext();
        new Thread(() -> {
            try {
                // Every page is fetched through the same query as the list, EXPORT_PAGE_SIZE rows
                // at a time; unlike loadPage, an online failure here is not answered from the
                // local copy and reaches the catch below.
                Iterable<InventoryIO> rows = ExcelExporter.paged((p, size) -> exportOnline
                        ? queryOnline(appContext, filter, p, size)
                        : queryLocal(filter, p, size), EXPORT_PAGE_SIZE);
                File file = ExcelExporter.exportInventoryHistoryExcel(appContext, rows, "xlsx");
                copyFileToUri(file, target);
                runOnUiThread(() -> ToastUtils.toast(getString(R.string.history_query_export_success, file.getName())));
            } catch (Exception e) {
                // The cause's message is used when present, otherwise the exception's own, which
                // String.valueOf turns into "null" if absent.
                String message = e.getCause() != null && e.getCause().getMessage() != null
                        ? e.getCause().getMessage() : String.valueOf(e.getMessage());
                runOnUiThread(() -> ToastUtils.toast(getString(R.string.history_query_export_failed, message)));
            }
        }, "history-export").start();
    }

    /**
     * Streams the exported file into the chosen document in 8 KB chunks; try-with-resources closes
     * both streams even on failure.
     */
    private void copyFileToUri(File source, Uri target) throws Exception {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = getContentResolver().openOutputStream(target)) {
            // The resolver can return no stream for the URI; that becomes a failure with a
            // readable message.
            if (out == null) {
                throw new IllegalStateException(getString(R.string.history_query_export_target_unavailable));
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            out.flush();
        }
    }

    /**
     * Online the warehouse and shelf stay empty, since their fields are hidden.
     */
    private Filter readFilter() {
        Filter filter = new Filter();
        filter.keyword = textOf(etKeyword);
        filter.type = resolveType();
        filter.warehouse = online ? "" : textOf(etWarehouse);
        filter.shelf = online ? "" : textOf(etShelf);
        filter.start = parseDate(tvStartDate.getText().toString().trim(), true);
        filter.end = parseDate(tvEndDate.getText().toString().trim(), false);
        return filter;
    }

    /** 1 inbound, -1 outbound, null both; a single view permission fixes the direction. */
    private Integer resolveType() {
        if (allowIn && !allowOut) return 1;
        if (allowOut && !allowIn) return -1;
        // With both permissions, or neither, the spinner decides: position 0 means all.
        int position = spType.getSelectedItemPosition();
        if (position == 1) return 1;
        if (position == 2) return -1;
        return null;
    }

    /** Start dates begin at 00:00:00 and end dates close at 23:59:59; the placeholder gives null. */
    private Date parseDate(String text, boolean startOfDay) {
        try {
            // Text not in yyyy-MM-dd throws, and the catch turns that into null.
            Date parsed = sdfDate.parse(text);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsed);
            // An end date becomes the last second of its day, so that day's records fall inside
            // the range.
            calendar.set(Calendar.HOUR_OF_DAY, startOfDay ? 0 : 23);
            calendar.set(Calendar.MINUTE, startOfDay ? 0 : 59);
            calendar.set(Calendar.SECOND, startOfDay ? 0 : 59);
            return calendar.getTime();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String textOf(EditText edit) {
        // Null-safe, trimmed text of a field.
        return edit == null || edit.getText() == null ? "" : edit.getText().toString().trim();
    }

    private static final class Filter {
        /**
         * Empty strings and a null type or date are the unset values; readFilter fills every
         * field.
         */
        String keyword = "";
        Integer type;
        String warehouse = "";
        String shelf = "";
        Date start;
        Date end;
    }
}
