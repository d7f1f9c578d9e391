/*
 * Lists warehouses page by page in a RecyclerView, either to manage them (add, edit, delete) or,
 * in pick mode, to hand the tapped warehouse back to the caller as an activity result. Every load
 * goes through loadPage: in online mode it fetches on a background thread and falls back to the
 * local repo on error, and in offline mode it queries the local repo directly. applyWarehousePage
 * then fills the adapter. The fields page, loading, noMore and queryGeneration are shared by
 * scroll paging, searches, refreshes, saves, deletes and lifecycle callbacks. A refresh bumps the
 * generation so that late results from older requests are dropped.
 */
package com.renrolio.inoutstock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.sync.net.WmsMasterDataService;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.utils.DeleteAuthGuard;
import com.renrolio.library.util.MessageEvent;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 仓库管理 / 选仓（pick）。
 */
public class WarehouseManageActivity extends AppCompatActivity {

    /**
     * Intent extra read in onCreate. Any non-empty value replaces the default, but only the exact
     * MODE_PICK value turns on picking, so any other value behaves as manage mode.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_PICK = "pick";
    public static final String MODE_MANAGE = "manage";

    /**
     * Result extras set by finishPick. Name and code are never null there, because a null becomes
     * an empty string.
     */
    public static final String EXTRA_WAREHOUSE_ID = "warehouse_id";
    public static final String EXTRA_WAREHOUSE_NAME = "warehouse_name";
    public static final String EXTRA_WAREHOUSE_CODE = "warehouse_code";

    /**
     * Ids for the menu items added in code; the toolbar click listener matches on these numbers.
     */
    private static final int MENU_SEARCH = 9101;
    private static final int MENU_ADD = 9102;

    /**
     * Rows per request. A page that returns fewer rows than this marks the end of the list.
     */
    private static final int PAGE_SIZE = 20;

    private String mode = MODE_MANAGE;
    /**
     * 1-based page last requested. loadMore raises it before the request, and applyWarehousePage
     * lowers it again when an appended page comes back empty.
     */
    private int page = 1;
    /**
     * True while a request is outstanding. It blocks loadMore and non-refresh loads, but a refresh
     * clears it and proceeds anyway.
     */
    private boolean loading = false;
    private boolean noMore = false;
    /**
     * Set only by refreshFromServer. The next applied page consumes it to show one success or
     * failure toast.
     */
    private boolean refreshToastPending = false;
    private boolean reloadOnStart = false;
    /**
     * Raised by each refresh and by onStop. A background result is applied only if the generation
     * captured when it was requested still matches.
     */
    private int queryGeneration;

