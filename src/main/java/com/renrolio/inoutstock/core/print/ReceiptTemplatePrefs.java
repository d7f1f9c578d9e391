/*
 * Stores a ReceiptTemplate in a private SharedPreferences file under three string keys. load
 * starts from a default template and overrides each field only when its key is stored, so a null
 * context or nothing saved yields the defaults.
 */
package com.renrolio.inoutstock.core.print;

import android.content.Context;
import android.content.SharedPreferences;

public final class ReceiptTemplatePrefs {

    private static final String PREF = "receipt_template_prefs";

    private ReceiptTemplatePrefs() {
    }

    public static ReceiptTemplate load(Context context) {
        ReceiptTemplate template = new ReceiptTemplate();
        if (context == null) return template;
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        template.title = sp.getString("title", template.title);
        template.headerText = sp.getString("header", template.headerText);
        template.footerText = sp.getString("footer", template.footerText);
        return template;
    }

    public static void save(Context context, ReceiptTemplate template) {
        // Null fields are saved as empty strings, so a later load returns "" rather than the
        // default; apply writes asynchronously.
        if (context == null || template == null) return;
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString("title", safe(template.title))
                .putString("header", safe(template.headerText))
                .putString("footer", safe(template.footerText))
                .apply();
    }

    /**
     * Unlike the factory's helper, this one keeps surrounding whitespace.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
