/*
 * Shows storage locations (warehouse plus shelf) as a paged list with keyword search,
 * pull-to-refresh and, in manage mode, add, edit and delete dialogs; in pick mode a tap returns
 * the row's warehouse and shelf to the calling activity and finishes it. Every read goes through
 * loadPage: online it fetches on a background thread from WmsOnlineService and falls back to
 * LocationRepo if that throws, offline it reads LocationRepo on the UI thread. Either way
 * applyLocationPage feeds LocAdapter. The fields page, loading, noMore and queryGeneration are
 * shared by scroll-triggered appends, resets and onStop. Together they let only one load run at a
 * time and drop results that arrive after a newer reset or a stop.
 */
package com.renrolio.inoutstock.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.repo.LocationRepo;
import com.renrolio.inoutstock.sync.net.WmsMasterDataService;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.SearchDialogHelper;
import com.renrolio.inoutstock.ui.UiIconUtils;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.inoutstock.utils.DeleteAuthGuard;
import com.renrolio.library.util.MessageEvent;
import com.xuexiang.xutil.XUtil;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 库位列表：搜索 + 分页下拉加载更多 + 下拉刷新。
 * - 增删改走 LocationRepo（offline）/ WmsMasterDataService（online）；分页读走 LocationRepo.queryPaged / WmsOnlineService.fetchLocations。
 */
public class LocationListFragment extends Fragment {

    /**
     * Read in onViewCreated; newInstance sets only ARG_MODE, so a warehouse filter must be put
     * into the arguments by the caller.
     */
    public static final String ARG_MODE = "arg_mode";
    public static final String ARG_FILTER_WAREHOUSE = "arg_filter_warehouse";
    /** 0=选择模式（点击返回 warehouse+shelf）；1=管理模式（增删改）。 */
    public static final int MODE_PICK = 0;
    public static final int MODE_MANAGE = 1;
    /**
     * Rows requested per page; a page shorter than this marks the end of the list, e.g. 13 rows
     * returned out of 20 sets noMore.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Menu item ids matched in onMenuItemSelected; they only need to differ from each other and
     * from other items in the host menu.
     */
    private static final int MENU_SEARCH = 9601;
    private static final int MENU_ADD = 9602;

    /**
     * Used when no arguments are supplied, so the default screen allows add, edit and delete.
     */
    private int mode = MODE_MANAGE;
    /** 非空时按仓库过滤。 */
    private String filterWarehouse = "";

    private EditText etKeyword;
    private ImageButton btnClear;
    private ImageButton btnSearch;
    private ImageButton btnAdd;
    private RecyclerView rv;
    private View emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * One-based page number of the last requested page; loadMore increments it before the request,
     * and a reset sets it back to 1.
     */
    private int page = 1;
    /**
     * Busy flag allowing a single load at a time; it is cleared by applyLocationPage, by every
     * reset and by onStop when a load is dropped.
     */
    private boolean loading = false;
    /**
     * Set by onStop only when a first-page load was abandoned, so onStart knows to reload.
     */
    private boolean reloadOnStart = false;
    private boolean noMore = false;
    /**
     * Only refreshFromServer sets this, so only a user swipe (showToast true) leads to a success
     * or failure toast; the next applied page consumes it.
     */
    private boolean refreshToastPending = false;
    /** 每次重新加载或停止时递增，用于丢弃过期的后台分页结果。 */
    private int queryGeneration;

    /**
     * Created once here and reused; resets replace its list contents and appends extend them.
     */
    private LocAdapter adapter;
    /**
     * The dialog field that last opened the warehouse picker; the launcher result is written into
     * it.
     */
    private EditText currentWarehouseEditor;
    private ActivityResultLauncher<Intent> pickWarehouseLauncher;

