/*
 * Shows a paged list of either stock movement history or inbound/outbound order summaries, chosen
 * by a mode argument and filtered by a keyword that a parent fragment result can replace. When
 * offline, pages of pageSize rows come straight from IORepo on the calling thread. When online, a
 * background thread asks WmsOnlineService and falls back to IORepo if the call throws. The fields
 * page, loading, noMore and loadGeneration are shared state: refreshData resets them and loads
 * page 1, scrolling near the end calls loadMore, and every result passes through applyPageResult.
 * Tapping a row opens a detail screen whose extras depend on mode and online state.
 */
package com.renrolio.inoutstock.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.InventoryOrderSummary;
import com.renrolio.inoutstock.data.repo.IORepo;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.HistoryDetailActivity;
import com.renrolio.inoutstock.ui.OrderDetailActivity;
import com.renrolio.inoutstock.ui.adapter.HistoryAdapter;
import com.renrolio.inoutstock.ui.adapter.OrderSummaryAdapter;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录页二级列表。
 */
public class RecordListFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onViewCreated.
     */
    public static final String ARG_MODE = "arg_mode";
    public static final String ARG_KEYWORD = "arg_keyword";
    /**
     * Any mode other than MODE_HISTORY uses the order summary adapter; MODE_IN_ORDER and
     * MODE_OUT_ORDER also force the type filter.
     */
    public static final int MODE_HISTORY = 0;
    public static final int MODE_IN_ORDER = 1;
    public static final int MODE_OUT_ORDER = 2;

    private int mode = MODE_HISTORY;
    @NonNull
    private String keyword = "";

    private RecyclerView recyclerView;
    private TextView emptyView;
    private HistoryAdapter historyAdapter;
    private OrderSummaryAdapter orderAdapter;
    /**
     * One-based page number. loadMore increments it before requesting, and applyPageResult steps
     * it back if that page comes back empty.
     */
    private int page = 1;
    private final int pageSize = 20;
    /**
     * Blocks overlapping requests. loadPage sets it, and applyPageResult or refreshData clears it.
     */
    private boolean loading = false;
    /**
     * Set when the last page returned fewer than pageSize rows, which stops scroll-triggered
     * loading until the next refresh.
     */
    private boolean noMore = false;
    /**
     * Incremented for every request. A background reply whose captured generation no longer
     * matches is discarded, so only the newest request can update the list.
     */
    private int loadGeneration = 0;

    public static RecordListFragment newInstance(int mode, @NonNull String keyword) {
        RecordListFragment fragment = new RecordListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putString(ARG_KEYWORD, keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Mode and keyword are read from the arguments each time a view is created, with
        // MODE_HISTORY and an empty keyword when no arguments are set.
        mode = getArguments() != null ? getArguments().getInt(ARG_MODE, MODE_HISTORY) : MODE_HISTORY;
        keyword = getArguments() != null ? getArguments().getString(ARG_KEYWORD, "") : "";

        recyclerView = view.findViewById(R.id.recycler);
        emptyView = view.findViewById(R.id.tv_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls trigger paging, and only when no request is running and
                // more pages may exist.
                if (dy <= 0 || loading || noMore) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // The adapter is set further down, during view creation, before any scroll event
                // can arrive.
                int totalCount = recyclerView.getAdapter().getItemCount();
                // Loads the next page once the last visible row is within four rows of the end.
                // With 20 items, that happens at position 16 or later. With fewer than 4 items,
                // the threshold clamps to 0, so any scroll triggers it.
                if (lastVisible >= Math.max(0, totalCount - 4)) {
                    loadMore();
                }
            }
        });

        // Only the adapter for the current mode is created; the other one stays null, which the
        // apply methods check for.
        if (mode == MODE_HISTORY) {
            historyAdapter = new HistoryAdapter(new java.util.ArrayList<>());
            historyAdapter.setOnItemClickListener((io, position) -> openHistoryDetail(io));
            recyclerView.setAdapter(historyAdapter);
            emptyView.setText(R.string.record_empty_history);
        } else {
            orderAdapter = new OrderSummaryAdapter();
            orderAdapter.setOnItemClickListener((summary, position) -> openOrderDetail(summary));
            recyclerView.setAdapter(orderAdapter);
            emptyView.setText(R.string.record_empty_orders);
        }

        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(() -> {
            refreshData();
            // The spinner is stopped immediately rather than when data arrives, so online loads
            // finish after the indicator is gone.
            swipeRefresh.setRefreshing(false);
        });

        // The result key is suffixed with the mode, so each list only receives its own queries.
        // The listener is bound to the view lifecycle and stops when the view is destroyed.
        getParentFragmentManager().setFragmentResultListener(RecordFragment.RESULT_KEY_QUERY + mode, getViewLifecycleOwner(), (key, result) -> {
            String newKeyword = result == null
                    ? ""
                    : result.getString("keyword", "");
            // getString with a default can still return null when the key was stored with an
            // explicit null value.
            if (newKeyword == null) {
                newKeyword = "";
            }
            // An unchanged keyword does not trigger a reload.
            if (newKeyword.equals(keyword)) {
                return;
            }
            keyword = newKeyword;
            refreshData();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads page 1 on every resume, which also covers the first display after the view is
        // created.
        refreshData();
    }

    private void refreshData() {
        page = 1;
        noMore = false;
        // Clearing loading lets a new request start while an older thread is still running; the
        // generation check rejects the older thread's reply later.
        loading = false;
        loadPage(true);
    }

    private void loadMore() {
        if (loading || noMore) {
            return;
        }
        // Requests the next page number; applyPageResult reverts it if the page is empty.
        page++;
        loadPage(false);
    }

    private void loadPage(boolean refresh) {
        if (loading) {
            return;
        }
        loading = true;
        // These values are captured so that the background reply can be compared with the
        // fragment's state at the time it returns.
        final int generation = ++loadGeneration;
        final int targetPage = page;
        final String targetKeyword = keyword;
        boolean allowIn = SyncPrefs.hasAnyPermission(requireContext(), "inbound.view");
        // Worked cases: MODE_IN_ORDER always yields 1. MODE_HISTORY with only inbound.view yields
        // 1, with only outbound.view yields -1, and with both yields null.
        boolean allowOut = SyncPrefs.hasAnyPermission(requireContext(), "outbound.view");
        // 1 = inbound only, -1 = outbound only, null = both
        final Integer typeFilter = (mode == MODE_IN_ORDER || (allowIn && !allowOut))
                ? Integer.valueOf(1)
                : (mode == MODE_OUT_ORDER || (!allowIn && allowOut))
                ? Integer.valueOf(-1)
                : null;

        // The offline path runs synchronously on the calling thread, so no generation check is
        // needed.
        if (!WmsOnlineService.isOnlineMode(getContext())) {
            if (mode == MODE_HISTORY) {
                // Offline history without either view permission shows an empty list instead of
                // querying.
                List<InventoryIO> list = allowIn || allowOut
                        ? IORepo.queryHistoryPaged(targetKeyword, typeFilter, "", "", null, null, targetPage, pageSize)
                        : new ArrayList<>();
                if (historyAdapter != null) {
                    if (refresh) {
                        historyAdapter.submit(list);
                    } else {
                        historyAdapter.append(list);
                    }
                }
                applyPageResult(refresh, list.size(), historyAdapter == null ? 0 : historyAdapter.getItemCount());
            } else {
                List<InventoryOrderSummary> items = IORepo.queryOrderSummariesPaged(
                        targetKeyword, typeFilter, "", "", null, null, targetPage, pageSize);
                applyOrderData(refresh, items);
            }
            return;
        }

        // The worker thread uses the application context for the network call and for string
        // lookups.
        final Context appContext = requireContext().getApplicationContext();
        if (mode == MODE_HISTORY) {
            new Thread(() -> {
                List<InventoryIO> remote;
                String loadError = null;
                try {
                    remote = WmsOnlineService.queryIoMovements(
                            appContext, targetKeyword, typeFilter, null, null, targetPage, pageSize);
                } catch (Exception e) {
                    // Any exception falls back to the local history query with the same filters
                    // and page, and keeps a message for a possible toast.
                    remote = IORepo.queryHistoryPaged(
                            targetKeyword, typeFilter, "", "", null, null, targetPage, pageSize);
                    loadError = WmsOnlineService.describeOperationError(e, appContext.getString(R.string.record_flow_load_failed));
                }
                final List<InventoryIO> finalRemote = remote;
                final String finalLoadError = loadError;
                // A detached fragment has no activity, so results are dropped here instead.
                final FragmentActivity activity = getActivity();
                // Checked on the worker thread before posting, so a reply is dropped if the
                // fragment has been removed.
                if (!isAdded() || activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // Drops a response that no longer matches the current page or keyword, or that
                    // a later request has superseded.
                    // refreshData resets page to 1 and clears loading while a thread may still be
                    // running, so a late page-3 reply after a refresh is discarded here.
                    if (generation != loadGeneration || targetPage != page || !targetKeyword.equals(keyword)) {
                        return;
                    }
                    applyHistoryData(refresh, finalRemote);
                    // The error toast appears only on a refresh whose local fallback is also
                    // empty. If the fallback returned rows, the failure is not shown.
                    if (refresh && finalLoadError != null && finalRemote.isEmpty()) {
                        ToastUtils.toast(finalLoadError);
                    }
                });
            }).start();
        } else {
            new Thread(() -> {
                List<InventoryOrderSummary> remote;
                String loadError = null;
                try {
                    remote = WmsOnlineService.queryIoOrders(
                            appContext, targetKeyword, typeFilter, "", "", null, null, targetPage, pageSize);
                } catch (Exception e) {
                    remote = IORepo.queryOrderSummariesPaged(
                            targetKeyword, typeFilter, "", "", null, null, targetPage, pageSize);
                    loadError = WmsOnlineService.describeOperationError(e, appContext.getString(R.string.record_order_load_failed));
                }
                final List<InventoryOrderSummary> finalRemote = remote;
                final String finalLoadError = loadError;
                final FragmentActivity activity = getActivity();
                if (!isAdded() || activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // This is the same staleness check as the history branch: wrong generation,
                    // page or keyword discards the reply.
                    if (generation != loadGeneration || targetPage != page || !targetKeyword.equals(keyword)) {
                        return;
                    }
                    applyOrderData(refresh, finalRemote);
                    if (refresh && finalLoadError != null && finalRemote.isEmpty()) {
                        ToastUtils.toast(finalLoadError);
                    }
                });
            }).start();
        }
    }

    /**
     * Refresh replaces the adapter contents and paging appends to them. A null list counts as zero
     * rows for paging.
     */
    private void applyHistoryData(boolean refresh, List<InventoryIO> list) {
        if (historyAdapter != null) {
            if (refresh) {
                historyAdapter.submit(list);
            } else {
                historyAdapter.append(list);
            }
        }
        int count = list == null ? 0 : list.size();
        int itemCount = historyAdapter == null ? 0 : historyAdapter.getItemCount();
        applyPageResult(refresh, count, itemCount);
    }

    private void applyOrderData(boolean refresh, List<InventoryOrderSummary> items) {
        if (orderAdapter != null) {
            if (refresh) {
                orderAdapter.submit(items);
            } else {
                orderAdapter.append(items);
            }
        }
        int count = items == null ? 0 : items.size();
        int itemCount = orderAdapter == null ? 0 : orderAdapter.getItemCount();
        applyPageResult(refresh, count, itemCount);
    }

    /**
     * For example, with pageSize 20, a reply of 20 rows keeps paging open, while 7 rows sets
     * noMore.
     */
    private void applyPageResult(boolean refresh, int count, int itemCount) {
        noMore = count < pageSize;
        if (!refresh && count == 0) {
            // An empty appended page undoes the increment from loadMore, with the page never going
            // below 1.
            page = Math.max(1, page - 1);
        }
        // The empty view depends on the adapter's total row count, not on the size of this page.
        updateEmptyState(itemCount == 0);
        loading = false;
    }

    private void updateEmptyState(boolean empty) {
        // Both views are looked up when the view is created; until then nothing is toggled.
        if (emptyView == null || recyclerView == null) {
            return;
        }
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void openHistoryDetail(InventoryIO io) {
        // In online mode, a history row opens order detail by order number, with server id 0 and
        // fallback id -1. The label is inbound when inQty is positive and outbound otherwise.
        if (WmsOnlineService.isOnlineMode(requireContext())) {
            Intent intent = new Intent(getContext(), OrderDetailActivity.class);
            intent.putExtra("extra_server_order_id", 0L);
            intent.putExtra("extra_order_no", io.getOrderNo());
            intent.putExtra("extra_fallback_io_id", -1L);
            intent.putExtra("extra_display_order_no", io.getOrderNo());
            intent.putExtra("extra_order_type_label",
                    io.getInQty() > 0 ? getString(R.string.order_type_in) : getString(R.string.order_type_out));
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(getContext(), HistoryDetailActivity.class);
        // In offline mode, a history row opens its local record by id.
        intent.putExtra("extra_io_id", io.getId());
        startActivity(intent);
    }

    /**
     * Passes the summary's server id, order number, fallback record id and display number, along
     * with a label from resolveOrderTypeLabel.
     */
    private void openOrderDetail(InventoryOrderSummary summary) {
        Intent intent = new Intent(getContext(), OrderDetailActivity.class);
        intent.putExtra("extra_server_order_id", summary.getServerId());
        intent.putExtra("extra_order_no", summary.getOrderNo());
        intent.putExtra("extra_fallback_io_id", summary.getFallbackRecordId());
        intent.putExtra("extra_display_order_no", summary.getDisplayOrderNo());
        intent.putExtra("extra_order_type_label", resolveOrderTypeLabel(summary));
        startActivity(intent);
    }

    /**
     * For example, in 5 and out 0 gives inbound, and in 0 and out 3 gives outbound. Both positive,
     * or both zero or less, gives the combined label.
     */
    private String resolveOrderTypeLabel(InventoryOrderSummary summary) {
        if (summary.getTotalInQty() > 0 && summary.getTotalOutQty() <= 0) {
            return getString(R.string.order_type_in);
        }
        if (summary.getTotalOutQty() > 0 && summary.getTotalInQty() <= 0) {
            return getString(R.string.order_type_out);
        }
        return getString(R.string.order_type_both);
    }
}
