/*
 * Base activity for online-only asset screens: it loads lookups from the backend, then either
 * offers to recover a journaled pending command or calls the subclass's ready(). All network and
 * journal work goes through load, which runs one task at a time on a background thread, uses the
 * busy flag to refuse overlapping calls, and posts the outcome back to the UI thread. mutate
 * stores a command in the journal under a per-screen key before replay posts it. The entry is
 * cleared when the backend accepts or rejects the command, so any other failure leaves it pending
 * for recovery.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Shared online-only shell for asset screens. A pending command is kept in a journal until the
 * backend confirms or rejects it. */
public abstract class CloudAssetScreen extends AppCompatActivity {
    /**
     * Lets a task throw checked exceptions; load catches them and turns them into the failure
     * message and retry button.
     */
    protected interface Work<T> { T run() throws Exception; }
    protected AssetCloudApi api; protected JsonObject lookups; protected LinearLayout body; protected LinearLayout navigation;
    /**
     * busy is set by load before it dispatches and cleared on the UI thread before success runs.
     * Buttons, confirm dialogs and back all check it, so only one operation is in flight.
     */
    protected TextView message; protected boolean busy;
    /**
     * A single thread runs queued tasks strictly in order.
     */
    private View progress; private final ExecutorService worker = Executors.newSingleThreadExecutor();
    protected CloudAssetJournal journal;

    protected abstract int title(); protected abstract void ready();

    @Override protected void onCreate(Bundle state) {
        // Returning here skips view setup and api creation, which is why onResume checks api for
        // null.
        super.onCreate(state); if (!SyncPrefs.isOnlineAssetSession(this)) { finish(); return; }
        api = new AssetCloudApi(this); journal = new CloudAssetJournal(this); setContentView(R.layout.activity_cloud_asset);
        body = findViewById(R.id.ac_content); navigation = findViewById(R.id.ac_navigation);
        message = findViewById(R.id.ac_message); progress = findViewById(R.id.ac_progress);
        MaterialToolbar bar = findViewById(R.id.ac_toolbar); bar.setTitle(title());
        bar.setTitleTextColor(0xFFFFFFFF);
        bar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        bar.setNavigationIconTint(0xFFFFFFFF);
        bar.setNavigationContentDescription(R.string.ac_back); bar.setNavigationOnClickListener(v -> onBackPressed());
        // recoverOrReady only runs once lookups have loaded; on failure the user gets a retry
        // button instead.
        load(() -> api.get("lookups"), result -> { lookups = result; recoverOrReady(); });
    }

    /**
     * Each concrete subclass gets its own journal slot, keyed by its simple class name.
     */
    private String commandKey() { return "pending_" + getClass().getSimpleName(); }

    private void recoverOrReady() {
        load(() -> journal.read(commandKey()), pending -> {
            if (pending == null) ready();
            else { clear(); text(getString(R.string.ac_draft_recovery));
                // Retry posts the stored path and body exactly as journaled, then hands both the
                // command and the result to recovered.
                button(body, R.string.ac_retry, () -> replay(pending, result -> recovered(pending, result)));
                // Discarding only clears the journal entry after confirmation; nothing is sent to
                // the backend.
                button(body, R.string.ac_discard_draft, () -> confirm(R.string.ac_discard_draft,
                        () -> load(() -> { journal.write(commandKey(), null); return true; }, done -> ready()))); }
        });
    }
    /**
     * Override to react to the outcome of a recovered command; by default it just shows the normal
     * screen.
     */
    protected void recovered(JsonObject pending, JsonObject result) { ready(); }

