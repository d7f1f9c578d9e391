/*
 * Runs an online screen that lists maintenance plans, repairs and asset documents from the cloud
 * API, shows their details, and creates, edits, toggles or completes plans. Each network call goes
 * through work(), which sets busy and disables the visible views until AssetOnlineSession.run
 * reports back; most handlers check busy first, so one request runs at a time. Changes go through
 * mutate(), which keeps the command in pending, re-checks fresh permissions and hands it to
 * AssetMaintenanceCommands, whose store reads and writes the "maintenance_pending" journal entry.
 * While a command is pending, plan changes are refused and a retry row is shown. Open form input
 * is kept as a scoped draft in retainedDraft and in saved state so the form can be rebuilt after a
 * failure or recreation, and bootstrap() must load permissions before load() will fetch anything.
 */
package com.renrolio.inoutstock.ui.asset;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetJournal;
import com.renrolio.library.util.MessageEvent;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** Online asset maintenance workflow for plans, repairs, and asset documents. */
public final class AssetMaintenanceActivity extends AppCompatActivity {
    /**
     * Online session behind every request; current() finishes the activity once it stops being
     * current.
     */
    private AssetOnlineSession session;
    private AssetMaintenanceCommands commands;
    private LinearLayout body;
    private LinearLayout rows;
    private TextView status;
    /**
     * Lookups response from bootstrap, read by every permission check; an empty object until
     * bootstrap replaces it.
     */
    private JsonObject permissions = new JsonObject();
    /**
     * Command sent or recorded but not known to be applied. While non-null, New, edit, toggle and
     * completion are refused and recovery() adds a retry row to each list.
     */
    private JsonObject pending;
    /**
     * Row whose detail or completion form is open; null means the list screen is showing, which
     * the back handler and onResume rely on.
     */
    private JsonObject selectedRow;
    /**
     * Plan being edited, or null for a new plan; when set, the asset cannot be re-chosen.
     */
    private JsonObject originalPlan;
    private CheckBox enabled;
    private EditText title;
    private EditText instructions;
    private EditText interval;
    private TextView dueLabel;
    private EditText notes;
    private EditText search;
    private EditText scanInput;
    private LinearLayout assetRows;
    private TextView assetLabel;
    private Button historyRetry;
    /**
     * Open asset picker, or null; its dismiss listener clears this, and work() disables its
     * content while busy.
     */
    private AlertDialog picker;
    /**
     * Scope of the cloud journal, passed to every draft build, restore and read.
     */
    private String accountScope;
    /**
     * Next due time of the plan form as text that instant() parses; chooseDate writes it as an
     * Instant string.
     */
    private String due;
    /**
     * Last captured form draft, restored after failed mutations and written into saved state;
     * cleared when a mutation succeeds or the user discards the form.
     */
    private JsonObject retainedDraft;
    private String selectedAssetLabel = "";
    /**
     * Either "plan" or "complete"; tells captureDraft which form's fields to read.
     */
    private String editorKind = "";
    private String keyword = "";
    private String assetKeyword = "";
    /**
     * Repair status filter taken from the spinner's value list; the empty value pairs with the
     * all-repairs label.
     */
    private String repairStatus = "";
    /**
     * List page, 1-based and reset to 1 whenever the tab or a filter changes; historyPage and
     * assetPage follow the same rule for their own lists.
     */
    private int page = 1;
    private int historyPage = 1;
    private int assetPage = 1;
    /**
     * Selected tab index: 0 plans, 1 repairs, 2 documents.
     */
    private int tab;
    private boolean dueOnly;
    /**
     * Set only after bootstrap confirms asset.view; load() does nothing while it is false.
     */
    private boolean ready;
    /**
     * True while work() has a request running; most handlers return early on it.
     */
    private boolean busy;
    /**
     * True while a plan or completion form is shown; back then asks before discarding, and
     * captureDraft reads live fields instead of retainedDraft.
     */
    private boolean editing;
    /**
     * True while the asset picker is open; asset and scan results are dropped once it turns false.
     */
    private boolean picking;
    /**
     * Id of the asset chosen for the plan form.
     */
    private long selectedAsset;

