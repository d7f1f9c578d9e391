/*
 * Builds the asset report screen. It loads a summary from the server when an online asset session
 * exists, or from the local repository on a single background thread, then renders five parts:
 * overview metrics, a paged distribution list, activity counts, data-quality counts and check
 * counts. Each load captures the generation counter and applies its result only while current()
 * still holds, so results from an older refresh, a destroyed screen or an ended session are
 * dropped. The distribution list keeps its own groupGeneration counter and page cursor, which
 * reset whenever the dimension changes. Tapping a figure opens AssetSelectActivity with report_*
 * filter extras.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.repo.AssetReportRepo;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.UiIconUtils;
import com.renrolio.inoutstock.ui.cloudasset.AssetReportContract;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Asset report screen: overview, distribution, activity and data quality. */
public class AssetReportActivity extends AppCompatActivity {

    /**
     * Keys sent to the server and the repository for each distribution dimension. The labels array
     * built in render uses the same order, and the saved "dimension" index points into this array.
     */
    private static final String[] DIMENSIONS = {"category", "department", "person", "location", "year"};

    /**
     * One thread runs local loads one after another. onDestroy shuts it down, which drops queued
     * work.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout body;
    private LinearLayout groupRows;
    private Button more;
    /**
     * Incremented by every refresh and by onDestroy. Callbacks compare the value they captured
     * with this one to detect stale results.
     */
    private int generation;
    /**
     * Incremented by resetGroups, so a distribution page loaded for an earlier dimension choice is
     * ignored even within the same summary.
     */
    private int groupGeneration;
    /**
     * Zero-based index of the next distribution page. It advances only after a page has been
     * shown, so a failed page is requested again on retry.
     */
    private int page;
    private int dimension;
    /**
     * Blocks overlapping group loads from repeated taps. Refresh, reset, success and error each
     * clear it.
     */
    private boolean loadingGroups;
    /**
     * Overwritten from the server summary's canCheck flag. It stays true for local sessions, and
     * it decides whether the checks section is drawn.
     */
    private boolean canCheck = true;
    /**
     * Non-null only when the preferences report an online asset session. It selects the server
     * path over the local path in both loads.
     */
    @Nullable private AssetOnlineSession online;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When guard fails, body is never set, so onResume skips refresh.
        if (!AssetUi.guard(this)) return;
        if (savedInstanceState != null) {
            // Clamp the restored index to the known dimensions.
            dimension = Math.max(0, Math.min(DIMENSIONS.length - 1, savedInstanceState.getInt("dimension")));
        }
        body = AssetUi.screen(this, R.string.asset_reports);
        if (SyncPrefs.isOnlineAssetSession(this)) {
            online = new AssetOnlineSession(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (body != null) {
            // Reloading on every resume means counts are fresh after returning from the ledger or
            // the checks screen.
            refresh();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dimension", dimension);
    }

    @Override
    protected void onDestroy() {
        // Bumping generation first makes every pending callback fail current(). shutdownNow then
        // interrupts the local worker.
        generation++;
        worker.shutdownNow();
        if (online != null) online.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem refresh = menu.add(0, R.id.asset_report_refresh, 0, R.string.asset_report_refresh);
        refresh.setIcon(UiIconUtils.whiteIcon(this, R.drawable.ic_wms_refresh));
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.asset_report_refresh) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        // Taking a new generation makes all earlier in-flight loads stale. loadingGroups is
        // cleared because the old group rows and the old more button are about to be removed.
        int load = ++generation;
        loadingGroups = false;
        body.removeAllViews();
        AssetUi.text(body, getString(R.string.asset_report_loading), false);
        if (online != null) {
            // canCheck is read from the raw JSON before the JSON is mapped onto the same Summary
            // type the local path returns, so render serves both paths.
            online.run(() -> AssetReportContract.summary(online.api.get("mobile/reports/summary")), server -> {
                if (!current(load)) return;
                canCheck = server.get("canCheck").getAsBoolean();
                render(new Gson().fromJson(server, AssetReportRepo.Summary.class));
            }, error -> {
                if (!current(load)) return;
                body.removeAllViews();
                AssetUi.text(body, error.getMessage(), false);
                AssetUi.button(body, R.string.asset_report_refresh, this::refresh);
            }, this::finish);
            return;
        }
        // The background task uses the application context rather than the activity.
        Context app = getApplicationContext();
        worker.execute(() -> {
            try {
                AssetReportRepo.Summary summary = AssetReportRepo.summary(app, System.currentTimeMillis());
                runOnUiThread(() -> {
                    if (current(load)) render(summary);
                });
            } catch (Exception e) {
                Log.w("Assets", "Asset report load failed", e);
                runOnUiThread(() -> {
                    if (current(load)) {
                        body.removeAllViews();
                        AssetUi.text(body, getString(R.string.asset_report_error), false);
                        AssetUi.button(body, R.string.asset_report_refresh, this::refresh);
                    }
                });
            }
        });
    }

    private boolean current(int load) {
        // A result counts only if it belongs to the latest refresh, the activity is alive, and the
        // session still matches its mode. Offline, the session must be a local standalone session;
        // online, the online session must still be current.
        return load == generation && !isFinishing() && !isDestroyed() && (online == null ? SyncPrefs.isLocalStandaloneSession(this) : online.current());
    }

    private void render(AssetReportRepo.Summary summary) {
        body.removeAllViews();
        AssetUi.text(body, getString(R.string.asset_report_asof, DateFormat.getMediumDateFormat(this).format(new Date(summary.asOf))
                + " " + DateFormat.getTimeFormat(this).format(new Date(summary.asOf))), false).setTextSize(12);

        AssetUi.section(body, R.string.asset_report_overview);
        GridLayout overview = new GridLayout(this);
        overview.setColumnCount(2);
        body.addView(overview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        metric(overview, R.string.asset_report_total, summary.total, () -> ledger("", "", 0, 0, getString(R.string.asset_report_total)));
        metric(overview, R.string.asset_stocked, summary.stocked, () -> ledger("status", "in_stock", 0, 0,
                getString(R.string.asset_stocked)));
        metric(overview, R.string.asset_in_use, summary.inUse, () -> ledger("status", "in_use", 0, 0, getString(R.string.asset_in_use)));
        // Example: total 40 with inUse 10 gives 0.25, shown as "25%". A total of 0 shows 0%
        // instead of dividing by zero.
        String rate = NumberFormat.getPercentInstance().format(summary.total == 0 ? 0 : (double) summary.inUse / summary.total);
        metric(overview, R.string.asset_report_usage, rate, () -> ledger("status", "in_use", 0, 0, getString(R.string.asset_in_use)));
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives tenths of a percent: 10 of 40 sets progress 250.
        bar.setMax(1000);
        bar.setProgress(summary.total == 0 ? 0 : (int) (summary.inUse * 1000.0 / summary.total));
        bar.setContentDescription(getString(R.string.asset_report_usage) + ": " + rate);
        body.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                AssetUi.dp(this, 6)));

        AssetUi.section(body, R.string.asset_report_distribution);
        // Indexed in parallel with DIMENSIONS, so the menu text and the selected key stay aligned.
        String[] labels = {getString(R.string.asset_category), getString(R.string.asset_department),
                getString(R.string.asset_person), getString(R.string.asset_location), getString(R.string.asset_report_year)};
        TextView dimMenu = AssetUi.text(body, labels[dimension], false);
        AssetUi.selection(dimMenu);
        Drawable menuIcon = ContextCompat.getDrawable(this, R.drawable.ic_wms_filter);
        if (menuIcon != null) {
            // mutate() keeps the tint from changing other users of the shared drawable state.
            menuIcon = menuIcon.mutate();
            menuIcon.setTint(0xFF1976D2);
            menuIcon.setBounds(0, 0, AssetUi.dp(this, 22), AssetUi.dp(this, 22));
            dimMenu.setCompoundDrawablesRelative(null, null, menuIcon, null);
        }
        groupRows = AssetUi.listBody(AssetUi.column(this));
        body.addView(groupRows);
        // The button stays hidden until a page comes back full. loadGroups then shows it or hides
        // it.
        more = AssetUi.button(body, R.string.asset_more_data, this::loadGroups);
        more.setVisibility(View.GONE);
        dimMenu.setOnClickListener(view -> new MaterialAlertDialogBuilder(this).setTitle(R.string.asset_report_distribution)
                .setSingleChoiceItems(labels, dimension, (dialog, selected) -> {
                    // The new index takes effect right away, and onSaveInstanceState preserves it.
                    dimension = selected;
                    dimMenu.setText(labels[selected]);
                    dialog.dismiss();
                    resetGroups();
                }).setNegativeButton(android.R.string.cancel, null).show());
        // Loads the first page for the current dimension. It runs after groupRows and more exist,
        // because loadGroups uses both.
        resetGroups();

        AssetUi.section(body, R.string.asset_report_activity);
        // Activity rows pass the summary's since and asOf bounds to the ledger. Overview and
        // quality rows pass 0 for both.
        countRow(R.string.asset_report_new, summary.recentNew, () -> ledger("new", "",
                summary.since, summary.asOf, getString(R.string.asset_report_new)));
        if (summary.activities.isEmpty()) AssetUi.text(body, getString(R.string.asset_empty), false);
        for (AssetReportRepo.ActivityCount activity : summary.activities) {
            String action = getString(AssetUi.actionLabel(activity.action));
            AssetUi.listRow(body, action, getString(R.string.asset_report_activity_counts, activity.operations, activity.assets),
                    () -> ledger("event", activity.action, summary.since, summary.asOf, action));
        }

        AssetUi.section(body, R.string.asset_report_quality);
        countRow(R.string.asset_report_uncategorized, summary.uncategorized, () -> ledger("missing_category", "", 0, 0,
                getString(R.string.asset_report_uncategorized)));
        countRow(R.string.asset_report_missing_location, summary.noLocation, () -> ledger("missing_location", "", 0, 0,
                getString(R.string.asset_report_missing_location)));
        countRow(R.string.asset_report_unknown_date, summary.noPurchaseDate, () -> ledger("missing_date", "", 0, 0,
                getString(R.string.asset_report_unknown_date)));
        // Shown unless the server reported canCheck false.
        if (canCheck) {
            AssetUi.section(body, R.string.asset_report_checks);
            AssetUi.listRow(body, getString(R.string.asset_checks_open), getString(R.string.asset_report_check_count, summary.openChecks),
                    () -> checks("checking"));
            AssetUi.listRow(body, getString(R.string.asset_checks_done), getString(R.string.asset_report_check_count, summary.completedChecks),
                    () -> checks("completed"));
        }
    }

