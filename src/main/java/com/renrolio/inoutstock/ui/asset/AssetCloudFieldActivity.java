/*
 * Shows the server's custom field definitions for an online asset session and lets users who hold
 * the "asset.settings" lookup permission add, edit and delete them. load() fetches that
 * permission, the fields and any journalled unfinished create on the session's background runner,
 * then render() draws rows from that state. edit() and delete() build JSON requests that all go
 * through mutate(). A create is written to the CloudAssetJournal under PENDING before it is sent
 * and cleared only after the server answers, so an interrupted create comes back as a
 * retry/discard prompt on the next load. The busy flag keeps load, mutate and discard from
 * overlapping, and current() closes the screen once the session has changed.
 */
package com.renrolio.inoutstock.ui.asset;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.UiIconUtils;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetJournal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Compact online list of custom fields; without the settings permission it is read-only. */
public final class AssetCloudFieldActivity extends AppCompatActivity {
    /**
     * Journal key for the single unfinished create request.
     */
    private static final String PENDING = "pending_asset_field_create";
    /**
     * Indexed by the server type code minus one: code 1 maps to TYPES[0] (text) and code 5 to
     * TYPES[4] (select).
     */
    private static final int[] TYPES = {R.string.custom_type_text, R.string.custom_type_number,
            R.string.custom_type_date, R.string.custom_type_boolean, R.string.custom_type_select};
    private AssetOnlineSession session;
    private CloudAssetJournal journal;
    private LinearLayout rows;
    private TextView status;
    private JsonArray fields = new JsonArray();
    /**
     * Non-null while a create is journalled or in flight; it drives the recovery buttons and
     * blocks starting another create.
     */
    private JsonObject pendingRequest;
    /**
     * Kept so onDestroy can dismiss an open editor.
     */
    private AlertDialog editor;
    private boolean manage;
    private boolean busy;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both checks must pass; otherwise session stays null, which onResume and onDestroy test
        // for.
        if (!SyncPrefs.isOnlineAssetSession(this) || !AssetUi.guard(this)) { finish(); return; }
        session = new AssetOnlineSession(this);
        journal = new CloudAssetJournal(this);
        LinearLayout body = AssetUi.screen(this, R.string.custom_fields_title);
        AssetUi.button(body, R.string.ac_refresh, this::load);
        status = AssetUi.text(body, "", false);
        rows = AssetUi.listBody(AssetUi.column(this));
        body.addView(rows);
        load();
    }

    private void load() {
        // current() may already have finished the activity when it returns false.
        if (busy || !current()) return; busy = true; status.setText(R.string.ac_loading);
        session.run(() -> {
            JsonObject lookups = session.api.get("lookups");
            JsonObject result = new JsonObject();
            result.addProperty("manage", AssetOnlineSession.has(lookups, "asset.settings"));
            result.add("fields", session.api.fields());
            result.add("pending", journal.read(PENDING));
            return result;
        }, result -> {
            busy = false;
            manage = result.get("manage").getAsBoolean();
            fields = result.getAsJsonArray("fields");
            // "pending" holds JSON null when nothing is journalled, so only an object counts as a
            // draft.
            pendingRequest = result.has("pending") && result.get("pending").isJsonObject()
                    ? result.getAsJsonObject("pending") : null;
            // Without manage permission, the status line explains that the list is read-only.
            status.setText(manage ? "" : getString(R.string.asset_online_readonly));
            invalidateOptionsMenu(); render();
        }, error -> { busy = false; fail(error); }, this::expired);
    }

    private void render() {
        rows.removeAllViews();
        if (pendingRequest != null) {
            AssetUi.text(rows, getString(R.string.ac_draft_recovery), false);
            if (manage) {
                // Retry resends the stored copy unchanged, including its original operationKey;
                // because its id is 0, it takes mutate's create path again.
                AssetUi.button(rows, R.string.ac_retry, () -> mutate("save", pendingRequest, null));
                AssetUi.button(rows, R.string.ac_discard_draft,
                        () -> new MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.ac_discard_draft).setMessage(R.string.ac_draft_recovery)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.ac_discard_draft, (d, w) -> discard()).show());
            }
        }
        if (fields.size() == 0) AssetUi.text(rows, getString(R.string.asset_empty), false);
        for (JsonElement element : fields) {
            JsonObject field = element.getAsJsonObject();
            int type = (int) AssetOnlineSession.number(field, "type");
            TextView row = AssetUi.listRow(rows, AssetOnlineSession.string(field, "label"),
                    getString(R.string.custom_key_value, AssetOnlineSession.string(field, "fieldKey"))
                            + "\n" + typeName(type) + " · " + getString(
                            AssetOnlineSession.number(field, "required") == 1
                                    ? R.string.custom_required : R.string.custom_optional),
                    manage ? () -> edit(field) : null);
            // Deletion is reached only by long press, and only for users who can manage fields.
            if (manage) AssetUi.listContainer(row).setOnLongClickListener(v -> { delete(field); return true; });
        }
    }

    private String typeName(int type) {
        // Out-of-range codes, e.g. 0 or 6, get the unknown label instead of indexing past TYPES.
        return getString(type >= 1 && type <= 5 ? TYPES[type - 1] : R.string.ac_unknown);
    }

    private void edit(JsonObject field) {
        if (!manage || busy || !current()) return;
        // Only one unfinished create is allowed: adding is refused while a draft is pending, but
        // existing fields can still be edited.
        if (field == null && pendingRequest != null) {
            Toast.makeText(this, R.string.ac_draft_recovery, Toast.LENGTH_LONG).show(); return;
        }
        // One key per opened dialog, sent only for creates, so repeated Save presses reuse it.
        final String operationKey = "asset-field-" + UUID.randomUUID();
        LinearLayout form = AssetUi.column(this);
        EditText label = AssetUi.field(form, R.string.custom_label,
                AssetOnlineSession.string(field, "label"));
        AssetUi.text(form, field == null ? getString(R.string.custom_key_pending)
                : getString(R.string.custom_key_value, AssetOnlineSession.string(field, "fieldKey")), false);
        AssetUi.text(form, getString(R.string.custom_type), false);
        List<String> types = new ArrayList<>(); for (int id : TYPES) types.add(getString(id));
        Spinner type = AssetOnlineMasters.spinner(form, types);
        // Clamps the stored code into spinner range, e.g. type 3 selects position 2, 0 selects 0
        // and 9 selects 4.
        type.setSelection(field == null ? 0 : Math.max(0, Math.min(4,
                (int) AssetOnlineSession.number(field, "type") - 1)));
        // The type can be chosen only when creating; for edits the stored type is sent back
        // unchanged.
        type.setEnabled(field == null);
        CheckBox required = new CheckBox(this);
        required.setText(R.string.custom_required);
        required.setMinHeight(AssetUi.dp(this, 48));
        required.setChecked(AssetOnlineSession.number(field, "required") == 1);
        form.addView(required);
        StringBuilder options = new StringBuilder();
        // optionsJson is a JSON array of strings and is edited one option per line; a value that
        // isn't such an array stops the editor from opening and reports an invalid response.
        String current = AssetOnlineSession.string(field, "optionsJson");
        try {
            if (!current.isEmpty()) {
                for (JsonElement optionValue : JsonParser.parseString(current).getAsJsonArray()) {
                    if (options.length() > 0) options.append('\n');
                    options.append(optionValue.getAsString());
                }
            }
        } catch (RuntimeException ignored) {
            fail(new IllegalArgumentException(getString(R.string.ac_invalid_response))); return;
        }
        EditText optionsInput = AssetUi.field(form, R.string.asset_online_field_options,
                options.toString());
        optionsInput.setSingleLine(false); optionsInput.setMinLines(3);
        // The options input is the last view added to the form, so this takes it and shows it only
        // when position 4 (select) is chosen.
        View selectPanel = form.getChildAt(form.getChildCount() - 1);
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectPanel.setVisibility(position == 4 ? View.VISIBLE : View.GONE);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(field == null ? R.string.custom_add : R.string.custom_edit)
                .setView(scroll).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.asset_save, null).create();
        editor = dialog;
        // Installed after showing, so validation errors keep the dialog open instead of letting it
        // auto-dismiss.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String title = AssetUi.value(label);
            // The trimmed-or-raw value from AssetUi.value must be 1 to 64 characters long.
            if (title.isEmpty() || title.length() > 64) {
                label.setError(getString(R.string.asset_online_length)); return;
            }
            JsonObject request = new JsonObject();
            // mutate treats an id of 0 as a create.
            request.addProperty("id", AssetOnlineSession.number(field, "id"));
            request.addProperty("target", 3);
            if (field == null) request.addProperty("operationKey", operationKey);
            request.addProperty("fieldKey", AssetOnlineSession.string(field, "fieldKey"));
            request.addProperty("label", title);
            // New fields use the spinner position plus one, e.g. position 4 becomes type 5
            // (select); existing fields keep their stored type.
            int typeValue = field == null ? type.getSelectedItemPosition() + 1
                    : (int) AssetOnlineSession.number(field, "type");
            request.addProperty("type", typeValue);
            request.addProperty("required", required.isChecked() ? 1 : 0);
            // Options are validated and sent only for select fields; a rejected list leaves the
            // dialog open with an error on the options input.
            if (typeValue == 5) {
                try {
                    request.addProperty("optionsJson",
                            AssetOnlineFieldRules.options(AssetUi.value(optionsInput)).toString());
                } catch (IllegalArgumentException invalid) {
                    optionsInput.setError(getString(R.string.asset_online_options_limit)); return;
                }
            }
            mutate("save", request, dialog);
        })); dialog.show();
    }

    private void delete(JsonObject field) {
        if (busy || !manage || !current()) return;
        new MaterialAlertDialogBuilder(this).setTitle(R.string.delete)
                .setMessage(getString(R.string.custom_delete_confirm,
                        AssetOnlineSession.string(field, "label")))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    // The delete endpoint takes an array of ids; here it always holds exactly one.
                    JsonObject request = new JsonObject(); JsonArray ids = new JsonArray();
                    ids.add(AssetOnlineSession.number(field, "id")); request.add("ids", ids);
                    mutate("delete", request, null);
                }).show();
    }

    /**
     * Sends a save or delete to "/pda/custom-fields/" plus the action and reloads the list on
     * success.
     */
    private void mutate(String action, JsonObject request, AlertDialog dialog) {
        if (busy || !current()) return; busy = true;
        // Locks the dialog so it can't be closed or resubmitted while the request runs.
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        }
        // A save is a create only when the id is 0; deletes never are.
        boolean create = action.equals("save") && AssetOnlineSession.number(request, "id") == 0;
        // The deep copy gives the journal and later retries a fixed snapshot that is unaffected by
        // changes to the caller's object.
        JsonObject requestCopy = request.deepCopy();
        // Set before sending, so the recovery state is in place even before load() reads the
        // journal again.
        if (create) pendingRequest = requestCopy;
        session.run(() -> {
            // Journal first, send second, clear last: if the request fails or the process dies
            // mid-way, the draft stays journalled for retry.
            if (create) journal.write(PENDING, requestCopy);
            JsonElement response = session.request("/pda/custom-fields/" + action, requestCopy);
            if (create) journal.write(PENDING, null);
            return response;
        }, response -> {
            busy = false;
            if (dialog != null) dialog.dismiss();
            Toast.makeText(this, R.string.ac_saved, Toast.LENGTH_SHORT).show(); load();
        }, error -> {
            busy = false;
            // A failed create closes the editor and reloads, so the journalled draft appears with
            // retry/discard; a failed edit or delete re-enables the dialog so the user can try
            // again.
            if (create) {
                if (dialog != null) dialog.dismiss();
                fail(error); load();
            } else {
                if (dialog != null) {
                    dialog.setCancelable(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                }
                fail(error);
            }
        }, this::expired);
    }

    /**
     * Clears the journalled draft on the background runner, then drops the in-memory copy and
     * reloads.
     */
    private void discard() {
        if (busy || !current()) return; busy = true;
        session.run(() -> { journal.write(PENDING, null); return true; }, ignored -> {
            busy = false; pendingRequest = null; load();
        }, error -> { busy = false; fail(error); }, this::expired);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The add action exists only for managers; load() calls invalidateOptionsMenu once manage
        // is known.
        if (manage) menu.add(0, R.id.asset_add_action, 0, R.string.asset_add)
                .setIcon(UiIconUtils.whiteIcon(this, R.drawable.ic_wms_add))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.asset_add_action) { edit(null); return true; }
        return super.onOptionsItemSelected(item);
    }
    private void fail(Exception error) {
        status.setText(error.getMessage());
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
    }
    /**
     * Any check against a missing or changed session ends the screen through expired().
     */
    private boolean current() {
        if (session != null && session.current()) return true; expired(); return false;
    }
    private void expired() {
        Toast.makeText(this, R.string.ac_session_changed, Toast.LENGTH_LONG).show(); finish();
    }
    /**
     * Re-checks the session when returning to the screen and closes it if the session has changed.
     */
    @Override protected void onResume() { super.onResume(); if (session != null) current(); }
    @Override protected void onDestroy() {
        // Dismisses any open editor before the window goes away, then releases the session.
        if (editor != null) editor.dismiss();
        if (session != null) session.close();
        super.onDestroy();
    }
}
