/*
 * Persists the id of the selected label template in a private SharedPreferences file, with 0
 * meaning no selection. A null Context reads as 0 and turns writes into no-ops.
 */
package com.renrolio.inoutstock.core.print;

import android.content.Context;
import android.content.SharedPreferences;

public final class LabelTemplatePrefs {
    private static final String PREF = "label_template_prefs";
    private static final String KEY_SELECTED_TEMPLATE_ID = "selected_template_id";

    private LabelTemplatePrefs() {}

    public static long getSelectedTemplateId(Context context) {
        if (context == null) {
            return 0L;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sp.getLong(KEY_SELECTED_TEMPLATE_ID, 0L);
    }

    public static void setSelectedTemplateId(Context context, long templateId) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Negative ids are clamped to 0, so they are saved as no selection. apply writes
        // asynchronously.
        sp.edit().putLong(KEY_SELECTED_TEMPLATE_ID, Math.max(0L, templateId)).apply();
    }

    public static void clearSelectedTemplate(Context context) {
        setSelectedTemplateId(context, 0L);
    }
}
