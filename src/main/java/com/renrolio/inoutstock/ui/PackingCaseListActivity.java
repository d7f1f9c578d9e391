/*
 * Fetches packing cases from WmsOnlineService on a background thread each time the screen resumes
 * or is pulled to refresh, and shows them through CaseAdapter. Each successful fetch replaces the
 * in-memory list in full on the UI thread, while a failed fetch keeps the old list and shows a
 * toast. The loading flag lets only one fetch run at a time. Tapping a case that is not closed
 * sends its case and order identifiers to PackingActivity and closes this screen. When the app is
 * not in online mode, the screen finishes at once without inflating its layout.
 */
package com.renrolio.inoutstock.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Packing cases saved on the server, newest first, opened from PackingActivity's menu. Tapping a
 * case still in progress hands it back to PackingActivity to continue packing it; closed cases
 * cannot be continued there.
 */
public class PackingCaseListActivity extends AppCompatActivity {

    /**
     * Only one query of this size is made, so the list shows at most 100 cases.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Read by CaseAdapter and replaced only on the UI thread, so binding and reloading never
     * overlap.
     */
    private final List<WmsOnlineService.PackingCaseSummary> cases = new ArrayList<>();
    private final CaseAdapter adapter = new CaseAdapter();
    /**
     * SimpleDateFormat is not thread-safe; it is used only while binding rows on the UI thread.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    /**
     * Set when a fetch thread starts and cleared in its UI callback, even if the activity is
     * finishing by then.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Packing cases exist only on the server, like the save in PackingActivity.
        if (!WmsOnlineService.isOnlineMode(this)) {
            Toast.makeText(this, "装箱记录需要联网查看", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_packing_case_list);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.packing_case_list_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        refreshLayout = findViewById(R.id.swipe_refresh);
        emptyView = findViewById(R.id.tv_empty);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        // A pull-to-refresh gesture goes through the same loadCases path as onResume.
        refreshLayout.setOnRefreshListener(this::loadCases);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate may have finished before the views were set up.
        if (refreshLayout == null) return;
        // Cases saved while this list was in the background show up on return.
        loadCases();
    }

    private void loadCases() {
        // A refresh that arrives while a fetch runs starts nothing; it only hides the spinner the
        // gesture showed.
        if (loading) {
            refreshLayout.setRefreshing(false);
            return;
        }
        loading = true;
        refreshLayout.setRefreshing(true);
        final Context appContext = getApplicationContext();
        new Thread(() -> {
            List<WmsOnlineService.PackingCaseSummary> loaded = null;
            String error = null;
            try {
                loaded = WmsOnlineService.queryPackingCases(appContext, 0L, "", 1, PAGE_SIZE);
            } catch (Exception e) {
                // describeOperationError turns the exception into the message shown to the user,
                // with the given text as the fallback.
                error = WmsOnlineService.describeOperationError(e, "装箱记录加载失败");
            }
            final List<WmsOnlineService.PackingCaseSummary> result = loaded;
            final String loadError = error;
            runOnUiThread(() -> {
                // The flag is cleared before the finishing check, so it cannot be left set.
                loading = false;
                if (isFinishing() || isDestroyed()) return;
                refreshLayout.setRefreshing(false);
                // A null result means the fetch failed; the previous cases stay on screen.
                if (result != null) {
                    cases.clear();
                    cases.addAll(result);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, loadError, Toast.LENGTH_LONG).show();
                }
                // The empty view follows the list actually shown, so after a failure it reflects
                // the old list.
                emptyView.setVisibility(cases.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }, "packing-case-list").start();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings the PackingActivity below back and delivers the case
     * through its onNewIntent; without one, a new PackingActivity opens with the case.
     */
    private void openCase(WmsOnlineService.PackingCaseSummary item) {
        // The status match ignores case, and any other status, including null, is treated as still
        // open.
        if ("closed".equalsIgnoreCase(item.status)) {
            Toast.makeText(this, "该装箱单已完成，不能继续装箱", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, PackingActivity.class);
        intent.putExtra(PackingActivity.EXTRA_RESUME_CASE_ID, item.id);
        intent.putExtra(PackingActivity.EXTRA_RESUME_CASE_NO, item.caseNo);
        intent.putExtra(PackingActivity.EXTRA_RESUME_ORDER_ID, item.orderId);
        intent.putExtra(PackingActivity.EXTRA_RESUME_ORDER_NO, item.orderNo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // This list closes, so going back from PackingActivity does not land here again.
        finish();
    }

    private static String formatQty(double value) {
        // Whole numbers print with no decimals and others with three fixed decimals: 5.0 gives
        // "5", 2.5 gives "2.500"; Locale.CHINA keeps the decimal point a dot.
        return value == Math.rint(value)
                ? String.valueOf((long) value)
                : String.format(Locale.CHINA, "%.3f", value);
    }

    private class CaseAdapter extends RecyclerView.Adapter<CaseAdapter.Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_packing_case, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            WmsOnlineService.PackingCaseSummary item = cases.get(position);
            boolean closed = "closed".equalsIgnoreCase(item.status);
            // Empty or null text fields get a placeholder label instead of a blank row.
            holder.caseNo.setText(TextUtils.isEmpty(item.caseNo) ? "未命名箱" : item.caseNo);
            holder.status.setText(closed ? "已关闭" : "进行中");
            holder.status.setTextColor(getColor(closed ? R.color.wms_text_secondary : R.color.wms_success));
            holder.order.setText(TextUtils.isEmpty(item.orderNo) ? "自由装箱" : "出库单：" + item.orderNo);
            holder.warehouse.setText(TextUtils.isEmpty(item.warehouseName) ? "-" : item.warehouseName);
            holder.qty.setText(item.itemCount + " 种，" + formatQty(item.totalQty) + " 件");
            // createdAt is read as epoch milliseconds; a value of zero or below leaves the time
            // blank.
            holder.time.setText(item.createdAt > 0 ? sdf.format(new Date(item.createdAt)) : "");
            // The listener is set again on every bind because holders are recycled, so it always
            // opens the item now at this position.
            holder.itemView.setOnClickListener(v -> openCase(item));
        }

        @Override
        public int getItemCount() {
            return cases.size();
        }

        /**
         * Caches the six row views so that binding does not search the view tree each time.
         */
        class Holder extends RecyclerView.ViewHolder {
            final TextView caseNo;
            final TextView status;
            final TextView order;
            final TextView warehouse;
            final TextView qty;
            final TextView time;

            Holder(@NonNull View itemView) {
                super(itemView);
                caseNo = itemView.findViewById(R.id.tv_case_no);
                status = itemView.findViewById(R.id.tv_status);
                order = itemView.findViewById(R.id.tv_order);
                warehouse = itemView.findViewById(R.id.tv_warehouse);
                qty = itemView.findViewById(R.id.tv_qty);
                time = itemView.findViewById(R.id.tv_time);
            }
        }
    }
}
