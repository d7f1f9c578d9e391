/*
 * Decides whether a printer job may be sent and checks that a prepared job's labels cover exactly
 * the selected assets. It also builds the acknowledgement recorded when the printer SDK returns
 * without a receipt. canSend and validate only read job JSON, while unknownAck builds a fresh
 * object keyed by the caller's operation key.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/** Printer job state policy. */
public final class AssetPrintPolicy {
    private AssetPrintPolicy() {}

    /** A job may be sent only once: images ready, locally prepared, and never attempted or acknowledged. */
    public static boolean canSend(JsonObject ownerVerifiedJob, String localStatus) {
        // The attempted and ack members block sending by their mere presence, whatever their
        // values, and a missing imagesReady also blocks.
        return ownerVerifiedJob != null && ownerVerifiedJob.has("imagesReady")
                && ownerVerifiedJob.get("imagesReady").getAsBoolean()
                && "prepared".equals(localStatus)
                && !ownerVerifiedJob.has("attempted") && !ownerVerifiedJob.has("ack");
    }

    /** Marks a genuine SDK return as unconfirmed rather than forging a transport receipt. */
    public static JsonObject unknownAck(String operationKey) {
        JsonObject ack = new JsonObject();
        ack.addProperty("operationKey", operationKey);
        ack.addProperty("status", "unknown");
        ack.addProperty("message",
                "Printer SDK has no reliable image transport receipt; verify paper output before reprinting");
        return ack;
    }

    /** Checks that a prepared job's quantities and labels match exactly the selected assets. */
    public static void validate(JsonObject job, long[] selectedAssetIds) {
        if (!"prepared".equals(job.get("status").getAsString())) {
            throw new IllegalArgumentException("Print job is not prepared");
        }
        int copies = job.get("copies").getAsInt();
        JsonArray data = job.getAsJsonArray("data");
        // Copies must be 1 to 20, labels 1 to 100, and their product at most 500. So 20 copies of
        // 26 labels (520) are refused, while 5 copies of 100 labels pass.
        if (copies < 1 || copies > 20 || data.size() < 1 || data.size() > 100
                || copies * data.size() > 500) {
            throw new IllegalArgumentException("Invalid print quantity");
        }
        Set<Long> selected = new HashSet<>();
        Set<Long> seen = new HashSet<>();
        // Repeated selected ids collapse here, so only the set of ids is compared.
        for (long id : selectedAssetIds) selected.add(id);
        for (JsonElement element : data) {
            JsonObject label = element.getAsJsonObject();
            // Each label must name a new asset id and carry an IDASSET:-prefixed qrCode identical
            // to its barcode. A repeated assetId is rejected even when every other check passes.
            if (!seen.add(label.get("assetId").getAsLong())
                    || !label.get("qrCode").getAsString().startsWith("IDASSET:")
                    || !label.get("qrCode").equals(label.get("barcode"))) {
                throw new IllegalArgumentException("Invalid asset print mapping");
            }
        }
        // The labels must cover every selected asset and no other, in any order.
        if (!seen.equals(selected)) {
            throw new IllegalArgumentException("Print data does not match selected assets");
        }
    }
}
