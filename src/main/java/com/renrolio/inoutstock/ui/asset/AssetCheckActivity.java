/*
 * Lists local asset stock-takes, or shows one take's lines for marking assets found when started
 * with a positive "id" extra; in an online asset session the whole screen is handed to
 * AssetCheckOnline instead and the local paths stay idle. load() rebuilds the screen from scratch
 * and resets paging, and next() appends one page of up to 30 rows. Every write goes through run(),
 * which calls the repository on a worker thread and then calls load() on the UI thread. The saving
 * flag lets only one write be in flight at a time. Scans arrive over EventBus between onStart and
 * onStop and open the same review dialog as tapping a row.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetCheck;
import com.renrolio.inoutstock.data.model.AssetCheckLine;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.UiIconUtils;
import com.renrolio.library.util.MessageEvent;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssetCheckActivity extends AppCompatActivity {
    private LinearLayout body;
    private LinearLayout rows;
    private Button more;
    private TextView progress;
    /**
     * 0 selects list mode and a positive value selects one take; create() replaces it once a new
     * take is saved.
     */
    private long checkId;
    /**
     * Zero-based page index used by next(); load() resets it and next() increments it after each
     * page.
     */
    private int page;
    private boolean saving;
    /**
     * Non-null only in an online session; when set, the menu, resume and scans are routed to it
     * and load() is never called.
     */
    private AssetCheckOnline online;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Returning here leaves body null, which onResume checks before doing any work.
        if (!AssetUi.guard(this)) return;
        checkId = getIntent().getLongExtra("id", 0);
        body = AssetUi.screen(this, R.string.asset_check_title);
        if (SyncPrefs.isOnlineAssetSession(this)) {
            online = new AssetCheckOnline(this, body, checkId);
        } else {
            load();
        }
    }

    /**
     * Clears everything and restarts at page 0, so it can run after any write or resume without
     * duplicating rows; the header is drawn only in detail mode, and a take that no longer exists
     * closes the screen.
     */
    private void load() {
        body.removeAllViews();
        page = 0;
        if (checkId > 0) {
            AssetCheck check = AssetRepo.findCheck(this, checkId);
            if (check == null) { finish(); return; }
            AssetUi.text(body, check.name, true);
            progress = AssetUi.text(body, getString(R.string.asset_check_progress,
                    check.foundCount, check.totalCount, check.missingCount), false);
            // Finishing is offered only while the take is in "checking"; once completeCheck
            // succeeds, load() redraws without this button.
            if ("checking".equals(check.status)) AssetUi.button(body, R.string.asset_check_finish, () ->
                    new MaterialAlertDialogBuilder(this).setMessage(R.string.asset_check_confirm)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> run(
                                    () -> AssetRepo.completeCheck(this, checkId), this::load)).show());
        }
        rows = AssetUi.listBody(AssetUi.column(this));
        body.addView(rows);
        more = AssetUi.button(body, R.string.asset_more_data, this::next);
        next();
        invalidateOptionsMenu();
    }

    private void next() {
        if (checkId == 0) {
            List<AssetCheck> checks = AssetRepo.checkPage(this, page,
                    getIntent().getStringExtra("status"));
            // The empty state is shown only on the first page, so a later empty page just hides
            // the more button.
            if (page == 0 && checks.isEmpty()) {
                AssetUi.text(rows, getString(R.string.asset_empty), false);
                AssetUi.button(rows, R.string.asset_add, this::create);
            }
            for (AssetCheck check : checks) AssetUi.listRow(rows, check.name,
                    getString(R.string.asset_check_progress, check.foundCount, check.totalCount,
                            check.missingCount), getString("checking".equals(check.status)
                            ? R.string.asset_checks_open : R.string.asset_checks_done),
                    !"checking".equals(check.status), () -> startActivity(
                            new Intent(this, AssetCheckActivity.class).putExtra("id", check.id)));
            // A full page of 30 keeps the button visible, e.g. 30 rows shows it and 12 hides it;
            // an exact multiple of 30 leaves one extra press that adds nothing.
            more.setVisibility(checks.size() == 30 ? View.VISIBLE : View.GONE);
        } else {
            AssetCheck check = AssetRepo.findCheck(this, checkId);
            List<AssetCheckLine> lines = AssetRepo.checkLinePage(this, checkId, page);
            for (AssetCheckLine line : lines) {
                // Detail is the asset number, then a location line only when one is set, then a
                // difference line for discrepancies, using a generic "data changed" text when no
                // note exists.
                String detail = line.assetNo + (line.location == null || line.location.isEmpty()
                        ? "" : "\n" + getString(R.string.asset_location) + ": " + line.location);
                if (line.discrepancy) detail += "\n" + getString(R.string.asset_difference) + ": "
                        + (line.note == null || line.note.isEmpty() ? getString(R.string.asset_data_changed) : line.note);
                // Rows open the review dialog only while the take is still "checking"; a completed
                // take is read-only.
                AssetUi.listRow(rows, line.name, detail,
                        getString(line.found ? R.string.asset_found : R.string.asset_unchecked),
                        line.found, "checking".equals(check.status) ? () -> review(line) : null);
            }
            more.setVisibility(lines.size() == 30 ? View.VISIBLE : View.GONE);
        }
        page++;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The online helper owns this screen, so no local actions are added.
        if (online != null) return true;
        if (checkId == 0) menu.add(0, R.id.asset_add_action, 0, R.string.asset_add)
                .setIcon(UiIconUtils.whiteIcon(this, R.drawable.ic_wms_add))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.asset_add_action) { create(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void create() {
        LinearLayout box = AssetUi.column(this);
        EditText name = AssetUi.field(box, R.string.asset_check_name,
                DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString());
        // Generated once per dialog, so pressing Save again after a failure sends the same request
        // id to startCheck.
        final String requestId = UUID.randomUUID().toString();
        AlertDialog dialog = new MaterialAlertDialogBuilder(this).setTitle(R.string.asset_check_title)
                .setView(box).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.asset_save, null).create();
        // The click listener is installed after the dialog is shown, so a click doesn't
        // auto-dismiss it; the dialog closes only after the save succeeds.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button ->
                run(() -> { checkId = AssetRepo.startCheck(this,
                        AssetUi.value(name), requestId).id; }, () -> {
                    // Storing the new id in the intent makes a recreated activity reopen this take
                    // rather than the list; load() then switches this instance to detail mode.
                    dialog.dismiss(); getIntent().putExtra("id", checkId); load();
                })));
        dialog.show();
    }

    private void mark(String code) {
        run(() -> AssetRepo.markFound(this, checkId, code), this::load);
    }

    /**
     * Shows the expected department, person, location and status for a line, prefilled with any
     * earlier note; confirming marks the line found by its QR code with the entered note and
     * reloads.
     */
    private void review(AssetCheckLine line) {
        LinearLayout box = AssetUi.column(this);
        AssetUi.text(box, line.assetNo + "  " + line.name, true);
        AssetUi.text(box, getString(R.string.asset_department) + ": "
                + AssetRepo.partyName(this, line.departmentId) + "\n"
                + getString(R.string.asset_person) + ": "
                + AssetRepo.partyName(this, line.personId) + "\n"
                + getString(R.string.asset_location) + ": " + line.location + "\n"
                + AssetUi.status(this, line.expectedStatus), false);
        EditText note = AssetUi.field(box, R.string.asset_difference_note,
                line.note == null ? "" : line.note);
        new MaterialAlertDialogBuilder(this).setTitle(R.string.asset_confirm_found)
                .setView(box).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String reason = AssetUi.value(note);
                    run(() -> AssetRepo.markFound(this, checkId, line.qrCode, reason), this::load);
                }).show();
    }

    /**
     * A call made while another write runs is dropped, not queued; the flag is cleared on the UI
     * thread on both outcomes, and done is skipped if the activity is finishing.
     */
    private void run(Runnable task, Runnable done) {
        if (saving) return;
        saving = true;
        new Thread(() -> {
            try {
                task.run();
                runOnUiThread(() -> { saving = false; if (!isFinishing()) done.run(); });
            } catch (Exception e) {
                runOnUiThread(() -> { saving = false; AssetUi.error(this, e); });
            }
        }, "asset-check").start();
    }

    @Override protected void onResume() {
        super.onResume();
        // Local standalone sessions reload on every resume to pick up changes made in take screens
        // opened from the list; this also repeats the load done in onCreate, which is harmless
        // because load() resets. Any other session type closes the screen.
        if (body != null) {
            if (online != null) online.refresh();
            else if (SyncPrefs.isLocalStandaloneSession(this)) load();
            else finish();
        }
    }
    @Override protected void onDestroy() {
        if (online != null) online.close();
        super.onDestroy();
    }
    @Override protected void onStart() { super.onStart(); EventBus.getDefault().register(this); }
    @Override protected void onStop() { EventBus.getDefault().unregister(this); super.onStop(); }
    // Message code 17 carries a scanned code.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scan(final MessageEvent event) {
        if (online != null) {
            // Scans are taken only while this window has focus, so a scan arriving while a dialog
            // is open is ignored.
            if (hasWindowFocus() && event.getMsgCode() == 17)
                online.scan(String.valueOf(event.getEventObj()));
            return;
        }
        if (!hasWindowFocus() || checkId <= 0 || event.getMsgCode() != 17)
            return;
        String code = String.valueOf(event.getEventObj());
        // A code that resolves to an asset card is matched by that card's QR code, otherwise the
        // raw scan is matched; only the first matching line is reviewed.
        AssetCard card = AssetRepo.findByScan(this, code);
        List<AssetCheckLine> matches = AssetRepo.checkLineByQr(this, checkId, card == null ? code : card.qrCode);
        if (matches.isEmpty()) Toast.makeText(this, R.string.asset_not_found, Toast.LENGTH_LONG).show();
        else review(matches.get(0));
    }
}