    protected <T> void load(Work<T> work, Consumer<T> success) {
        // A call made while busy is silently dropped. Because busy is cleared before success runs,
        // a success callback can start the next load, as onCreate and mutate do.
        if (busy || isFinishing() || isDestroyed()) return; busy = true; progress.setVisibility(View.VISIBLE); message.setText(R.string.ac_loading);
        worker.execute(() -> { T value = null; Exception error = null;
            // The session is checked before the work runs, so a changed session fails without any
            // request being made.
            try { if (!api.isCurrent()) throw new IllegalStateException(getString(R.string.ac_session_changed)); value = work.run(); }
            catch (Exception ex) { error = ex; }
            // Once the activity is finishing or destroyed, the result is ignored.
            final T result = value; final Exception failed = error; runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; busy = false; progress.setVisibility(View.GONE);
                // If the session changed while the work ran, the result is thrown away and the
                // screen closes.
                if (!api.isCurrent()) { body.removeAllViews(); finish(); return; }
                if (failed == null) { message.setText(R.string.ac_online_notice);
                    // A RuntimeException in success, for example from reading a JSON field of the
                    // wrong type, is shown as an invalid response. Views the callback added before
                    // throwing stay on screen.
                    try { success.accept(result); } catch (RuntimeException contract) { message.setText(R.string.ac_invalid_response); Log.w("CloudAsset", "Response contract mismatch"); } }
                else { message.setText(getString(R.string.ac_not_confirmed, failed.getMessage()));
                    Log.w("CloudAsset", "Operation failed: " + failed.getClass().getSimpleName());
                    // The retry button is appended to body, so each further failure adds another
                    // button.
                    button(body, R.string.ac_retry, () -> load(work, success)); } });
        });
    }

    protected void mutate(String path, JsonObject request, Consumer<JsonObject> success) {
        // The request is deep-copied, so later edits to the caller's object can't change the
        // journaled command.
        JsonObject command = new JsonObject(); command.addProperty("path", path); command.add("body", request.deepCopy()); decorateCommand(command);
        // An identical pending command, compared by JSON equality, is rewritten and replayed. This
        // lets a resubmit after a network failure go through, while a different command is
        // refused.
        load(() -> { JsonObject existing = journal.read(commandKey());
            // A different pending command must be resolved first.
            if (existing != null && !existing.equals(command)) throw new IllegalStateException(getString(R.string.ac_draft_recovery));
            // replay is started from load's success callback, which is allowed because busy has
            // already been cleared.
            journal.write(commandKey(), command); return command; }, saved -> replay(saved, success));
    }

    private void replay(JsonObject command, Consumer<JsonObject> success) {
        load(() -> { try {
                // Only AssetCloudApi.Rejected clears the journal on failure; other exceptions such
                // as network errors leave the command for recoverOrReady.
                JsonObject result = api.post(command.get("path").getAsString(), command.getAsJsonObject("body"));
                // The regex must match the whole path: "checks/12/scan" matches but
                // "checks/12/scan/x" does not. An exception from confirmScan happens before the
                // journal is cleared, so the command stays pending.
                if (command.get("path").getAsString().matches("checks/[0-9]+/scan")) AssetCheckContract.confirmScan(result);
                journal.write(commandKey(), null); return result; }
            catch (AssetCloudApi.Rejected rejected) {
                // A rejected command is dropped from the journal so it does not block later drafts.
                journal.write(commandKey(), null); throw rejected;
            } }, success);
    }

    /** Hook for subclasses to add fields to a command before it is journaled. */
    protected void decorateCommand(JsonObject command) {}

    /**
     * Each call produces a new random operationKey.
     */
    protected JsonObject command() { JsonObject value = new JsonObject(); value.addProperty("operationKey", UUID.randomUUID().toString()); return value; }
    /**
     * Returns false when lookups is null or has no permissions array.
     */
    protected boolean has(String permission) { for (JsonElement e : array(lookups, "permissions")) if (permission.equals(e.getAsString())) return true; return false; }
    protected void clear() { body.removeAllViews(); message.setText(R.string.ac_online_notice); }
    /**
     * With a density of 2.75, dp(48) rounds 132.0 to 132 pixels.
     */
    protected int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    protected Button button(LinearLayout parent, int res, Runnable action) { return button(parent, getString(res), action); }
    /**
     * The button fills the parent's width (-1) and wraps its height (-2). Clicks are ignored while
     * an operation runs.
     */
    protected Button button(LinearLayout parent, String label, Runnable action) { MaterialButton button = new MaterialButton(this); button.setText(label); button.setAllCaps(false); button.setMinHeight(dp(48)); button.setOnClickListener(v -> { if (!busy) action.run(); }); parent.addView(button, new LinearLayout.LayoutParams(-1, -2)); return button; }
    protected TextView text(String value) { TextView text = new TextView(this); text.setText(value); text.setTextSize(16); text.setPadding(0, dp(10), 0, dp(10)); text.setTextIsSelectable(true); body.addView(text); return text; }
    /**
     * A label TextView is added above the field; the length filter caps input at max characters.
     */
    protected EditText field(int hint, int max) { text(getString(hint)); EditText field = new EditText(this); field.setHint(hint); field.setMinHeight(dp(48)); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); body.addView(field); return field; }
    /**
     * busy is checked when the button is tapped, not when the dialog opens.
     */
    protected void confirm(int title, Runnable action) { new AlertDialog.Builder(this).setTitle(title).setMessage(R.string.ac_confirm_body).setNegativeButton(R.string.ac_cancel, null).setPositiveButton(R.string.ac_confirm_button, (d,w) -> { if (!busy) action.run(); }).show(); }

    /**
     * id stays null until an item is picked or after Clear, and then put leaves the key out of the
     * target.
     */
    protected final class Selection { final String kind; final int label; Long id; final Button view;
        Selection(String kind, int label) { this.kind = kind; this.label = label; view = button(body, getString(R.string.ac_select, getString(label), getString(R.string.ac_none)), () -> choose(1, "")); }
        void put(JsonObject target, String key) { if (id != null) target.addProperty(key, id); }
        private void choose(int page, String search) { load(() -> {
                // Other kinds are paged and filtered by the server; departments and users come
                // from lookups and are filtered locally.
                if (!kind.equals("department") && !kind.equals("user")) return api.get("masters?kind=" + kind + "&page=" + page + "&keyword=" + AssetCloudApi.encode(search));
                JsonObject local = new JsonObject(); local.add("items", array(lookups, kind.equals("user") ? "users" : "departments")); return local; }, result -> {
            LinearLayout layout = new LinearLayout(CloudAssetScreen.this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(12),0,dp(12),0);
            EditText keyword = new EditText(CloudAssetScreen.this); keyword.setMinHeight(dp(48)); keyword.setText(search); keyword.setHint(R.string.ac_keyword); layout.addView(keyword);
            ScrollView scroll = new ScrollView(CloudAssetScreen.this); LinearLayout rows = new LinearLayout(CloudAssetScreen.this); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows);
            // Keep the result list bounded on short devices.
            AlertDialog dialog = new AlertDialog.Builder(CloudAssetScreen.this).setTitle(label).setView(layout).setNegativeButton(R.string.ac_cancel, null).setNeutralButton(R.string.ac_clear, (d,w) -> { id=null; view.setText(getString(R.string.ac_select, getString(label), getString(R.string.ac_none))); }).create();
            button(layout, R.string.ac_search, () -> { dialog.dismiss(); choose(1, keyword.getText().toString().trim()); });
            // The list is at most 240dp or a third of the screen height: on a 1920px screen at
            // density 3 that is min(720, 640), so 640px.
            layout.addView(scroll,new LinearLayout.LayoutParams(-1,Math.min(dp(240), getResources().getDisplayMetrics().heightPixels/3)));
            // Items whose enabled flag is false are skipped. An empty search matches every name,
            // since every string contains "".
            for (JsonElement value : array(result,"items")) { JsonObject item = value.getAsJsonObject(); if (item.has("enabled") && !yes(item,"enabled")) continue; String name = str(item, kind.equals("user") ? "username" : "name"); if (!name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)) && (kind.equals("user") || kind.equals("department"))) continue; button(rows, name + " " + str(item,"code"), () -> { id = item.get("id").getAsLong(); view.setText(getString(R.string.ac_select, getString(label), name)); dialog.dismiss(); }); }
            // Only server responses carry total, so the local lists never show paging buttons.
            if (result.has("total")) {
                if (page > 1) button(rows, R.string.ac_previous, () -> { dialog.dismiss(); choose(page - 1, search); });
                // Assumes 100 items per page: with a total of 250, page 2 shows Next because 200 <
                // 250, and page 3 does not because 300 is not less than 250.
                if (page * 100L < result.get("total").getAsLong())
                    button(rows, R.string.ac_next, () -> { dialog.dismiss(); choose(page + 1, search); });
            }
            dialog.show(); }); } }
    /**
     * Returns a new empty array when the key is missing or not an array, so callers can loop
     * without null checks.
     */
    protected static JsonArray array(JsonObject object, String key) { return object != null && object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray(); }
    /**
     * Returns an empty string for a missing or JSON-null value.
     */
    protected static String str(JsonObject object, String key) { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
    /**
     * Returns false when the key is missing or null.
     */
    protected static boolean yes(JsonObject object, String key) { return object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean(); }
    /**
     * If the session changed while the screen was in the background, the screen closes on return.
     */
    @Override protected void onResume() { super.onResume(); if (api != null && !api.isCurrent()) { body.removeAllViews(); finish(); } }
    @Override public void onBackPressed() { if (!busy) super.onBackPressed(); } // Back is ignored while an operation runs.
    /**
     * shutdown lets a running task finish, and load's UI callback then sees isDestroyed and does
     * nothing.
     */
    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
