/*
 * Runs the cloud asset label printing screen: it prepares a server print job for the selected
 * assets, renders one PNG per job item into private storage, previews them, sends them to the
 * printer and then reports an acknowledgement back to the server. A job is first created through
 * mutate("print-jobs") and validated. It is then journaled under the key "print_" + jobId, and
 * every later step reads and rewrites that same record, adding flags such as imagesReady, ack and
 * acked. The fields job, selected, template, previewIndex and serverStatus carry state between the
 * redraws that each step performs. History rows and recovered commands re-enter the same flow
 * partway through, based on the local record and the server status.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.print.CloudLabelTemplateRenderer;
import com.renrolio.inoutstock.data.model.LabelTemplate;
import com.renrolio.inoutstock.data.repo.LabelTemplateRepo;
import com.renrolio.inoutstock.sync.SyncMode;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.CloudLabelTemplateService;
import com.renrolio.printerlibrary.activity.BluetoothSelectorActivity;
import com.renrolio.printerlibrary.print.PrintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class CloudAssetPrintActivity extends CloudAssetScreen {
    /**
     * Intent extra key for a long[] of asset ids; when it is missing or empty, ready opens the
     * history list instead of the print form.
     */
    public static final String EXTRA_IDS = "asset_ids";

    /**
     * One-based page of the history list; the Next button assumes 30 rows per page.
     */
    private int historyPage = 1;
    private long[] selected;
    /**
     * A null value means the default asset template is used; in that case renderFiles fetches the
     * field list from api.fields().
     */
    private LabelTemplate template;
    /**
     * The server's prepared job object; the code reads jobId, copies and the data array of
     * per-asset items from it.
     */
    private JsonObject job;
    /**
     * Index into the job's data array, and also the index suffix of the image file being
     * previewed.
     */
    private int previewIndex;
    /**
     * The bitmap currently on screen; it is recycled when replaced and again in onDestroy.
     */
    private Bitmap preview;
    /**
     * Last known server status of the job; AssetPrintPolicy.canSend uses it to decide whether
     * sending is offered.
     */
    private String serverStatus = "";

    @Override
    protected int title() {
        return R.string.ac_print;
    }

    @Override
    protected void decorateCommand(JsonObject command) {
        // Only print-job commands with a chosen template carry the template JSON and code, so
        // recovered can rebuild the same template later.
        if ("print-jobs".equals(str(command, "path")) && template != null) {
            command.addProperty("templateJson", template.getRawTemplateJson());
            command.addProperty("templateCode", template.getTemplateCode());
        }
    }

    @Override
    protected void recovered(JsonObject command, JsonObject response) {
        // Rebuilds state from a stored print-jobs command and its response. Any other command just
        // restarts the normal screen.
        if (!"print-jobs".equals(str(command, "path"))) {
            ready();
            return;
        }
        JsonArray ids = command.getAsJsonObject("body").getAsJsonArray("assetIds");
        selected = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            selected[i] = ids.get(i).getAsLong();
        }
        // Reset first, so a command without templateJson means the default template rather than
        // whatever template was chosen before.
        template = null;
        if (command.has("templateJson")) {
            template = new LabelTemplate();
            template.setRawTemplateJson(str(command, "templateJson"));
            template.setTemplateCode(str(command, "templateCode"));
        }
        // Local snapshot so the journal record and the render use this command's template even if
        // the template field is reassigned before the callbacks run.
        LabelTemplate mutationTemplate = template;
        load(() -> {
            AssetPrintPolicy.validate(response, selected);
            JsonObject record = new JsonObject();
            record.add("job", response);
            if (mutationTemplate != null) {
                record.addProperty("templateJson", mutationTemplate.getRawTemplateJson());
                record.addProperty("templateCode", mutationTemplate.getTemplateCode());
            }
            // Journal key pattern used by every later step, e.g. job 42 is stored and read as
            // "print_42".
            journal.write("print_" + response.get("jobId").getAsLong(), record);
            return response;
        }, prepared -> {
            job = prepared;
            serverStatus = "prepared";
            previewIndex = 0;
            checkFieldsAndRender(mutationTemplate);
        });
    }

    @Override
    protected void ready() {
        selected = getIntent().getLongArrayExtra(EXTRA_IDS);
        // The permission check runs before the ids are used; without it, only the denial message
        // is shown.
        if (!has("asset.print")) {
            message.setText(R.string.permission_denied);
            return;
        }
        if (selected == null || selected.length == 0) {
            history();
        } else {
            settings();
        }
    }

    private void settings() {
        // job is cleared so that failedBeforeSend and cancelJob cannot act on an earlier job while
        // a new one is being set up.
        clear();
        job = null;
        text(getString(R.string.ac_selected_count, selected.length));
        text(getString(R.string.ac_print_safety));
        text(template == null ? getString(R.string.ac_default_asset_template) : template.getTemplateName());
        button(body, R.string.ac_default_asset_template, () -> {
            template = null;
            settings();
        });
        button(body, R.string.ac_cloud_templates, this::chooseTemplate);
        printerButton();
        EditText copy = field(R.string.ac_copies, 2);
        copy.setInputType(InputType.TYPE_CLASS_NUMBER);
        copy.setText("1");
        button(body, R.string.ac_prepare_preview, () -> {
            int value;
            try {
                value = Integer.parseInt(copy.getText().toString());
            } catch (NumberFormatException ignored) {
                value = 0;
            }
            // Limits are 1 to 20 copies, at most 100 assets and at most 500 labels in total: 25
            // assets × 20 copies = 500 passes, while 30 × 20 = 600 is rejected.
            if (value < 1 || value > 20 || selected.length > 100 || selected.length * value > 500) {
                message.setText(R.string.ac_print_quantity_invalid);
                return;
            }
            JsonObject request = command();
            JsonArray ids = new JsonArray();
            for (long id : selected) {
                ids.add(id);
            }
            request.add("assetIds", ids);
            request.addProperty("copies", value);
            // Only the template code goes to the server; the template JSON stays in the local
            // journal record.
            if (template != null) {
                request.addProperty("templateCode", template.getTemplateCode());
            }
            // Captured so the asynchronous callbacks use the template that was active when the
            // request was built.
            LabelTemplate selectedTemplate = template;
            mutate("print-jobs", request, prepared -> load(() -> {
                // The server response is checked against the requested asset ids before anything
                // is written locally.
                AssetPrintPolicy.validate(prepared, selected);
                JsonObject record = new JsonObject();
                // The journal record holds a deep copy, and the job field later points at the job
                // inside the returned record.
                record.add("job", prepared.deepCopy());
                if (selectedTemplate != null) {
                    record.addProperty("templateJson", selectedTemplate.getRawTemplateJson());
                    record.addProperty("templateCode", selectedTemplate.getTemplateCode());
                }
                journal.write("print_" + prepared.get("jobId").getAsLong(), record);
                return record;
            }, stored -> {
                job = stored.getAsJsonObject("job");
                serverStatus = "prepared";
                previewIndex = 0;
                checkFieldsAndRender(selectedTemplate);
            }));
        });
        button(body, R.string.ac_print_history, this::history);
    }

    private void chooseTemplate() {
        // Cloud templates can only be listed in online sync mode. Assigned templates come first,
        // then the user's own, and the dialog index matches this combined list.
        load(() -> {
            if (SyncPrefs.getMode(this) != SyncMode.ONLINE) {
                throw new IllegalStateException(getString(R.string.ac_cloud_requires_online));
            }
            List<LabelTemplateRepo.CloudTemplatePayload> items = new ArrayList<>();
            items.addAll(CloudLabelTemplateService.fetchAssigned(this));
            items.addAll(CloudLabelTemplateService.fetchMine(this));
            return items;
        }, items -> {
            String[] names = new String[items.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = items.get(i).templateName;
            }
            // Shows an empty-state message instead of opening a dialog with no choices.
            if (names.length == 0) {
                message.setText(R.string.ac_empty);
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.ac_cloud_templates)
                    .setItems(names, (dialog, which) -> load(() -> {
                        LabelTemplateRepo.CloudTemplatePayload payload =
                                CloudLabelTemplateService.ensureDownloaded(CloudAssetPrintActivity.this, items.get(which));
                        LabelTemplate local = new LabelTemplate();
                        local.setTemplateCode(payload.templateCode);
                        local.setTemplateName(payload.templateName);
                        local.setRawTemplateJson(payload.rawTemplateJson);
                        return local;
                    }, chosen -> {
                        template = chosen;
                        settings();
                    }))
                    .setNegativeButton(R.string.ac_cancel, null)
                    .show();
        });
    }

    private File image(long jobId, int index) {
        // Images are kept per journal scope under the app's files directory; job 42, item 3 maps
        // to cloud_asset_prints/<scope>/42_3.png.
        File directory = new File(getFilesDir(), "cloud_asset_prints/" + journal.scope);
        return new File(directory, jobId + "_" + index + ".png");
    }

    private void checkFieldsAndRender(LabelTemplate mutationTemplate) {
        // Collects the union of missing binding fields across all items, without duplicates, in
        // first-seen order.
        List<String> missing = new ArrayList<>();
        try {
            // With the default template the count is 0, so the mismatch test below can never fire,
            // because a non-empty list never has size 0.
            int fieldCount = mutationTemplate == null ? 0
                    : CloudLabelTemplateRenderer.bindingFields(mutationTemplate).size();
            for (JsonElement value : job.getAsJsonArray("data")) {
                List<String> itemMissing = CloudAssetLabelRenderer.missing(value.getAsJsonObject(), mutationTemplate);
                // An item that lacks every field the template binds means the template does not
                // fit the data. For example, a template binding 3 fields with an item missing all
                // 3 aborts, while an item missing 1 of them only adds that field to the warning.
                if (!itemMissing.isEmpty() && itemMissing.size() == fieldCount) {
                    throw new IllegalArgumentException(getString(R.string.ac_fields_mismatch));
                }
                for (String field : itemMissing) {
                    if (!missing.contains(field)) {
                        missing.add(field);
                    }
                }
            }
        } catch (Exception error) {
            // Any failure here, including a mismatch, shows its message and offers the failed or
            // cancel acknowledgement for the job.
            message.setText(error.getMessage());
            failedBeforeSend();
            return;
        }
        if (missing.isEmpty()) {
            renderFiles(mutationTemplate);
        } else {
            // Not cancelable, so the user must either cancel the job, which acknowledges it as
            // cancelled, or render anyway with the listed fields empty.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.ac_missing_fields)
                    .setMessage(TextUtils.join(", ", missing))
                    .setNegativeButton(R.string.ac_cancel, (dialog, which) -> cancelJob())
                    .setPositiveButton(R.string.ac_confirm_button, (dialog, which) -> renderFiles(mutationTemplate))
                    .setCancelable(false)
                    .show();
        }
    }

    private void renderFiles(LabelTemplate mutationTemplate) {
        clear();
        long jobId = job.get("jobId").getAsLong();
        JsonArray data = job.getAsJsonArray("data");
        load(() -> {
            // The default template needs the field definitions from the API; a custom template is
            // rendered with an empty field array.
            JsonArray fields = mutationTemplate == null ? api.fields() : new JsonArray();
            for (int i = 0; i < data.size(); i++) {
                // Checked before each item so that a session change mid-render stops writing
                // images for the old session.
                if (!api.isCurrent()) {
                    throw new java.io.IOException(getString(R.string.ac_session_changed));
                }
                Bitmap bitmap = CloudAssetLabelRenderer.render(
                        this, data.get(i).getAsJsonObject(), mutationTemplate, fields);
                File file = image(jobId, i);
                // The directory is created only when missing; the bitmap is recycled before the
                // failure is thrown so it is not leaked.
                if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                    bitmap.recycle();
                    throw new java.io.IOException("Cannot create private print cache");
                }
                // AtomicFile commits only on finishWrite. Clearing output afterwards keeps the
                // finally block from calling failWrite on a committed file, and any exception
                // before that discards the partial write.
                AtomicFile target = new AtomicFile(file);
                FileOutputStream output = null;
                try {
                    output = target.startWrite();
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        throw new java.io.IOException("Cannot persist print preview");
                    }
                    target.finishWrite(output);
                    output = null;
                } finally {
                    if (output != null) {
                        target.failWrite(output);
                    }
                    bitmap.recycle();
                }
            }
            JsonObject stored = journal.read("print_" + jobId);
            // Marks the images as complete so history can jump straight to the preview instead of
            // rendering again.
            stored.addProperty("imagesReady", true);
            journal.write("print_" + jobId, stored);
            return true;
        }, result -> showPreview());
        // These buttons sit on the cleared body while rendering runs; showPreview clears them once
        // it starts.
        button(body, R.string.ac_cancel_print, this::cancelJob);
        button(body, R.string.ac_failed_print_ack, () -> acknowledge("failed"));
    }

    private void showPreview() {
        clear();
        long jobId = job.get("jobId").getAsLong();
        load(() -> {
            JsonObject stored = journal.read("print_" + jobId);
            if (stored == null) {
                throw new java.io.IOException("Print journal is missing");
            }
            // Only the image for the current previewIndex is decoded; a missing file is reported
            // as a missing preview rather than producing an empty view.
            Bitmap decoded = BitmapFactory.decodeFile(image(jobId, previewIndex).getAbsolutePath());
            if (decoded == null) {
                throw new java.io.IOException(getString(R.string.ac_preview_missing));
            }
            return new Object[]{stored, decoded};
        }, loaded -> {
            JsonObject record = (JsonObject) loaded[0];
            // The previous preview is recycled before being replaced, so only one preview bitmap
            // is held at a time.
            if (preview != null && !preview.isRecycled()) {
                preview.recycle();
            }
            preview = (Bitmap) loaded[1];
            JsonArray data = job.getAsJsonArray("data");
            text(getString(R.string.ac_print_job, jobId,
                    job.get("copies").getAsInt() * data.size()));
            text(str(data.get(previewIndex).getAsJsonObject(), "assetNo"));
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setImageBitmap(preview);
            image.setContentDescription(getString(R.string.ac_prepare_preview));
            body.addView(image, new LinearLayout.LayoutParams(-1, -2));
            // Previous and Next appear only within the bounds of the data array.
            if (previewIndex > 0) {
                button(body, R.string.ac_previous, () -> {
                    previewIndex--;
                    showPreview();
                });
            }
            if (previewIndex + 1 < data.size()) {
                button(body, R.string.ac_next, () -> {
                    previewIndex++;
                    showPreview();
                });
            }
            printerButton();
            text(getString(R.string.ac_print_safety));
            // When the policy refuses sending, the user is told the job will never be resent and
            // can only sync its acknowledgement.
            if (AssetPrintPolicy.canSend(record, serverStatus)) {
                button(body, R.string.ac_confirm_print,
                        () -> confirm(R.string.ac_confirm_print, this::send));
            } else {
                text(getString(R.string.ac_never_resend));
                button(body, R.string.ac_sync_ack, () -> syncAck(jobId));
            }
            // Cancelling is only offered before any send attempt or acknowledgement exists in the
            // record.
            if (!record.has("attempted") && !record.has("ack")) {
                button(body, R.string.ac_cancel_print, this::cancelJob);
            }
            button(body, R.string.ac_print_history, this::history);
        });
    }

    private void printerButton() {
        button(body, R.string.ac_select_printer, () ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.ac_select_printer)
                        .setMessage(R.string.ac_printer_selection_help)
                        .setNegativeButton(R.string.ac_cancel, null)
                        .setPositiveButton(R.string.ac_select_printer, (dialog, which) ->
                                startActivity(new Intent(this, BluetoothSelectorActivity.class)))
                        .show());
        PrintManager manager = PrintManager.get();
        // Non-Bluetooth printers show the current-printer text; Bluetooth printers show connected
        // or disconnected based on the link flag.
        text(getString(!manager.isBlueToothPrinter ? R.string.ac_current_printer
                : manager.isLinkBTPrinter ? R.string.ac_printer_connected : R.string.ac_printer_disconnected));
    }

    private void send() {
        long jobId = job.get("jobId").getAsLong();
        load(() -> {
            PrintManager manager = PrintManager.get();
            // Sending is refused when a Bluetooth printer is configured but not linked.
            if (manager.isBlueToothPrinter && !manager.isLinkBTPrinter) {
                throw new java.io.IOException(getString(R.string.ac_printer_disconnected));
            }
            // Asks the server whether the job is still prepared before anything is claimed or
            // printed.
            verifyPrepared(jobId);
            // Every image must decode before the job is claimed, so a missing file fails the send
            // early.
            for (int i = 0; i < job.getAsJsonArray("data").size(); i++) {
                Bitmap copyCheck = BitmapFactory.decodeFile(image(jobId, i).getAbsolutePath());
                if (copyCheck == null) {
                    throw new java.io.IOException(getString(R.string.ac_preview_missing));
                }
                copyCheck.recycle();
            }
            String outcome = AssetPrintChannel.send(
                    () -> {
                        // A false result from journal.claim aborts with the never-resend error.
                        if (!journal.claim(jobId)) {
                            throw new java.io.IOException(getString(R.string.ac_never_resend));
                        }
                    },
                    cancelled -> {
                        // Prints item by item, repeating each item copies times: 2 items × 2
                        // copies prints item 0, item 0, item 1, item 1. The cancel flag and the
                        // session are checked before every label.
                        for (int index = 0; index < job.getAsJsonArray("data").size(); index++) {
                            for (int copy = 0; copy < job.get("copies").getAsInt(); copy++) {
                                if (cancelled.get()) {
                                    return;
                                }
                                if (!api.isCurrent()) {
                                    throw new java.io.IOException(getString(R.string.ac_session_changed));
                                }
                                // A fresh bitmap is decoded for each label and recycled after
                                // printImage, even when printing throws.
                                Bitmap bitmap = BitmapFactory.decodeFile(image(jobId, index).getAbsolutePath());
                                if (bitmap == null) {
                                    throw new java.io.IOException(getString(R.string.ac_preview_missing));
                                }
                                try {
                                    manager.printImage(bitmap, true, 0);
                                } finally {
                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }
                            }
                        }
                    },
                    30_000L);
            // Whatever the channel returns, the stored ack is the unknown acknowledgement with the
            // outcome text appended in parentheses.
            JsonObject record = journal.read("print_" + jobId);
            JsonObject unknown = AssetPrintPolicy.unknownAck(record.get("ackKey").getAsString());
            unknown.addProperty("message", unknown.get("message").getAsString() + " (" + outcome + ")");
            record.add("ack", unknown);
            journal.write("print_" + jobId, record);
            return true;
        }, result -> {
            clear();
            text(getString(R.string.ac_print_unknown));
            button(body, R.string.ac_sync_ack, () -> syncAck(jobId));
            button(body, R.string.ac_print_history, this::history);
            Toast.makeText(this, R.string.ac_print_unknown, Toast.LENGTH_LONG).show();
            // After the outcome is shown, the acknowledgement is synced right away; the Sync
            // button stays available to retry it.
            syncAck(jobId);
        });
    }

    private void failedBeforeSend() {
        // With no prepared job there is nothing to acknowledge, so no buttons are added.
        if (job == null) {
            return;
        }
        button(body, R.string.ac_failed_print_ack, () -> acknowledge("failed"));
        button(body, R.string.ac_cancel_print, this::cancelJob);
    }

    private void cancelJob() {
        if (job != null) {
            acknowledge("cancelled");
        }
    }

    private void acknowledge(String status) {
        // Refuses once a send was attempted. An ack that already exists is kept unchanged, so
        // repeated taps resend the same ack rather than creating a different one.
        long jobId = job.get("jobId").getAsLong();
        load(() -> {
            JsonObject record = journal.read("print_" + jobId);
            if (record == null || record.has("attempted")) {
                throw new java.io.IOException(getString(R.string.ac_never_resend));
            }
            if (!record.has("ack")) {
                // This local variable shadows the screen's body field inside the lambda.
                JsonObject body = command();
                body.addProperty("status", status);
                record.add("ack", body);
                journal.write("print_" + jobId, record);
            }
            return true;
        }, result -> syncAck(jobId));
    }

    private void syncAck(long jobId) {
        load(() -> {
            JsonObject record = journal.read("print_" + jobId);
            if (record == null) {
                throw new java.io.IOException(getString(R.string.ac_no_local_job));
            }
            // A record with an attempt but no ack gets the unknown acknowledgement; a record with
            // neither is treated as having no local job.
            if (!record.has("ack")) {
                if (!record.has("attempted")) {
                    throw new java.io.IOException(getString(R.string.ac_no_local_job));
                }
                record.add("ack", AssetPrintPolicy.unknownAck(record.get("ackKey").getAsString()));
                journal.write("print_" + jobId, record);
            }
            JsonObject response = api.post(
                    "print-jobs/" + jobId + "/ack", record.getAsJsonObject("ack"));
            // The server must echo the same job id and exactly the status that was sent, otherwise
            // the response is rejected and nothing is marked acked.
            if (AssetWireContract.positiveLong(response, "id") != jobId
                    || !record.getAsJsonObject("ack").get("status").equals(response.get("status"))) {
                throw new java.io.IOException(getString(R.string.ac_invalid_response));
            }
            record.addProperty("acked", true);
            JsonArray data = record.getAsJsonObject("job").getAsJsonArray("data");
            for (int index = 0; index < data.size(); index++) {
                // Deletes this job's preview images after a confirmed ack; a failed delete is only
                // logged.
                File file = image(jobId, index);
                if (file.exists() && !file.delete()) {
                    Log.w("CloudAssetPrint", "Could not clean private preview image");
                }
            }
            // Item data is reduced to asset ids, and the template JSON is dropped. The explicit
            // reprint in history only needs the assetId of each item.
            JsonArray references = new JsonArray();
            for (JsonElement value : data) {
                JsonObject reference = new JsonObject();
                reference.add("assetId", value.getAsJsonObject().get("assetId"));
                references.add(reference);
            }
            record.getAsJsonObject("job").add("data", references);
            record.remove("templateJson");
            journal.write("print_" + jobId, record);
            return response;
        }, result -> {
            serverStatus = str(result, "status");
            message.setText(R.string.ac_ack_saved);
            history();
        });
    }

    private void history() {
        clear();
        // A Prepare button returns to the form when assets are still selected.
        if (selected != null && selected.length > 0) {
            button(body, R.string.ac_prepare_preview, this::settings);
        }
        load(() -> api.get("print-jobs?page=" + historyPage), response -> {
            for (JsonElement value : array(response, "items")) {
                JsonObject row = value.getAsJsonObject();
                long jobId = row.get("id").getAsLong();
                text("#" + jobId + " · " + printStatus(str(row, "status")) + "\n"
                        + str(row, "createdAt") + "\n" + str(row, "message"));
                button(body, R.string.ac_print_job_actions, () -> load(
                        () -> journal.read("print_" + jobId), local -> {
                            clear();
                            serverStatus = str(row, "status");
                            // With no local record, the only possible action is cancelling a job
                            // the server still reports as prepared, done directly through the ack
                            // endpoint.
                            if (local == null) {
                                text(getString(R.string.ac_no_local_job));
                                if ("prepared".equals(serverStatus)) {
                                    button(body, R.string.ac_cancel_print, () -> {
                                        JsonObject cancel = command();
                                        cancel.addProperty("status", "cancelled");
                                        mutate("print-jobs/" + jobId + "/ack", cancel, x -> history());
                                    });
                                }
                            } else {
                                job = local.getAsJsonObject("job");
                                if ("prepared".equals(serverStatus)) {
                                    // Once sending was attempted or an ack was written, only
                                    // syncing is offered, never preparing or cancelling again.
                                    if (local.has("attempted") || local.has("ack")) {
                                        button(body, R.string.ac_sync_ack, () -> syncAck(jobId));
                                    } else {
                                        button(body, R.string.ac_prepare_preview, () -> {
                                            // Ready images go straight to the preview. Otherwise
                                            // they are rendered again from the stored template
                                            // JSON, or with the default template when none was
                                            // stored.
                                            if (yes(local, "imagesReady")) {
                                                previewIndex = 0;
                                                showPreview();
                                            } else {
                                                LabelTemplate historicalTemplate = local.has("templateJson") ? new LabelTemplate() : null;
                                                if (historicalTemplate != null) {
                                                    historicalTemplate.setRawTemplateJson(str(local, "templateJson"));
                                                }
                                                checkFieldsAndRender(historicalTemplate);
                                            }
                                        });
                                        button(body, R.string.ac_cancel_print, this::cancelJob);
                                    }
                                }
                                button(body, R.string.ac_explicit_reprint,
                                        () -> confirm(R.string.ac_explicit_reprint, () -> {
                                            // Rebuilds the selection from the job's asset ids and
                                            // resets to the default template, so the reprint
                                            // creates a new job through the form.
                                            JsonArray data = job.getAsJsonArray("data");
                                            selected = new long[data.size()];
                                            for (int i = 0; i < data.size(); i++) {
                                                selected[i] = data.get(i).getAsJsonObject()
                                                        .get("assetId").getAsLong();
                                            }
                                            template = null;
                                            settings();
                                        }));
                            }
                            button(body, R.string.ac_print_history, this::history);
                        }));
            }
            int total = response.get("total").getAsInt();
            text(getString(R.string.ac_page, historyPage, total));
            if (historyPage > 1) {
                button(body, R.string.ac_previous, () -> {
                    historyPage--;
                    history();
                });
            }
            // Next shows while rows remain: page 2 of a 61-job total gives 60 < 61. The long
            // literal keeps the product from overflowing an int.
            if (historyPage * 30L < total) {
                button(body, R.string.ac_next, () -> {
                    historyPage++;
                    history();
                });
            }
            button(body, R.string.ac_refresh, this::history);
        });
    }

    private String printStatus(String status) {
        int id;
        switch (status) {
            case "prepared": id = R.string.ac_prepared; break;
            case "sent": id = R.string.ac_sent; break;
            case "failed": id = R.string.ac_failed; break;
            case "cancelled": id = R.string.ac_cancelled; break;
            // Any unrecognised status is shown as the unknown print status.
            default: id = R.string.ac_print_unknown; break;
        }
        return getString(id);
    }

    private void verifyPrepared(long jobId) throws java.io.IOException {
        // Scans at most 100 pages, treating rows as ordered by descending id. Reaching a smaller
        // id means the job is absent. For job 50 with page 1 holding ids 80 to 51, the job is
        // found on page 2 and must still be prepared.
        for (int candidatePage = 1; candidatePage <= 100; candidatePage++) {
            JsonArray items = array(api.get("print-jobs?page=" + candidatePage), "items");
            for (JsonElement value : items) {
                JsonObject row = value.getAsJsonObject();
                long current = row.get("id").getAsLong();
                if (current == jobId) {
                    if (!"prepared".equals(str(row, "status"))) {
                        throw new java.io.IOException(getString(R.string.ac_never_resend));
                    }
                    return;
                }
                if (current < jobId) {
                    throw new java.io.IOException(getString(R.string.ac_no_local_job));
                }
            }
            // A page shorter than 30 rows is the last one, so the search stops there.
            if (items.size() < 30) {
                break;
            }
        }
        throw new java.io.IOException(getString(R.string.ac_no_local_job));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the last preview bitmap when the screen is destroyed.
        if (preview != null && !preview.isRecycled()) {
            preview.recycle();
        }
    }
}
