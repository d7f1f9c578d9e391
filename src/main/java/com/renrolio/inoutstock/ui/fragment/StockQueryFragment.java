/*
 * Shows a paged stock list filtered by a picked item or keyword, a warehouse and a shelf. Pages
 * load either from the online service on background threads or synchronously from the local
 * repository, depending on the online mode. Filters are filled by picker activities whose results
 * come back through launchers. Scanned codes arrive as bus events and are first looked up online
 * as serial numbers before falling back to a keyword search. reload starts a new query at page 1
 * and bumps queryGeneration, while loadMore advances page under the current generation, so any
 * reload or onStop discards a pending next page.
 */
package com.renrolio.inoutstock.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.StockSimpleRepo;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.SyncScheduler;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.ItemDetailActivity;
import com.renrolio.inoutstock.ui.ItemPickActivity;
import com.renrolio.inoutstock.ui.LocationPickActivity;
import com.renrolio.inoutstock.ui.SerialNumberDetailActivity;
import com.renrolio.inoutstock.ui.UiIconUtils;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.inoutstock.ui.adapter.ItemStockAdapter;
import com.renrolio.library.util.MessageEvent;
import com.xuexiang.xutil.XUtil;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StockQueryFragment extends Fragment {
    private EditText etKeyword;
    private EditText etWarehouse;
    private EditText etShelf;
    private Button btnSearch;
    private Button btnReset;
    private RecyclerView rv;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ItemStockAdapter adapter;
    /**
     * Passed only to the local repository; the online summary query takes no sort argument.
     */
    private String sort = "QTY_DESC";
    /**
     * One-based number of the last page requested. loadMore raises it before asking and lowers it
     * again when that page comes back empty or fails, so after each answer it names the last page
     * actually shown.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Set only by online requests, and it blocks loadMore while any online request is running.
     * reload does not check it, so a reload can start while another request is still pending.
     */
    private boolean loading = false;
    // Bumped on every new query so results of outdated background requests are dropped
    private int queryGeneration = 0;
    // Generation of the request that last set loading; only that request may clear it
    private int loadingGeneration = 0;
    /**
     * Set by onStop when a first-page request was cut off, so onStart repeats the load.
     */
    private boolean reloadOnStart = false;
    /**
     * A value above zero means an item was chosen in the picker, and queries then send
     * selectedItemKeyword. The keyword field is not used in that case, because it shows a display
     * text such as name plus code.
     */
    private long selectedItemId = 0L;
    private String selectedItemKeyword = "";
    /**
     * Menu id used to recognise the toolbar search item among the activity's menu items.
     */
    private static final int MENU_SEARCH = 9401;

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so scan events reach this fragment only when it is
        // visible.
        EventBus.getDefault().register(this);
        if (reloadOnStart) {
            reloadOnStart = false;
            reload();
        }
    }

    @Override
    public void onStop() {
        // Invalidates any request still running so its result is dropped once the fragment is no
        // longer visible. A dropped next page gives its number back for the next scroll, and a
        // dropped first page is loaded again on start.
        if (loading) {
            if (page > 1) page--;
            else reloadOnStart = true;
        }
        // Every running request now fails its generation check. loadingGeneration is left
        // unchanged, so that request still clears loading when it finishes.
        queryGeneration++;
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Events with any other message code are ignored.
        if (event.getMsgCode() != 17) {
            return;
        }
        String scanCode = String.valueOf(event.getEventObj());
        XUtil.runOnUiThread(() -> {
            if (!TextUtils.isEmpty(scanCode)) queryScannedCode(scanCode);
        });
    }

    /**
     * Offline, the code goes straight to the keyword search. Online, it asks for at most one
     * serial-number detail (page 1, size 1) in the chosen warehouse. A total above zero opens the
     * serial detail screen, while no match or any exception falls back to the keyword search. The
     * query takes a new generation but does not set loading.
     */
    private void queryScannedCode(String scanCode) {
        if (!WmsOnlineService.isOnlineMode(requireContext())) {
            applyScannedItemKeyword(scanCode);
            return;
        }
        int generation = ++queryGeneration;
        new Thread(() -> {
            try {
                WmsOnlineService.SerialNumberDetailPage detail = WmsOnlineService.fetchSerialNumberDetails(
                        requireContext(), 0L, 0L, scanCode, normalizeName(text(etWarehouse)), 1, 1);
                XUtil.runOnUiThread(() -> {
                    // Dropped when the fragment is detached or a newer reload, scan or onStop has
                    // bumped the generation since.
                    if (!isAdded() || generation != queryGeneration) return;
                    if (detail != null && detail.total > 0L) {
                        Intent intent = new Intent(requireContext(), SerialNumberDetailActivity.class);
                        intent.putExtra("extra_serial_detail_serial_no", scanCode);
                        intent.putExtra("extra_serial_detail_warehouse", normalizeName(text(etWarehouse)));
                        startActivity(intent);
                        return;
                    }
                    applyScannedItemKeyword(scanCode);
                });
            } catch (Exception e) {
                XUtil.runOnUiThread(() -> {
                    if (isAdded() && generation == queryGeneration) {
                        applyScannedItemKeyword(scanCode);
                    }
                });
            }
        }).start();
    }

    /**
     * With selectedItemId at 0, reload reads the trimmed field text, so the scanned code becomes
     * the keyword.
     */
    private void applyScannedItemKeyword(String scanCode) {
        selectedItemId = 0L;
        selectedItemKeyword = scanCode;
        etKeyword.setText(scanCode);
        reload();
    }

    /**
     * Registered as a field initializer, because the Activity Result API requires registration
     * before the fragment is started. For example, name "Bolt" with code "B12" shows "Bolt（B12）"
     * in the field and queries with "B12". A missing code makes the name the keyword, and a
     * missing id gives 0, so the field text is used instead.
     */
    private final ActivityResultLauncher<Intent> pickItemLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                Intent data = result.getData();
                selectedItemId = data.getLongExtra("extra_item_id", 0L);
                String itemCode = data.getStringExtra("extra_item_code");
                String itemName = data.getStringExtra("extra_item_name");
                selectedItemKeyword = TextUtils.isEmpty(itemCode) ? itemName : itemCode;
                if (etKeyword != null) {
                    String display = TextUtils.isEmpty(itemName) ? selectedItemKeyword : itemName + (TextUtils.isEmpty(itemCode) ? "" : "（" + itemCode + "）");
                    etKeyword.setText(display);
                }
                reload();
            }
    );

    /**
     * Only non-empty results overwrite the fields. No reload follows, so the new location applies
     * on the next search.
     */
    private final ActivityResultLauncher<Intent> pickLocationLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (getActivity() == null) return;
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                String wh = result.getData().getStringExtra("extra_warehouse");
                String shelf = result.getData().getStringExtra("extra_shelf");
                if (etWarehouse != null && !TextUtils.isEmpty(wh)) etWarehouse.setText(wh);
                if (etShelf != null && !TextUtils.isEmpty(shelf)) etShelf.setText(shelf);
            }
    );

    /**
     * A newly picked warehouse resets the shelf to the "all" label, so that a shelf chosen under
     * the earlier warehouse is not kept as a filter.
     */
    private final ActivityResultLauncher<Intent> pickWarehouseLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (getActivity() == null) return;
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                String wh = result.getData().getStringExtra("warehouse_name");
                if (!TextUtils.isEmpty(wh)) {
                    etWarehouse.setText(wh);
                    etShelf.setText(getString(R.string.stock_query_all));
                }
            }
    );

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stock_query, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        etKeyword = v.findViewById(R.id.et_keyword);
        etWarehouse = v.findViewById(R.id.et_warehouse);
        etShelf = v.findViewById(R.id.et_shelf);
        btnSearch = v.findViewById(R.id.btn_search);
        btnReset = v.findViewById(R.id.btn_reset);
        rv = v.findViewById(R.id.rv_list);
        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh);

        adapter = new ItemStockAdapter();
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);
        // Null fields are passed as empty strings. The current warehouse and shelf filters go
        // along in normalized form, with "all" sent as empty.
        adapter.setOnItemClickListener((item, pos) -> {
            Intent intent = new Intent(getContext(), ItemDetailActivity.class);
            intent.putExtra("extra_item_id", item.getId());
            intent.putExtra("extra_item_code", safe(item.getSyncCode()));
            intent.putExtra("extra_item_name", safe(item.getName()));
            intent.putExtra("extra_item_spec", safe(item.getSpec()));
            intent.putExtra("extra_item_unit", safe(item.getUnit()));
            intent.putExtra("extra_item_qty", item.getQty());
            intent.putExtra("extra_item_ext_json", safe(item.getExtJson()));
            intent.putExtra("extra_stock_warehouse", normalizeName(text(etWarehouse)));
            intent.putExtra("extra_stock_shelf", normalizeName(text(etShelf)));
            startActivity(intent);
        });

        // The sync is only started here. reload runs at once against whatever data is present,
        // without waiting for the sync to finish.
        btnSearch.setOnClickListener(x -> {
            if (SyncPrefs.hasRemoteSession(getContext())) {
                SyncScheduler.syncNow(getContext());
            }
            reload();
        });
        // Clears the picked item and puts both location fields back to the "all" label, which
        // normalizeName turns into no filter.
        btnReset.setOnClickListener(x -> {
            selectedItemId = 0L;
            selectedItemKeyword = "";
            etKeyword.setText("");
            etWarehouse.setText(getString(R.string.stock_query_all));
            etShelf.setText(getString(R.string.stock_query_all));
            reload();
        });

        // Typing is disabled, so the keyword can only come from the item picker, a scan or a
        // reset.
        etKeyword.setFocusable(false);
        etKeyword.setClickable(true);
        etKeyword.setInputType(InputType.TYPE_NULL);
        etKeyword.setOnClickListener(x -> showKeywordSearch());

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Fires only on a downward scroll once the list cannot scroll further down, that
                // is, when the bottom has been reached.
                if (dy <= 0) return;
                if (recyclerView.canScrollVertically(1)) return;
                loadMore();
            }
        });

        if (swipeRefreshLayout != null) {
            // The spinner is hidden right after the reload starts, while an online load keeps
            // running in the background.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                reload();
                swipeRefreshLayout.setRefreshing(false);
            });
        }

        setupWarehousePicker(etWarehouse);
        setupShelfPicker(etShelf);
        // Called from onViewCreated, so each new view adds its own provider, tied to that view's
        // lifecycle.
        installToolbarSearch();
        reload();
    }

    private void installToolbarSearch() {
        // With RESUMED as the state, the item is shown only while the fragment is resumed and is
        // removed when the view is destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                MenuItem item = menu.add(0, MENU_SEARCH, 0, R.string.search);
                item.setIcon(UiIconUtils.whiteIcon(requireContext(), R.drawable.ic_wms_search));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() != MENU_SEARCH) return false;
                showKeywordSearch();
                return true;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Mode 1 is passed to the picker, and the warehouse filter is added only when a specific
     * warehouse is chosen.
     */
    private void showKeywordSearch() {
        Intent intent = new Intent(requireContext(), ItemPickActivity.class);
        intent.putExtra("extra_mode", 1);
        String warehouse = normalizeName(text(etWarehouse));
        if (!TextUtils.isEmpty(warehouse)) intent.putExtra("extra_filter_warehouse", warehouse);
        pickItemLauncher.launch(intent);
    }

    /**
     * The filters are read on the UI thread before any thread starts, so later edits do not change
     * the running query. The offline branch queries synchronously on the UI thread and never sets
     * loading.
     */
    private void reload() {
        final int generation = ++queryGeneration;
        page = 1;
        final long itemId = selectedItemId;
        final String keyword = itemId > 0 ? selectedItemKeyword : text(etKeyword);
        final String warehouseFilter = normalizeName(text(etWarehouse));
        final String shelfFilter = normalizeName(text(etShelf));

        if (WmsOnlineService.isOnlineMode(getContext())) {
            loading = true;
            loadingGeneration = generation;
            new Thread(() -> {
                try {
                    List<Item> onlineItems = WmsOnlineService.queryStockSummary(requireContext(), itemId, keyword, warehouseFilter, shelfFilter, page, pageSize);
                    XUtil.runOnUiThread(() -> {
                        // Cleared only when this request was the last one to set the flag; a newer
                        // request keeps it.
                        if (generation == loadingGeneration) loading = false;
                        if (generation != queryGeneration || !isAdded()) return;
                        adapter.reset(onlineItems);
                    });
                } catch (Exception e) {
                    XUtil.runOnUiThread(() -> {
                        if (generation == loadingGeneration) loading = false;
                        if (generation != queryGeneration || !isAdded()) return;
                        // On failure the list is emptied and a toast shows the described error,
                        // with a fixed fallback text.
                        adapter.reset(new ArrayList<>());
                        ToastUtils.toast(WmsOnlineService.describeOperationError(e, "库存加载失败"));
                    });
                }
            }).start();
            return;
        }

        List<Item> items = StockSimpleRepo.queryItemsByName(keyword, warehouseFilter, shelfFilter, sort, page, pageSize);
        adapter.reset(items);
    }

    private void loadMore() {
        // Only online requests set loading, so offline paging is never blocked here.
        if (loading) return;
        // For example, page 1 becomes 2 and page 2 is requested; if it comes back empty, page
        // returns to 1 and the next scroll asks for page 2 again.
        final int nextPage = ++page;
        // Reuses the current generation instead of making a new one. A reload or scan after this
        // point makes the appended page stale, and it is dropped.
        final int generation = queryGeneration;
        final long itemId = selectedItemId;
        final String keyword = itemId > 0 ? selectedItemKeyword : text(etKeyword);
        final String warehouseFilter = normalizeName(text(etWarehouse));
        final String shelfFilter = normalizeName(text(etShelf));
        if (WmsOnlineService.isOnlineMode(getContext())) {
            loading = true;
            loadingGeneration = generation;
            new Thread(() -> {
                try {
                    List<Item> onlineItems = WmsOnlineService.queryStockSummary(requireContext(), itemId, keyword, warehouseFilter, shelfFilter, nextPage, pageSize);
                    XUtil.runOnUiThread(() -> {
                        // Cleared before the generation check, unless a newer request owns the
                        // flag, so that a discarded result still lets later pages load.
                        if (generation == loadingGeneration) loading = false;
                        if (generation != queryGeneration || !isAdded()) return;
                        // A null or empty page counts as the end of the list, and page steps back
                        // so a later scroll can retry.
                        if (onlineItems != null && !onlineItems.isEmpty()) adapter.append(onlineItems);
                        else { page--; ToastUtils.toast(getString(R.string.stock_query_no_more)); }
                    });
                } catch (Exception e) {
                    XUtil.runOnUiThread(() -> {
                        if (generation == loadingGeneration) loading = false;
                        if (generation != queryGeneration || !isAdded()) return;
                        page--;
                        ToastUtils.toast(getString(R.string.stock_query_online_more_failed, safeMessage(e)));
                    });
                }
            }).start();
            return;
        }
        // The offline path mirrors the online one, but it runs synchronously and needs no
        // generation check.
        List<Item> items = StockSimpleRepo.queryItemsByName(keyword, warehouseFilter, shelfFilter, sort, page, pageSize);
        if (items == null || items.isEmpty()) {
            page--;
            ToastUtils.toast(getString(R.string.stock_query_no_more));
        } else {
            adapter.append(items);
        }
    }

    /**
     * Maps the "all" label or any casing of "ALL" to the empty string, which means no filter. For
     * example, " all " gives "" and " WH1 " gives "WH1".
     */
    private String normalizeName(String value) {
        if (TextUtils.isEmpty(value)) return "";
        String normalized = value.trim();
        return getString(R.string.stock_query_all).equals(normalized) || "ALL".equalsIgnoreCase(normalized) ? "" : normalized;
    }

    /**
     * Null-safe and trimmed, so a missing view or empty field yields "".
     */
    private static String text(EditText editText) {
        return editText != null && editText.getText() != null ? editText.getText().toString().trim() : "";
    }

    /**
     * Opens warehouse management in pick mode, and the chosen name comes back through
     * pickWarehouseLauncher.
     */
    private void setupWarehousePicker(EditText et) {
        if (et == null) return;
        et.setFocusable(false);
        et.setClickable(true);
        et.setInputType(InputType.TYPE_NULL);
        et.setOnClickListener(x -> {
            Intent intent = new Intent(getContext(), WarehouseManageActivity.class);
            intent.putExtra("mode", "pick");
            pickWarehouseLauncher.launch(intent);
        });
    }

    private void setupShelfPicker(EditText et) {
        if (et == null) return;
        et.setFocusable(false);
        et.setClickable(true);
        et.setInputType(InputType.TYPE_NULL);
        et.setOnClickListener(x -> {
            String warehouse = text(etWarehouse);
            // A shelf can only be picked after a specific warehouse is chosen. The warehouse text
            // is passed as shown, since the check has already ruled out the "all" values.
            if (TextUtils.isEmpty(normalizeName(warehouse))) {
                ToastUtils.toast(getString(R.string.stock_query_pick_warehouse_first));
                return;
            }
            Intent intent = new Intent(getContext(), LocationPickActivity.class);
            intent.putExtra("arg_mode", 0);
            intent.putExtra("arg_filter_warehouse", warehouse);
            pickLocationLauncher.launch(intent);
        });
    }

    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * "-" stands in for an exception that has no message, so the toast text always has a value.
     */
    private String safeMessage(Exception e) {
        return e == null || TextUtils.isEmpty(e.getMessage()) ? "-" : e.getMessage();
    }
}
