/*
 * Runs the online spreadsheet import and export screen against the cloud API. The constructor
 * builds either an export button or template and choose-file buttons; each launches a document
 * picker whose result the activity hands back to result() by request code (1 template, 2 import
 * file, 3 export, 4 error CSV). All network and file work goes through work(), which toggles busy
 * and button enablement around session.run. Import uploads the file for a preview, shows it in a
 * dialog, then commits; the commit payload is journaled before posting so resume() can restore it
 * and offer retry or discard.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.repo.AssetLedgerFilter;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetJournal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

/** Online asset import and export through the cloud API, with a journaled pending commit. */
final class AssetExcelOnline implements AutoCloseable {
    /**
     * Single journal slot shared by resume(), commit() and the discard action, so at most one
     * pending commit is tracked for this screen.
     */
    private static final String JOURNAL_KEY = "pending_AssetExcelActivity";
    private final AppCompatActivity activity;
    private final AssetOnlineSession session;
    private final CloudAssetJournal journal;
    private final LinearLayout body;
    private final TextView status;
    private final LinearLayout actions;
    private final String mode;
    private final String query;
    /**
     * Last server preview response; request 4 and commit() read from it, and a new preview
     * replaces it.
     */
    private JsonObject preview;
    /**
     * Commit payload not yet confirmed by the server; while non-null, enabled() leaves only the
     * retry and discard buttons usable.
     */
    private JsonObject pending;
    /**
     * True while a work() task is running; it is set only through enabled().
     */
    private boolean busy;
    /**
     * Set after the first successful journal read, so recovery runs once per instance and a failed
     * read is retried on the next resume.
     */
    private boolean recovered;
    private View retry;
    private View discard;

