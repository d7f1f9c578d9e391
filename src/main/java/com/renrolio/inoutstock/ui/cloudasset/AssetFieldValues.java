/*
 * Checks values entered for dynamic asset-model fields against each field definition's required
 * flag, numeric type code and, for choice fields, its option list. parse turns stored field-value
 * JSON into an object, and valid judges one value against one field object. valid answers false
 * for malformed definitions instead of throwing.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Parsing and validation of dynamic asset-model field values. */
public final class AssetFieldValues {
    private AssetFieldValues() {}

    public static JsonObject parse(String json) {
        // Null or empty text reads as an empty object, while well-formed JSON that is not an
        // object is rejected.
        JsonElement element = JsonParser.parseString(json == null || json.isEmpty() ? "{}" : json);
        if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid asset field object");
        return element.getAsJsonObject();
    }

    public static boolean valid(JsonObject field, JsonElement value) {
        if (value == null || value.isJsonNull() || value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString() && value.getAsString().trim().isEmpty()) {
            // Null, JSON null and blank strings count as absent, and they pass unless required
            // equals 1.
            return !field.has("required") || field.get("required").getAsInt() != 1;
        }
        // Past this point arrays and objects are never valid, whatever the type.
        if (!value.isJsonPrimitive()) return false;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        try {
            switch (field.get("type").getAsInt()) {
                case 1: return primitive.isString();
                case 2: {
                    // Type 2 accepts a JSON number or a numeric string with an optional sign and
                    // decimal point, such as "-3", "4." or ".5". Exponent forms like "1e3" fail
                    // the pattern. The absolute value must not exceed the fixed bound compared
                    // below.
                    if (!(primitive.isNumber() || primitive.isString()) || !value.getAsString().trim()
                            .matches("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)")) return false;
                    return new BigDecimal(value.getAsString().trim()).abs()
                            .compareTo(new BigDecimal("79228162514264337593543950335")) <= 0;
                }
                case 3: {
                    // Type 3 needs a ten-character yyyy-MM-dd string. Strict parsing plus the
                    // round-trip comparison rejects impossible days, such as a thirty-first in a
                    // thirty-day month.
                    if (!primitive.isString() || value.getAsString().length() != 10) return false;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
                    format.setLenient(false);
                    return format.format(format.parse(value.getAsString()))
                            .equals(value.getAsString());
                }
                case 4: return primitive.isBoolean();
                case 5: {
                    if (!primitive.isString()) return false;
                    // Type 5 parses optionsJson on every call and needs an exact, case-sensitive
                    // match with one string option.
                    for (JsonElement option : JsonParser.parseString(field.get("optionsJson").getAsString())
                            .getAsJsonArray()) {
                        if (option.isJsonPrimitive() && option.getAsJsonPrimitive().isString()
                                && option.getAsString().equals(value.getAsString())) return true;
                    }
                    return false;
                }
                default: return false;
            }
        } catch (RuntimeException | ParseException e) {
            return false;
        }
    }
}
