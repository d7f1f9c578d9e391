/*
 * Turns newline-separated text into a JSON array of distinct, trimmed option strings, rejecting
 * the whole input on any bad line or when there are too many values.
 */
package com.renrolio.inoutstock.ui.asset;

import com.google.gson.JsonArray;

import java.util.LinkedHashSet;

final class AssetOnlineFieldRules {
    private AssetOnlineFieldRules() {
    }

    static JsonArray options(String text) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // The -1 limit keeps trailing empty parts, so text that ends in a newline is rejected as a
        // blank option.
        for (String part : text.split("\\r?\\n", -1)) {
            String value = part.trim();
            if (value.isEmpty() || value.length() > 100) {
                throw new IllegalArgumentException("Invalid field option");
            }
            values.add(value);
        }
        if (values.size() > 100) {
            throw new IllegalArgumentException("Too many field options");
        }
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }
}
