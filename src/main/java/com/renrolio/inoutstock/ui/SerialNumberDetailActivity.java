/*
 * Reads the order id, serial number and warehouse from the launching intent and closes at once
 * when not in online mode or when neither an order id above zero nor a serial is given; otherwise
 * it loads page 1 straight away. Later pages are requested by the scroll listener through
 * loadNextPage, which runs the fetch on a plain thread and applies the reply on the UI thread, the
 * only place the loading, page and noMore fields are read and written. The print menu item passes
 * the adapter's record ids to LabelBatchPrintActivity.
 */
package com.renrolio.inoutstock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.adapter.SerialNumberDetailAdapter;
import com.xuexiang.xutil.tip.ToastUtils;

/**
 * 序列号明细：按单据或序列号（可限定仓库）从服务器分页查询，已加载的序列号可送去批量打印标签。
 */
public class SerialNumberDetailActivity extends AppCompatActivity {

    /**
     * Intent keys read in onCreate: a missing title falls back to the default string, the order id
     * defaults to 0 and both strings become empty after trimming, so a caller may leave any of
     * them out.
     */
    public static final String EXTRA_ORDER_ID = "extra_serial_detail_order_id";
    public static final String EXTRA_SERIAL_NO = "extra_serial_detail_serial_no";
    public static final String EXTRA_WAREHOUSE = "extra_serial_detail_warehouse";
    public static final String EXTRA_TITLE = "extra_serial_detail_title";

    /**
     * Rows asked for per request; a reply with fewer rows than this is taken as the last page.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Created with the activity, so it exists before the RecyclerView is wired; its item count
     * drives the scroll trigger, the summary text and the empty text.
     */
    private final SerialNumberDetailAdapter adapter = new SerialNumberDetailAdapter();
    private TextView tvSummary;
    private TextView tvEmpty;

    /**
     * Stays 0 when the extra is absent; together with an empty serialNo that makes onCreate close
     * the screen.
     */
    private long orderId;
    private String serialNo = "";
    private String warehouse = "";
    /**
     * Number of the last page loaded; 0 before the first reply.
     */
    private int page = 0;
    /**
     * Keeps requests from overlapping: set before the thread starts and cleared only on the UI
     * thread when a reply or an error arrives.
     */
    private boolean loading;
    /**
     * Once set, loadNextPage returns at once for the rest of this activity's life; nothing here
     * clears it.
     */
    private boolean noMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_number_detail);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.serial_detail_title) : title);
        orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, 0L);
        serialNo = safe(getIntent().getStringExtra(EXTRA_SERIAL_NO));
        warehouse = safe(getIntent().getStringExtra(EXTRA_WAREHOUSE));

        tvSummary = findViewById(R.id.tv_serial_detail_summary);
        tvEmpty = findViewById(R.id.tv_serial_detail_empty);
        RecyclerView recycler = findViewById(R.id.recycler_serial_details);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recycler.setAdapter(adapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The next page is asked for on a downward scroll once the last 5 rows show.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 5) {
                    // Scroll events keep firing while the end of the list is in view; the loading
                    // flag in loadNextPage drops the repeated calls.
                    loadNextPage();
                }
            }
        });

        // Serial details live only on the server.
        if (!WmsOnlineService.isOnlineMode(this)) {
            ToastUtils.toast(getString(R.string.serial_detail_online_required));
            finish();
            return;
        }
        // The query needs an order or a serial number; the warehouse alone is not enough.
        if (orderId <= 0L && TextUtils.isEmpty(serialNo)) {
            // For example, an order id of 0 with a serial extra made only of spaces trims to empty
            // and ends the screen here.
            ToastUtils.toast(getString(R.string.serial_detail_empty));
            finish();
            return;
        }
        // The first request starts only after both checks pass, so a screen that is closing starts
        // no thread.
        loadNextPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_serial_number_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar navigation listener also finishes the screen, so either path just closes it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_print_serial_labels) {
            printSerialLabels();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the serials loaded so far are sent, by their server record ids.
     */
    private void printSerialLabels() {
        if (!WmsOnlineService.isOnlineMode(this)) {
            ToastUtils.toast(getString(R.string.serial_label_online_required));
            return;
        }
        // The permission is checked on every tap rather than once at start, so the stored
        // permissions at the moment of printing decide.
        if (!SyncPrefs.hasAnyPermission(this, "serial.label.print")) {
            ToastUtils.toast(getString(R.string.serial_label_permission_required));
            return;
        }
        // Ids come only from rows already in the adapter; rows on pages not yet scrolled to are
        // not sent.
        long[] ids = adapter.getSerialRecordIds();
        if (ids.length == 0) {
            ToastUtils.toast(getString(R.string.serial_label_item_missing));
            return;
        }
        Intent intent = new Intent(this, LabelBatchPrintActivity.class);
        // The mode flag and the id array travel under these literal keys, so the receiving screen
        // must read the same strings.
        intent.putExtra("extra_serial_label_mode", true);
        intent.putExtra("extra_serial_record_ids", ids);
        startActivity(intent);
    }

    /**
     * Pages are loaded one at a time. A page is advanced only after a successful reply, so a
     * failed page is asked for again on the next scroll.
     */
    private void loadNextPage() {
        if (loading || noMore) return;
        loading = true;
        // Example: after two successful pages page is 2, so this request asks for page 3; after a
        // failure page stays where it was and the same number is asked for again.
        final int nextPage = page + 1;
        // Only the first request shows the loading text and hides the empty text; later pages keep
        // the current summary until their reply arrives.
        if (nextPage == 1) {
            tvSummary.setText(R.string.serial_detail_loading);
            tvEmpty.setVisibility(View.GONE);
        }
        new Thread(() -> {
            try {
                // A blocking network call kept off the main thread; any exception it throws is
                // handled by the catch branch below.
                WmsOnlineService.SerialNumberDetailPage result = WmsOnlineService.fetchSerialNumberDetails(
                        this, 0L, orderId, serialNo, warehouse, nextPage, PAGE_SIZE);
                runOnUiThread(() -> {
                    // The reply can arrive after the user has left; then no view or field is
                    // touched.
                    if (isFinishing() || isDestroyed()) return;
                    loading = false;
                    page = nextPage;
                    if (nextPage == 1) {
                        // Page 1 replaces the list contents and later pages add to its end.
                        adapter.submit(result.items);
                    } else {
                        adapter.append(result.items);
                    }
                    // A short page ends paging, and so does reaching the total the server
                    // reported (0 means it reported none).
                    noMore = result.items.size() < PAGE_SIZE
                            || (result.total > 0L && adapter.getItemCount() >= result.total);
                    // Example of the rule above: with a total of 120 and pages of 50 the adapter
                    // holds 50, then 100, then 120; the third reply is short, so paging stops. The
                    // summary reports the count held by the adapter.
                    tvSummary.setText(getString(R.string.serial_detail_loaded, adapter.getItemCount()));
                    // The empty text shows only when no rows at all are loaded.
                    tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Clearing loading without moving page means the next downward scroll asks for
                    // the same page again; rows already shown stay in place.
                    loading = false;
                    tvSummary.setText(getString(R.string.serial_detail_load_failed,
                            WmsOnlineService.describeOperationError(e, "")));
                    // After a failed first page the empty text shows beside the error summary.
                    tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                });
            }
        }).start();
    }

    /**
     * Turns a missing extra into empty text and trims spaces, so a blank serial counts as absent
     * in onCreate.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
