/*
 * Drives a cloud asset-check screen with three views: a paged list of check tasks, a form that
 * creates a task, and a task detail view where an assigned user scans codes and a reviewer
 * resolves lines and findings. list, create and detail each rebuild the screen body and move
 * between each other through buttons. They share taskId, taskStatus and the two page counters as
 * the current position. A scan saves the pending observation in the journal under "observation_"
 * plus the task id, looks the code up, then records it; the draft is cleared after a successful
 * record, and submit_review is held back while a draft remains.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;
import com.renrolio.library.util.MessageEvent;

import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class CloudAssetCheckActivity extends CloudAssetScreen {
    /**
     * page is the task-list page and detailPage the page of the current task's lines and findings.
     * Both start at 1, and detailPage goes back to 1 whenever another task is opened.
     */
    private int page = 1, detailPage = 1;
    /**
     * taskId is the task on screen, and list() resets it to 0. taskStatus holds the status from
     * the last detail load and gates scan().
     */
    private long taskId;
    private String taskStatus = "";
    /**
     * code and note are set only while a checking task is shown to a permitted user. detail()
     * nulls them first, so scan() returns early on every other view.
     */
    private EditText code, note;
    private Selection observedPlace, observedEmployee;
    @Override protected int title() { return R.string.ac_checks; }
    @Override protected void ready() { list(); }

    /**
     * Restores the view from a saved session. Path "checks" reopens the task whose id the command
     * carries. A path of the form checks/<id>/<action> reopens that task, and first drops its
     * observation draft when the action is scan. Any other path falls back to the list.
     */
    @Override protected void recovered(JsonObject session, JsonObject command) {
        String path = str(session, "path");
        if (path.equals("checks")) {
            taskId = command.get("id").getAsLong();
            detailPage = 1;
            detail();
        } else {
            String[] parts = path.split("/");
            if (parts.length == 3 && parts[0].equals("checks")) {
                taskId = Long.parseLong(parts[1]); detailPage = 1;
                load(() -> {
                    if (parts[2].equals("scan")) {
                        journal.write("observation_" + taskId, null);
                    }
                    return true;
                }, ignored -> detail());
            }
            else ready();
        }
    }

    /**
     * Rebuilds the task list for the current page. Without view permission it stops at a denial
     * message, and only users with manage permission get the create button.
     */
    private void list() {
        clear(); taskId = 0; taskStatus = "";
        if (!has("asset.check.view")) { message.setText(R.string.permission_denied); return; }
        if (has("asset.check.manage")) button(body, R.string.ac_create_check, this::create);
        button(body, R.string.ac_refresh, this::list);
        load(() -> api.get("checks?page=" + page), root -> {
            for (JsonElement element : array(root, "items")) {
                JsonObject task = element.getAsJsonObject();
                button(body, str(task, "name") + "\n" + state(str(task, "status")), () -> {
                    taskId = task.get("id").getAsLong(); detailPage = 1; detail();
                });
            }
            text(getString(R.string.ac_page, page, root.get("total").getAsInt()));
            if (page > 1) button(body, R.string.ac_previous, () -> { page--; list(); });
            // A list page holds 30 tasks. With a total of 65, Next shows on page 1 (30 < 65) and
            // page 2 (60 < 65) but not on page 3 (90). The 30L keeps the product in long.
            if (page * 30L < root.get("total").getAsInt()) button(body, R.string.ac_next, () -> { page++; list(); });
        });
    }

    /**
     * Builds the new-task form. The assignee picker exists only when the lookups hold users, and
     * each picker adds its id to the command through put. A blank trimmed name stops submission
     * with a message. On success, the id in the response opens the new task's detail.
     */
    private void create() {
        clear();
        text(getString(R.string.ac_check_snapshot_help));
        EditText name = field(R.string.ac_check_name, 128);
        Selection department = new Selection("department", R.string.ac_department);
        Selection place = new Selection("place", R.string.ac_place);
        Selection category = new Selection("category", R.string.ac_category);
        Selection assignee = array(lookups, "users").size() > 0 ? new Selection("user", R.string.ac_assignee) : null;
        button(body, R.string.ac_create_check, () -> {
            if (name.getText().toString().trim().isEmpty()) { message.setText(R.string.ac_required_check_name); return; }
            JsonObject command = command();
            command.addProperty("name", name.getText().toString().trim());
            department.put(command, "departmentId"); place.put(command, "placeId");
            category.put(command, "categoryId");
            if (assignee != null) assignee.put(command, "assignedTo");
            confirm(R.string.ac_create_check, () -> mutate("checks", command, root -> { taskId = root.get("id").getAsLong(); detailPage = 1; detail(); }));
        });
        button(body, R.string.ac_back, this::list);
    }

    /**
     * Loads one page of the current task and redraws everything in this order: header and counts,
     * scan controls, snapshot lines, findings, complete and cancel buttons, then paging and
     * navigation.
     */
    private void detail() {
        clear(); code = null; note = null;
        load(() -> api.get("checks/" + taskId + "?page=" + detailPage), root -> {
            JsonObject task = root.getAsJsonObject("task");
            taskStatus = str(task, "status");
            text(str(task, "name") + " · " + state(taskStatus));
            text(getString(R.string.ac_check_counts, root.get("total").getAsInt(), root.get("found").getAsInt(), root.get("discrepancies").getAsInt()));
            // Scan controls need manage permission plus either being the assignee (compared with
            // the user id read from the token) or being an administrator.
            boolean self = has("asset.check.manage") && (task.get("assignedTo").getAsLong() == userId() || SyncPrefs.isAdministrator(this));
            if ("checking".equals(taskStatus) && self) {
                code = field(R.string.ac_scan, 256);
                observedPlace = new Selection("place", R.string.ac_observed_place);
                observedEmployee = new Selection("employee", R.string.ac_observed_employee);
                note = field(R.string.ac_observation, 1000);
                button(body, R.string.ac_record_check, () -> scan(code.getText().toString().trim()));
                // Puts the stored draft back into the form; a missing draft only shows the empty
                // message. The Selection ids are assigned directly, so their labels are rewritten
                // here to show #id or none.
                button(body, R.string.ac_restore_observation, () -> load(() -> journal.read("observation_" + taskId), hit -> {
                    if (hit == null) {
                        message.setText(R.string.ac_empty); return;
                    }
                    code.setText(str(hit, "code"));
                    note.setText(str(hit, "note"));
                    if (hit.has("placeId")) observedPlace.id = hit.get("placeId").getAsLong();
                    if (hit.has("employeeId")) observedEmployee.id = hit.get("employeeId").getAsLong();
                    observedPlace.view.setText(getString(R.string.ac_select, getString(R.string.ac_observed_place),
                            observedPlace.id == null ? getString(R.string.ac_none) : "#" + observedPlace.id));
                    observedEmployee.view.setText(getString(R.string.ac_select, getString(R.string.ac_observed_employee),
                            observedEmployee.id == null ? getString(R.string.ac_none) : "#" + observedEmployee.id));
                    message.setText(R.string.ac_observation_draft);
                }));
                // After confirmation, clears this task's draft and reloads the page.
                button(body, R.string.ac_discard_draft, () -> confirm(R.string.ac_discard_draft, () -> load(() -> {
                    journal.write("observation_" + taskId, null);
                    return true;
                }, ignored -> detail())));
                button(body, R.string.ac_submit_review, () -> act("submit_review", null, null, ""));
            }
            // Review buttons and the complete button need both the reviewing status and review
            // permission.
            boolean reviewing = "reviewing".equals(taskStatus) && has("asset.check.review");
            text(getString(R.string.ac_snapshot_lines));
            JsonArray lines = array(root, "lines"), findings = array(root, "findings");
            for (JsonElement element : lines) {
                JsonObject line = element.getAsJsonObject();
                // A line reads not found when found is false; otherwise it reads discrepancy or
                // found. The reviewed marker is appended once the line is reviewed.
                String result = !yes(line, "found") ? getString(R.string.ac_not_found) :
                        yes(line, "discrepancy") ? getString(R.string.ac_discrepancy) : getString(R.string.ac_found);
                text(str(line, "assetNo") + " · " + str(line, "name") + "\n" + result + (yes(line, "reviewed") ? " · " + getString(R.string.ac_reviewed) : ""));
                if (!str(line, "observationJson").isEmpty()) observation(str(line, "observationJson"));
                if (yes(line, "reviewed")) text(str(line, "reviewNote"));
                // Only unreviewed lines that are missing or have a discrepancy can be reviewed; a
                // clean found line gets no button.
                if (reviewing && !yes(line, "reviewed") && (!yes(line, "found") || yes(line, "discrepancy"))) {
                    button(body, R.string.ac_review, () -> review(line.get("id").getAsLong(), null));
                }
            }
            text(getString(R.string.ac_findings));
            for (JsonElement element : findings) {
                JsonObject finding = element.getAsJsonObject();
                text(str(finding, "code") + "\n" + str(finding, "note") + (yes(finding, "reviewed") ? "\n" + str(finding, "reviewNote") : ""));
                if (!str(finding, "observationJson").isEmpty()) observation(str(finding, "observationJson"));
                // Unlike lines, every unreviewed finding gets a review button while reviewing.
                if (reviewing && !yes(finding, "reviewed")) {
                    button(body, R.string.ac_review, () -> review(null, finding.get("id").getAsLong()));
                }
            }
            if (reviewing) button(body, R.string.ac_complete_check, () -> act("complete", null, null, ""));
            // Cancel is offered only to the task's creator, who also needs manage permission,
            // while the task is checking or reviewing.
            if (has("asset.check.manage") && task.get("createdBy").getAsLong() == userId()
                    && ("checking".equals(taskStatus) || "reviewing".equals(taskStatus))) {
                button(body, R.string.ac_cancel_check, () -> act("cancel", null, null, ""));
            }
            text(getString(R.string.ac_page, detailPage, root.get("total").getAsInt()));
            if (detailPage > 1) button(body, R.string.ac_previous, () -> { detailPage--; detail(); });
            // A detail page is taken as full at 100 entries, so Next appears when either the lines
            // or the findings came back with exactly 100.
            if (lines.size() == 100 || findings.size() == 100) button(body, R.string.ac_next, () -> { detailPage++; detail(); });
            button(body, R.string.ac_refresh, this::detail);
            button(body, R.string.ac_back, this::list);
        });
    }

    /**
     * Reads the user id from the middle dot-separated segment of the stored token, decoded as
     * URL-safe Base64 JSON claims. It returns 0 when the user_id claim is absent or when
     * splitting, decoding or parsing throws any runtime exception.
     */
    private long userId() {
        try {
            String[] parts = SyncPrefs.getToken(this).split("\\.");
            JsonObject claims = JsonParser.parseString(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            return claims.has("user_id") ? claims.get("user_id").getAsLong() : 0L;
        } catch (RuntimeException ignored) { return 0L; }
    }

    /**
     * Shows a stored observation as one summary line. Place and employee names are preferred, with
     * their ids as fallback. An empty object shows nothing, and any runtime exception shows the
     * invalid-response text instead.
     */
    private void observation(String value) {
        try {
            JsonObject object = AssetCheckContract.observation(value);
            if (object.size() == 0) return;
            String place = str(object, "placeName");
            String employee = str(object, "employeeName");
            text(getString(R.string.ac_observed_summary,
                    place.isEmpty() ? str(object, "placeId") : place,
                    employee.isEmpty() ? str(object, "employeeId") : employee,
                    str(object, "note")));
        } catch (RuntimeException ignored) { text(getString(R.string.ac_invalid_response)); }
    }

    /**
     * Does nothing for a blank code, a busy screen, a task that is not checking, or a view without
     * scan controls. The command captures the note and the observed place and employee at this
     * moment.
     */
    private void scan(String scanned) {
        if (scanned.isEmpty() || busy || !"checking".equals(taskStatus) || code == null) return;
        JsonObject command = command();
        command.addProperty("code", scanned);
        command.addProperty("note", note.getText().toString().trim());
        observedPlace.put(command, "placeId"); observedEmployee.put(command, "employeeId");
        // confirmedTask pins the task id, so the draft and the record both target the task that
        // was scanned even if taskId changes before the lookup returns.
        long confirmedTask = taskId;
        load(() -> {
            JsonObject stored = journal.read("observation_" + confirmedTask);
            // A stored draft for a different code blocks the scan with the restore message, so an
            // unsubmitted observation is never overwritten by a new one.
            if (stored != null && !str(stored, "code").equals(scanned)) {
                throw new IllegalStateException(getString(R.string.ac_restore_before_scan));
            }
            // The draft is saved before the lookup, so it stays in the journal if the lookup or
            // the record fails.
            journal.write("observation_" + confirmedTask, command);
            JsonObject found = api.get("scan?code=" + AssetCloudApi.encode(scanned));
            // An ambiguous code sends nothing, so its draft goes and a more complete code can be scanned.
            if (yes(found, "hasMore")) journal.write("observation_" + confirmedTask, null);
            return found;
        }, root -> {
            if (yes(root, "hasMore")) { message.setText(R.string.ac_more_matches); return; }
            JsonArray matches = array(root, "items");
            // No match asks for confirmation that the code lies outside the snapshot, then records
            // the scanned text as typed. A single match swaps the code for that asset's qrCode and
            // records it directly. Several matches let the user pick one.
            if (matches.size() == 0) new AlertDialog.Builder(this).setTitle(R.string.ac_outside_snapshot)
                    .setMessage(R.string.ac_unknown_finding).setNegativeButton(R.string.ac_cancel, null)
                    .setPositiveButton(R.string.ac_confirm_button, (dialog, which) -> record(confirmedTask, command)).show();
            else if (matches.size() == 1) { command.addProperty("code", str(matches.get(0).getAsJsonObject(), "qrCode")); record(confirmedTask, command); }
            else {
                // Entries read assetNo · name and follow the order of matches, so the chosen index
                // maps back to the right qrCode.
                String[] values = new String[matches.size()];
                for (int i = 0; i < values.length; i++) values[i] = str(matches.get(i).getAsJsonObject(), "assetNo") + " · " +
                        str(matches.get(i).getAsJsonObject(), "name");
                new AlertDialog.Builder(this).setTitle(R.string.ac_matches).setItems(values, (dialog, which) -> {
                    command.addProperty("code", str(matches.get(which).getAsJsonObject(), "qrCode"));
                    record(confirmedTask, command);
                }).setNegativeButton(R.string.ac_cancel, null).show();
            }
        });
    }

    /**
     * Posts the command to the scanned task's scan endpoint, then clears that task's draft. It
     * then shows a toast for the result: duplicate, finding, or anything else as saved, and
     * reloads the detail.
     */
    private void record(long scannedTask, JsonObject command) {
        mutate("checks/" + scannedTask + "/scan", command, root -> load(() -> {
            journal.write("observation_" + scannedTask, null);
            return root;
        }, finished -> {
            String result = AssetCheckContract.result(finished);
            Toast.makeText(this, getString("duplicate".equals(result) ? R.string.ac_duplicate_check : "finding".equals(result)
                    ? R.string.ac_finding_saved : R.string.ac_check_saved), Toast.LENGTH_LONG).show();
            detail();
        }));
    }

    /**
     * Asks for a review note of up to 1000 characters. The positive button is rewired once the
     * dialog is shown, so a blank note sets an error and keeps the dialog open instead of closing
     * it.
     */
    private void review(Long line, Long finding) {
        EditText input = new EditText(this);
        input.setMinHeight(dp(48));
        input.setHint(R.string.ac_review_note);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        // The one-element array lets the show listener reach the dialog that is assigned on this
        // same statement.
        AlertDialog[] box = new AlertDialog[1];
        box[0] = new AlertDialog.Builder(this).setTitle(R.string.ac_review).setView(input)
                .setNegativeButton(R.string.ac_cancel, null).setPositiveButton(R.string.ac_confirm_button, null).create();
        box[0].setOnShowListener(ignored -> box[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (input.getText().toString().trim().isEmpty()) { input.setError(getString(R.string.ac_review_note)); return; }
            String review = input.getText().toString().trim();
            box[0].dismiss();
            act("review", line, finding, review);
        }));
        box[0].show();
    }

    /**
     * Posts a task action with its note after confirmation. Review commands get the line or
     * finding id added through AssetCheckContract. submit_review shows the restore message instead
     * while a draft exists for the task.
     */
    private void act(String action, Long line, Long finding, String reviewNote) {
        JsonObject command = command();
        command.addProperty("action", action);
        command.addProperty("note", reviewNote);
        if ("review".equals(action)) AssetCheckContract.review(command, line, finding, reviewNote);
        Runnable post = () -> confirm(R.string.ac_confirm_button, () -> mutate("checks/" + taskId + "/actions", command,
                ignored -> detail()));
        if ("submit_review".equals(action)) load(() -> journal.read("observation_" + taskId), stored -> {
            if (stored != null) message.setText(R.string.ac_restore_before_scan);
            else post.run();
        });
        else post.run();
    }

    /**
     * Maps the four known statuses to labels; any other value shows the unknown label.
     */
    private String state(String value) {
        switch (value) {
            case "checking": return getString(R.string.ac_checking);
            case "reviewing": return getString(R.string.ac_reviewing);
            case "completed": return getString(R.string.ac_completed);
            case "cancelled": return getString(R.string.ac_cancelled);
            default: return getString(R.string.ac_unknown);
        }
    }

    /**
     * Register and unregister are paired with start and stop, so scan events arrive only while the
     * screen is visible.
     */
    @Override protected void onStart() { super.onStart(); EventBus.getDefault().register(this); }
    @Override protected void onStop() { EventBus.getDefault().unregister(this); super.onStop(); }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScan(MessageEvent event) {
        // Takes only events with code 17 as scans, and only while this window has focus. The
        // payload is turned into a string and trimmed.
        if (hasWindowFocus() && event.getMsgCode() == 17) scan(String.valueOf(event.getEventObj()).trim());
    }
}