    /**
     * The "receipt" intent extra selects receipt mode, otherwise opening mode; the same mode is
     * sent with the template request, the preview and the commit.
     */
    AssetExcelOnline(AppCompatActivity activity, LinearLayout body, boolean exporting) {
        this.activity = activity;
        this.body = body;
        session = new AssetOnlineSession(activity);
        journal = new CloudAssetJournal(activity);
        // Computed once from the launching intent and reused for every export page request.
        query = filter(activity.getIntent());
        mode = activity.getIntent().getBooleanExtra(
                "receipt", false) ? "receipt" : "opening";
        if (!exporting) {
            AssetUi.text(body, activity.getString(mode.equals("receipt")
                    ? R.string.asset_mobile_receipt_rules
                    : R.string.asset_mobile_opening_rules), false);
        }
        status = AssetUi.text(body, "", false);
        actions = AssetUi.column(activity);
        body.addView(actions);
        if (exporting) {
            AssetUi.button(actions, R.string.asset_excel_export,
                    () -> document(3, "text/csv", "assets.csv"));
        } else {
            AssetUi.button(actions, R.string.asset_excel_template, () ->
                    document(1,
                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                            "assets-template.xlsx"));
            AssetUi.button(actions, R.string.asset_excel_choose, () ->
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .setType("*/*")
                                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                            "text/csv", "text/comma-separated-values",
                                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"})
                                    .addCategory(Intent.CATEGORY_OPENABLE),
                            2));
        }
    }

    /**
     * Builds the export query string from intent extras. Category is added only when positive,
     * while the three id extras are added whenever present, so an explicit 0 is still sent.
     * Example: categoryId 7, departmentId 3 and overdue true yield
     * "...&until=0&categoryId=7&departmentId=3&overdue=true" when no report range is given.
     */
    static String filter(Intent intent) {
        AssetLedgerFilter filter = new AssetLedgerFilter(
                intent.getStringExtra("report_dimension"),
                intent.getStringExtra("report_value"),
                intent.getLongExtra("report_since", 0L),
                intent.getLongExtra("report_until", 0L));
        String value = "keyword=" + AssetCloudApi.encode(
                intent.getStringExtra("keyword"))
                + "&dimension=" + AssetCloudApi.encode(filter.dimension)
                + "&value=" + AssetCloudApi.encode(filter.value)
                + "&since=" + filter.since + "&until=" + filter.until;
        String status = intent.getStringExtra("status");
        if (status != null) {
            value += "&status=" + AssetCloudApi.encode(status);
        }
        long category = intent.getLongExtra("category", 0L);
        if (category > 0) value += "&categoryId=" + category;
        for (String name : new String[]{"departmentId", "employeeId", "placeId"}) {
            if (intent.hasExtra(name)) {
                value += "&" + name + "=" + intent.getLongExtra(name, 0L);
            }
        }
        return intent.getBooleanExtra("overdue", false)
                ? value + "&overdue=true" : value;
    }

    /**
     * Clicks are ignored while busy; the chosen location comes back through the activity to
     * result() with the same request code.
     */
    private void document(int request, String type, String name) {
        if (!busy) activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType(type).addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, name), request);
    }

    private void enabled(boolean value) {
        busy = !value;
        for (int i = 0; i < actions.getChildCount(); i++) {
            View child = actions.getChildAt(i);
            // A child is enabled only when not busy and either no commit is pending or the child
            // is the retry or discard button.
            child.setEnabled(value && (pending == null || child == retry || child == discard));
        }
    }

    void resume() {
        // A session that is no longer current closes the screen before any recovery is attempted.
        if (!session.current()) { activity.finish(); return; }
        // The journal is read through work() so recovery shares the busy guard and error display
        // of other tasks.
        if (!recovered) work(() -> journal.read(JOURNAL_KEY), value -> {
            recovered = true;
            if (value != null) {
                pending = value;
                status.setText(R.string.ac_draft_recovery);
                ensureRetry();
                enabled(true);
            }
        });
    }

    private <T> void work(AssetOnlineSession.Work<T> task, Consumer<T> done) {
        // A call made while another task runs is dropped, not queued, so callers must not rely on
        // their done callback firing.
        if (busy) return;
        enabled(false);
        status.setText(R.string.asset_excel_working);
        // Both the success and the error path re-enable the buttons before reporting, so a failure
        // leaves the screen usable.
        session.run(task, value -> {
                    enabled(true);
                    done.accept(value);
                },
                error -> {
                    enabled(true);
                    status.setText(activity.getString(
                            R.string.asset_excel_failed, error.getMessage()));
                }, activity::finish);
    }

    void result(int request, Uri uri) {
        if (request == 1) {
            work(() -> {
                // The server returns the template as Base64 in "content"; it is decoded and
                // written to the picked file.
                write(uri, Base64.decode(AssetOnlineSession.string(session.api.get(
                        "mobile/import-template?mode=" + mode), "content"), Base64.DEFAULT));
                return true;
            }, value -> status.setText(R.string.asset_excel_template_saved));
        } else if (request == 3) {
            work(() -> export(uri), value -> status.setText(activity.getString(
                    R.string.asset_excel_exported, value)));
        } else if (request == 4 && preview != null) {
            work(() -> {
                write(uri, AssetOnlineSession.string(preview, "errorsCsv")
                        .getBytes(StandardCharsets.UTF_8));
                return true;
            }, value -> status.setText(R.string.asset_excel_template_saved));
        } else if (request == 2) {
            work(() -> {
                String name = "";
                try (Cursor cursor = activity.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    // The display name is optional; if the provider returns no row, an empty name
                    // is sent.
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException(
                            activity.getString(R.string.asset_excel_file_error));
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Re-checked between chunks so a read of a large file stops once the
                        // session is no longer current.
                        session.requireCurrent();
                        // The limit is checked before each chunk is appended. Example: with
                        // 5,240,000 bytes held and 8,192 more read, the total exceeds 5,242,880
                        // and the import fails without keeping the chunk.
                        if (bytes.size() + read > 5 * 1024 * 1024) {
                            throw new IOException(activity.getString(
                                    R.string.asset_mobile_file_limit));
                        }
                        bytes.write(buffer, 0, read);
                    }
                }
                JsonObject body = new JsonObject();
                body.addProperty("mode", mode);
                body.addProperty("name", name);
                // NO_WRAP keeps the Base64 content on one line inside the JSON string.
                body.addProperty("content", Base64.encodeToString(
                        bytes.toByteArray(), Base64.NO_WRAP));
                return session.api.post("mobile/import-preview", body);
            }, value -> {
                preview = value;
                // A fresh preview drops any earlier pending payload, so the next commit builds a
                // new one with a new operation key.
                pending = null;
                showPreview();
            });
        }
    }

    private void showPreview() {
        status.setText(activity.getString(R.string.asset_mobile_preview,
                AssetOnlineSession.number(preview, "total"),
                AssetOnlineSession.number(preview, "valid"),
                AssetOnlineSession.number(preview, "invalid")));
        LinearLayout errors = AssetUi.column(activity);
        // Only rows with errors count. The check happens before the increment, so at most 50 rows
        // are listed and the 51st errored row ends the loop.
        int shown = 0;
        for (JsonElement item : AssetOnlineSession.array(preview, "rows")) {
            JsonObject row = item.getAsJsonObject();
            JsonArray issues = AssetOnlineSession.array(row, "errors");
            if (issues.size() == 0) continue;
            if (shown++ >= 50) break;
            StringBuilder message = new StringBuilder();
            for (JsonElement issue : issues) message.append(issue.getAsString()).append('\n');
            AssetUi.text(errors, "#" + AssetOnlineSession.number(row, "rowNumber")
                    + "\n" + message, false);
        }
        AssetUi.button(errors, R.string.asset_mobile_error_export, () ->
                document(4, "text/csv", "asset-import-errors.csv"));
        // The dialog is created before the import button so the button's action can dismiss it.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.asset_excel_import).setMessage(status.getText())
                .setNegativeButton(android.R.string.cancel, null).create();
        // Import is offered only when every row is valid and there is at least one row.
        if (AssetOnlineSession.number(preview, "invalid") == 0
                && AssetOnlineSession.number(preview, "total") > 0) {
            AssetUi.button(errors, R.string.asset_excel_import, () -> {
                dialog.dismiss();
                commit();
            });
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(errors);
        dialog.setView(scroll);
        dialog.show();
    }

    private void commit() {
        // The payload is built only once; retries reuse it, so the same operationKey and token are
        // resent for the same import.
        if (pending == null) {
            pending = new JsonObject();
            pending.addProperty("mode", mode);
            pending.addProperty("token", AssetOnlineSession.string(preview, "token"));
            pending.addProperty("operationKey", UUID.randomUUID().toString());
        }
        work(() -> {
            JsonObject current = journal.read(JOURNAL_KEY);
            // A different journaled payload means another commit is still unresolved, so this one
            // is refused rather than overwriting it.
            if (current != null && !current.equals(pending)) {
                throw new IOException(activity.getString(R.string.ac_draft_recovery));
            }
            // Journaling before the request means an interrupted post leaves a record that
            // resume() restores for retry.
            journal.write(JOURNAL_KEY, pending);
            try {
                JsonObject response = session.api.post("mobile/import-commit", pending);
                journal.write(JOURNAL_KEY, null);
                return response;
            } catch (AssetCloudApi.Rejected error) {
                // A rejection from the server clears the journal, so the payload is not offered
                // again; other failures keep it for retry.
                journal.write(JOURNAL_KEY, null);
                throw error;
            }
        }, value -> {
            pending = null;
            preview = null;
            // Clearing pending first lets enabled(true) re-enable the template, choose and export
            // buttons.
            enabled(true);
            status.setText(activity.getString(R.string.asset_excel_imported,
                    AssetOnlineSession.number(value, "imported")));
        });
        // Runs right after starting the task so retry and discard exist while the request is in
        // flight; enabled(!busy) keeps them disabled until it finishes.
        ensureRetry();
    }

    private void ensureRetry() {
        // Buttons are created once and kept; later calls only refresh enablement.
        if (retry == null) {
            retry = AssetUi.button(actions, R.string.ac_retry, () -> {
                if (pending != null) commit();
            });
            discard = AssetUi.button(actions, R.string.ac_discard_draft, () ->
                    new MaterialAlertDialogBuilder(activity)
                            .setMessage(R.string.ac_discard_draft)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.ac_confirm_button, (dialog, which) ->
                                    work(() -> {
                                        // Discarding clears only the journal record, after the
                                        // user confirms; the server is not contacted.
                                        journal.write(JOURNAL_KEY, null);
                                        return true;
                                    }, value -> {
                                        pending = null;
                                        enabled(true);
                                        status.setText("");
                                    })).show());
        }
        enabled(!busy);
    }

    private long export(Uri uri) throws Exception {
        File temporary = File.createTempFile("asset-export-", ".csv", activity.getCacheDir());
        try {
            // after is the paging cursor; a ceiling of -1 means unknown until the first page fixes
            // it, and every later page must report the same ceiling.
            long after = 0, ceiling = -1, total = 0;
            try (OutputStream temp = new FileOutputStream(temporary)) {
                boolean more;
                do {
                    session.requireCurrent();
                    JsonObject page = session.api.get("mobile/export?" + query
                            + "&after=" + after
                            + (ceiling < 0 ? "" : "&ceiling=" + ceiling));
                    long next = AssetOnlineSession.number(page, "next");
                    long count = AssetOnlineSession.number(page, "count");
                    // Rejects a changed ceiling, a cursor moving backwards, or a count outside 0
                    // to 200.
                    if ((ceiling >= 0
                            && ceiling != AssetOnlineSession.number(page, "ceiling"))
                            || next < after || count < 0 || count > 200) {
                        throw new IOException(activity.getString(R.string.ac_invalid_response));
                    }
                    more = AssetOnlineSession.flag(page, "hasMore", false);
                    // When more pages follow, the cursor must strictly advance. Example: after
                    // 200, a page with next 200 and hasMore true fails instead of looping forever.
                    if (more && next <= after) {
                        throw new IOException(activity.getString(R.string.ac_invalid_response));
                    }
                    after = next;
                    ceiling = AssetOnlineSession.number(page, "ceiling");
                    // The sum of page counts is returned and shown as the number of exported
                    // assets.
                    total += count;
                    // All pages go to a cache file first, so the destination, opened with
                    // truncation, is touched only after every page arrived and passed validation.
                    temp.write(Base64.decode(AssetOnlineSession.string(page, "content"),
                            Base64.DEFAULT));
                } while (more);
            }
            session.requireCurrent();
            try (FileInputStream input = new FileInputStream(temporary);
                    OutputStream output = activity.getContentResolver()
                            .openOutputStream(uri, "wt")) {
                if (output == null) throw new IOException(
                        activity.getString(R.string.asset_excel_file_error));
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    session.requireCurrent();
                    output.write(buffer, 0, read);
                }
            }
            return total;
        } finally {
            // The temporary file is removed on success and on failure; a failed delete is only
            // logged.
            if (!temporary.delete()) Log.w("AssetExcel",
                    "Temporary export cleanup failed");
        }
    }

    private void write(Uri uri, byte[] bytes) throws Exception {
        // Checked before opening, because "wt" truncates the destination, and again after writing
        // so a session that changed mid-write still reports failure.
        session.requireCurrent();
        try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) throw new IOException(
                    activity.getString(R.string.asset_excel_file_error));
            output.write(bytes);
            session.requireCurrent();
        }
    }

    /**
     * Closing the screen closes its session, which later requireCurrent checks depend on.
     */
    @Override public void close() { session.close(); }
    boolean busy() { return busy; }
}
