/*
 * Drives an online asset-check screen in two modes: with id 0 it lists checks page by page,
 * otherwise it shows one check's snapshot lines, findings and the actions the server allows. Reads
 * go through session.run with a worker, a success callback and a failure callback. Every server
 * change goes through mutate and retry, which first store the request under JOURNAL_KEY so an
 * interrupted send is offered again on the next refresh. Scans also keep a per-check observation
 * draft under "observation_" plus the check id until a scan is confirmed. The busy flag blocks
 * most new requests while a journal or network round trip runs, and generation discards load
 * replies that arrive after a newer load or after close.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;
import com.renrolio.inoutstock.ui.cloudasset.AssetCheckContract;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetJournal;

import java.util.UUID;

/**
 * Owns its session, so the owner closes it; closing also stops an in-flight list or detail reply
 * from redrawing the body.
 */
final class AssetCheckOnline implements AutoCloseable {
    // Journal entry holding the unsent mutation so it can be retried or discarded later.
    private static final String JOURNAL_KEY = "pending_AssetCheckActivity";
    private final AppCompatActivity activity;
    private final LinearLayout body;
    private final AssetOnlineSession session;
    private final CloudAssetJournal journal;
    /**
     * Check being shown: 0 selects list mode, and a successful retry replaces it with the id of
     * the created or changed check.
     */
    private long id;
    /**
     * One-based page shared by the list and detail views; paging moves it and a successful
     * mutation resets it to 1.
     */
    private int page = 1;
    /**
     * Last detail response, used by scan and action to check allowedActions; it stays null in list
     * mode.
     */
    private JsonObject detail;
    /**
     * Set before a journal or network round trip and cleared in its callbacks; refresh, scan,
     * mutate, retry, action and restoreObservation return early while it is set.
     */
    private boolean busy;
    /**
     * Scan input of the current detail view, or null when the check does not allow scanning; scan
     * refuses to run without it.
     */
    private EditText code;
    /**
     * Incremented by each load and by close; a load reply is drawn only if the value it captured
     * still matches.
     */
    private int generation;
    /**
     * Body and path of a mutation waiting to be posted; while it is set, refresh shows the
     * recovery view instead of data, and mutate and scan accept no new request.
     */
    private JsonObject pending;
    private String pendingPath;
    /**
     * False until the journal has been read once, so a mutation left over from an earlier run is
     * found before the first load.
     */
    private boolean recovered;
    /**
     * Observation inputs created together with code in render; scan and restoreObservation use
     * them only while the scan controls exist.
     */
    private Pick place;
    private Pick employee;
    private EditText note;

    /**
     * Only stores references and creates the session and journal; nothing loads until refresh is
     * called.
     */
    AssetCheckOnline(AppCompatActivity activity, LinearLayout body, long id) {
        this.activity = activity;
        this.body = body;
        this.id = id;
        session = new AssetOnlineSession(activity);
        journal = new CloudAssetJournal(activity);
    }

    private String text(int id) {
        return activity.getString(id);
    }

    /**
     * Returns true when the response's allowedActions array holds the given name; each action's
     * controls appear only when the server lists it.
     */
    private boolean allowed(JsonObject object, String value) {
        for (JsonElement action : AssetOnlineSession.array(object, "allowedActions")) {
            if (value.equals(action.getAsString())) return true;
        }
        return false;
    }

    void refresh() {
        // A call made during a round trip is dropped, not queued.
        if (busy) return;
        // When the session is no longer current, the screen is closed instead of loading.
        if (!session.current()) {
            activity.finish();
            return;
        }
        // The first call only reads the journal; when no mutation is stored, it calls refresh
        // again, which now skips this block because recovered is set.
        if (!recovered) {
            busy = true;
            session.run(() -> journal.read(JOURNAL_KEY), draft -> {
                busy = false;
                recovered = true;
                if (draft != null) {
                    // The stored entry has the shape written by retry: a path string and a body
                    // object.
                    pendingPath = AssetOnlineSession.string(draft, "path");
                    pending = draft.getAsJsonObject("body");
                    recovery();
                } else refresh();
            }, this::failed, activity::finish);
            return;
        }
        // A stored or failed mutation blocks normal loading until it is retried or discarded.
        if (pending != null) {
            recovery();
            return;
        }
        // The captured number lets the reply be dropped if close or a newer load has incremented
        // generation in the meantime.
        int requested = ++generation;
        busy = true;
        body.removeAllViews();
        AssetUi.text(body, text(R.string.asset_report_loading), false);
        // In list mode, the status extra of the launching intent filters the checks and is
        // URL-encoded into the query.
        String filter = activity.getIntent().getStringExtra("status");
        session.run(() -> session.api.get(id == 0
                ? "mobile/checks?page=" + page + "&status=" + AssetCloudApi.encode(filter)
                : "mobile/checks/" + id + "?page=" + page), response -> {
            busy = false;
            if (requested == generation) {
                if (id == 0) list(response);
                else render(response);
            }
        }, this::failed, activity::finish);
    }

