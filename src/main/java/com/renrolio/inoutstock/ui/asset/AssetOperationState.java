package com.renrolio.inoutstock.ui.asset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Rules over the journaled pending operation ("core_pending"). The record keeps the stage last
 * sent, its phase ("sent" until the server answers, then "confirmed" or "rejected"), the stages
 * that may have taken effect on the server ("sentStages") and the last rejection ("error").
 */
final class AssetOperationState {
    private AssetOperationState() {
    }

    /** A null record, a missing member or JSON null give "". */
    static String text(JsonObject record, String key) {
        return record != null && record.has(key) && !record.get(key).isJsonNull()
                ? record.get(key).getAsString() : "";
    }

    /**
     * True when the outcome of the last request is known and nothing beyond a draft document can
     * have reached the server, so dropping the record loses no posted or submitted work.
     */
    static boolean canDiscard(JsonObject record) {
        return record != null && !"sent".equals(text(record, "phase")) && !submitted(record);
    }

    /** True for a submitted, not executed document whose last request has a known outcome. */
    static boolean canWithdraw(JsonObject record) {
        return record != null && AssetOnlineSession.number(record, "documentId") > 0
                && !"sent".equals(text(record, "phase"))
                && stages(record).contains(new JsonPrimitive("submit"))
                && !stages(record).contains(new JsonPrimitive("execute"));
    }

    /**
     * The body for a document action. Its operationKey is derived from the record's key and the
     * stage, so a retry of the same stage sends the same key. A withdraw body is also kept in the
     * record, where perform reads it.
     */
    static JsonObject command(JsonObject record, String stage, long version) {
        JsonObject body = new JsonObject();
        body.addProperty("operationKey", text(record, "operationKey") + ":" + stage);
        body.addProperty("action", stage);
        body.addProperty("version", version);
        if ("withdraw".equals(stage)) record.add("withdraw", body.deepCopy());
        return body;
    }

    /** Marks stage as sent with no answer yet; called before the request goes out. */
    static void sent(JsonObject record, String stage) {
        record.addProperty("stage", stage);
        record.addProperty("phase", "sent");
        record.remove("error");
        JsonArray stages = stages(record);
        if (!stages.contains(new JsonPrimitive(stage))) stages.add(stage);
        record.add("sentStages", stages);
    }

    /**
     * A rejected stage that creates the card, changes its category or creates the document leaves
     * nothing on the server, so its record is dropped. Rejections of later document stages keep
     * the record, because the document exists.
     */
    static boolean clearOnRejection(String kind, String stage) {
        return "register".equals(kind) && "register".equals(stage)
                || "category".equals(kind) && "category".equals(stage)
                || "action".equals(kind) && "create".equals(stage);
    }

    /** Records the rejection; the rejected stage did not take effect. */
    static void rejected(JsonObject record, String stage, String message) {
        record.addProperty("phase", "rejected");
        record.addProperty("error", message == null ? "" : message);
        JsonArray stages = stages(record);
        stages.remove(new JsonPrimitive(stage));
        record.add("sentStages", stages);
    }

    private static boolean submitted(JsonObject record) {
        for (JsonElement stage : stages(record)) {
            String value = stage.getAsString();
            if ("submit".equals(value) || "execute".equals(value) || "withdraw".equals(value)) return true;
        }
        return false;
    }

    private static JsonArray stages(JsonObject record) {
        return AssetOnlineSession.array(record, "sentStages");
    }
}
