/*
 * Reads server-granted document actions, builds batch rows, and intersects per-asset operations
 * for a multi-asset selection. Action lists come only from the allowedActions array of the server
 * payload. documentActions filters that array through a fixed set of known mutations, while
 * commonKinds keeps any string entry. line relies on AssetWireContract.positiveLong for its
 * identity checks.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Cloud asset document actions and batch line rules. */
public final class AssetCloudContract {
    /**
     * Known document mutations; documentActions drops any other action string from the server.
     */
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
            "edit", "submit", "withdraw", "approve", "reject", "execute", "reverse", "cancel"));

    private AssetCloudContract() {}

    /** Returns only mutations explicitly provided by the server, preserving its ordering. */
    public static List<String> documentActions(JsonObject document) {
        List<String> actions = new ArrayList<>();
        // A null document, or a missing or non-array allowedActions, yields an empty list, so
        // callers offer no actions.
        if (document == null || !document.has("allowedActions")
                || !document.get("allowedActions").isJsonArray()) return actions;
        for (JsonElement element : document.getAsJsonArray("allowedActions")) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                String action = element.getAsString();
                // Non-string entries, unknown actions and repeats are skipped, so ["submit", 3,
                // "submit", "x", "edit"] gives [submit, edit].
                if (ACTIONS.contains(action) && !actions.contains(action)) actions.add(action);
            }
        }
        return actions;
    }

    /** Builds the batch row (asset id and version) for one asset. */
    public static JsonObject line(JsonObject asset) {
        // positiveLong already rejects a missing, fractional, zero or negative id or version.
        long id = AssetWireContract.positiveLong(asset, "id");
        long version = AssetWireContract.positiveLong(asset, "version");
        if (id <= 0 || version <= 0) throw new IllegalArgumentException("Invalid asset identity/version");
        JsonObject line = new JsonObject();
        line.addProperty("assetId", id);
        line.addProperty("version", version);
        return line;
    }

    /** Returns only operations the server allows for every selected asset. */
    public static List<String> commonKinds(JsonArray assets) {
        // null marks that no asset has been seen yet, which is distinct from an empty
        // intersection.
        LinkedHashSet<String> common = null;
        for (JsonElement element : assets) {
            JsonObject asset = element.getAsJsonObject();
            LinkedHashSet<String> current = new LinkedHashSet<>();
            if (asset.has("allowedActions") && asset.get("allowedActions").isJsonArray()) {
                for (JsonElement kind : asset.getAsJsonArray("allowedActions")) {
                    if (kind.isJsonPrimitive() && kind.getAsJsonPrimitive().isString()) {
                        current.add(kind.getAsString());
                    }
                }
            }
            // The first asset's list sets the order and later assets only remove entries, so [a,
            // b, c] followed by [c, a] gives [a, c]. An asset with no allowedActions empties the
            // result.
            if (common == null) common = new LinkedHashSet<>(current);
            else common.retainAll(current);
        }
        // An empty selection yields an empty list rather than every operation.
        return common == null ? Collections.emptyList() : new ArrayList<>(common);
    }
}