    private EditText etKeyword;
    private ImageButton btnClear, btnSearch, btnAdd;
    private RecyclerView rv;
    private View emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WhAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse_manage);

        String m = getIntent().getStringExtra(EXTRA_MODE);
        if (!TextUtils.isEmpty(m)) {
            mode = m;
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(MODE_PICK.equals(mode)
                    ? R.string.warehouse_pick_title : R.string.warehouse_manage_title);
        }
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        // Items are added in code after clearing the menu. Search always appears; add appears only
        // outside pick mode.
        toolbar.getMenu().clear();
        MenuItem searchItem = toolbar.getMenu().add(0, MENU_SEARCH, 0, R.string.search);
        searchItem.setIcon(UiIconUtils.whiteIcon(this, R.drawable.ic_wms_search));
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (!MODE_PICK.equals(mode)) {
            MenuItem addItem = toolbar.getMenu().add(0, MENU_ADD, 1, R.string.add);
            addItem.setIcon(R.drawable.ic_wms_add);
            addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == MENU_SEARCH) {
                showKeywordSearch();
                return true;
            }
            if (item.getItemId() == MENU_ADD) {
                showAddDialog();
                return true;
            }
            return false;
        });

        etKeyword = findViewById(R.id.et_keyword);
        btnClear = findViewById(R.id.btn_clear);
        btnSearch = findViewById(R.id.btn_search);
        btnAdd = findViewById(R.id.btn_add);
        View searchPanel = findViewById(R.id.search_panel);
        if (searchPanel != null) {
            // The search panel is forced visible whenever the layout contains it.
            searchPanel.setVisibility(View.VISIBLE);
        }

        rv = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.empty_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The adapter keeps the list passed here, and submit and append change it in place.
        adapter = new WhAdapter(new ArrayList<>(), MODE_PICK.equals(mode));
        rv.setAdapter(adapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls trigger paging, and never while a request runs or after
                // the last page.
                if (dy <= 0 || loading || noMore) {
                    return;
                }
                LinearLayoutManager lm =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) {
                    return;
                }
                int last = lm.findLastVisibleItemPosition();
                // Requests the next page when the last visible row is within the final four. For
                // example, with 20 rows a last visible position of 16 gives 16 >= 16, so the next
                // page loads. Math.max keeps the threshold at 0 for lists shorter than four rows.
                if (last >= Math.max(0, adapter.getItemCount() - 4)) {
                    loadMore();
                }
            }
        });

        adapter.setRowActionListener(new WhAdapter.RowActionListener() {
            @Override public void onEdit(Warehouse wh) { showEditDialog(wh); }
            @Override public void onDelete(Warehouse wh) { confirmDelete(wh); }
            @Override public void onPick(Warehouse wh) { finishPick(wh); }
        });

        btnClear.setOnClickListener(v -> etKeyword.setText(""));
        btnSearch.setOnClickListener(v -> performSearch());
        // Hidden in pick mode, matching the missing add menu item.
        btnAdd.setVisibility(MODE_PICK.equals(mode) ? View.GONE : View.VISIBLE);
        btnAdd.setOnClickListener(v -> showAddDialog());

        etKeyword.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter key also searches; for IME actions the event may be null, hence the
            // check.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                performSearch();
                return true;
            }
            return false;
        });
        etKeyword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the box has text.
                btnClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(() -> refreshFromServer(true));
        }
        // Offline, this fills the list from the local repo at once and refreshFromServer does
        // nothing more. Online, refreshFromServer starts a second refresh with the box's keyword,
        // and its generation bump makes the result of this first request be dropped.
        loadPage(true, "");
        refreshFromServer(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is checked first so that repeated onStart calls never register twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The page dropped by onStop is requested again here.
        if (reloadOnStart) {
            reloadOnStart = false;
            // Page 1 is reloaded as a refresh; a later page is requested again and appended. For
            // example, stopping during a page 3 request makes onStart fetch page 3 again.
            loadPage(page <= 1, currentKeyword());
        }
    }

    @Override
    protected void onStop() {
        // Results that arrive after the screen stops no longer match the generation and are
        // ignored. A load still running is started again in onStart.
        queryGeneration++;
        // Remembers whether a request was cut off, then clears loading so the restarted request in
        // onStart is not blocked.
        reloadOnStart = loading;
        loading = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // 17: keyword search event
        if (event == null || event.getMsgCode() != 17 || event.getEventObj() == null) {
            return;
        }
        // The trimmed keyword replaces the box text, with the cursor at its end, so later paging
        // uses the same keyword.
        String keyword = String.valueOf(event.getEventObj()).trim();
        if (TextUtils.isEmpty(keyword) || etKeyword == null) {
            return;
        }
        etKeyword.setText(keyword);
        etKeyword.setSelection(keyword.length());
        performSearch();
    }

    /**
     * Used by pull-to-refresh and by onCreate. Offline it only stops the spinner and loads
     * nothing.
     */
    private void refreshFromServer(boolean showToast) {
        if (!WmsOnlineService.isOnlineMode(this)) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        refreshToastPending = showToast;
        loading = false;
        loadPage(true, currentKeyword());
    }

    private void performSearch() {
        loadPage(true, currentKeyword());
    }

    private void showKeywordSearch() {
        // The chosen keyword is written into the box before searching, so currentKeyword returns
        // it for later pages.
        SearchDialogHelper.show(
                this,
                getString(R.string.search),
                getString(R.string.warehouse_manage_hint_keyword),
                currentKeyword(),
                keyword -> {
                    etKeyword.setText(keyword);
                    performSearch();
                });
    }

    private void loadMore() {
        if (loading || noMore) {
            return;
        }
        // The page number is raised before the request. If the appended page comes back empty,
        // applyWarehousePage steps it back.
        page++;
        loadPage(false, currentKeyword());
    }

    private void loadPage(boolean refresh, String keyword) {
        if (refresh) {
            // A refresh invalidates any pending result and overrides the loading guard, so a new
            // search always replaces an older one.
            queryGeneration++;
            loading = false;
        }
        if (loading) {
            return;
        }
        loading = true;
        if (refresh) {
            page = 1;
            noMore = false;
        }
        // Page and generation are captured so that the worker and the result check use the values
        // from request time, not later changes.
        final int requestPage = page;
        final int requestGeneration = queryGeneration;
        if (WmsOnlineService.isOnlineMode(this)) {
            new Thread(() -> {
                List<Warehouse> data;
                String error = null;
                try {
                    // On a fetch exception the message is kept for the refresh toast, and the same
                    // page is read from the local repo so the list still shows rows.
                    data = WmsOnlineService.fetchWarehouses(this, keyword, requestPage, PAGE_SIZE);
                } catch (Exception e) {
                    error = safe(e.getMessage());
                    data = WarehouseRepo.queryPaged(keyword, requestPage, PAGE_SIZE);
                }
                // A null result becomes an empty list, so applyWarehousePage can call size on it.
                List<Warehouse> loadedData = data != null ? data : new ArrayList<>();
                String loadError = error;
                runOnUiThread(() -> {
                    // Results are dropped after a newer refresh or after onStop. In both cases
                    // whoever raised the generation has already reset loading.
                    if (requestGeneration != queryGeneration || isFinishing() || isDestroyed()) {
                        return;
                    }
                    applyWarehousePage(refresh, requestPage, loadedData, loadError);
                });
            }).start();
            return;
        }
        // Offline, the query runs on the UI thread, so the page is applied and loading cleared
        // before this method returns.
        applyWarehousePage(refresh, requestPage, WarehouseRepo.queryPaged(keyword, requestPage, PAGE_SIZE), null);
    }

    private void applyWarehousePage(boolean refresh, int requestPage, List<Warehouse> data, String error) {
        if (refresh) {
            adapter.submit(data);
        } else {
            adapter.append(data);
        }
        // For example, 20 rows means more may exist and 7 means the end. If the last page holds
        // exactly 20, the next loadMore gets an empty page, which ends the list.
        noMore = data.size() < PAGE_SIZE;
        if (!refresh && data.isEmpty()) {
            // For example, an empty page 3 sets page back to 2 and shows the no-more toast. noMore
            // is now true, so scrolling loads nothing until a refresh.
            page = Math.max(1, requestPage - 1);
            ToastUtils.toast(getString(R.string.list_no_more));
        }
        // The empty state depends on the whole adapter, not just this page.
        updateEmptyState(adapter.getItemCount() == 0);
        loading = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // Only a swipe refresh sets the flag, so startup, search and save reloads show no refresh
        // toast.
        if (refreshToastPending) {
            refreshToastPending = false;
            if (TextUtils.isEmpty(error)) {
                ToastUtils.toast(getString(R.string.warehouse_manage_refresh_success));
            } else {
                ToastUtils.toast(getString(R.string.warehouse_manage_refresh_failed, error));
            }
        }
    }

    private void showAddDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warehouse_edit, null, false);
        EditText etName = dialogView.findViewById(R.id.et_name);
        EditText etCode = dialogView.findViewById(R.id.et_code);
        EditText etAddress = dialogView.findViewById(R.id.et_address);
        EditText etRemark = dialogView.findViewById(R.id.et_remark);

        new AlertDialog.Builder(this)
                .setTitle(R.string.warehouse_manage_add_title)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String name = text(etName);
                    // With an empty name, only a toast is shown and nothing is saved.
                    if (TextUtils.isEmpty(name)) {
                        ToastUtils.toast(getString(R.string.warehouse_manage_name_required));
                        return;
                    }
                    Warehouse wh = new Warehouse();
                    wh.setName(name);
                    String code = text(etCode);
                    // An empty code gets a generated one: "WH-" followed by the current time in
                    // milliseconds.
                    wh.setCode(TextUtils.isEmpty(code)
                            ? "WH-" + System.currentTimeMillis() : code);
                    wh.setAddress(text(etAddress));
                    wh.setRemark(text(etRemark));
                    saveWarehouse(wh);
                })
                .show();
    }

    /**
     * Edits change the passed row object in place before saving it.
     */
    private void showEditDialog(Warehouse wh) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warehouse_edit, null, false);
        EditText etName = dialogView.findViewById(R.id.et_name);
        EditText etCode = dialogView.findViewById(R.id.et_code);
        EditText etAddress = dialogView.findViewById(R.id.et_address);
        EditText etRemark = dialogView.findViewById(R.id.et_remark);
        etName.setText(safe(wh.getName()));
        etCode.setText(safe(wh.getCode()));
        // The code cannot be changed, but it is read back on save, so a row with an empty stored
        // code gets a generated one.
        etCode.setEnabled(false);
        etAddress.setText(safe(wh.getAddress()));
        etRemark.setText(safe(wh.getRemark()));

        new AlertDialog.Builder(this)
                .setTitle(R.string.warehouse_manage_edit_title)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String name = text(etName);
                    if (TextUtils.isEmpty(name)) {
                        ToastUtils.toast(getString(R.string.warehouse_manage_name_required));
                        return;
                    }
                    wh.setName(name);
                    String code = text(etCode);
                    wh.setCode(TextUtils.isEmpty(code)
                            ? "WH-" + System.currentTimeMillis() : code);
                    wh.setAddress(text(etAddress));
                    wh.setRemark(text(etRemark));
                    saveWarehouse(wh);
                })
                .show();
    }

    /**
     * Offline, the repo's boolean result picks the toast. Online, the master data service saves on
     * a worker thread and the toast and reload are posted back to the UI thread.
     */
    private void saveWarehouse(Warehouse wh) {
        if (!WmsOnlineService.isOnlineMode(this)) {
            // The list is reloaded after the save, so a failed save drops unsaved edits from rows.
            if (WarehouseRepo.save(wh)) {
                ToastUtils.toast(getString(R.string.io_save_success));
                loadPage(true, currentKeyword());
            } else {
                ToastUtils.toast(getString(R.string.io_save_failed));
                loadPage(true, currentKeyword());
            }
            return;
        }
        new Thread(() -> {
            try {
                // A failed server save shows the exception text, or a fixed hint when the
                // exception has no message. The list is reloaded to drop unsaved edits.
                WmsMasterDataService.saveWarehouse(this, wh);
                // loadPage touches views and shared fields, so it runs only on the UI thread.
                runOnUiThread(() -> {
                    ToastUtils.toast(getString(R.string.io_save_success));
                    loadPage(true, currentKeyword());
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    ToastUtils.toast("保存失败：" + errorMessage(e));
                    loadPage(true, currentKeyword());
                });
            }
        }).start();
    }

    private void confirmDelete(Warehouse wh) {
        // The confirmation dialog is built in the callback handed to DeleteAuthGuard.confirm, so
        // it appears only when that guard runs the callback.
        DeleteAuthGuard.confirm(this, () -> new AlertDialog.Builder(this)
                .setMessage(R.string.warehouse_manage_delete_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> deleteWarehouse(wh))
                .show());
    }

    private void deleteWarehouse(Warehouse wh) {
        // Offline, the row is deleted locally and the list reloaded.
        if (!WmsOnlineService.isOnlineMode(this)) {
            wh.delete();
            ToastUtils.toast(getString(R.string.deleted));
            loadPage(true, currentKeyword());
            return;
        }
        new Thread(() -> {
            try {
                // The server delete comes first. The local delete runs only if it did not throw,
                // and a failure only shows a toast without reloading.
                WmsOnlineService.deleteWarehouses(this, Collections.singletonList(wh.getId()));
                wh.delete();
                runOnUiThread(() -> {
                    ToastUtils.toast(getString(R.string.deleted));
                    loadPage(true, currentKeyword());
                });
            } catch (Exception e) {
                runOnUiThread(() -> ToastUtils.toast("删除失败：" + errorMessage(e)));
            }
        }).start();
    }

    /**
     * Returns the exception message, or a fixed hint when the exception is null or has an empty
     * message.
     */
    private static String errorMessage(Exception e) {
        return e != null && !TextUtils.isEmpty(e.getMessage())
                ? e.getMessage()
                : "请检查网络和操作权限";
    }

    /**
     * Returns RESULT_OK with id, name and code to the caller, then closes the screen.
     */
    private void finishPick(Warehouse wh) {
        Intent data = new Intent();
        data.putExtra(EXTRA_WAREHOUSE_ID, wh.getId());
        data.putExtra(EXTRA_WAREHOUSE_NAME, safe(wh.getName()));
        data.putExtra(EXTRA_WAREHOUSE_CODE, safe(wh.getCode()));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The list and the empty view are never shown together.
     */
    private void updateEmptyState(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        rv.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private String currentKeyword() { return text(etKeyword); }

    /**
     * Null-safe and trimmed. A missing field or missing text yields an empty string.
     */
    private static String text(EditText et) {
        return et == null || et.getText() == null ? "" : et.getText().toString().trim();
    }

    private static String safe(String s) { return s == null ? "" : s; }

    /**
     * Holds the shown warehouses and routes row taps to the listener. pickMode is fixed at
     * construction and decides which controls each row shows.
     */
    private static class WhAdapter extends RecyclerView.Adapter<WhAdapter.VH> {
        interface RowActionListener {
            void onEdit(Warehouse wh);
            void onDelete(Warehouse wh);
            void onPick(Warehouse wh);
        }

        private final List<Warehouse> data;
        private final boolean pickMode;
        private RowActionListener listener;

        WhAdapter(List<Warehouse> data, boolean pickMode) {
            this.data = data;
            this.pickMode = pickMode;
        }

        /**
         * Replaces the contents in place and redraws everything; null rows leave the list empty.
         */
        void submit(List<Warehouse> rows) {
            data.clear();
            if (rows != null) {
                data.addAll(rows);
            }
            notifyDataSetChanged();
        }

        /**
         * Notifies only the inserted range. For example, 20 existing rows plus 20 new ones inserts
         * at position 20 with a count of 20.
         */
        void append(List<Warehouse> rows) {
            if (rows == null || rows.isEmpty()) {
                return;
            }
            int start = data.size();
            data.addAll(rows);
            notifyItemRangeInserted(start, rows.size());
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_warehouse_manage, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            // Each click handler captures the row object at bind time, and a rebind replaces the
            // handlers.
            Warehouse wh = data.get(pos);
            h.tvTitle.setText(safe(wh.getName()));
            h.tvSub.setText(h.itemView.getContext().getString(
                    R.string.warehouse_manage_row_meta,
                    safe(wh.getCode()),
                    safe(wh.getAddress())));
            // In pick mode the whole row picks, and edit and delete are hidden. Otherwise the row
            // itself has no click action.
            if (pickMode) {
                h.btnEdit.setVisibility(View.GONE);
                h.btnDelete.setVisibility(View.GONE);
                h.itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onPick(wh);
                    }
                });
            } else {
                h.btnEdit.setVisibility(View.VISIBLE);
                h.btnDelete.setVisibility(View.VISIBLE);
                h.itemView.setOnClickListener(null);
                h.btnEdit.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onEdit(wh);
                    }
                });
                h.btnDelete.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onDelete(wh);
                    }
                });
            }
        }

        /**
         * Backs the scroll check in onScrolled and the empty-state check after each page.
         */
        @Override public int getItemCount() { return data.size(); }

        void setRowActionListener(RowActionListener listener) {
            // Until a listener is set, taps do nothing because every handler checks for null.
            this.listener = listener;
        }

        static class VH extends RecyclerView.ViewHolder {
            /**
             * Views are looked up once per holder and reused on every bind.
             */
            TextView tvTitle, tvSub;
            ImageButton btnEdit, btnDelete;
            VH(@NonNull View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tv_title);
                tvSub = v.findViewById(R.id.tv_sub);
                btnEdit = v.findViewById(R.id.btn_edit);
                btnDelete = v.findViewById(R.id.btn_delete);
            }
        }
    }
}