    /**
     * Shared failure handler: it clears busy, toasts the message and appends a refresh button
     * below whatever is shown, without clearing the body.
     */
    private void failed(Exception error) {
        busy = false;
        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
        AssetUi.button(body, R.string.asset_report_refresh, this::refresh);
    }

    private void list(JsonObject data) {
        body.removeAllViews();
        // The create button appears only when the list response allows it.
        if (allowed(data, "create")) AssetUi.button(body, R.string.ac_create_check, this::create);
        JsonArray rows = AssetOnlineSession.array(data, "items");
        if (rows.size() == 0) AssetUi.text(body, text(R.string.asset_empty), false);
        for (JsonElement row : rows) {
            JsonObject check = row.getAsJsonObject();
            // The third count is the number still missing, floored at 0, so totalCount 10 with
            // foundCount 12 gives 0 rather than -2. A completed check is passed as the row's done
            // flag, and tapping a row starts AssetCheckActivity with that check's id as the id
            // extra.
            AssetUi.listRow(body,
                    AssetOnlineSession.string(check, "name"),
                    activity.getString(R.string.ac_check_counts,
                            AssetOnlineSession.number(check, "totalCount"),
                            AssetOnlineSession.number(check, "foundCount"),
                            Math.max(0, AssetOnlineSession.number(check, "totalCount")
                                    - AssetOnlineSession.number(check, "foundCount"))),
                    state(AssetOnlineSession.string(check, "status")),
                    "completed".equals(AssetOnlineSession.string(check, "status")),
                    () -> activity.startActivity(new Intent(activity,
                            AssetCheckActivity.class).putExtra("id", AssetOnlineSession.number(check, "id"))));
        }
        // List pages hold 30 checks; total decides whether a next button appears.
        paging(AssetOnlineSession.number(data, "total"), 30);
        AssetUi.button(body, R.string.asset_report_refresh, this::refresh);
    }