    /**
     * Without an online asset session this finishes before session is created, which is why
     * onStart and onDestroy check session for null.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (!SyncPrefs.isOnlineAssetSession(this)) { finish(); return; }
        session = new AssetOnlineSession(this);
        CloudAssetJournal journal = new CloudAssetJournal(this);
        accountScope = journal.scope;
        // The journal store and the sender both call session.requireCurrent() before touching the
        // journal or posting, so pending commands stay tied to the current session.
        commands = new AssetMaintenanceCommands(new AssetMaintenanceCommands.Store() {
            @Override public JsonObject read() throws IOException {
                session.requireCurrent();
                return journal.read("maintenance_pending");
            }

            @Override public void write(JsonObject command) throws IOException {
                session.requireCurrent();
                journal.write("maintenance_pending", command);
            }
        }, (path, command) -> {
            session.requireCurrent();
            return session.api.post(path, command);
        });
        // Restores list filters and any form draft after recreation; the draft text is parsed with
        // the journal scope so restoreDraft can reopen it once bootstrap finishes.
        if (saved != null) {
            tab = saved.getInt("tab");
            page = saved.getInt("page", 1);
            keyword = saved.getString("keyword", "");
            dueOnly = saved.getBoolean("dueOnly");
            repairStatus = saved.getString("repairStatus", "");
            retainedDraft = AssetMaintenanceDraft.read(saved.getString("maintenance_form_draft"),
                    accountScope);
        }
        body = AssetUi.screen(this, R.string.am_title);
        // Back is ignored during a request. In a form it asks before dropping the draft, from a
        // detail view it returns to the list and reloads, and on the list it finishes the
        // activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (busy) return;
                if (editing) new MaterialAlertDialogBuilder(AssetMaintenanceActivity.this)
                        .setMessage(R.string.am_unsaved).setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            retainedDraft = null;
                            editing = false;
                            selectedRow = null;
                            showList();
                            load();
                        }).show();
                else if (selectedRow != null) { selectedRow = null; showList(); load(); }
                else finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
        status = AssetUi.text(body, getString(R.string.ac_loading), false);
        bootstrap();
    }

    /**
     * Loads permissions from lookups and the pending command in one request, then opens a
     * restorable draft or the list. The retry button calls this again and stays hidden until the
     * load fails or asset.view is missing.
     */
    private void bootstrap() {
        if (busy || !current()) return;
        // ready stays false until permissions arrive, so load() cannot fetch lists early.
        ready = false; body.removeAllViews();
        status = AssetUi.text(body, "", false);
        Button retryInitialization = AssetUi.button(body, R.string.am_retry_initialization, this::bootstrap);
        retryInitialization.setVisibility(View.GONE);
        work(() -> {
            JsonObject loaded = new JsonObject();
            loaded.add("permissions", session.api.get("lookups"));
            loaded.add("pending", commands.pending());
            return loaded;
        }, loaded -> {
            permissions = loaded.getAsJsonObject("permissions");
            // Gson stores a null pending command as JsonNull, so anything that is not a JSON
            // object counts as no pending command.
            pending = loaded.has("pending") && loaded.get("pending").isJsonObject()
                    ? loaded.getAsJsonObject("pending") : null;
            if (!AssetMaintenanceContract.has(permissions, "asset.view")) {
                status.setText(R.string.am_no_permission);
                retryInitialization.setVisibility(View.VISIBLE);
                return;
            }
            ready = true;
            // A restorable draft wins over the list, so a form cut off by recreation or a failed
            // save reopens first.
            if (!restoreDraft()) { showList(); load(); }
        }, error -> {
            failed(error);
            retryInitialization.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Rebuilds the list screen for the current tab with its filters and an empty rows container;
     * it fetches nothing, so callers follow it with load().
     */
    private void showList() {
        body.removeAllViews(); editing = false; picking = false;
        TabLayout tabs = new TabLayout(this);
        int[] labels = { R.string.am_plans, R.string.am_repairs, R.string.am_documents };
        for (int label : labels) tabs.addTab(tabs.newTab().setText(label));
        body.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AssetUi.dp(this, 48)));
        // The tab is selected before the listener is attached, so restoring the saved tab does not
        // trigger an extra reload.
        tabs.selectTab(tabs.getTabAt(tab));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab selected) {
                if (busy) return;
                // Switching tabs rebuilds the whole screen because each tab has different filters;
                // the keyword itself is kept.
                tab = selected.getPosition(); page = 1; selectedRow = null; showList(); load();
            }
            @Override public void onTabUnselected(TabLayout.Tab ignored) {}
            @Override public void onTabReselected(TabLayout.Tab ignored) {}
        });
        // Documents (tab 2) get no search field, and their request path ignores keyword.
        if (tab != 2) {
            search = AssetUi.field(body, tab == 0 ? R.string.am_search : R.string.am_asset_search,
                    keyword);
            search.setFilters(new InputFilter[] { new InputFilter.LengthFilter(256) });
            AssetUi.button(body, R.string.ac_search, () -> {
                if (!busy) { keyword = AssetUi.value(search); page = 1; load(); }
            });
        }
        if (tab == 0) {
            CheckBox due = checkBox(R.string.am_due_only, dueOnly);
            body.addView(due); due.setOnCheckedChangeListener((button, checked) -> {
                if (!busy) { dueOnly = checked; page = 1; load(); }
            });
            // New is offered only to users who can manage plans and only while no command is
            // pending.
            if (AssetMaintenanceContract.manage(permissions) && pending == null)
                AssetUi.button(body, R.string.am_new, () -> edit(null));
        } else if (tab == 1) {
            Spinner statusAuthority = new Spinner(this);
            // Query values in the same order as the displayed labels, so a spinner position maps
            // directly to a status value.
            String[] authorities = { "", "open", "closed", "voided" };
            statusAuthority.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, new String[] {
                    getString(R.string.am_all_repairs), getString(R.string.am_open),
                    getString(R.string.am_closed), getString(R.string.am_voided) }));
            body.addView(statusAuthority, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, AssetUi.dp(this, 48)));
            // Preselects the saved filter; a value not in the list leaves the default position 0.
            for (int index = 0; index < authorities.length; index++)
                if (authorities[index].equals(repairStatus)) statusAuthority.setSelection(index);
            statusAuthority.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Spinner reports its initial selection after layout; the equality check keeps
                    // that callback from firing a second load.
                    if (!busy && !repairStatus.equals(authorities[position])) {
                        repairStatus = authorities[position]; page = 1; load();
                    }
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        AssetUi.button(body, R.string.ac_refresh, this::load);
        status = AssetUi.text(body, "", false);
        rows = AssetUi.listBody(AssetUi.column(this));
        // recovery() runs after rows is attached so a pending command's retry row heads the list.
        body.addView(rows); recovery();
    }

    /**
     * Adds a notice and a retry button for the pending command to rows; every path that clears
     * rows calls this again.
     */
    private void recovery() {
        if (pending == null) return;
        AssetUi.text(rows, getString(R.string.am_recovery), false);
        AssetUi.button(rows, R.string.ac_retry, () -> mutate(pending));
    }

    /**
     * Fetches one page for the current tab and fills rows, then appends the pager.
     */
    private void load() {
        if (busy || !ready) return;
        // Tab and page are captured so a response arriving after the user changed either is
        // dropped instead of filling the wrong list.
        int target = tab; int targetPage = page;
        // For tab 0, page 2, dueOnly true and keyword "pump" this gives
        // maintenance/plans?page=2&dueOnly=true&keyword= followed by the encoded keyword;
        // repairStatus comes from the fixed spinner list.
        String path = "maintenance/" + (tab == 0 ? "plans?page=" + page + "&dueOnly=" + dueOnly
                + "&keyword=" + AssetCloudApi.encode(keyword) : tab == 1
                ? "repairs?page=" + page + "&status=" + repairStatus + "&keyword="
                + AssetCloudApi.encode(keyword) : "documents?page=" + page);
        rows.removeAllViews(); recovery();
        work(() -> session.api.get(path), json -> {
            if (target != tab || targetPage != page) return;
            JsonArray items = AssetMaintenanceContract.items(json);
            if (items.size() == 0) AssetUi.text(rows, getString(R.string.asset_empty), false);
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                // The last listRow flag is true for enabled plans that are not due; a click opens
                // the plan detail.
                if (tab == 0) {
                    JsonObject plan = item.getAsJsonObject("plan");
                    AssetUi.listRow(rows, AssetMaintenanceContract.text(plan, "title"), getString(
                            R.string.am_plan_summary, AssetMaintenanceContract.text(item, "assetNo"),
                            AssetMaintenanceContract.text(item, "assetName"),
                            AssetMaintenanceContract.number(plan, "intervalDays"),
                            date(AssetMaintenanceContract.text(plan, "nextDueAt"))),
                            planStatus(item), AssetMaintenanceContract.flag(plan, "enabled")
                                    && !AssetMaintenanceContract.flag(item, "due"),
                            () -> planDetail(item));
                } else if (tab == 1) {
                    JsonObject repair = item.getAsJsonObject("repair");
                    // Repair rows pass true once closedAt is non-empty.
                    AssetUi.listRow(rows, AssetMaintenanceContract.text(item, "assetNo") + " · "
                            + AssetMaintenanceContract.text(item, "assetName"),
                            AssetMaintenanceContract.text(repair, "faultDescription") + "\n"
                                    + date(AssetMaintenanceContract.text(repair, "openedAt")),
                            repairStatus(repair), !AssetMaintenanceContract.text(repair, "closedAt").isEmpty(),
                            () -> repairDetail(item));
                } else {
                    JsonObject document = item.getAsJsonObject("document");
                    // Document rows pass true when the status is "posted"; a click opens the
                    // document by id if idle and the session is current.
                    AssetUi.listRow(rows, AssetMaintenanceContract.text(document, "documentNo"),
                            getString(AssetUi.actionLabel(AssetMaintenanceContract.text(document, "kind"))),
                            AssetUi.status(this, AssetMaintenanceContract.text(document, "status")),
                            "posted".equals(AssetMaintenanceContract.text(document, "status")), () -> {
                        if (!busy && current()) AssetUi.document(this,
                                AssetMaintenanceContract.number(document, "id"));
                    });
                }
            }
            // Changing page stores the new page and reloads through this same method.
            pager(rows, page, AssetMaintenanceContract.number(json, "total"), value -> { page = value; load(); });
        });
    }

    /**
     * Disabled beats due, so a disabled plan reads as disabled even when flagged due.
     */
    private String planStatus(JsonObject row) {
        return getString(!AssetMaintenanceContract.flag(row.getAsJsonObject("plan"), "enabled")
                ? R.string.am_disabled : AssetMaintenanceContract.flag(row, "due")
                ? R.string.am_due_status : R.string.am_active);
    }

    /**
     * Voided beats closed, so a repair with both timestamps shows as voided; neither timestamp
     * means open.
     */
    private String repairStatus(JsonObject row) {
        return getString(!AssetMaintenanceContract.text(row, "voidedAt").isEmpty() ? R.string.am_voided
                : !AssetMaintenanceContract.text(row, "closedAt").isEmpty()
                ? R.string.am_closed : R.string.am_open);
    }

    /**
     * Common top of both detail views: a back button that returns to the list and reloads, then a
     * fresh status line.
     */
    private void detailStart() {
        body.removeAllViews();
        AssetUi.button(body, R.string.ac_back, () -> {
            if (!busy) { selectedRow = null; showList(); load(); }
        });
        status = AssetUi.text(body, "", false);
    }

    /**
     * Each opened plan starts its history at page 1.
     */
    private void planDetail(JsonObject row) {
        if (busy || !current()) return;
        selectedRow = row; historyPage = 1; renderPlan();
    }

    /**
     * Draws the selected plan. Edit, toggle and complete appear only while nothing is pending;
     * rows is then rebound to the history list, so recovery() and loadHistory() write below the
     * history heading.
     */
    private void renderPlan() {
        detailStart();
        JsonObject plan = selectedRow.getAsJsonObject("plan");
        AssetUi.text(body, AssetMaintenanceContract.text(plan, "title"), true);
        AssetUi.info(body, R.string.am_pick_asset, AssetMaintenanceContract.text(selectedRow, "assetNo")
                + " · " + AssetMaintenanceContract.text(selectedRow, "assetName"));
        AssetUi.info(body, R.string.am_instructions,
                AssetMaintenanceContract.text(plan, "instructions"));
        AssetUi.info(body, R.string.am_interval,
                AssetMaintenanceContract.text(plan, "intervalDays"));
        AssetUi.info(body, R.string.am_due,
                date(AssetMaintenanceContract.text(plan, "nextDueAt")));
        AssetUi.text(body, planStatus(selectedRow), false);
        if (pending == null) {
            if (AssetMaintenanceContract.manage(permissions)) {
                AssetUi.button(body, R.string.am_edit, () -> edit(selectedRow));
                AssetUi.button(body, AssetMaintenanceContract.flag(plan, "enabled") ? R.string.am_disable
                        : R.string.am_enable, () -> toggle(selectedRow));
            }
            if (AssetMaintenanceContract.canComplete(selectedRow, permissions))
                AssetUi.button(body, R.string.am_complete, this::completion);
        }
        AssetUi.section(body, R.string.am_history);
        // Hidden until a history request fails; it retries the same history page.
        historyRetry = AssetUi.button(body, R.string.am_retry_history, this::loadHistory);
        historyRetry.setVisibility(View.GONE);
        rows = AssetUi.listBody(AssetUi.column(this));
        body.addView(rows); recovery(); loadHistory();
    }

    /**
     * Fetches one history page for the selected plan's id; unlike load() there is no stale check,
     * because the busy guard keeps the user from navigating away mid-request.
     */
    private void loadHistory() {
        if (busy || selectedRow == null || !current()) return;
        historyRetry.setVisibility(View.GONE);
        long plan = AssetMaintenanceContract.number(selectedRow.getAsJsonObject("plan"), "id");
        rows.removeAllViews(); recovery();
        work(() -> session.api.get("maintenance/plans/" + plan + "/history?page=" + historyPage), json -> {
            JsonArray items = AssetMaintenanceContract.items(json);
            if (items.size() == 0) AssetUi.text(rows, getString(R.string.asset_empty), false);
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                AssetUi.listRow(rows, date(AssetMaintenanceContract.text(item, "completedAt")),
                        getString(R.string.am_due_at) + ": " + date(AssetMaintenanceContract.text(item, "dueAt"))
                                + "\n" + getString(R.string.am_completed_by) + ": "
                                + AssetMaintenanceContract.text(item, "completedBy") + "\n"
                                + AssetMaintenanceContract.text(item, "notes"), null);
            }
            // Paging here changes historyPage only, leaving the list's page untouched for the
            // return trip.
            pager(rows, historyPage, AssetMaintenanceContract.number(json, "total"),
                    value -> { historyPage = value; loadHistory(); });
        }, value -> { failed(value); historyRetry.setVisibility(View.VISIBLE); });
    }

    /**
     * Builds a read-only repair view; no request is made, as every field comes from the list row.
     */
    private void repairDetail(JsonObject row) {
        if (busy || !current()) return;
        selectedRow = row; detailStart();
        JsonObject repair = row.getAsJsonObject("repair");
        AssetUi.text(body, AssetMaintenanceContract.text(row, "assetNo") + " · "
                + AssetMaintenanceContract.text(row, "assetName"), true);
        AssetUi.text(body, repairStatus(repair), false);
        AssetUi.info(body, R.string.am_fault,
                AssetMaintenanceContract.text(repair, "faultDescription"));
        AssetUi.info(body, R.string.am_supplier,
                AssetMaintenanceContract.text(repair, "supplierName"));
        AssetUi.info(body, R.string.am_opened,
                date(AssetMaintenanceContract.text(repair, "openedAt")));
        AssetUi.info(body, R.string.am_closed_at,
                date(AssetMaintenanceContract.text(repair, "closedAt")));
        AssetUi.info(body, R.string.am_cost,
                AssetMaintenanceContract.text(repair, "cost"));
        AssetUi.info(body, R.string.am_repair_notes,
                AssetMaintenanceContract.text(repair, "completionNotes"));
        // Document buttons appear only for ids above zero, so a repair without an opening or
        // closing document shows no button.
        if (AssetMaintenanceContract.number(repair, "openDocumentId") > 0)
            AssetUi.button(body, R.string.am_open_document, () -> {
                if (current()) AssetUi.document(this, AssetMaintenanceContract.number(repair, "openDocumentId"));
            });
        if (AssetMaintenanceContract.number(repair, "closeDocumentId") > 0)
            AssetUi.button(body, R.string.am_close_document, () -> {
                if (current()) AssetUi.document(this, AssetMaintenanceContract.number(repair, "closeDocumentId"));
            });
    }

    /**
     * Builds a plan draft and opens the form. A new plan (row null) defaults to interval "30", due
     * now, enabled, and an empty asset label; an existing plan copies its stored values.
     */
    private void edit(JsonObject row) {
        if (busy || pending != null || !AssetMaintenanceContract.manage(permissions) || !current()) return;
        JsonObject plan = row == null ? null : row.getAsJsonObject("plan");
        renderPlanForm(AssetMaintenanceDraft.plan(accountScope, plan,
                AssetMaintenanceContract.number(plan, "assetId"),
                row == null ? "" : AssetMaintenanceContract.text(row, "assetNo") + " · "
                        + AssetMaintenanceContract.text(row, "assetName"),
                AssetMaintenanceContract.text(plan, "title"),
                AssetMaintenanceContract.text(plan, "instructions"),
                row == null ? "30" : AssetMaintenanceContract.text(plan, "intervalDays"),
                row == null ? Instant.now().toString()
                        : AssetMaintenanceContract.text(plan, "nextDueAt"),
                row == null || AssetMaintenanceContract.flag(plan, "enabled")));
    }

    /**
     * Fills the plan form entirely from the draft object, so fresh edits and restored drafts share
     * this path.
     */
    private void renderPlanForm(JsonObject restored) {
        originalPlan = restored.has("originalPlan")
                ? restored.getAsJsonObject("originalPlan").deepCopy() : null;
        selectedAsset = AssetMaintenanceContract.number(restored, "assetId");
        due = AssetMaintenanceContract.text(restored, "due");
        selectedAssetLabel = AssetMaintenanceContract.text(restored, "assetLabel");
        // From here back asks before discarding, and captureDraft reads these fields as a plan
        // draft.
        editing = true; editorKind = "plan"; retainedDraft = restored.deepCopy();
        body.removeAllViews(); status = AssetUi.text(body, "", false);
        AssetUi.text(body, getString(originalPlan == null ? R.string.am_new : R.string.am_edit), true);
        assetLabel = AssetUi.text(body, selectedAssetLabel.isEmpty()
                ? getString(R.string.am_pick_asset) : selectedAssetLabel, false);
        // The asset is selectable only for a new plan; chooseAsset refuses as well when
        // originalPlan is set.
        AssetUi.selection(assetLabel); assetLabel.setEnabled(originalPlan == null);
        assetLabel.setOnClickListener(view -> chooseAsset());
        title = AssetUi.field(body, R.string.am_plan_title,
                AssetMaintenanceContract.text(restored, "title"));
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        instructions = AssetUi.field(body, R.string.am_instructions,
                AssetMaintenanceContract.text(restored, "instructions"));
        instructions.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        instructions.setSingleLine(false); instructions.setMinLines(3);
        interval = AssetUi.field(body, R.string.am_interval,
                AssetMaintenanceContract.text(restored, "interval"));
        // Ten digits can exceed int range, e.g. 9999999999; Integer.parseInt then throws and the
        // save button shows the invalid message.
        interval.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        interval.setInputType(InputType.TYPE_CLASS_NUMBER);
        dueLabel = AssetUi.text(body, getString(R.string.am_labeled_value,
                getString(R.string.am_due), date(due)), false);
        AssetUi.selection(dueLabel); dueLabel.setOnClickListener(view -> chooseDate());
        enabled = checkBox(R.string.am_enabled,
                AssetMaintenanceContract.flag(restored, "enabled"));
        body.addView(enabled);
        AssetUi.button(body, R.string.asset_save, () -> {
            if (busy) return;
            // Parse failures and any RuntimeException from building the command show am_invalid
            // instead of sending; the command goes out only after confirmation.
            try {
                JsonObject command = AssetMaintenanceContract.plan(originalPlan, selectedAsset,
                        AssetUi.value(title), AssetUi.value(instructions),
                        Integer.parseInt(AssetUi.value(interval)), due, enabled.isChecked());
                confirm(R.string.asset_save, () -> mutate(command));
            } catch (RuntimeException error) { status.setText(R.string.am_invalid); }
        });
        // Cancel reuses the back handler, so it gets the same discard confirmation.
        AssetUi.button(body, android.R.string.cancel,
                () -> getOnBackPressedDispatcher().onBackPressed());
    }

    /**
     * Starts the date and then the time picker from due in the device zone, and stores the chosen
     * local date and time back as an Instant string, so due is always in UTC form after a pick.
     */
    private void chooseDate() {
        if (busy) return;
        ZonedDateTime value = instant(due).atZone(ZoneId.systemDefault());
        // DatePicker months are 0-based, so picker month 0 becomes month 1 here, and the initial
        // month is shifted down by one the other way.
        DatePickerDialog dateDialog = new DatePickerDialog(this, (view, year, month, day) ->
                new TimePickerDialog(this, (ignored, hour, minute) -> {
                    due = LocalDate.of(year, month + 1, day).atTime(hour, minute)
                            .atZone(ZoneId.systemDefault()).toInstant().toString();
                    dueLabel.setText(getString(R.string.am_labeled_value, getString(R.string.am_due),
                            date(due)));
                }, value.getHour(), value.getMinute(), true).show(),
                value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth());
        // Lower bound on selectable days, computed as that day's start in the device zone in epoch
        // milliseconds.
        dateDialog.getDatePicker().setMinDate(LocalDate.of(2000, 1, 1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        dateDialog.show();
    }

    /**
     * Builds a full plan command from the stored values with only enabled flipped, then sends it
     * after a confirmation naming the plan.
     */
    private void toggle(JsonObject row) {
        if (busy || pending != null || !AssetMaintenanceContract.manage(permissions) || !current()) return;
        JsonObject plan = row.getAsJsonObject("plan");
        JsonObject command = AssetMaintenanceContract.plan(plan,
                AssetMaintenanceContract.number(plan, "assetId"),
                AssetMaintenanceContract.text(plan, "title"),
                AssetMaintenanceContract.text(plan, "instructions"),
                (int) AssetMaintenanceContract.number(plan, "intervalDays"),
                AssetMaintenanceContract.text(plan, "nextDueAt"),
                !AssetMaintenanceContract.flag(plan, "enabled"));
        new MaterialAlertDialogBuilder(this).setMessage(getString(R.string.am_toggle_confirm,
                AssetMaintenanceContract.text(plan, "title")))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> mutate(command)).show();
    }

    /**
     * Opens the completion form with empty notes, only when no command is pending and the row and
     * permissions allow completion.
     */
    private void completion() {
        if (busy || pending != null
                || !AssetMaintenanceContract.canComplete(selectedRow, permissions)) return;
        renderCompletionForm(AssetMaintenanceDraft.completion(accountScope, selectedRow, ""));
    }

    /**
     * Works on deep copies of the draft's row and plan, and the complete command is built from
     * that plan copy when the button is pressed.
     */
    private void renderCompletionForm(JsonObject restored) {
        selectedRow = restored.getAsJsonObject("row").deepCopy();
        JsonObject plan = selectedRow.getAsJsonObject("plan").deepCopy();
        editing = true; editorKind = "complete"; retainedDraft = restored.deepCopy();
        body.removeAllViews();
        AssetUi.text(body, AssetMaintenanceContract.text(plan, "title"), true);
        status = AssetUi.text(body, "", false);
        notes = AssetUi.field(body, R.string.am_notes,
                AssetMaintenanceContract.text(restored, "notes"));
        notes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        notes.setSingleLine(false); notes.setMinLines(4);
        // A RuntimeException while building the command marks the notes field invalid instead of
        // sending.
        AssetUi.button(body, R.string.am_complete, () -> {
            if (busy) return;
            try {
                JsonObject command = AssetMaintenanceContract.complete(plan, AssetUi.value(notes));
                confirm(R.string.am_complete_confirm, () -> mutate(command));
            } catch (RuntimeException error) { notes.setError(getString(R.string.am_invalid)); }
        });
        AssetUi.button(body, android.R.string.cancel,
                () -> getOnBackPressedDispatcher().onBackPressed());
    }

    /**
     * busy and current() are checked again when OK is pressed, because a request or session change
     * can happen while the dialog is open.
     */
    private void confirm(int message, Runnable action) {
        if (busy) return;
        new MaterialAlertDialogBuilder(this).setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (!busy && current()) action.run();
                }).show();
    }

    /**
     * Opens a dialog with keyword search, a scan code field and a result list, then loads the
     * first page of assets.
     */
    private void chooseAsset() {
        if (busy || originalPlan != null) return;
        LinearLayout content = AssetUi.column(this);
        EditText keywordInput = AssetUi.field(content, R.string.am_asset_search, assetKeyword);
        keywordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        AssetUi.button(content, R.string.ac_search, () -> {
            assetKeyword = AssetUi.value(keywordInput); assetPage = 1; loadAssets();
        });
        scanInput = AssetUi.field(content, R.string.am_scan_code, "");
        scanInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        AssetUi.button(content, R.string.am_resolve, () -> scanAsset(AssetUi.value(scanInput)));
        assetRows = AssetUi.column(this); content.addView(assetRows);
        ScrollView scroller = new ScrollView(this); scroller.addView(content);
        picker = new MaterialAlertDialogBuilder(this).setTitle(R.string.am_pick_asset)
                .setView(scroller).setNegativeButton(android.R.string.cancel, null).create();
        picking = true;
        // Closing the picker by any route clears picking and picker, so late asset or scan results
        // are ignored.
        picker.setOnDismissListener(dialog -> { picking = false; picker = null; });
        picker.show(); loadAssets();
    }

    /**
     * Fetches one page of assets, 30 per page, for assetKeyword; the result is dropped if the
     * picker has closed meanwhile.
     */
    private void loadAssets() {
        if (busy || !picking) return;
        assetRows.removeAllViews();
        work(() -> session.api.get("cards?page=" + assetPage + "&pageSize=30&keyword="
                        + AssetCloudApi.encode(assetKeyword)), json -> {
            if (!picking) return;
            assetChoices(AssetMaintenanceContract.items(json));
            pager(assetRows, assetPage, AssetMaintenanceContract.number(json, "total"),
                    value -> { assetPage = value; loadAssets(); });
        });
    }

    /**
     * Replaces the picker list; choosing a row sets the asset id and label on the form and closes
     * the picker.
     */
    private void assetChoices(JsonArray choices) {
        assetRows.removeAllViews();
        if (choices.size() == 0) AssetUi.text(assetRows, getString(R.string.asset_empty), false);
        for (JsonElement element : choices) {
            JsonObject choice = element.getAsJsonObject();
            AssetUi.listRow(assetRows, AssetMaintenanceContract.text(choice, "assetNo") + " · "
                            + AssetMaintenanceContract.text(choice, "name"),
                    AssetUi.status(this, AssetMaintenanceContract.text(choice, "status")), () -> {
                        if (busy || !current()) return;
                        selectedAsset = AssetMaintenanceContract.number(choice, "id");
                        selectedAssetLabel = AssetMaintenanceContract.text(choice, "assetNo") + " · "
                                + AssetMaintenanceContract.text(choice, "name");
                        assetLabel.setText(selectedAssetLabel);
                        if (picker != null) picker.dismiss();
                    });
        }
    }

    /**
     * Ignores empty codes after trimming and codes over 256 characters, matching the scan field's
     * length filter.
     */
    private void scanAsset(String value) {
        if (busy || !picking || value.trim().isEmpty() || value.length() > 256) return;
        work(() -> session.api.get("scan?code=" + AssetCloudApi.encode(value.trim())), json -> {
            if (!picking) return;
            // More than one match stops with a toast instead of listing them.
            if (AssetMaintenanceContract.flag(json, "hasMore")) { Toast.makeText(this,
                    R.string.ac_more_matches, Toast.LENGTH_LONG).show(); return; }
            // A missing or non-array items field throws inside the success callback, which work()
            // turns into an invalid-response failure.
            if (!json.has("items") || !json.get("items").isJsonArray())
                throw new IllegalArgumentException(getString(R.string.ac_invalid_response));
            assetChoices(json.getAsJsonArray("items"));
        });
    }

    /**
     * EventBus delivers on the main thread. Only code 17 events with an object are used, and only
     * while the picker is showing and the session is current; the object's text goes through the
     * same path as a typed scan code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scan(MessageEvent event) {
        // 17 is the scanner's barcode message code
        if (!picking || picker == null || !picker.isShowing()
                || event.getMsgCode() != 17
                || event.getEventObj() == null || !current()) return;
        scanAsset(String.valueOf(event.getEventObj()));
    }

    /**
     * Sends a plan or completion command. The form is captured as a draft and pending is set
     * before the request, so a failure or recreation can restore the form or offer a retry.
     */
    private void mutate(JsonObject command) {
        if (busy || !current()) return;
        retainedDraft = captureDraft();
        pending = command.deepCopy();
        work(() -> {
            // Permissions are fetched again: a path ending in /complete needs execute, anything
            // else needs manage, and both need asset.view; failing this throws before anything is
            // sent.
            JsonObject latest = session.api.get("lookups");
            boolean transition = AssetMaintenanceContract.text(command, "path").endsWith("/complete");
            if (!AssetMaintenanceContract.has(latest, "asset.view") || (transition
                    ? !AssetMaintenanceContract.execute(latest) : !AssetMaintenanceContract.manage(latest)))
                throw new IOException(getString(R.string.am_no_permission));
            return commands.send(command);
        }, json -> {
            // On success everything tied to the form is cleared and the list is reloaded.
            pending = null;
            retainedDraft = null;
            selectedRow = null;
            editing = false;
            Toast.makeText(this, R.string.asset_saved, Toast.LENGTH_SHORT).show();
            showList(); load();
        }, error -> work(commands::pending, latest -> {
            pending = latest;
            // A rejected command with nothing left pending drops the awaitingResult mark from the
            // draft before it is restored.
            if (latest == null && retainedDraft != null && error instanceof AssetCloudApi.Rejected)
                retainedDraft.remove("awaitingResult");
            // A still-pending command sends the user to the list with the retry row; otherwise the
            // draft form reopens unless a form is already open, and the list shows if nothing can
            // be restored.
            if (pending != null) { editing = false; selectedRow = null; showList(); load(); }
            else if (!editing && !restoreDraft()) { selectedRow = null; showList(); load(); }
            failed(error);
        }, recoveryError -> { editing = false; selectedRow = null; showList(); failed(recoveryError); }));
    }

    /**
     * Null-safe field text, because captureDraft can run for a form whose views were never built.
     */
    private static String input(EditText view) {
        return view == null || view.getText() == null ? "" : view.getText().toString();
    }

    /**
     * Outside a form this returns the last retained draft unchanged; inside one it rebuilds a
     * draft from live fields, keeping interval as raw text so unparseable input survives.
     */
    private JsonObject captureDraft() {
        if (!editing) return retainedDraft;
        return "complete".equals(editorKind)
                ? AssetMaintenanceDraft.completion(accountScope, selectedRow, input(notes))
                : AssetMaintenanceDraft.plan(accountScope, originalPlan, selectedAsset, selectedAssetLabel,
                        input(title), input(instructions), input(interval), due, enabled.isChecked());
    }

    /**
     * AssetMaintenanceDraft.restore decides from the scope, pending command and permissions
     * whether the draft can reopen; null means no form. A "complete" kind opens the completion
     * form, anything else the plan form.
     */
    private boolean restoreDraft() {
        JsonObject restored = AssetMaintenanceDraft.restore(retainedDraft, accountScope, pending, permissions);
        if (restored == null) return false;
        if ("complete".equals(AssetMaintenanceContract.text(restored, "kind"))) renderCompletionForm(restored);
        else renderPlanForm(restored);
        // Set after rendering because both form renderers replace the status view.
        status.setText(R.string.am_draft_restored);
        return true;
    }

    /**
     * Adds a page line and previous and next buttons to target. At page 1 previous is disabled;
     * next is enabled only when AssetMaintenanceContract.next allows it for the total.
     */
    private void pager(LinearLayout target, int current, long total, Consumer<Integer> selected) {
        AssetUi.text(target, getString(R.string.am_page, current, total), false);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        target.addView(row);
        MaterialButton previous = new MaterialButton(this); previous.setText(R.string.am_previous);
        previous.setMinHeight(AssetUi.dp(this, 48)); previous.setCornerRadius(AssetUi.dp(this, 8));
        MaterialButton next = new MaterialButton(this); next.setText(R.string.am_next);
        next.setMinHeight(AssetUi.dp(this, 48)); next.setCornerRadius(AssetUi.dp(this, 8));
        row.addView(previous, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(next, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        previous.setEnabled(current > 1); next.setEnabled(AssetMaintenanceContract.next(current, total));
        previous.setOnClickListener(view -> { if (!busy) selected.accept(current - 1); });
        next.setOnClickListener(view -> { if (!busy) selected.accept(current + 1); });
    }

    /**
     * Color states are matched in order: disabled gets the muted color, then checked gets primary,
     * and the empty state set catches the rest.
     */
    private CheckBox checkBox(int label, boolean checked) {
        CheckBox box = new AppCompatCheckBox(this); box.setText(label); box.setChecked(checked);
        box.setMinHeight(AssetUi.dp(this, 48));
        box.setButtonTintList(new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_checked }, new int[0] },
                new int[] { getColor(R.color.wms_text_muted), getColor(R.color.wms_primary),
                        getColor(R.color.wms_text_secondary) }));
        return box;
    }

    /**
     * Same as the three-argument form, with failed() as the error handler.
     */
    private <T> void work(AssetOnlineSession.Work<T> task, Consumer<T> success) {
        work(task, success, this::failed);
    }

    /**
     * Marks busy, disables the screen and any picker content and shows loading, then runs task
     * through the session; both callbacks re-enable the views before handing over, and finish is
     * passed as the last callback.
     */
    private <T> void work(AssetOnlineSession.Work<T> task, Consumer<T> success, Consumer<Exception> failure) {
        if (busy || !current()) return;
        busy = true;
        setInteractive(body, false);
        if (picker != null) { setInteractive((ViewGroup) picker.findViewById(android.R.id.content), false);
            picker.setCancelable(false); }
        if (status != null) status.setText(R.string.ac_loading);
        session.run(task, result -> {
            busy = false; setInteractive(body, true);
            if (picker != null) { setInteractive((ViewGroup) picker.findViewById(android.R.id.content), true);
                picker.setCancelable(true); }
            if (status != null) status.setText("");
            // A RuntimeException while applying a result, such as a malformed JSON field, goes to
            // the failure handler as an invalid-response IOException.
            try {
                success.accept(result);
            } catch (RuntimeException invalid) {
                failure.accept(new IOException(getString(R.string.ac_invalid_response), invalid));
            }
        }, error -> {
            busy = false; setInteractive(body, true);
            if (picker != null) { setInteractive((ViewGroup) picker.findViewById(android.R.id.content), true);
                picker.setCancelable(true); }
            failure.accept(error);
        }, this::finish);
    }

    /**
     * Enabled state of each view before work() disabled it, keyed by identity.
     */
    private final Map<View, Boolean> enabledStates = new IdentityHashMap<>();

    /**
     * Disabling records each view's enabled state; enabling restores that state instead of forcing
     * true. For example, a previous button disabled on page 1 stays disabled when a request ends,
     * and views never recorded are left as they are.
     */
    private void setInteractive(View view, boolean value) {
        if (view == null) return;
        if (!value) {
            enabledStates.put(view, view.isEnabled());
            view.setEnabled(false);
        } else {
            Boolean original = enabledStates.remove(view);
            if (original != null) view.setEnabled(original);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                setInteractive(group.getChildAt(index), value);
        }
    }

    /**
     * Shows the error message, or a generic failure text when it has none, both in the status line
     * and as a toast.
     */
    private void failed(Exception error) {
        if (status != null) status.setText(error.getMessage() == null ? getString(R.string.ac_failed)
                : error.getMessage());
        Toast.makeText(this, error.getMessage() == null ? getString(R.string.ac_failed)
                : error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Finishes the activity when the session is missing or no longer current; callers stop on
     * false.
     */
    private boolean current() {
        if (session != null && session.current()) return true;
        finish();
        return false;
    }

    /**
     * Accepts ISO-8601 text with an offset, such as the Z form Instant.toString writes; other text
     * throws DateTimeParseException.
     */
    private static Instant instant(String value) {
        return OffsetDateTime.parse(value).toInstant();
    }

    /**
     * Empty shows "-", unparseable text is shown as it is, and a valid value is shown in the
     * device zone as yyyy-MM-dd HH:mm; 08:30Z on a UTC+2 device shows 10:30.
     */
    private String date(String value) {
        if (value.isEmpty()) return "-";
        try {
            return instant(value).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (DateTimeParseException ignored) {
            return value;
        }
    }

    /**
     * Registers for scanner events only when onCreate built a session.
     */
    @Override protected void onStart() {
        super.onStart();
        if (session != null) EventBus.getDefault().register(this);
    }

    @Override protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Reloads only on an idle list screen, so returning from another screen refreshes data without
     * disturbing forms, details or the picker.
     */
    @Override protected void onResume() {
        super.onResume();
        if (session != null && current() && ready && !busy && !editing && !picking
                && selectedRow == null) load();
    }

    /**
     * Saves the list filters and a draft checkpoint built from the current form, or the retained
     * draft, with a flag telling whether a command is pending.
     */
    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putInt("tab", tab); saved.putInt("page", page); saved.putString("keyword", keyword);
        saved.putString("repairStatus", repairStatus); saved.putBoolean("dueOnly", dueOnly);
        JsonObject checkpoint = AssetMaintenanceDraft.checkpoint(captureDraft(), pending != null);
        if (checkpoint != null) saved.putString("maintenance_form_draft", checkpoint.toString());
    }

    /**
     * Dismisses the picker and closes the session, and drops the saved enabled states.
     */
    @Override protected void onDestroy() {
        if (picker != null) picker.dismiss();
        if (session != null) session.close();
        enabledStates.clear();
        super.onDestroy();
    }
}
