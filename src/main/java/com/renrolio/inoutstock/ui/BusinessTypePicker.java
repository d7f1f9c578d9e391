/*
 * Keeps a business-type TextView's code in its plain tag and shows a localized label as its text.
 * It checks values against the cached BusinessTypeSettings lists and offers a chooser after
 * refreshing the list on a background thread. A second tag, keyed by R.id.et_biz_type, holds a
 * per-request token: show stores a new token and disables the field, the callback acts only if its
 * token is still the latest, and refreshDefault replaces the token to cancel a pending chooser.
 */
package com.renrolio.inoutstock.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.BusinessTypeSettings;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.List;

/** Business-type field presentation, validation, and lazy remote selection. */
public final class BusinessTypePicker {
    private BusinessTypePicker() { }

    /**
     * Once a code is set, the tag holds it; before that, the trimmed visible text is used, so a
     * field prefilled in a layout still yields a value.
     */
    public static String value(TextView field) {
        return field.getTag() instanceof String ? (String) field.getTag() : field.getText().toString().trim();
    }

    /** Checks the field value against the cached list; an empty value is valid. */
    public static boolean isValid(TextView field, boolean inbound) {
        String code = value(field);
        return code.isEmpty() || BusinessTypeSettings.load(field.getContext()).types(inbound).contains(code);
    }

    /** Drops any pending picker request, re-enables the field and re-checks its value. */
    public static void refreshDefault(Activity activity, TextView field, boolean inbound) {
        // A fresh token makes any in-flight show callback return early, so it neither re-enables
        // the field later nor opens a stale chooser.
        field.setTag(R.id.et_biz_type, new Object());
        field.setEnabled(true);
        ensureDefault(field, inbound);
    }

    public static String label(Context context, String code, boolean inbound) {
        // Only codes in the built-in default arrays get a localized label, matched by index into
        // the parallel resource array; any other code is returned unchanged.
        String[] ids = inbound ? BusinessTypeSettings.DEFAULT_IN : BusinessTypeSettings.DEFAULT_OUT;
        String[] labels = context.getResources().getStringArray(inbound
                ? R.array.business_types_in : R.array.business_types_out);
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(code)) return labels[i];
        }
        return code;
    }

    public static void ensureDefault(TextView field, boolean inbound) {
        List<String> types = BusinessTypeSettings.load(field.getContext()).types(inbound);
        // A value no longer in the list is reset to empty, and a kept value is stored into the
        // tag.
        String current = value(field);
        set(field, types.contains(current) ? current : "", inbound);
    }

    private static void set(TextView field, String code, boolean inbound) {
        field.setTag(code);
        field.setText(label(field.getContext(), code, inbound));
    }

    /**
     * Refreshes the list in the background and shows a chooser; the field stays
     * disabled meanwhile and only the latest request may update it.
     */
    public static void show(Activity activity, TextView field, boolean inbound) {
        // A disabled field means a request is already running, so repeated taps cannot start a
        // second refresh.
        if (!field.isEnabled()) return;
        field.setEnabled(false);
        Object request = new Object();
        field.setTag(R.id.et_biz_type, request);
        new Thread(() -> {
            try {
                List<String> types = BusinessTypeSettings
                        .refresh(activity.getApplicationContext()).types(inbound);
                activity.runOnUiThread(() -> {
                    // A stale reply leaves the field alone, because the newer request or
                    // refreshDefault now owns it.
                    if (field.getTag(R.id.et_biz_type) != request) return;
                    field.setEnabled(true);
                    // The field is re-enabled before this check, so it is not left disabled when
                    // the activity is closing and no dialog can be shown.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    String[] labels = new String[types.size()];
                    for (int i = 0; i < types.size(); i++) {
                        labels[i] = label(activity, types.get(i), inbound);
                    }
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.business_type_choose)
                            .setItems(labels, (dialog, index) -> set(field, types.get(index), inbound))
                            .setNeutralButton(R.string.clear, (dialog, index) -> set(field, "", inbound))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (field.getTag(R.id.et_biz_type) != request) return;
                    field.setEnabled(true);
                    // The failure toast puts the exception message into the formatted load-failed
                    // string.
                    if (!activity.isFinishing()) {
                        ToastUtils.toast(activity.getString(
                                R.string.business_type_load_failed, error.getMessage()));
                    }
                });
            }
        }, "business-type-picker").start();
    }
}
