/*
 * Builds the home screen of a stock app. It shows entry buttons for inbound and outbound orders,
 * warehouse tasks and master-data management, keeping each one only when the stored permissions
 * allow it. It also compacts the two button grids so hidden entries leave no gaps, and fills a
 * today-statistics panel and a non-positive stock warning box. onCreateView wires the listeners
 * and applies visibility, and onResume reapplies visibility and refreshes the data each time the
 * screen returns. In online mode the statistics and warning count come from a server summary
 * fetched on a background thread, with local repository totals as the fallback. While started, the
 * fragment handles EventBus scan messages by opening the matching item's detail screen.
 */
package com.renrolio.inoutstock.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.LogUtils;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.IORepo;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.sync.RolePermissions;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.SyncScheduler;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.BatchIoOrderActivity;
import com.renrolio.inoutstock.ui.CategoryManageActivity;
import com.renrolio.inoutstock.ui.InventoryCheckOrdersActivity;
import com.renrolio.inoutstock.ui.IoManageActivity;
import com.renrolio.inoutstock.ui.ItemDetailActivity;
import com.renrolio.inoutstock.ui.ItemPickActivity;
import com.renrolio.inoutstock.ui.LocationManageActivity;
import com.renrolio.inoutstock.ui.OrderQueryActivity;
import com.renrolio.inoutstock.ui.PackingActivity;
import com.renrolio.inoutstock.ui.StockMoveActivity;
import com.renrolio.inoutstock.ui.TradingPartnerManageActivity;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.inoutstock.ui.WarehouseOperationsActivity;
import com.renrolio.library.util.MessageEvent;
import com.xuexiang.xutil.app.ActivityUtils;
import com.xuexiang.xutil.tip.ToastUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends Fragment {

    /**
     * Holds the inflated layout so onResume and updateWarningSectionVisibility can reach it later;
     * onDestroyView sets it to null, so null means there is no view.
     */
    private View rootView;
    /**
     * tvStockTotal receives today's order count from applyStats, not a stock total.
     */
    private TextView tvInToday, tvOutToday, tvStockTotal, tvWarningSummary;
    private GridLayout operationsGrid;
    private GridLayout managementToolsGrid;
    /**
     * A snapshot of each grid's children, taken once per view. reflowGrid detaches every child and
     * re-adds only the visible ones, so these lists are the only way to reach hidden buttons again
     * and show them later.
     */
    private final List<View> operationViews = new ArrayList<>();
    private final List<View> managementToolViews = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        rootView = v;

        tvInToday = v.findViewById(R.id.tv_in_today);
        tvOutToday = v.findViewById(R.id.tv_out_today);
        tvStockTotal = v.findViewById(R.id.tv_stock_total);
        tvWarningSummary = v.findViewById(R.id.tv_warning_summary);
        // Resolved once and captured by the lambdas of the history and inventory-data buttons.
        NavController navController = NavHostFragment.findNavController(this);

        // Warning box 点击查看详情
        v.findViewById(R.id.box_warning).setOnClickListener(x -> showWarningDetails());

        // 开单入口
        v.findViewById(R.id.btn_single_in).setOnClickListener(x -> openSingleIo("in"));
        v.findViewById(R.id.btn_single_out).setOnClickListener(x -> openSingleIo("out"));
        v.findViewById(R.id.btn_batch_in).setOnClickListener(x -> openBatchIo("in"));
        v.findViewById(R.id.btn_batch_out).setOnClickListener(x -> openBatchIo("out"));
        v.findViewById(R.id.btn_history).setOnClickListener(x -> navController.navigate(R.id.menu_io));
        v.findViewById(R.id.btn_in_orders).setOnClickListener(x -> startActivity(OrderQueryActivity.createIntent(requireContext(), "in")));
        v.findViewById(R.id.btn_out_orders).setOnClickListener(x -> startActivity(OrderQueryActivity.createIntent(requireContext(), "out")));

        v.findViewById(R.id.btn_warehouse_ops).setOnClickListener(x -> startActivity(new Intent(getContext(), WarehouseOperationsActivity.class)));
        v.findViewById(R.id.btn_stock_move).setOnClickListener(x -> startActivity(new Intent(getContext(), StockMoveActivity.class)));
        v.findViewById(R.id.btn_inventory_check).setOnClickListener(x -> startActivity(new Intent(getContext(), InventoryCheckOrdersActivity.class)));
        v.findViewById(R.id.btn_inventory_data).setOnClickListener(x -> navController.navigate(R.id.stockQueryFragment));

        v.findViewById(R.id.btn_item_mgmt).setOnClickListener(x -> {
            Intent intent = new Intent(getContext(), ItemPickActivity.class);
            // Passes the int 2 under the key "extra_mode", while openSingleIo puts a String under
            // the same key for another activity.
            intent.putExtra("extra_mode", 2);
            startActivity(intent);
        });
        v.findViewById(R.id.btn_warehouse_mgmt).setOnClickListener(x -> ActivityUtils.startActivity(WarehouseManageActivity.class));
        v.findViewById(R.id.btn_location_mgmt).setOnClickListener(x -> ActivityUtils.startActivity(LocationManageActivity.class));
        v.findViewById(R.id.btn_partner_mgmt).setOnClickListener(x -> ActivityUtils.startActivity(TradingPartnerManageActivity.class));
        v.findViewById(R.id.btn_packing).setOnClickListener(x -> ActivityUtils.startActivity(PackingActivity.class));
        v.findViewById(R.id.btn_category_mgmt).setOnClickListener(x -> ActivityUtils.startActivity(CategoryManageActivity.class));
        // Applied before the view is returned, so unpermitted entries never appear; onResume
        // applies it again against the current permissions.
        applyPermissionVisibility(v);
        SwipeRefreshLayout srl = v.findViewById(R.id.srl_refresh);
        // Pull-to-refresh syncs only when a remote session exists, then calls refreshData right
        // after syncNow returns. The spinner is cleared at once, before any background online
        // fetch started by refreshData has finished.
        srl.setOnRefreshListener(() -> {
            if (SyncPrefs.hasRemoteSession(getContext())) {
                SyncScheduler.syncNow(getContext());
            }
            refreshData();
            srl.setRefreshing(false);
        });

        return v;
    }

    /**
     * Reads every permission flag, toggles each entry, section title and section content, reflows
     * both grids and updates the statistic cards. It runs on every onResume, so each step must
     * give the same result when repeated on the same view.
     */
    private void applyPermissionVisibility(View root) {
        final boolean canInbound = canUseInboundOperations();
        final boolean canOutbound = canUseOutboundOperations();
        final boolean canViewIo = RolePermissions.canViewIoHistory(requireContext());
        // Home warning entries and inventory data share the same stock.view gate.
        final boolean canViewStockWarning = canViewStockWarning();
        final boolean canViewInbound = SyncPrefs.hasAnyPermission(requireContext(), "inbound.view");
        final boolean canViewOutbound = SyncPrefs.hasAnyPermission(requireContext(), "outbound.view");
        final boolean canMaintain = SyncPrefs.hasAnyPermission(requireContext(),
                "master.manage"
        );
        // Inventory-check entries require both view and manage.
        final boolean canCheck = SyncPrefs.hasAllPermissions(requireContext(),
                "stockcheck.view", "stockcheck.manage");
        final boolean canPack = SyncPrefs.hasAllPermissions(requireContext(), "packing.manage");
        // Stock move and warehouse operations both need a remote session as well as at least one
        // of their listed permissions.
        final boolean canMove = SyncPrefs.hasRemoteSession(requireContext())
                && SyncPrefs.hasAnyPermission(requireContext(), "stock.move");
        final boolean canWarehouseOps = SyncPrefs.hasRemoteSession(requireContext())
                && SyncPrefs.hasAnyPermission(requireContext(),
                "inbound.receive",
                "inbound.qc",
                "inbound.putaway",
                "outbound.pick",
                "outbound.review",
                "outbound.ship",
                "outbound.wave");

        // Must run before the setVisible calls below. After the first reflow, hidden buttons are
        // no longer in the view tree, so root.findViewById misses them and setVisible falls back
        // to these captured lists.
        captureHomeGrids(root);

        // Operation entries
        setVisible(root, R.id.btn_single_in, canInbound);
        setVisible(root, R.id.btn_single_out, canOutbound);
        setVisible(root, R.id.btn_batch_in, canInbound);
        setVisible(root, R.id.btn_batch_out, canOutbound);
        setVisible(root, R.id.btn_history, canViewIo);
        setVisible(root, R.id.btn_in_orders, canViewInbound);
        setVisible(root, R.id.btn_out_orders, canViewOutbound);
        setVisible(root, R.id.btn_warehouse_ops, canWarehouseOps);
        setVisible(root, R.id.btn_stock_move, canMove);
        setVisible(root, R.id.btn_inventory_check, canCheck);
        setVisible(root, R.id.btn_inventory_data, canViewStockWarning);

        // Management entries
        setVisible(root, R.id.btn_item_mgmt, canMaintain);
        setVisible(root, R.id.btn_warehouse_mgmt, canMaintain);
        setVisible(root, R.id.btn_location_mgmt, canMaintain);
        setVisible(root, R.id.btn_partner_mgmt, canMaintain);
        setVisible(root, R.id.btn_category_mgmt, canMaintain);
        setVisible(root, R.id.btn_packing, canPack);

        // The warning box is gated only by inventory visibility.
        setVisible(root, R.id.section_alerts_title, canViewStockWarning);
        setVisible(root, R.id.box_warning, canViewStockWarning);

        // The operations section, title and grid together, is shown when at least one of these
        // seven flags is true.
        boolean showOps = canInbound || canOutbound || canViewIo || canCheck || canWarehouseOps || canMove || canPack;
        updateSectionVisibility(root, R.id.section_ops_title, R.id.section_ops_content, showOps);

        boolean showTools = canViewStockWarning || canMaintain;
        updateSectionVisibility(root, R.id.section_tools_title, R.id.section_tools_content, showTools);

        // Reflowing after visibility is set keeps the captured order and re-adds only visible
        // entries. For example, with A, B, C captured and B hidden, the grid holds A then C in
        // consecutive cells.
        reflowGrid(operationsGrid, operationViews);
        reflowGrid(managementToolsGrid, managementToolViews);
        updateStatisticCards(root);
    }

    private void openSingleIo(String initialMode) {
        Intent intent = new Intent(requireContext(), IoManageActivity.class);
        intent.putExtra("extra_mode", initialMode);
        startActivity(intent);
    }

    private void openBatchIo(String initialMode) {
        Intent intent = new Intent(requireContext(), BatchIoOrderActivity.class);
        intent.putExtra("extra_initial_mode", initialMode);
        startActivity(intent);
    }

    private boolean canUseInboundOperations() {
        return RolePermissions.canCommitInbound(requireContext());
    }

    private boolean canUseOutboundOperations() {
        return RolePermissions.canCommitOutbound(requireContext());
    }

    private boolean canViewStockWarning() {
        return SyncPrefs.hasAnyPermission(requireContext(), "stock.view");
    }

    /**
     * Statistics need "dashboard.view" plus at least one of: committing inbound, committing
     * outbound, or viewing inbound or outbound orders.
     */
    private boolean canShowDashboardStats() {
        return SyncPrefs.hasAnyPermission(requireContext(), "dashboard.view")
                && (canUseInboundOperations()
                || canUseOutboundOperations()
                || SyncPrefs.hasAnyPermission(requireContext(), "inbound.view", "outbound.view"));
    }

    private void updateSectionVisibility(View root, int titleId, int contentId, boolean visible) {
        setVisible(root, titleId, visible);
        setVisible(root, contentId, visible);
    }

    /**
     * All three cards share one flag. A visibleCount of 3 gives each card a weight of 3/3 = 1, so
     * they split the row evenly.
     */
    private void updateStatisticCards(View root) {
        boolean canViewStats = canShowDashboardStats();
        setVisible(root, R.id.section_stats, canViewStats);

        setStatisticCardVisible(getStatisticCard(tvInToday), canViewStats, 3);
        setStatisticCardVisible(getStatisticCard(tvOutToday), canViewStats, 3);
        setStatisticCardVisible(getStatisticCard(tvStockTotal), canViewStats, 3);
    }

    /**
     * Captures only when a grid field is null, which happens on the first call for each view,
     * because onDestroyView clears both fields.
     */
    private void captureHomeGrids(View root) {
        if (operationsGrid == null) {
            operationsGrid = root.findViewById(R.id.grid_operations);
            captureGridChildren(operationsGrid, operationViews);
        }
        if (managementToolsGrid == null) {
            managementToolsGrid = root.findViewById(R.id.grid_management_tools);
            captureGridChildren(managementToolsGrid, managementToolViews);
        }
    }

    private void captureGridChildren(GridLayout grid, List<View> views) {
        // A non-empty list means the capture already happened, so repeated calls add no
        // duplicates.
        if (grid == null || !views.isEmpty()) {
            return;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            views.add(grid.getChildAt(i));
        }
    }

    private void reflowGrid(GridLayout grid, List<View> views) {
        if (grid == null || views.isEmpty()) {
            return;
        }

        // Detaches every child, hidden ones included; the views list still holds references to
        // them.
        grid.removeAllViews();
        for (View view : views) {
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (view.getLayoutParams() instanceof GridLayout.LayoutParams) {
                GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
                // An UNDEFINED row lets GridLayout place each view in the next free cell, and a
                // column weight of 1f spreads the visible cells evenly across the columns.
                params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                view.setLayoutParams(params);
            }
            grid.addView(view);
        }
    }

    /**
     * Finds a button by id among the captured children of either grid, for buttons a reflow has
     * detached; returns null when neither list has the id.
     */
    private View findDetachedHomeTool(int id) {
        for (View view : operationViews) {
            if (view.getId() == id) {
                return view;
            }
        }
        for (View view : managementToolViews) {
            if (view.getId() == id) {
                return view;
            }
        }
        return null;
    }

    private View getStatisticCard(TextView valueView) {
        // Relies on the value TextView sitting exactly two levels below its card: the text's
        // parent's parent is taken as the card.
        return (View) ((View) valueView.getParent()).getParent();
    }

    private void setStatisticCardVisible(View cardView, boolean visible, int visibleCount) {
        cardView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && cardView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
            // The weight is 3 divided by the visible count: 3 cards give 1f each, and Math.max
            // keeps a count of 0 from dividing by zero, which yields 3f.
            params.weight = 3f / Math.max(1, visibleCount);
            cardView.setLayoutParams(params);
        }
    }

    private void setVisible(View root, int id, boolean visible) {
        View target = root.findViewById(id);
        // Falls back to the detached buttons; an id found nowhere is ignored.
        if (target == null) {
            target = findDetachedHomeTool(id);
        }
        if (target != null) {
            target.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the view when any one of the given permissions is held; it searches only views
     * attached under root, not the captured grid lists.
     */
    private void setVisibleIfAllowed(View root, int id, String... permissions) {
        View target = root.findViewById(id);
        if (target != null) {
            target.setVisibility(SyncPrefs.hasAnyPermission(requireContext(), permissions) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keep the calls paired; EventBus
        // rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次回到首页时按当前权限重新应用入口显隐
        if (rootView != null) {
            applyPermissionVisibility(rootView);
        }
        refreshData();
    }

    @Override
    public void onDestroyView() {
        // Clearing the lists and nulling the grids makes the next onCreateView capture children
        // from the new layout instead of reusing views from the destroyed one.
        operationViews.clear();
        managementToolViews.clear();
        operationsGrid = null;
        managementToolsGrid = null;
        rootView = null;
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only message code 17 is handled here; every other code is ignored.
        if (event.getMsgCode() != 17) {
            return;
        }

        String code = String.valueOf(event.getEventObj()).trim();
        if (TextUtils.isEmpty(code) || getContext() == null) {
            return;
        }

        // Looks up the scanned text as a QR value first and as an item code second, and shows a
        // toast when neither lookup matches.
        Item item = ItemRepo.findByQr(code);
        if (item == null) {
            item = ItemRepo.findByCode(code);
        }
        if (item == null) {
            ToastUtils.toast(getString(R.string.home_scan_item_not_found));
            return;
        }

        Intent intent = new Intent(getContext(), ItemDetailActivity.class);
        intent.putExtra("extra_item_id", item.getId());
        startActivity(intent);
    }

    private void refreshData() {
        refreshStats();
        // The warning box is refreshed only with "stock.view", the same gate that decides whether
        // the box is visible.
        if (canViewStockWarning()) {
            refreshWarnings();
        }
    }

    private void refreshStats() {
        String operator = SyncPrefs.getOperator(requireContext());
        // Offline, the local repository sums for the current operator are read on the calling
        // thread; online, the work moves to a background thread.
        if (WmsOnlineService.isOnlineMode(getContext())) {
            refreshStatsOnline();
        } else {
            applyStats(IORepo.sumInToday(operator), IORepo.sumOutToday(operator), IORepo.countTodayOrders(operator));
        }
    }

    /**
     * 联机模式下首页 KPI 优先走服务端用户维度 summary。
     * 接口失败时继续回退到本地 Room 统计。
     */
    private void refreshStatsOnline() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Computes the local sums first as the fallback and overwrites them only when the server
        // returns a non-null summary. A warningCount left at -1 marks a failed or empty fetch, and
        // applyOnlineWarningCount then hides the warning section.
        new Thread(() -> {
            String operator = SyncPrefs.getOperator(appContext);
            double todayIn = IORepo.sumInToday(operator);
            double todayOut = IORepo.sumOutToday(operator);
            long orderCount = IORepo.countTodayOrders(operator);
            int warningCount = -1;
            try {
                WmsOnlineService.UserDashboardStats summary =
                        WmsOnlineService.fetchCurrentUserDashboardStats(appContext);
                if (summary != null) {
                    // 联机成功后以服务端返回为准
                    todayIn = summary.totalInQty;
                    todayOut = summary.totalOutQty;
                    orderCount = summary.orderCount;
                    warningCount = summary.warningCount;
                }
            } catch (Exception e) {
                LogUtils.w("HomeFragment", "refreshStatsOnline failed: " + e.getMessage());
            }

            // Copies into final locals so the UI-thread lambda can capture them.
            double finalTodayIn = todayIn;
            double finalTodayOut = todayOut;
            long finalOrderCount = orderCount;
            int finalWarningCount = warningCount;
            // The fragment may have been detached while the request ran or before the posted code
            // runs, and requireActivity or requireContext would throw then.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                applyStats(finalTodayIn, finalTodayOut, finalOrderCount);
                applyOnlineWarningCount(finalWarningCount);
            });
        }).start();
    }

    /**
     * The order count goes into tvStockTotal.
     */
    private void applyStats(double todayIn, double todayOut, long todayOrders) {
        tvInToday.setText(formatDashboardNumber(todayIn));
        tvOutToday.setText(formatDashboardNumber(todayOut));
        tvStockTotal.setText(formatDashboardCount(todayOrders));
    }

    private String formatDashboardCount(long value) {
        // Counts below 10000 print as-is. Larger ones are shown in 万 units: 12345 becomes 1.2万,
        // and 20000 becomes 2.0, stripped to "2万".
        if (Math.abs(value) < 10000) {
            return String.valueOf(value);
        }
        return formatDashboardValue(BigDecimal.valueOf(value));
    }

    private String formatDashboardNumber(double value) {
        // Amounts below 10000 go through trimZero, so 12.5 stays "12.5". Larger ones use 万:
        // 15678.9 divided by 10000 is 1.56789, which rounds HALF_UP to "1.6万".
        if (Math.abs(value) < 10000) {
            return trimZero(value);
        }
        return formatDashboardValue(BigDecimal.valueOf(value));
    }

    private String formatDashboardValue(BigDecimal value) {
        // Divides to one decimal place; stripTrailingZeros with toPlainString avoids exponent
        // form, so 100000 gives "10" rather than "1E+1".
        return value.divide(BigDecimal.valueOf(10000), 1, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString() + "万";
    }

    private void refreshWarnings() {
        if (WmsOnlineService.isOnlineMode(getContext())) {
            // The loading text stays until applyOnlineWarningCount replaces it on the UI thread.
            tvWarningSummary.setText(R.string.home_warning_loading);
            // KPI 区已经负责在线接口调用。只有首页统计权限不可见时，预警区才单独补一次请求。
            if (!canShowDashboardStats()) {
                refreshWarningsOnline();
            }
            return;
        }
        // Offline, the total count and at most three items are read. With a count of 5 and three
        // items loaded, the text is the prefix followed by "a, b, c...", because 5 exceeds the 3
        // shown.
        int alertCount = ItemRepo.countNonPositiveStock();
        List<Item> alerts = loadAlerts(3);
        // A zero count returns before the loaded list is used.
        if (alertCount <= 0) {
            tvWarningSummary.setText(R.string.home_warning_none);
            return;
        }

        StringBuilder sb = new StringBuilder(getString(R.string.home_warning_summary_prefix, alertCount)).append(" ");
        int shown = alerts.size();
        for (int i = 0; i < shown; i++) {
            Item item = alerts.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(getString(R.string.home_warning_item_format,
                    safe(item.getName()), trimZero(item.getQty())));
        }
        if (alertCount > shown) {
            sb.append("...");
        }
        tvWarningSummary.setText(sb.toString());
    }

    /**
     * Fetches only the warning count, with the same -1 fallback when the fetch fails or returns
     * null.
     */
    private void refreshWarningsOnline() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            int warningCount = -1;
            try {
                WmsOnlineService.UserDashboardStats summary =
                        WmsOnlineService.fetchCurrentUserDashboardStats(appContext);
                if (summary != null) {
                    warningCount = summary.warningCount;
                }
            } catch (Exception e) {
                LogUtils.w("HomeFragment", "refreshWarningsOnline failed: " + e.getMessage());
            }

            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            int finalWarningCount = warningCount;
            activity.runOnUiThread(() -> {
                if (isAdded()) {
                    applyOnlineWarningCount(finalWarningCount);
                }
            });
        }).start();
    }

    /**
     * 在线预警数来自服务端 dashboard；接口失败时隐藏预警区，而不是显示成“0 条”。
     */
    private void applyOnlineWarningCount(int warningCount) {
        // A negative count hides the section.
        if (warningCount < 0) {
            updateWarningSectionVisibility(false);
            return;
        }
        // A non-negative count shows the section again only if "stock.view" is still held, which
        // undoes an earlier hide caused by a failed fetch.
        updateWarningSectionVisibility(canViewStockWarning());
        if (warningCount == 0) {
            tvWarningSummary.setText(R.string.home_warning_none);
        } else {
            tvWarningSummary.setText(getString(R.string.home_warning_online_count, warningCount));
        }
    }

    private void updateWarningSectionVisibility(boolean visible) {
        // The background result can arrive after onDestroyView has cleared rootView; with no view
        // there is nothing to toggle.
        if (rootView == null) {
            return;
        }
        setVisible(rootView, R.id.section_alerts_title, visible);
        setVisible(rootView, R.id.box_warning, visible);
    }

    private void showWarningDetails() {
        if (WmsOnlineService.isOnlineMode(getContext())) {
            // 联机模式下跳转库存查询页，不读取本地 Room。
            NavHostFragment.findNavController(this).navigate(R.id.stockQueryFragment);
            return;
        }
        // Lists up to 100 items, one line each with name, spec and quantity; trim removes the
        // final newline.
        List<Item> alerts = loadAlerts(100);
        if (alerts.isEmpty()) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.home_warning_title)
                    .setMessage(R.string.home_warning_details_empty)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (Item item : alerts) {
            sb.append(getString(R.string.home_warning_detail_item,
                            safe(item.getName()),
                            safe(item.getSpec()),
                            trimZero(item.getQty())))
                    .append("\n");
        }

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.home_warning_detail_title)
                .setMessage(sb.toString().trim())
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.home_warning_view_stock, (dialog, which) ->
                        NavHostFragment.findNavController(this).navigate(R.id.stockQueryFragment))
                .show();
    }

    private List<Item> loadAlerts(int limit) {
        // The limit is raised to at least 1 before it reaches the repository.
        return ItemRepo.queryNonPositiveStock(1, Math.max(1, limit));
    }

    private String safe(String text) {
        // Turns null or empty text into "", so the format strings never receive null.
        return TextUtils.isEmpty(text) ? "" : text;
    }

    private String trimZero(double value) {
        // Values within 1e-9 of a whole number print as integers, so 5.0000000001 gives "5".
        // Others round HALF_UP to three decimals and drop trailing zeros: 2.50 gives "2.5" and
        // 1.23456 gives "1.235".
        if (Math.abs(value - Math.rint(value)) < 1e-9) {
            return String.valueOf((long) Math.rint(value));
        }
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
