/*
 * Holds the JSON rules that maintenance screens share. Tolerant field getters turn a missing
 * object, missing field or JSON null into "" or 0, so callers compare against bounds instead of
 * checking for null. Permission checks look for a code in a session's "permissions" array.
 * Builders turn form input into a command of path plus body with a fresh operationKey.
 * validateCommand is the check AssetMaintenanceCommands runs on stored commands before using them.
 */
package com.renrolio.inoutstock.ui.asset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.util.UUID;

final class AssetMaintenanceContract {
    static final int PAGE_SIZE = 30;

    private AssetMaintenanceContract() {
    }

    /**
     * A missing object, a missing field or a JSON null all give "". Other values go through Gson's
     * getAsString, which throws for objects and arrays.
     */
    static String text(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Empty text counts as 0, so an absent field fails every check of at least 1. Non-numeric text
     * throws NumberFormatException.
     */
    static long number(JsonObject object, String name) {
        String value = text(object, name);
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    static boolean flag(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull()
                && object.get(name).getAsBoolean();
    }

    /**
     * Throws instead of returning an empty array when "items" is not an array or "total" is
     * missing or negative.
     */
    static JsonArray items(JsonObject page) {
        if (page == null || !page.has("items") || !page.get("items").isJsonArray()
                || !page.has("total") || number(page, "total") < 0)
            throw new IllegalArgumentException("Invalid maintenance page");
        return page.getAsJsonArray("items");
    }

    static boolean has(JsonObject session, String permission) {
        if (session == null || !session.has("permissions")
                || !session.get("permissions").isJsonArray()) return false;
        for (JsonElement item : session.getAsJsonArray("permissions"))
            if (permission.equals(item.getAsString())) return true;
        return false;
    }

    static boolean manage(JsonObject session) {
        return has(session, "asset.master.manage");
    }

    static boolean execute(JsonObject session) {
        return has(session, "asset.execute") || has(session, "asset.repair_close.execute");
    }

    /**
     * A row without a plan object reads as not enabled, because flag accepts a null object.
     */
    static boolean canComplete(JsonObject row, JsonObject session) {
        String status = text(row, "assetStatus");
        return execute(session) && flag(row, "due")
                && flag(row.getAsJsonObject("plan"), "enabled")
                && ("in_stock".equals(status) || "in_use".equals(status));
    }

    /**
     * With no current plan, id and version are sent as 0. An update must keep the current assetId
     * and carry a version of at least 1. For example, current {"assetId":7,"version":3} with
     * assetId 8 throws.
     */
    static JsonObject plan(JsonObject current, long assetId, String rawTitle,
                           String rawInstructions, int intervalDays, String rawDueAt,
                           boolean enabled) {
        String title = rawTitle.trim();
        String instructions = rawInstructions.trim();
        // Text without an offset throws here before the range checks run. The due time is sent in
        // UTC: "2030-01-01T09:00+08:00" becomes "2030-01-01T01:00:00Z".
        OffsetDateTime dueAt = OffsetDateTime.parse(rawDueAt);
        if (assetId <= 0 || title.isEmpty() || title.length() > 128
                || instructions.length() > 2000 || intervalDays < 1 || intervalDays > 3650
                || dueAt.getYear() < 2000 || dueAt.getYear() > 9990)
            throw new IllegalArgumentException("Invalid maintenance plan");
        if (current != null && (number(current, "assetId") != assetId
                || number(current, "version") < 1))
            throw new IllegalArgumentException("Cannot change a plan asset or omit its version");
        JsonObject body = new JsonObject();
        body.addProperty("id", number(current, "id"));
        body.addProperty("version", number(current, "version"));
        body.addProperty("assetId", assetId);
        body.addProperty("title", title);
        body.addProperty("instructions", instructions);
        body.addProperty("intervalDays", intervalDays);
        body.addProperty("nextDueAt", dueAt.toInstant().toString());
        body.addProperty("enabled", enabled);
        return command("maintenance/plans", body);
    }

    /**
     * The plan id goes into the path, so id 12 gives "maintenance/plans/12/complete". The body
     * carries the version the user last saw.
     */
    static JsonObject complete(JsonObject plan, String rawNotes) {
        String notes = rawNotes.trim();
        if (number(plan, "id") < 1 || number(plan, "version") < 1
                || notes.isEmpty() || notes.length() > 2000)
            throw new IllegalArgumentException("Invalid maintenance completion");
        JsonObject body = new JsonObject();
        body.addProperty("version", number(plan, "version"));
        body.addProperty("notes", notes);
        return command("maintenance/plans/" + number(plan, "id") + "/complete", body);
    }

    /**
     * Each command gets a random "maintenance-" UUID. Because whole commands are compared, a retry
     * matches only when it reuses the stored command.
     */
    private static JsonObject command(String path, JsonObject body) {
        body.addProperty("operationKey", "maintenance-" + UUID.randomUUID());
        JsonObject command = new JsonObject();
        command.addProperty("path", path);
        command.add("body", body);
        return command;
    }

    /**
     * Accepts only the two path shapes that plan and complete produce, where the id is positive
     * with no leading zero. The body must be an object with a non-empty operationKey.
     */
    static void validateCommand(JsonObject command) {
        String path = text(command, "path");
        if (!(path.equals("maintenance/plans")
                || path.matches("maintenance/plans/[1-9][0-9]*/complete"))
                || !command.has("body") || !command.get("body").isJsonObject()
                || text(command.getAsJsonObject("body"), "operationKey").isEmpty())
            throw new IllegalArgumentException("Invalid maintenance journal; sending blocked");
    }

    /**
     * The long cast keeps page times 30 from overflowing int. For example, page 2 with total 61
     * gives 60 < 61, so another page exists.
     */
    static boolean next(int page, long total) {
        return page * (long) PAGE_SIZE < total;
    }
}