    /**
     * Redraws the detail view from scratch and keeps the response in detail for later permission
     * checks.
     */
    private void render(JsonObject data) {
        detail = data;
        body.removeAllViews();
        // Reset first, so a check that no longer allows scanning leaves scan with no field to
        // write into.
        code = null;
        JsonObject task = data.getAsJsonObject("task");
        AssetUi.text(body, AssetOnlineSession.string(task, "name"), true);
        AssetUi.text(body, state(AssetOnlineSession.string(task, "status")), false);
        // Here the third count is the server's discrepancies value, not a remainder computed as in
        // list.
        AssetUi.text(body, activity.getString(R.string.ac_check_counts,
                AssetOnlineSession.number(data, "total"),
                AssetOnlineSession.number(data, "found"),
                AssetOnlineSession.number(data, "discrepancies")), false);
        // Scan controls: the code, observed place, observed employee and note are collected
        // together and sent through scan.
        if (allowed(data, "scan")) {
            code = AssetUi.field(body, R.string.ac_scan, "");
            place = new Pick(body, "place", R.string.ac_observed_place, null);
            employee = new Pick(body, "employee", R.string.ac_observed_employee, null);
            note = AssetUi.field(body, R.string.ac_observation, "");
            AssetUi.button(body, R.string.ac_record_check, () -> scan(AssetUi.value(code)));
            AssetUi.button(body, R.string.ac_restore_observation, this::restoreObservation);
            // Discarding removes only this check's observation draft; the mutation stored under
            // JOURNAL_KEY is left alone.
            AssetUi.button(body, R.string.ac_discard_draft, () -> new MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.ac_discard_draft).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.ac_confirm_button, (ignored, choice) -> {
                        busy = true;
                        session.run(() -> {
                            journal.write("observation_" + id, null);
                            return true;
                        }, value -> {
                            busy = false;
                            refresh();
                        }, this::failed, activity::finish);
                    }).show());
        }
        if (allowed(data, "submit_review")) AssetUi.button(body, R.string.ac_submit_review,
                () -> action("submit_review", null, null));
        AssetUi.section(body, R.string.ac_snapshot_lines);
        // Each snapshot line shows its asset number with its snapshot and observed values.
        for (JsonElement row : AssetOnlineSession.array(data, "lines")) {
            JsonObject line = row.getAsJsonObject();
            boolean found = AssetOnlineSession.flag(line, "found", false);
            boolean discrepancy = AssetOnlineSession.flag(line, "discrepancy", false);
            boolean reviewed = AssetOnlineSession.flag(line, "reviewed", false);
            // This local detail string shadows the detail field and holds only this row's text.
            String detail = AssetOnlineSession.string(line, "assetNo") + "\n"
                    + observation(line, "snapshotJson") + observation(line, "observationJson");
            if (reviewed) detail += "\n" + text(R.string.ac_reviewed) + ": "
                    + AssetOnlineSession.string(line, "reviewNote");
            // Not found takes precedence over discrepancy, so a line that is both missing and
            // flagged shows as not found. Only found lines without a discrepancy are marked good.
            // Review is offered only for unreviewed lines that are missing or differ, and it
            // passes the line id with no finding id.
            AssetUi.listRow(body, AssetOnlineSession.string(line, "name"), detail,
                    text(!found ? R.string.ac_not_found : discrepancy ? R.string.ac_discrepancy : R.string.ac_found),
                    found && !discrepancy,
                    allowed(data, "review") && !reviewed && (!found || discrepancy)
                            ? (() -> review(AssetOnlineSession.number(line, "id"), null)) : null);
        }
        AssetUi.section(body, R.string.ac_findings);
        // Findings show as outside the snapshot until reviewed, and an unreviewed one can be
        // reviewed by its finding id.
        for (JsonElement row : AssetOnlineSession.array(data, "findings")) {
            JsonObject finding = row.getAsJsonObject();
            boolean reviewed = AssetOnlineSession.flag(finding, "reviewed", false);
            AssetUi.listRow(body, AssetOnlineSession.string(finding, "code"),
                    AssetOnlineSession.string(finding, "note") + observation(finding, "observationJson")
                            + (reviewed ? "\n" + AssetOnlineSession.string(finding, "reviewNote") : ""),
                    text(reviewed ? R.string.ac_reviewed : R.string.ac_outside_snapshot), reviewed,
                    allowed(data, "review") && !reviewed
                            ? (() -> review(null, AssetOnlineSession.number(finding, "id"))) : null);
        }
        if (allowed(data, "complete")) AssetUi.button(body, R.string.ac_complete_check,
                () -> action("complete", null, null));
        if (allowed(data, "cancel")) AssetUi.button(body, R.string.ac_cancel_check,
                () -> action("cancel", null, null));
        // Lines and findings share one page number at 100 per page, so paging follows the longer
        // list: total 250 with findingsTotal 40 shows a next button on pages 1 and 2 only.
        paging(Math.max(AssetOnlineSession.number(data, "total"),
                AssetOnlineSession.number(data, "findingsTotal")), 100);
        AssetUi.button(body, R.string.asset_report_refresh, this::refresh);
    }

    /**
     * Formats a stored observation JSON string as extra text, and an empty parsed object adds
     * nothing.
     */
    private String observation(JsonObject row, String key) {
        JsonObject value = AssetCheckContract.observation(AssetOnlineSession.string(row, key));
        if (value.size() == 0) return "";
        String placeName = AssetOnlineSession.string(value, "placeName");
        String employeeName = AssetOnlineSession.string(value, "employeeName");
        // Blank names fall back to the raw place and employee ids, and the note gets its own line
        // only when present.
        return "\n" + text(R.string.asset_location) + ": "
                + (placeName.isEmpty() ? AssetOnlineSession.string(value, "placeId") : placeName)
                + " · " + text(R.string.asset_person) + ": "
                + (employeeName.isEmpty() ? AssetOnlineSession.string(value, "employeeId") : employeeName)
                + (AssetOnlineSession.string(value, "note").isEmpty() ? ""
                : "\n" + AssetOnlineSession.string(value, "note"));
    }

    /**
     * Appends previous and next buttons as needed, each changing page and reloading. Example: page
     * 3, size 30 and total 95 give 90 < 95, so next is shown.
     */
    private void paging(long total, int size) {
        if (page > 1) AssetUi.button(body, R.string.ac_previous, () -> {
            page--;
            refresh();
        });
        // The long cast keeps page * size from overflowing int.
        if ((long) page * size < total) AssetUi.button(body, R.string.ac_next, () -> {
            page++;
            refresh();
        });
    }

    /**
     * Maps a server status to its label; any value other than checking, reviewing or completed,
     * including an empty one, shows as cancelled.
     */
    private String state(String value) {
        return text("checking".equals(value) ? R.string.ac_checking : "reviewing".equals(value)
                ? R.string.ac_reviewing : "completed".equals(value) ? R.string.ac_completed : R.string.ac_cancelled);
    }

    /**
     * Asks for a name plus optional department, category, place and assignee, then posts a new
     * check to the checks path.
     */
    private void create() {
        LinearLayout box = AssetUi.column(activity);
        EditText name = AssetUi.field(box, R.string.ac_check_name, "");
        Pick department = new Pick(box, "department", R.string.asset_department, null);
        Pick category = new Pick(box, "category", R.string.asset_category, null);
        Pick local = new Pick(box, "place", R.string.asset_location, null);
        Pick user = new Pick(box, "user", R.string.ac_assignee, null);
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.ac_create_check)
                .setView(box).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.asset_save, null).create();
        // The positive button's click is replaced after the dialog is shown, so a missing name
        // keeps the dialog open with an error instead of dismissing it.
        dialog.setOnShowListener(current -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(value -> {
                    if (AssetUi.value(name).isEmpty()) {
                        name.setError(text(R.string.ac_required_check_name));
                        return;
                    }
                    JsonObject command = command();
                    command.addProperty("name", AssetUi.value(name));
                    // Each pick adds its id only when one was chosen, so unset choices are left
                    // out of the body.
                    department.put(command, "departmentId");
                    category.put(command, "categoryId");
                    local.put(command, "placeId");
                    user.put(command, "assignedTo");
                    dialog.dismiss();
                    // mutate ignores this request if another one is running or waiting.
                    mutate("checks", command);
                }));
        dialog.show();
    }

    /**
     * Records a scanned code for the shown check: it journals an observation draft, looks the code
     * up, and sends the matching asset's qrCode to the check's scan path.
     */
    void scan(String value) {
        // Ignored unless a detail view with scan controls is shown and no request is running or
        // waiting.
        if (busy || pending != null || detail == null || !allowed(detail, "scan") || code == null) return;
        // The value is written into the field first, so a code passed in by a caller shows up even
        // when it turns out blank.
        code.setText(value);
        if (value.trim().isEmpty()) return;
        JsonObject command = command();
        command.addProperty("code", value.trim());
        command.addProperty("note", AssetUi.value(note));
        place.put(command, "placeId");
        employee.put(command, "employeeId");
        busy = true;
        session.run(() -> {
            // A draft left for a different code must be restored and sent or discarded first; the
            // exception reaches failed as a toast. A draft for the same trimmed code is simply
            // overwritten.
            JsonObject previous = journal.read("observation_" + id);
            if (previous != null && !AssetOnlineSession.string(previous, "code").equals(value.trim())) {
                throw new IllegalStateException(text(R.string.ac_restore_before_scan));
            }
            // The draft is stored before the lookup, so the observation survives a failed lookup.
            journal.write("observation_" + id, command);
            JsonObject found = session.api.get("scan?code=" + AssetCloudApi.encode(value.trim()));
            // An ambiguous code sends nothing, so its draft goes and a more complete code can be scanned.
            if (AssetOnlineSession.flag(found, "hasMore", false)) journal.write("observation_" + id, null);
            return found;
        }, matches -> {
            busy = false;
            // When the lookup reports more matches than it returned, nothing is sent. The draft was
            // removed in the worker, while the fields keep their values, so the user can scan a
            // more specific code.
            if (AssetOnlineSession.flag(matches, "hasMore", false)) {
                Toast.makeText(activity, R.string.ac_more_matches, Toast.LENGTH_LONG).show();
                return;
            }
            JsonArray rows = AssetOnlineSession.array(matches, "items");
            MaterialAlertDialogBuilder dialog;
            // With no match, the user must confirm, and the code is then sent as typed.
            if (rows.size() == 0) {
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.ac_outside_snapshot)
                        .setMessage(R.string.ac_unknown_finding)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.ac_confirm_button,
                                (ignored, choice) -> mutate("checks/" + id + "/scan", command));
            } else if (rows.size() == 1) {
                // With one match, that asset's qrCode replaces the scanned text and is sent at
                // once, with no dialog.
                command.addProperty("code", AssetOnlineSession.string(rows.get(0).getAsJsonObject(), "qrCode"));
                mutate("checks/" + id + "/scan", command);
                return;
            } else {
                // With several matches, the user picks one by asset number and name, and that
                // row's qrCode is sent.
                String[] labels = new String[rows.size()];
                for (int i = 0; i < labels.length; i++) {
                    JsonObject item = rows.get(i).getAsJsonObject();
                    labels[i] = AssetOnlineSession.string(item, "assetNo") + " · "
                            + AssetOnlineSession.string(item, "name");
                }
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.ac_matches).setItems(labels, (ignored, choice) -> {
                    command.addProperty("code", AssetOnlineSession.string(rows.get(choice).getAsJsonObject(), "qrCode"));
                    mutate("checks/" + id + "/scan", command);
                }).setNegativeButton(android.R.string.cancel, null);
            }
            dialog.show();
        }, this::failed, activity::finish);
    }

    /**
     * Refills the scan inputs from this check's observation draft, which stays in the journal.
     * Place and employee show the stored ids, because the draft keeps no names.
     */
    private void restoreObservation() {
        if (busy) return;
        busy = true;
        session.run(() -> journal.read("observation_" + id), draft -> {
            busy = false;
            if (draft == null) Toast.makeText(activity, R.string.asset_empty, Toast.LENGTH_LONG).show();
            else {
                code.setText(AssetOnlineSession.string(draft, "code"));
                note.setText(AssetOnlineSession.string(draft, "note"));
                // has is checked first, so a missing id restores as no selection.
                place.selected = draft.has("placeId") ? AssetOnlineSession.number(draft, "placeId") : null;
                employee.selected = draft.has("employeeId") ? AssetOnlineSession.number(draft, "employeeId") : null;
                place.view.setText(text(place.label) + ": "
                        + (place.selected == null ? text(R.string.ac_none) : place.selected));
                employee.view.setText(text(employee.label) + ": "
                        + (employee.selected == null ? text(R.string.ac_none) : employee.selected));
                Toast.makeText(activity, R.string.ac_observation_draft, Toast.LENGTH_LONG).show();
            }
        }, this::failed, activity::finish);
    }

    /**
     * Asks for a mandatory review note and posts it to the actions path; the callers here pass
     * exactly one of line and finding.
     */
    private void review(Long line, Long finding) {
        LinearLayout box = AssetUi.column(activity);
        EditText noteInput = AssetUi.field(box, R.string.ac_review_note, "");
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.ac_review)
                .setView(box).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.ac_confirm_button, null).create();
        // As in create, the click is replaced so that an empty note keeps the dialog open.
        dialog.setOnShowListener(current -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(value -> {
                    if (AssetUi.value(noteInput).isEmpty()) {
                        noteInput.setError(text(R.string.ac_review_note));
                        return;
                    }
                    JsonObject command = command();
                    AssetCheckContract.review(command, line, finding, AssetUi.value(noteInput));
                    dialog.dismiss();
                    mutate("checks/" + id + "/actions", command);
                }));
        dialog.show();
    }

    /**
     * Posts a named check action after confirmation, provided the last detail response allows it.
     */
    private void action(String value, Long ignoredLine, Long ignoredFinding) {
        if (busy || detail == null || !allowed(detail, value)) return;
        JsonObject command = command();
        command.addProperty("action", value);
        Runnable commit = () -> new MaterialAlertDialogBuilder(activity).setMessage(R.string.ac_confirm_body)
                .setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.ac_confirm_button,
                        (ignored, choice) -> mutate("checks/" + id + "/actions", command)).show();
        // Submitting for review is refused while this check still has an observation draft, which
        // retry removes only after a scan is confirmed.
        if (value.equals("submit_review")) {
            busy = true;
            session.run(() -> journal.read("observation_" + id), draft -> {
                busy = false;
                if (draft != null) Toast.makeText(activity, R.string.ac_restore_before_scan, Toast.LENGTH_LONG).show();
                else commit.run();
            }, this::failed, activity::finish);
        } else commit.run();
    }

    /**
     * Every request body starts with a fresh random operationKey; because retry resends the stored
     * body, repeated attempts carry the same key.
     */
    private JsonObject command() {
        JsonObject value = new JsonObject();
        value.addProperty("operationKey", UUID.randomUUID().toString());
        return value;
    }

    /**
     * Starts a mutation unless one is running or waiting.
     */
    private void mutate(String path, JsonObject command) {
        if (busy || pending != null) return;
        pendingPath = path;
        // The deep copy keeps later changes to the caller's object from reaching the queued body.
        pending = command.deepCopy();
        retry();
    }

    /**
     * Replaces the view with a choice to resend or discard the waiting mutation; nothing else
     * loads until one of them succeeds.
     */
    private void recovery() {
        body.removeAllViews();
        AssetUi.text(body, text(R.string.ac_draft_recovery), false);
        AssetUi.button(body, R.string.ac_retry, this::retry);
        AssetUi.button(body, R.string.ac_discard_draft, () -> new MaterialAlertDialogBuilder(activity)
                .setMessage(R.string.ac_discard_draft).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.ac_confirm_button, (ignored, choice) -> {
                    // The journal entry is deleted first, and pending is cleared only after that
                    // write succeeds, so a failed delete leaves the recovery state as it was.
                    busy = true;
                    session.run(() -> {
                        journal.write(JOURNAL_KEY, null);
                        return true;
                    }, value -> {
                        busy = false;
                        pending = null;
                        refresh();
                    }, this::failed, activity::finish);
                }).show());
    }

    /**
     * Sends the pending mutation in three steps: store it in the journal, post it, then remove it.
     */
    private void retry() {
        if (busy || pending == null) return;
        busy = true;
        body.removeAllViews();
        AssetUi.text(body, text(R.string.asset_excel_working), false);
        session.run(() -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("path", pendingPath);
            entry.add("body", pending);
            // An identical entry, as on a retry after a failed post, passes and is written again.
            JsonObject previous = journal.read(JOURNAL_KEY);
            // Never overwrite a different mutation that is still waiting to be sent.
            if (previous != null && !previous.equals(entry)) {
                throw new IllegalStateException(text(R.string.ac_draft_recovery));
            }
            journal.write(JOURNAL_KEY, entry);
            try {
                // If the post throws anything other than Rejected, the entry stays in the journal
                // so recovery offers it again.
                JsonObject response = session.api.post(pendingPath, pending);
                // For a path such as checks/42/scan, parts[1] is 42, so that check's observation
                // draft is removed only after confirmScan has handled the response.
                if (pendingPath.endsWith("/scan")) {
                    AssetCheckContract.confirmScan(response);
                    String[] parts = pendingPath.split("/");
                    journal.write("observation_" + parts[1], null);
                }
                journal.write(JOURNAL_KEY, null);
                return response;
            } catch (AssetCloudApi.Rejected rejected) {
                // A rejection is final: the entry is removed so it is not offered again, and the
                // error still reaches the failure callback.
                journal.write(JOURNAL_KEY, null);
                throw rejected;
            }
        }, response -> {
            busy = false;
            // Creating posts to checks, so the new id comes from the response; other paths such as
            // checks/42/actions carry it as the second segment. The intent's id extra is then set
            // to the same value.
            id = pendingPath.equals("checks") ? AssetOnlineSession.number(response, "id")
                    : Long.parseLong(pendingPath.split("/")[1]);
            activity.getIntent().putExtra("id", id);
            // A scan result of duplicate or finding picks its own message; any other result counts
            // as saved.
            if (pendingPath.endsWith("/scan")) Toast.makeText(activity, text(
                    "duplicate".equals(AssetCheckContract.result(response)) ? R.string.ac_duplicate_check
                            : "finding".equals(AssetCheckContract.result(response))
                            ? R.string.ac_finding_saved : R.string.ac_check_saved), Toast.LENGTH_LONG).show();
            pending = null;
            // The page resets to 1 because the view may switch from the list to the new check's
            // detail.
            page = 1;
            refresh();
        }, error -> {
            // Errors are appended below the working text. A rejection clears pending and offers a
            // refresh, while any other error keeps pending and offers another retry.
            busy = false;
            AssetUi.text(body, error.getMessage(), false);
            if (error instanceof AssetCloudApi.Rejected) {
                pending = null;
                AssetUi.button(body, R.string.asset_report_refresh, this::refresh);
            } else AssetUi.button(body, R.string.ac_retry, this::retry);
        }, activity::finish);
    }

    @Override public void close() {
        // Bumps generation so a load still in flight cannot redraw, then closes the session.
        generation++;
        session.close();
    }

    /**
     * One selectable reference field: a clickable line showing the label and current choice,
     * backed by the chosen id.
     */
    final class Pick {
        final String kind;
        final int label;
        /**
         * Chosen id, or null for none; restoreObservation sets it directly along with the view
         * text.
         */
        Long selected;
        final TextView view;

        Pick(LinearLayout parent, String kind, int label, Long selected) {
            this.kind = kind;
            this.label = label;
            this.selected = selected;
            view = AssetUi.text(parent, text(label) + ": " + text(R.string.ac_none), false);
            AssetUi.selection(view);
            // A tap starts at page 1 with no search text.
            view.setOnClickListener(ignored -> choose(1, ""));
        }

        /**
         * Adds the field only when something is selected, so a none choice leaves the key absent.
         */
        void put(JsonObject command, String field) {
            if (selected != null) command.addProperty(field, selected);
        }

        /**
         * Fetches choices and shows them in a dialog. Departments and users come unpaged from
         * lookups, and other kinds come from masters with a page and keyword. The search text is
         * also matched locally with a case-sensitive contains. A failed fetch only toasts and
         * leaves the selection as it was.
         */
        void choose(int picked, String search) {
            // Unlike the other requests, this one does not touch busy, so it can run alongside
            // them.
            session.run(() -> session.api.get(kind.equals("department") || kind.equals("user")
                    ? "lookups" : "masters?kind=" + kind + "&page=" + picked
                    + "&keyword=" + AssetCloudApi.encode(search)), data -> {
                LinearLayout box = AssetUi.column(activity);
                EditText search2 = AssetUi.field(box, R.string.asset_search, search);
                JsonArray values = AssetOnlineSession.array(data, kind.equals("department")
                        ? "departments" : kind.equals("user") ? "users" : "items");
                AlertDialog dialog = new MaterialAlertDialogBuilder(activity).setTitle(label).setView(box)
                        .setNegativeButton(android.R.string.cancel, null).create();
                // Searching closes this dialog and opens a fresh one from page 1.
                AssetUi.button(box, R.string.asset_search, () -> {
                    dialog.dismiss();
                    choose(1, AssetUi.value(search2));
                });
                // The none row clears the selection and resets the line's text.
                AssetUi.listRow(box, text(R.string.ac_none), "", () -> {
                    selected = null;
                    view.setText(text(label) + ": " + text(R.string.ac_none));
                    dialog.dismiss();
                });
                for (JsonElement value : values) {
                    JsonObject item = value.getAsJsonObject();
                    // Users are named by displayName and other kinds by name, and a blank name
                    // falls back to username.
                    String itemName = AssetOnlineSession.string(item, kind.equals("user") ? "displayName" : "name");
                    if (itemName.isEmpty()) itemName = AssetOnlineSession.string(item, "username");
                    // Disabled items and names that do not contain the search text are skipped.
                    if (!AssetOnlineSession.flag(item, "enabled", true)
                            || !search.isEmpty() && !itemName.contains(search)) continue;
                    String chosen = itemName;
                    AssetUi.listRow(box, itemName, AssetOnlineSession.string(item, "code"), () -> {
                        selected = AssetOnlineSession.number(item, "id");
                        view.setText(text(label) + ": " + chosen);
                        dialog.dismiss();
                    });
                }
                // Masters pages hold 100 items: picked 2 with total 250 gives 200 < 250, so a next
                // button is added.
                if (!kind.equals("department") && !kind.equals("user")
                        && (long) picked * 100 < AssetOnlineSession.number(data, "total")) {
                    AssetUi.button(box, R.string.ac_next, () -> {
                        dialog.dismiss();
                        choose(picked + 1, search);
                    });
                }
                // The box is wrapped in a scroll view that becomes the dialog's view before
                // showing, so long lists can scroll.
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(box);
                dialog.setView(scroll);
                dialog.show();
            }, error -> Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show(),
                    activity::finish);
        }
    }
}
