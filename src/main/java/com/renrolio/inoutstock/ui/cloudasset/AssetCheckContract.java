/*
 * Turns inventory-scan observations, review requests and scan responses into checked wire shapes,
 * throwing IllegalArgumentException for shapes the contract forbids. observation parses and
 * normalizes a client observation, and review rewrites a request body in place. result and
 * confirmScan both read the server's answer to a scan through the same duplicate and
 * outsideSnapshot flags, and confirmScan is the stricter of the two.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Cloud asset inventory-scan wire contract. */
public final class AssetCheckContract {
    private AssetCheckContract() {}

    public static JsonObject observation(String json) {
        // A null or blank observation and a literal JSON null both become an empty object rather
        // than an error, while any other non-object value such as an array is rejected.
        if (json == null || json.trim().isEmpty()) return new JsonObject();
        JsonElement parsed = JsonParser.parseString(json);
        if (parsed.isJsonNull()) return new JsonObject();
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("Invalid check observation");
        }
        return AssetWireContract.normalize(parsed).getAsJsonObject();
    }

    public static void review(JsonObject body, Long lineId, Long findingId, String notes) {
        // Exactly one target is allowed: both ids set gives 2 and neither gives 0, and both are
        // rejected. The 1000-character limit is checked on the untrimmed notes.
        int targetCount = (lineId == null ? 0 : 1) + (findingId == null ? 0 : 1);
        if (targetCount != 1 || notes == null || notes.trim().isEmpty() || notes.length() > 1000) {
            throw new IllegalArgumentException("Review requires exactly one entry and a conclusion");
        }
        // Earlier target ids are removed first so that a reused body cannot carry both a lineId
        // and a findingId.
        body.remove("lineId");
        body.remove("findingId");
        body.addProperty("action", "review");
        body.addProperty("note", notes.trim());
        if (lineId != null) body.addProperty("lineId", lineId);
        else body.addProperty("findingId", findingId);
    }

    public static String result(JsonObject response) {
        // duplicate wins over outsideSnapshot, so a response with both flags true reads as
        // duplicate.
        if (response.has("duplicate") && response.get("duplicate").getAsBoolean()) return "duplicate";
        if (response.has("outsideSnapshot") && response.get("outsideSnapshot").getAsBoolean()) return "finding";
        return "recorded";
    }

    public static void confirmScan(JsonObject response) {
        AssetWireContract.require(response, "duplicate");
        // The duplicate member must be a JSON boolean, not merely present.
        if (!response.get("duplicate").isJsonPrimitive()
                || !response.getAsJsonPrimitive("duplicate").isBoolean()) {
            throw new IllegalArgumentException("Missing scan acknowledgement");
        }
        boolean outside = response.has("outsideSnapshot")
                && response.get("outsideSnapshot").getAsBoolean();
        // Outside-snapshot scans are confirmed by a finding and other scans by a line whose found
        // flag must be true; both need a positive id.
        JsonObject confirmed = response.getAsJsonObject(outside ? "finding" : "line");
        AssetWireContract.positiveLong(confirmed, "id");
        if (!outside && (!confirmed.has("found") || !confirmed.get("found").getAsBoolean())) {
            throw new IllegalArgumentException("Scan was not recorded");
        }
    }
}
