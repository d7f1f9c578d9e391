/*
 * Keeps Bluetooth scale settings and the last and selected devices in one SharedPreferences file,
 * and turns a raw text line from a scale into a weight in kilograms. Settings pass through the
 * normalize methods on save and again in the Config constructor, so unknown strings collapse to
 * auto or kg. Config.parseWeight picks a regex by protocol and keeps the last match in the text.
 * Parsed.from turns the matched number into a double, and normalizeToKg scales it by the matched
 * unit or, when the match has none, by the configured raw unit.
 */
package com.renrolio.inoutstock.core.scale;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BluetoothScalePrefs {
    public static final String PROTOCOL_AUTO = "auto";
    public static final String PROTOCOL_NUMBER = "number";
    public static final String PROTOCOL_ST = "st";
    public static final String PROTOCOL_COMMA = "comma";
    public static final String PROTOCOL_REGEX = "regex";

    public static final String CONNECTION_AUTO = "auto";
    public static final String CONNECTION_CLASSIC = "classic";
    public static final String CONNECTION_BLE = "ble";

    public static final String UNIT_KG = "kg";
    public static final String UNIT_G = "g";
    public static final String UNIT_JIN = "jin";
    public static final String UNIT_LB = "lb";
    public static final String UNIT_TON = "ton";

    private static final String PREF = "bluetooth_scale_prefs";
    private static final String KEY_PROTOCOL = "protocol";
    private static final String KEY_CONNECTION_MODE = "connection_mode";
    private static final String KEY_LAST_CONNECTION_MODE = "last_connection_mode";
    private static final String KEY_RAW_UNIT = "raw_unit";
    private static final String KEY_CUSTOM_REGEX = "custom_regex";
    private static final String KEY_LAST_DEVICE_NAME = "last_device_name";
    private static final String KEY_LAST_DEVICE_ADDRESS = "last_device_address";
    private static final String KEY_SELECTED_DEVICE_NAME = "selected_device_name";
    private static final String KEY_SELECTED_DEVICE_ADDRESS = "selected_device_address";

    /**
     * Group 1 is a signed number whose decimal separator may be a dot, apostrophe or comma; group
     * 2 is an optional unit. For example, "12,5 kg" yields "12,5" and "kg".
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(
            "([+-]?\\d+(?:[\\.',]\\d+)?)\\s*(kg|g|lb|斤|公斤|千克|吨|t)?",
            Pattern.CASE_INSENSITIVE);
    /**
     * An optional status prefix, then any run of characters that are neither sign nor digit, then
     * the same number and unit groups; "ST,GS,+0001.25kg" yields "+0001.25" and "kg".
     */
    private static final Pattern ST_PATTERN = Pattern.compile(
            "(?:ST|US|GS|NT|稳定)?[^+\\-\\d]*([+-]?\\d+(?:[\\.',]\\d+)?)\\s*(kg|g|lb|斤|公斤|千克|吨|t)?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Only one group and only dot decimals, so a match from this pattern never carries a unit and
     * the weight is scaled by rawUnit. The trailing delimiter is consumed by each match.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(
            "(?:^|,|\\s)([+-]?\\d+(?:\\.\\d+)?)(?:,|\\s|$)");

    private BluetoothScalePrefs() {
    }

    /**
     * Raw stored strings are read with defaults and normalized by the Config constructor, so a
     * stored value that is not recognised loads as auto or kg.
     */
    public static Config load(Context context) {
        SharedPreferences sp = preferences(context);
        return new Config(
                sp.getString(KEY_PROTOCOL, PROTOCOL_AUTO),
                sp.getString(KEY_CONNECTION_MODE, CONNECTION_AUTO),
                sp.getString(KEY_RAW_UNIT, UNIT_KG),
                sp.getString(KEY_CUSTOM_REGEX, ""));
    }

    /**
     * apply() writes in the background; a load right after sees the new values through the same
     * SharedPreferences instance.
     */
    public static void save(Context context, Config config) {
        preferences(context).edit()
                .putString(KEY_PROTOCOL, normalizeProtocol(config.protocol))
                .putString(KEY_CONNECTION_MODE, normalizeConnectionMode(config.connectionMode))
                .putString(KEY_RAW_UNIT, normalizeUnit(config.rawUnit))
                .putString(KEY_CUSTOM_REGEX, config.customRegex)
                .apply();
    }

    /**
     * The mode is normalized, so anything but classic or ble is stored as auto. plan() does not
     * treat auto as a usable last mode.
     */
    public static void recordConnection(Context context, String name, String address, String mode) {
        preferences(context).edit()
                .putString(KEY_LAST_DEVICE_NAME, name)
                .putString(KEY_LAST_DEVICE_ADDRESS, address)
                .putString(KEY_LAST_CONNECTION_MODE, normalizeConnectionMode(mode))
                .apply();
    }

    public static void saveSelectedDevice(Context context, String name, String address) {
        preferences(context).edit()
                .putString(KEY_SELECTED_DEVICE_NAME, name)
                .putString(KEY_SELECTED_DEVICE_ADDRESS, address)
                .apply();
    }

    /**
     * Returns empty strings for name and address when nothing was saved.
     */
    public static SelectedDevice loadSelectedDevice(Context context) {
        SharedPreferences sp = preferences(context);
        return new SelectedDevice(
                sp.getString(KEY_SELECTED_DEVICE_NAME, ""),
                sp.getString(KEY_SELECTED_DEVICE_ADDRESS, ""));
    }

    public static ConnectionInfo loadLastConnection(Context context) {
        SharedPreferences sp = preferences(context);
        return new ConnectionInfo(
                sp.getString(KEY_LAST_DEVICE_NAME, ""),
                sp.getString(KEY_LAST_DEVICE_ADDRESS, ""),
                sp.getString(KEY_LAST_CONNECTION_MODE, CONNECTION_AUTO));
    }

    /**
     * Every accessor goes through the application context, so calls from any component read and
     * write the same private file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Matching is exact and case-sensitive: "ST", "" or null all become auto.
     */
    public static String normalizeProtocol(String value) {
        if (PROTOCOL_NUMBER.equals(value)
                || PROTOCOL_ST.equals(value)
                || PROTOCOL_COMMA.equals(value)
                || PROTOCOL_REGEX.equals(value)) {
            return value;
        }
        return PROTOCOL_AUTO;
    }

    /**
     * Null or any other string, including "auto", becomes auto.
     */
    public static String normalizeConnectionMode(String value) {
        if (CONNECTION_CLASSIC.equals(value) || CONNECTION_BLE.equals(value)) {
            return value;
        }
        return CONNECTION_AUTO;
    }

    /**
     * kg is not listed but is the default, so "kg", "KG" and null all end up as kg.
     */
    public static String normalizeUnit(String value) {
        if (UNIT_G.equals(value) || UNIT_JIN.equals(value)
                || UNIT_LB.equals(value) || UNIT_TON.equals(value)) {
            return value;
        }
        return UNIT_KG;
    }

    /**
     * Immutable parse settings whose fields are always normalized; customRegex is never null and
     * is trimmed.
     */
    public static final class Config {
        public final String protocol;
        public final String connectionMode;
        public final String rawUnit;
        public final String customRegex;

        /**
         * Builds a config with connection mode auto.
         */
        public Config(String protocol, String rawUnit, String customRegex) {
            this(protocol, CONNECTION_AUTO, rawUnit, customRegex);
        }

        public Config(String protocol, String connectionMode, String rawUnit, String customRegex) {
            this.protocol = normalizeProtocol(protocol);
            this.connectionMode = normalizeConnectionMode(connectionMode);
            this.rawUnit = normalizeUnit(rawUnit);
            this.customRegex = customRegex == null ? "" : customRegex.trim();
        }

        /**
         * Returns null for empty text, overload markers, no match or a number that cannot be
         * parsed; otherwise returns the weight in kilograms.
         */
        public Double parseWeight(String raw) {
            if (TextUtils.isEmpty(raw)) {
                return null;
            }
            String text = raw.trim();
            String lower = text.toLowerCase(Locale.US);
            // Any text that contains "ol" or "over" anywhere, in any case, is rejected before any
            // pattern runs.
            if (lower.contains("ol") || lower.contains("over")) {
                return null;
            }

            Parsed parsed;
            if (PROTOCOL_REGEX.equals(protocol)) {
                parsed = parseWithCustomRegex(text, customRegex);
            } else if (PROTOCOL_ST.equals(protocol)) {
                parsed = parseByPattern(text, ST_PATTERN);
            } else if (PROTOCOL_COMMA.equals(protocol)) {
                parsed = parseByPattern(text, COMMA_PATTERN);
            } else if (PROTOCOL_NUMBER.equals(protocol)) {
                parsed = parseByPattern(text, NUMBER_PATTERN);
            } else {
                parsed = parseByPattern(text, NUMBER_PATTERN);
                if (parsed == null) {
                    parsed = parseByPattern(text, ST_PATTERN);
                }
                if (parsed == null) {
                    parsed = parseByPattern(text, COMMA_PATTERN);
                }
            }

            if (parsed == null || parsed.value == null) {
                return null;
            }
            // The unit from the match wins over rawUnit. For example, "1500 g" gives 1500 / 1000 =
            // 1.5, and "3" with rawUnit jin gives 3 * 0.5 = 1.5.
            return normalizeToKg(parsed.value, firstNonEmpty(parsed.unit, rawUnit));
        }

        /**
         * Uses group 1 as the number and group 2 as the unit; a regex without groups uses the
         * whole match. An empty regex or any exception, including a PatternSyntaxException, falls
         * back to NUMBER_PATTERN. A valid regex that matches nothing returns null with no
         * fallback.
         */
        private static Parsed parseWithCustomRegex(String text, String regex) {
            if (TextUtils.isEmpty(regex)) {
                return parseByPattern(text, NUMBER_PATTERN);
            }
            try {
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(text);
                Parsed last = null;
                while (matcher.find()) {
                    // An optional group 1 that did not take part in a match is null, so
                    // Parsed.from returns null and replaces any earlier match.
                    String value = matcher.groupCount() >= 1 ? matcher.group(1) : matcher.group();
                    String unit = matcher.groupCount() >= 2 ? matcher.group(2) : "";
                    last = Parsed.from(value, unit);
                }
                return last;
            } catch (Exception e) {
                return parseByPattern(text, NUMBER_PATTERN);
            }
        }

        /**
         * Scans every match and keeps the last one, so in "1.20kg 1.25kg" the later reading 1.25
         * wins; returns null when nothing matches.
         */
        private static Parsed parseByPattern(String text, Pattern pattern) {
            Matcher matcher = pattern.matcher(text);
            Parsed last = null;
            while (matcher.find()) {
                String value = matcher.groupCount() >= 1 ? matcher.group(1) : matcher.group();
                String unit = matcher.groupCount() >= 2 ? matcher.group(2) : "";
                last = Parsed.from(value, unit);
            }
            return last;
        }

        /**
         * The unit is trimmed and lower-cased. Unknown units, "kg" and the empty string leave the
         * value unchanged.
         */
        private static double normalizeToKg(double value, String unit) {
            String normalized = unit == null ? "" : unit.trim().toLowerCase(Locale.US);
            if (UNIT_G.equals(normalized)) {
                return value / 1000d;
            }
            // Exact international pound factor: 2 lb gives 0.90718474 kg.
            if (UNIT_LB.equals(normalized) || "lbs".equals(normalized)) {
                return value * 0.45359237d;
            }
            // One jin is half a kilogram: 10 jin gives 5.0 kg.
            if (UNIT_JIN.equals(normalized) || "斤".equals(normalized)) {
                return value * 0.5d;
            }
            // "t" is matched by the built-in patterns, so "2t" gives 2000 kg.
            if (UNIT_TON.equals(normalized) || "吨".equals(normalized) || "t".equals(normalized)) {
                return value * 1000d;
            }
            return value;
        }

        /**
         * Chinese kilogram words are mapped to kg here. Other units are only trimmed; lower-casing
         * happens later in normalizeToKg.
         */
        private static String firstNonEmpty(String unit, String fallback) {
            if (!TextUtils.isEmpty(unit)) {
                String normalized = unit.trim();
                if ("千克".equals(normalized) || "公斤".equals(normalized)) return UNIT_KG;
                return normalized;
            }
            return fallback == null ? "" : fallback;
        }
    }

    /**
     * Built only by loadLastConnection; null strings become empty and the mode is normalized.
     */
    public static final class ConnectionInfo {
        public final String name;
        public final String address;
        public final String mode;

        private ConnectionInfo(String name, String address, String mode) {
            this.name = name == null ? "" : name;
            this.address = address == null ? "" : address;
            this.mode = normalizeConnectionMode(mode);
        }
    }

    /**
     * Built only by loadSelectedDevice; null strings become empty.
     */
    public static final class SelectedDevice {
        public final String name;
        public final String address;

        private SelectedDevice(String name, String address) {
            this.name = name == null ? "" : name;
            this.address = address == null ? "" : address;
        }
    }

    /**
     * One match result; unit is never null, and value is non-null whenever the object is built by
     * from().
     */
    private static final class Parsed {
        final Double value;
        final String unit;

        private Parsed(Double value, String unit) {
            this.value = value;
            this.unit = unit == null ? "" : unit;
        }

        /**
         * Comma and apostrophe become a dot before parsing, so "12,5" gives 12.5 and "1,234" gives
         * 1.234, not 1234. Empty input or a NumberFormatException returns null.
         */
        static Parsed from(String number, String unit) {
            try {
                if (TextUtils.isEmpty(number)) return null;
                String normalized = number.trim()
                        .replace(',', '.')
                        .replace('\'', '.');
                return new Parsed(Double.parseDouble(normalized), unit);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
