package com.renrolio.inoutstock.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Manual scanner broadcast settings. When both the action and the data key are set, App listens
 * for that action only and reads the code from that extra; otherwise the built-in actions apply.
 * Call App.get().applyScannerConfig() after changing them.
 */
public final class ScannerPrefs {

    private static final String PREFS = "scanner_prefs";
    private static final String KEY_BROADCAST_ACTION = "broadcast_action";
    private static final String KEY_DATA_KEY = "data_key";

    private ScannerPrefs() {
    }

    public static boolean hasManualConfig(Context context) {
        return !getBroadcastAction(context).isEmpty() && !getDataKey(context).isEmpty();
    }

    /** Trimmed; "" when unset. */
    public static String getBroadcastAction(Context context) {
        return clean(prefs(context).getString(KEY_BROADCAST_ACTION, ""));
    }

    public static void setBroadcastAction(Context context, String action) {
        prefs(context).edit().putString(KEY_BROADCAST_ACTION, clean(action)).apply();
    }

    /** Trimmed; "" when unset. */
    public static String getDataKey(Context context) {
        return clean(prefs(context).getString(KEY_DATA_KEY, ""));
    }

    public static void setDataKey(Context context, String dataKey) {
        prefs(context).edit().putString(KEY_DATA_KEY, clean(dataKey)).apply();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
