/*
 * Stores the whole PrintSettings as one JSON string under a single key in a private
 * SharedPreferences file. load returns fresh defaults when nothing is stored or parsing fails.
 * save passes on any JSONException from toJson and writes asynchronously.
 */
package com.renrolio.inoutstock.core.print;

import android.content.Context;
import android.content.SharedPreferences;

public class PrintSettingsPrefs {
    private static final String PREF = "label_print_prefs";
    private static final String KEY = "print_settings_v2";

    public static com.renrolio.inoutstock.core.print.PrintSettings load(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String json = sp.getString(KEY, "");
        try {
            if (json != null && !json.isEmpty()) {
                return com.renrolio.inoutstock.core.print.PrintSettings.fromJson(json);
            }
        } catch (Throwable ignore) {}
        return new com.renrolio.inoutstock.core.print.PrintSettings();
    }

    public static void save(Context ctx, com.renrolio.inoutstock.core.print.PrintSettings settings) throws org.json.JSONException {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // toJson already returns a String, so the extra toString call leaves the value unchanged.
        sp.edit().putString(KEY, settings.toJson().toString()).apply();
    }
}