    private void metric(GridLayout grid, int title, long value, Runnable onOpen) {
        // String.valueOf prints the count without grouping separators.
        metric(grid, title, String.valueOf(value), onOpen);
    }

    private void metric(GridLayout grid, int title, String value, Runnable onOpen) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(AssetUi.dp(this, 8), AssetUi.dp(this, 12), AssetUi.dp(this, 8), AssetUi.dp(this, 12));
        cell.setBackgroundColor(0xFFFFFFFF);
        TextView label = AssetUi.text(cell, getString(title), false);
        label.setTextSize(13);
        label.setGravity(Gravity.CENTER);
        TextView number = AssetUi.text(cell, value, true);
        number.setTextSize(24);
        number.setGravity(Gravity.CENTER);
        number.setTextColor(0xFF1976D2);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // A weight of 1 with width 0 shares the two columns equally.
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
        params.width = 0;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.setMargins(AssetUi.dp(this, 2), AssetUi.dp(this, 2), AssetUi.dp(this, 2), AssetUi.dp(this, 2));
        grid.addView(cell, params);
        cell.setOnClickListener(button -> onOpen.run());
        cell.setFocusable(true);
    }

    private void countRow(int title, long value, Runnable onOpen) {
        AssetUi.listRow(body, getString(title), getString(R.string.asset_report_count, value), onOpen);
    }

    /**
     * Opens the check list filtered by status, either "checking" or "completed".
     */
    private void checks(String status) {
        startActivity(new Intent(this, AssetCheckActivity.class).putExtra("status", status));
    }

    private void resetGroups() {
        // A new group generation discards pending pages for the previous dimension. Clearing
        // loadingGroups lets this load start even while an older one is still in flight.
        groupGeneration++;
        page = 0;
        loadingGroups = false;
        groupRows.removeAllViews();
        loadGroups();
    }

    private void loadGroups() {
        // Ignored while a page is in flight.
        if (loadingGroups) return;
        loadingGroups = true;
        more.setEnabled(false);
        // The refresh generation, group generation, page and dimension key are captured, so
        // callbacks can check staleness and use exactly what was requested.
        int load = generation;
        int select = groupGeneration;
        int request = page;
        String selectedDimension = DIMENSIONS[dimension];
        Context app = getApplicationContext();
        if (online != null) {
            online.run(() -> {
                java.util.List<AssetReportRepo.Group> rows = new java.util.ArrayList<>();
                for (JsonElement item : AssetReportContract.groups(online.api.get(
                        "mobile/reports/groups?dimension=" + selectedDimension + "&page=" + (request + 1)))) {
                    rows.add(new Gson().fromJson(item, AssetReportRepo.Group.class));
                }
                return rows;
            }, rows -> {
                // Rows are applied only if both the refresh and the dimension choice are
                // unchanged.
                if (current(load) && select == groupGeneration) showGroups(rows, request, selectedDimension);
            }, error -> {
                // On failure the more button reappears as a retry. page is not advanced, so the
                // same page is requested again.
                if (current(load) && select == groupGeneration) {
                    loadingGroups = false;
                    more.setEnabled(true);
                    more.setVisibility(View.VISIBLE);
                    Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }, this::finish);
            return;
        }
        worker.execute(() -> {
            try {
                List<AssetReportRepo.Group> rows = AssetReportRepo.groups(app, selectedDimension, request);
                runOnUiThread(() -> {
                    if (!current(load) || select != groupGeneration) return;
                    loadingGroups = false;
                    more.setEnabled(true);
                    page++;
                    // Exactly 20 rows means another page may exist. Example: 20 rows shows the
                    // button and 7 hides it. If the last page holds exactly 20, the next tap
                    // returns nothing, and the button hides without adding the empty text.
                    more.setVisibility(rows.size() == 20 ? View.VISIBLE : View.GONE);
                    // The empty placeholder appears only when the first page has no rows.
                    if (request == 0 && rows.isEmpty()) AssetUi.text(groupRows, getString(R.string.asset_empty), false);
                    for (AssetReportRepo.Group group : rows) {
                        // Blank names get a label that depends on the dimension: category,
                        // location and year each have their own text, and department or person
                        // fall back to "unassigned". The ledger filter uses group.key, not this
                        // display title.
                        String title = group.name == null || group.name.trim().isEmpty() ? getString("category".equals(selectedDimension)
                                ? R.string.asset_uncategorized : "location".equals(selectedDimension) ? R.string.asset_report_missing_location
                                : "year".equals(selectedDimension) ? R.string.asset_report_unknown_date
                                : R.string.asset_report_unassigned) : group.name;
                        AssetUi.listRow(groupRows, title, getString(R.string.asset_report_group_counts, group.total,
                                group.stocked, group.inUse), () -> ledger(selectedDimension, group.key, 0, 0, title));
                    }
                });
            } catch (Exception e) {
                Log.w("Assets", "Asset report groups failed", e);
                runOnUiThread(() -> {
                    if (current(load) && select == groupGeneration) {
                        loadingGroups = false;
                        more.setEnabled(true);
                        more.setVisibility(View.VISIBLE);
                        Toast.makeText(this, R.string.asset_report_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Handles the online path with the same steps as the local success branch in loadGroups:
     * advance the page, set the button, add the placeholder, add rows.
     */
    private void showGroups(java.util.List<AssetReportRepo.Group> rows, int request, String selectedDimension) {
        loadingGroups = false;
        more.setEnabled(true);
        page++;
        more.setVisibility(rows.size() == 20 ? View.VISIBLE : View.GONE);
        if (request == 0 && rows.isEmpty()) AssetUi.text(groupRows, getString(R.string.asset_empty), false);
        for (AssetReportRepo.Group group : rows) {
            String title = group.name == null || group.name.trim().isEmpty() ? getString("category".equals(selectedDimension)
                    ? R.string.asset_uncategorized : "location".equals(selectedDimension) ? R.string.asset_report_missing_location
                    : "year".equals(selectedDimension) ? R.string.asset_report_unknown_date
                    : R.string.asset_report_unassigned) : group.name;
            AssetUi.listRow(groupRows, title, getString(R.string.asset_report_group_counts, group.total,
                    group.stocked, group.inUse), () -> ledger(selectedDimension, group.key, 0, 0, title));
        }
    }

    /**
     * Opens the ledger with the report filter in the extras. Rows without a time bound pass 0 for
     * both since and until.
     */
    private void ledger(String dimension, String value, long since, long until, String title) {
        startActivity(new Intent(this, AssetSelectActivity.class)
                .putExtra("report_dimension", dimension)
                .putExtra("report_value", value)
                .putExtra("report_since", since)
                .putExtra("report_until", until)
                .putExtra("report_title", title));
    }

}
