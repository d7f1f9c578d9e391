/*
 * Normalizes enterprise asset report responses so the UI receives whole, non-negative counts and
 * no nulls in the listed members. summary and groups first pass the response through
 * AssetWireContract.normalize, which builds new objects. They then fill defaults and rewrite
 * counts in place on that copy through the shared count helper. Required members must be present
 * even when null, or IllegalArgumentException is thrown.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Contract for enterprise asset report reads. */
public final class AssetReportContract {
    private AssetReportContract() {}

    /**
     * Requires the member, turns JSON null into 0, and rewrites any other value as an exact long.
     * For example, 3.0 becomes 3, while 2.5, -1, non-numeric strings and objects are rejected.
     */
    private static void count(JsonObject object, String name) {
        AssetWireContract.require(object, name);
        JsonElement value = object.get(name);
        if (value.isJsonNull()) {
            object.addProperty(name, 0L);
            return;
        }
        try {
            long count = value.getAsBigDecimal().longValueExact();
            if (count < 0) throw new IllegalArgumentException("Negative report count");
            object.addProperty(name, count);
        } catch (ArithmeticException | UnsupportedOperationException | NumberFormatException error) {
            throw new IllegalArgumentException("Invalid report count: " + name, error);
        }
    }

    public static JsonObject summary(JsonObject response) {
        JsonObject normalized = AssetWireContract.normalize(response).getAsJsonObject();
        // asOf and since are read as counts here too, so they must arrive as whole non-negative
        // numbers.
        for (String name : new String[]{"total", "stocked", "inUse", "uncategorized", "noLocation",
                "noPurchaseDate", "recentNew", "asOf", "since", "openChecks", "completedChecks"}) {
            count(normalized, name);
        }
        // A missing or null activities list becomes empty, but each listed activity must carry
        // action, operations and assets.
        if (!normalized.has("activities") || normalized.get("activities").isJsonNull()) {
            normalized.add("activities", new JsonArray());
        }
        for (JsonElement element : normalized.getAsJsonArray("activities")) {
            JsonObject activity = element.getAsJsonObject();
            AssetWireContract.require(activity, "action");
            if (activity.get("action").isJsonNull()) activity.addProperty("action", "");
            count(activity, "operations");
            count(activity, "assets");
        }
        // canCheck defaults to false when it is absent or null.
        if (!normalized.has("canCheck") || normalized.get("canCheck").isJsonNull()) {
            normalized.addProperty("canCheck", false);
        }
        return normalized;
    }

    public static JsonArray groups(JsonObject response) {
        JsonObject normalized = AssetWireContract.normalize(response).getAsJsonObject();
        AssetWireContract.require(normalized, "items");
        // A null items list yields an empty array, while a missing one is rejected by require
        // above.
        if (normalized.get("items").isJsonNull()) return new JsonArray();
        JsonArray items = normalized.getAsJsonArray("items");
        for (JsonElement element : items) {
            JsonObject group = element.getAsJsonObject();
            for (String name : new String[]{"key", "name"}) {
                // Group key and name default to empty strings when they are absent or null.
                if (!group.has(name) || group.get(name).isJsonNull()) group.addProperty(name, "");
            }
            for (String name : new String[]{"total", "stocked", "inUse"}) count(group, name);
        }
        // The returned array belongs to the normalized copy, so the caller's response is
        // unchanged.
        return items;
    }
}
