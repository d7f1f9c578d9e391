/*
 * Builds, parses and filters saved maintenance form drafts, kept as JSON with schema 1, a scope
 * and a kind of "plan" or "complete". read re-parses the text and rejects it if it is oversized,
 * belongs to another scope, has an unknown kind, breaks the form bounds, or looks like a journaled
 * command (path, body or operationKey). Otherwise it returns a deep copy. restore applies read to
 * an in-memory draft and also drops it in three cases: a command is pending, the draft was
 * checkpointed as awaiting a result, or the session lacks the permission for that kind.
 */
package com.renrolio.inoutstock.ui.asset;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.OffsetDateTime;

final class AssetMaintenanceDraft {
    static final String STATE_KEY = "maintenance_form_draft";

    private AssetMaintenanceDraft() {
    }

    private static JsonObject base(String scope, String kind) {
        JsonObject draft = new JsonObject();
        draft.addProperty("schema", 1);
        draft.addProperty("scope", scope);
        draft.addProperty("kind", kind);
        return draft;
    }

    static JsonObject plan(String scope, JsonObject original, long assetId, String assetLabel,
                           String title, String instructions, String interval, String due,
                           boolean enabled) {
        JsonObject draft = base(scope, "plan");
        // read later requires the copied original plan to have a positive id and version and the
        // same assetId as the draft.
        if (original != null) draft.add("originalPlan", original.deepCopy());
        draft.addProperty("assetId", assetId);
        draft.addProperty("assetLabel", assetLabel);
        draft.addProperty("title", title);
        draft.addProperty("instructions", instructions);
        draft.addProperty("interval", interval);
        draft.addProperty("due", due);
        draft.addProperty("enabled", enabled);
        return draft;
    }

    static JsonObject completion(String scope, JsonObject row, String notes) {
        JsonObject draft = base(scope, "complete");
        // read later requires row.plan to have a positive id and version.
        draft.add("row", row.deepCopy());
        draft.addProperty("notes", notes);
        return draft;
    }

    static JsonObject read(String encoded, String expectedScope) {
        // Text longer than 65536 characters is refused without parsing.
        if (encoded == null || encoded.length() > 65536) return null;
        try {
            JsonObject value = JsonParser.parseString(encoded).getAsJsonObject();
            // An empty expected scope never matches, so a caller without a scope gets no draft.
            if (AssetMaintenanceContract.number(value, "schema") != 1
                    || expectedScope.isEmpty()
                    || !expectedScope.equals(AssetMaintenanceContract.text(value, "scope"))
                    || value.has("operationKey") || value.has("body") || value.has("path"))
                return null;
            String kind = AssetMaintenanceContract.text(value, "kind");
            if ("plan".equals(kind)) {
                // Title and instruction limits match AssetMaintenanceContract.plan. An assetId of
                // 0 passes and only negatives fail. Interval stays raw text of up to 10
                // characters.
                if (AssetMaintenanceContract.number(value, "assetId") < 0
                        || AssetMaintenanceContract.text(value, "title").length() > 128
                        || AssetMaintenanceContract.text(value, "instructions").length() > 2000
                        || AssetMaintenanceContract.text(value, "interval").length() > 10
                        || AssetMaintenanceContract.text(value, "assetLabel").length() > 4096
                        || !value.has("enabled") || !value.get("enabled").isJsonPrimitive()
                        || !value.get("enabled").getAsJsonPrimitive().isBoolean())
                    return null;
                // This only validates the value. A missing due reads as "" and throws, and the
                // catch then returns null.
                OffsetDateTime.parse(AssetMaintenanceContract.text(value, "due"));
                if (value.has("originalPlan")) {
                    JsonObject original = value.getAsJsonObject("originalPlan");
                    if (AssetMaintenanceContract.number(original, "id") < 1
                            || AssetMaintenanceContract.number(original, "version") < 1
                            || AssetMaintenanceContract.number(original, "assetId")
                            != AssetMaintenanceContract.number(value, "assetId"))
                        return null;
                }
            } else if ("complete".equals(kind)) {
                // A missing row makes this throw NullPointerException, which the catch below turns
                // into null.
                JsonObject plan = value.getAsJsonObject("row").getAsJsonObject("plan");
                if (AssetMaintenanceContract.number(plan, "id") < 1
                        || AssetMaintenanceContract.number(plan, "version") < 1
                        || AssetMaintenanceContract.text(value, "notes").length() > 2000)
                    return null;
            } else return null;
            return value.deepCopy();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static JsonObject restore(JsonObject draft, String scope, JsonObject pending,
                              JsonObject session) {
        if (draft == null || pending != null || !AssetMaintenanceContract.has(session, "asset.view"))
            return null;
        // Going through the text form runs the same checks on an in-memory draft as on saved text.
        JsonObject value = read(draft.toString(), scope);
        if (value == null || AssetMaintenanceContract.flag(value, "awaitingResult")) return null;
        // A plan draft needs the manage permission and a completion draft needs an execute
        // permission.
        boolean usable = "plan".equals(AssetMaintenanceContract.text(value, "kind"))
                ? AssetMaintenanceContract.manage(session)
                : AssetMaintenanceContract.execute(session);
        return usable ? value : null;
    }

    /**
     * Returns a copy. When sending, it marks awaitingResult, which makes restore discard the draft
     * so the form is not reopened for a command already sent.
     */
    static JsonObject checkpoint(JsonObject draft, boolean sending) {
        if (draft == null) return null;
        JsonObject next = draft.deepCopy();
        if (sending) next.addProperty("awaitingResult", true);
        return next;
    }
}