    /**
     * Only the mode is packed into arguments; onViewCreated reads it back.
     */
    public static LocationListFragment newInstance(int mode) {
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        LocationListFragment fragment = new LocationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because the Activity Result API requires registration before the
        // fragment reaches STARTED.
        pickWarehouseLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Cancelled picks, results without data, and results with no dialog field
                    // waiting are ignored.
                    if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null && currentWarehouseEditor != null) {
                        currentWarehouseEditor.setText(safe(result.getData().getStringExtra("warehouse_name")));
                    }
                });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read before the adapter, title and toolbar are built, since all three
        // depend on mode.
        if (getArguments() != null) {
            mode = getArguments().getInt(ARG_MODE, MODE_MANAGE);
            filterWarehouse = safe(getArguments().getString(ARG_FILTER_WAREHOUSE));
        }

        etKeyword = view.findViewById(R.id.et_keyword);
        btnClear = view.findViewById(R.id.btn_clear);
        btnSearch = view.findViewById(R.id.btn_search);
        btnAdd = view.findViewById(R.id.btn_add);
        View searchPanel = view.findViewById(R.id.search_panel);
        if (searchPanel != null) {
            searchPanel.setVisibility(View.VISIBLE);
        }
        rv = view.findViewById(R.id.recycler);
        emptyView = view.findViewById(R.id.empty_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);

        AppCompatActivity act = (AppCompatActivity) requireActivity();
        if (act.getSupportActionBar() != null) {
            // The action bar title depends on mode and is set only when the host has a support
            // action bar.
            act.getSupportActionBar().setTitle(mode == MODE_PICK ? R.string.location_pick_title : R.string.location_manage_title);
        }

        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        adapter = new LocAdapter(new ArrayList<>(), mode);
        rv.setAdapter(adapter);

        // Prefetch on downward scroll: when the last visible position is within 4 of the end, the
        // next page loads. With 20 rows, position 16 gives 16 >= 16 and calls loadMore. Math.max
        // keeps the threshold at 0 for lists shorter than 4.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls, a load already running, or a known end of data all skip the
                // check.
                if (dy <= 0 || loading || noMore) {
                    return;
                }
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) {
                    return;
                }
                int lastVisible = lm.findLastVisibleItemPosition();
                if (lastVisible >= Math.max(0, adapter.getItemCount() - 4)) {
                    loadMore();
                }
            }
        });

        // Returning a result applies only in pick mode; the adapter attaches row taps in that mode
        // alone, and this check also guards it.
        adapter.setOnItemClickListener(location -> {
            if (mode != MODE_PICK) {
                return;
            }
            Intent data = new Intent();
            data.putExtra("extra_warehouse", safe(location.getWarehouse()));
            data.putExtra("extra_shelf", safe(location.getShelf()));
            requireActivity().setResult(android.app.Activity.RESULT_OK, data);
            requireActivity().finish();
        });

        adapter.setRowActionListener(new LocAdapter.RowActionListener() {
            @Override
            public void onEdit(Location location) {
                showEditDialog(location);
            }

            @Override
            public void onDelete(Location location) {
                confirmDelete(location);
            }
        });

        // Clearing the field does not trigger a search; the list keeps its results until the next
        // search.
        btnClear.setOnClickListener(v -> etKeyword.setText(""));
        btnSearch.setOnClickListener(v -> performSearch());
        btnAdd.setVisibility(mode == MODE_MANAGE ? View.VISIBLE : View.GONE);
        btnAdd.setOnClickListener(v -> showAddDialog());
        // A search starts either from the keyboard's search action or from a hardware Enter key;
        // returning true consumes the event.
        etKeyword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                performSearch();
                return true;
            }
            return false;
        });
        etKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field holds text.
                btnClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if (swipeRefreshLayout != null) {
            // A user swipe asks for a result toast; the automatic refresh on view creation passes
            // false.
            swipeRefreshLayout.setOnRefreshListener(() -> refreshFromServer(true));
        }

        installToolbarActions();

        // Initial load with no keyword. In online mode the refreshFromServer call right after it
        // resets again, which bumps queryGeneration, so only the second request's result is
        // applied.
        loadPage(true, "");

        refreshFromServer(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so scan events reach this fragment
        // only while it is started; the check avoids a double registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Restores a first page that onStop abandoned mid-load, using whatever keyword is in the
        // field now.
        if (reloadOnStart) {
            reloadOnStart = false;
            loadPage(true, currentKeyword());
        }
    }

    @Override
    public void onStop() {
        // Bumping the generation makes any background page that finishes after this point fail the
        // check in loadPage's UI callback. For example, an append of page 3 in flight is dropped,
        // page goes back to 2, and the next scroll asks for page 3 again.
        queryGeneration++;
        // The discarded load no longer holds the busy flag or spinner. A dropped append gives
        // its page number back so the next scroll requests it again; a dropped first page is
        // loaded again on start.
        if (loading) {
            loading = false;
            if (page > 1) {
                page--;
            } else {
                reloadOnStart = true;
            }
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /** 扫码结果：回填关键词并搜索。 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only events with message code 17 and a non-null payload are handled; everything else on
        // the bus is ignored.
        if (event == null || event.getMsgCode() != 17 || event.getEventObj() == null) {
            return;
        }
        String value = String.valueOf(event.getEventObj()).trim();
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (etKeyword != null) {
            etKeyword.setText(value);
            // Cursor is placed after the filled text before searching, so the field is ready for
            // further edits.
            etKeyword.setSelection(value.length());
            performSearch();
        }
    }

    private void installToolbarActions() {
        // Tied to the view lifecycle at RESUMED, so the items go away with the view and are not
        // added twice across view re-creation. Search is always shown on the bar; add exists only
        // in manage mode and sits in the overflow menu.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
                MenuItem search = menu.add(0, MENU_SEARCH, 0, R.string.search);
                search.setIcon(UiIconUtils.whiteIcon(requireContext(), R.drawable.ic_wms_search));
                search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mode == MODE_MANAGE) {
                    MenuItem add = menu.add(0, MENU_ADD, 1, R.string.add);
                    add.setIcon(R.drawable.ic_wms_add);
                    add.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                if (id == MENU_SEARCH) {
                    showKeywordSearch();
                    return true;
                }
                if (id == MENU_ADD) {
                    showAddDialog();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /** 工具栏放大镜：关键字搜索框。 */
    private void showKeywordSearch() {
        // The dialog starts with the current keyword; its callback writes the choice back into
        // etKeyword so that field stays the single source that currentKeyword reads.
        SearchDialogHelper.show(
                requireContext(),
                getString(R.string.search),
                getString(R.string.location_manage_hint_keyword),
                currentKeyword(),
                keyword -> {
                    etKeyword.setText(keyword);
                    performSearch();
                });
    }

    /** 在线模式下从服务端重新加载第一页；离线时仅停止刷新动画。 */
    private void refreshFromServer(boolean showToast) {
        // Offline there is nothing remote to refresh, so only the spinner is stopped and no toast
        // is shown.
        if (!WmsOnlineService.isOnlineMode(requireContext())) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        // Consumed by the next applyLocationPage, which then reports success, or the error text if
        // the online fetch fell back to local data.
        refreshToastPending = showToast;
        loading = false;
        loadPage(true, currentKeyword());
    }

    private void performSearch() {
        loadPage(true, currentKeyword());
    }

    /**
     * The page is advanced before loading; if that page comes back empty, applyLocationPage steps
     * it back so the same number is tried later.
     */
    private void loadMore() {
        if (loading || noMore) {
            return;
        }
        page++;
        loadPage(false, currentKeyword());
    }

    /**
     * A reset bumps the generation and clears the busy flag first, so it always proceeds and
     * outdates any load in flight. A non-reset call returns while another load runs. Page and
     * generation are captured so the background thread and its callback use the values from launch
     * time.
     */
    private void loadPage(boolean reset, String keyword) {
        if (reset) {
            queryGeneration++;
            loading = false;
        }
        if (loading) {
            return;
        }
        loading = true;
        if (reset) {
            page = 1;
            noMore = false;
        }
        final int currentPage = page;
        final int generation = queryGeneration;

        // Online path: the fetch runs off the UI thread. If it throws, the message is kept for the
        // refresh toast and the same page is read from LocationRepo instead, so the list still
        // fills. A null result is treated as empty.
        if (WmsOnlineService.isOnlineMode(requireContext())) {
            new Thread(() -> {
                List<Location> onlineList;
                String errorMsg = null;
                try {
                    onlineList = WmsOnlineService.fetchLocations(
                            requireContext(), 0L, filterWarehouse, keyword, currentPage, PAGE_SIZE);
                } catch (Exception e) {
                    errorMsg = safe(e.getMessage());
                    onlineList = LocationRepo.queryPaged(filterWarehouse, keyword, currentPage, PAGE_SIZE);
                }
                final List<Location> result = onlineList == null ? new ArrayList<>() : onlineList;
                final String error = errorMsg;
                XUtil.runOnUiThread(() -> {
                    // Dropped when a newer reset or onStop changed the generation, or when the
                    // fragment is no longer attached.
                    if (generation != queryGeneration || !isAdded()) {
                        return;
                    }
                    applyLocationPage(reset, currentPage, result, error);
                });
            }).start();
        } else {
            // Offline path: the repository is queried on the UI thread and the page is applied at
            // once.
            List<Location> list = LocationRepo.queryPaged(filterWarehouse, keyword, currentPage, PAGE_SIZE);
            applyLocationPage(reset, currentPage, list, null);
        }
    }

    /**
     * Reset pages replace the adapter contents and appends add to the end. A short page sets
     * noMore so scrolling stops asking until the next reset.
     */
    private void applyLocationPage(boolean reset, int currentPage, List<Location> list, @Nullable String error) {
        if (reset) {
            adapter.submit(list);
        } else {
            adapter.append(list);
        }
        noMore = list.size() < PAGE_SIZE;
        // An empty append means the previous page was the last. For example, page 3 returning 0
        // rows sets page back to 2, and Math.max keeps it at least 1, then shows the no-more
        // toast.
        if (!reset && list.isEmpty()) {
            page = Math.max(1, currentPage - 1);
            ToastUtils.toast(getString(R.string.list_no_more));
        }
        // The empty view depends on the total row count, not on this page, so an empty append
        // keeps the existing rows visible.
        updateEmptyState(adapter.getItemCount() == 0);
        loading = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (refreshToastPending) {
            refreshToastPending = false;
            if (TextUtils.isEmpty(error)) {
                ToastUtils.toast(getString(R.string.location_manage_refresh_success));
            } else {
                ToastUtils.toast(getString(R.string.location_manage_refresh_failed, error));
            }
        }
    }

    /**
     * Warehouse and shelf are required; a blank QR field gets a generated code of "LOC-" plus the
     * current time in milliseconds. The new Location goes to saveLocation, which reloads the list
     * afterwards.
     */
    private void showAddDialog() {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View content = inflater.inflate(R.layout.dialog_location_edit, null, false);
        EditText warehouseEt = content.findViewById(R.id.et_warehouse);
        EditText shelfEt = content.findViewById(R.id.et_shelf);
        EditText qrEt = content.findViewById(R.id.et_qr);
        setupWarehousePicker(warehouseEt);

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.location_manage_add_title)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String wh = text(warehouseEt);
                    String shelf = text(shelfEt);
                    if (TextUtils.isEmpty(wh) || TextUtils.isEmpty(shelf)) {
                        ToastUtils.toast(getString(R.string.location_manage_required));
                        return;
                    }
                    Location l = new Location();
                    l.setWarehouse(wh);
                    l.setShelf(shelf);
                    String qr = text(qrEt);
                    l.setQrCode(TextUtils.isEmpty(qr) ? "LOC-" + System.currentTimeMillis() : qr);
                    saveLocation(l);
                })
                .show();
    }

    /**
     * Edits change the passed Location object in place, the same instance the adapter row holds,
     * before it is saved. The QR field is shown but disabled, so the existing code is kept; a new
     * code is generated only when the stored one is empty.
     */
    private void showEditDialog(Location location) {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View content = inflater.inflate(R.layout.dialog_location_edit, null, false);
        EditText warehouseEt = content.findViewById(R.id.et_warehouse);
        EditText shelfEt = content.findViewById(R.id.et_shelf);
        EditText qrEt = content.findViewById(R.id.et_qr);
        warehouseEt.setText(safe(location.getWarehouse()));
        shelfEt.setText(safe(location.getShelf()));
        qrEt.setText(safe(location.getQrCode()));
        qrEt.setEnabled(false);
        setupWarehousePicker(warehouseEt);

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.location_manage_edit_title)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String wh = text(warehouseEt);
                    String shelf = text(shelfEt);
                    if (TextUtils.isEmpty(wh) || TextUtils.isEmpty(shelf)) {
                        ToastUtils.toast(getString(R.string.location_manage_required));
                        return;
                    }
                    location.setWarehouse(wh);
                    location.setShelf(shelf);
                    String qr = text(qrEt);
                    location.setQrCode(TextUtils.isEmpty(qr) ? "LOC-" + System.currentTimeMillis() : qr);
                    saveLocation(location);
                })
                .show();
    }

    /**
     * With a warehouse filter, the field is fixed to that warehouse and cannot be typed into or
     * tapped. Otherwise it cannot be typed into, and a tap opens WarehouseManageActivity in pick
     * mode. The launcher result from onCreate fills in the returned "warehouse_name".
     */
    private void setupWarehousePicker(EditText warehouseEt) {
        if (!TextUtils.isEmpty(filterWarehouse)) {
            warehouseEt.setText(filterWarehouse);
            warehouseEt.setFocusable(false);
            warehouseEt.setClickable(false);
            warehouseEt.setInputType(android.text.InputType.TYPE_NULL);
            return;
        }
        warehouseEt.setFocusable(false);
        warehouseEt.setClickable(true);
        warehouseEt.setInputType(android.text.InputType.TYPE_NULL);
        warehouseEt.setOnClickListener(v -> {
            // Remembered before launching so the result callback knows which dialog's field to
            // fill.
            currentWarehouseEditor = warehouseEt;
            Intent intent = new Intent(requireContext(), WarehouseManageActivity.class);
            intent.putExtra("mode", "pick");
            pickWarehouseLauncher.launch(intent);
        });
    }

    private void saveLocation(Location location) {
        // Offline saves go through LocationRepo synchronously on the UI thread. The list is
        // reloaded after the save, so rows show the stored values.
        if (!WmsOnlineService.isOnlineMode(requireContext())) {
            if (LocationRepo.save(location)) {
                ToastUtils.toast(getString(R.string.io_save_success));
                loadPage(true, currentKeyword());
            } else {
                ToastUtils.toast(getString(R.string.io_save_failed));
                loadPage(true, currentKeyword());
            }
            return;
        }
        // Online save runs off the UI thread. Success and failure both reload the first page on
        // the UI thread, but only while the fragment is still attached.
        new Thread(() -> {
            try {
                WmsMasterDataService.saveLocation(requireContext(), location);
                XUtil.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    ToastUtils.toast(getString(R.string.io_save_success));
                    loadPage(true, currentKeyword());
                });
            } catch (Exception e) {
                XUtil.runOnUiThread(() -> {
                    if (isAdded()) {
                        ToastUtils.toast("保存失败：" + errorMessage(e));
                        loadPage(true, currentKeyword());
                    }
                });
            }
        }).start();
    }

    private void confirmDelete(Location location) {
        // The confirmation dialog is built only inside the callback handed to
        // DeleteAuthGuard.confirm, so deleteLocation runs only after both steps.
        DeleteAuthGuard.confirm(getActivity(), () ->
                new AlertDialog.Builder(requireContext())
                        .setMessage(R.string.location_manage_delete_confirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.delete, (dialog, which) -> deleteLocation(location))
                        .show());
    }

    /**
     * Offline deletes the local record and reloads. Online sends the id to the server first and
     * deletes the local record only if that call returns without throwing. On failure a toast is
     * shown and the list is not reloaded.
     */
    private void deleteLocation(Location location) {
        if (!WmsOnlineService.isOnlineMode(requireContext())) {
            location.delete();
            ToastUtils.toast(getString(R.string.deleted));
            loadPage(true, currentKeyword());
            return;
        }
        new Thread(() -> {
            try {
                WmsOnlineService.deleteLocations(requireContext(), Collections.singletonList(location.getId()));
                location.delete();
                XUtil.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    ToastUtils.toast(getString(R.string.deleted));
                    loadPage(true, currentKeyword());
                });
            } catch (Exception e) {
                XUtil.runOnUiThread(() -> {
                    if (isAdded()) {
                        ToastUtils.toast("删除失败：" + errorMessage(e));
                    }
                });
            }
        }).start();
    }

    /**
     * Used in the save and delete failure toasts; when the exception has no message, a fixed hint
     * about network and permissions is shown instead.
     */
    private static String errorMessage(@Nullable Exception e) {
        if (e == null || TextUtils.isEmpty(e.getMessage())) {
            return "请检查网络和操作权限";
        }
        return e.getMessage();
    }

    /**
     * The empty view and the list are always shown one at a time, never both.
     */
    private void updateEmptyState(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        rv.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private String currentKeyword() {
        return text(etKeyword);
    }

    /**
     * Returns trimmed text, or an empty string for a null field or text, so keyword and dialog
     * checks never see null.
     */
    private static String text(EditText editText) {
        return editText != null && editText.getText() != null ? editText.getText().toString().trim() : "";
    }

    /**
     * Maps null to an empty string for intents, text views and filters.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds the row list passed in at construction and changes it only through submit and append.
     * The mode is fixed for the adapter's lifetime and decides whether rows are tappable or show
     * edit and delete buttons.
     */
    private static class LocAdapter extends RecyclerView.Adapter<LocAdapter.VH> {

        interface OnItemClickListener {
            void onItemClick(Location location);
        }

        interface RowActionListener {
            void onEdit(Location location);

            void onDelete(Location location);
        }

        private final List<Location> data;
        private final int mode;
        private OnItemClickListener itemClickListener;
        private RowActionListener rowActionListener;

        LocAdapter(List<Location> data, int mode) {
            this.data = data;
            this.mode = mode;
        }

        /**
         * Full replace with a data-set notification; a null list leaves the adapter empty.
         */
        void submit(List<Location> list) {
            data.clear();
            if (list != null) {
                data.addAll(list);
            }
            notifyDataSetChanged();
        }

        /**
         * Inserts at the end and notifies only the new range. For example, 20 existing rows plus
         * 20 new ones notifies 20 items inserted at position 20. An empty or null list changes
         * nothing.
         */
        void append(List<Location> list) {
            if (list == null || list.isEmpty()) {
                return;
            }
            int start = data.size();
            data.addAll(list);
            notifyItemRangeInserted(start, list.size());
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_location_item, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Listeners are attached again on every bind because holders are recycled; each lambda
            // captures the Location bound to this position.
            Location location = data.get(position);
            holder.tvTitle.setText(holder.itemView.getContext().getString(
                    R.string.location_row_title, safe(location.getWarehouse()), safe(location.getShelf())));
            String qr = safe(location.getQrCode());
            // Rows without a QR code show a placeholder string instead of an empty value.
            holder.tvSub.setText(TextUtils.isEmpty(qr)
                    ? holder.itemView.getContext().getString(R.string.location_row_qr_placeholder)
                    : holder.itemView.getContext().getString(R.string.location_row_qr, qr));

            if (mode == MODE_PICK) {
                holder.btnEdit.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(v -> {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(location);
                    }
                });
            } else {
                holder.btnEdit.setVisibility(View.VISIBLE);
                holder.btnDelete.setVisibility(View.VISIBLE);
                // The row tap is cleared in manage mode, so rows respond only to the edit and
                // delete buttons.
                holder.itemView.setOnClickListener(null);
                holder.btnEdit.setOnClickListener(v -> {
                    if (rowActionListener != null) {
                        rowActionListener.onEdit(location);
                    }
                });
                holder.btnDelete.setOnClickListener(v -> {
                    if (rowActionListener != null) {
                        rowActionListener.onDelete(location);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        void setOnItemClickListener(OnItemClickListener l) {
            this.itemClickListener = l;
        }

        void setRowActionListener(RowActionListener l) {
            this.rowActionListener = l;
        }

        /**
         * Caches the row's child views so binding does not look them up again.
         */
        static class VH extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvSub;
            ImageButton btnEdit;
            ImageButton btnDelete;

            VH(@NonNull View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvSub = itemView.findViewById(R.id.tv_sub);
                btnEdit = itemView.findViewById(R.id.btn_edit);
                btnDelete = itemView.findViewById(R.id.btn_delete);
            }
        }
    }
}
