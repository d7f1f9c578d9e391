/*
 * Builds the label print settings dialog in code, edits the loaded PrintSettings in place and
 * writes them back only from the save button. The dialog holds a QR/barcode radio pair and a
 * decimal width field. Save reads the width and rejects it when it is blank, non-numeric or out of
 * range. Otherwise it stores the code type and the normalized width with PrintSettingsPrefs, shows
 * a toast and closes the dialog.
 */
package com.renrolio.inoutstock.core.print;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;

/** Asset label printing settings. */
public final class AssetLabelPrinter {
    private AssetLabelPrinter() {
    }

    /**
     * Edits the code type and label width of the print settings in a dialog titled titleRes. The
     * width must be 20 to 104 mm; an invalid width keeps the dialog open.
     */
    public static void showSettings(Context context, int titleRes) {
        PrintSettings settings = PrintSettingsPrefs.load(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 16 dp in pixels, e.g. density 2.0 gives 32 px sides and a 16 px top.
        int pad = Math.round(16 * density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, 0);
        TextView type = new TextView(context);
        type.setText(R.string.print_settings_default_template);
        box.addView(type);
        RadioGroup group = new RadioGroup(context);
        group.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton qr = new RadioButton(context);
        qr.setText(R.string.print_settings_template_qr);
        RadioButton barcode = new RadioButton(context);
        barcode.setText(R.string.print_settings_template_barcode);
        group.addView(qr);
        group.addView(barcode);
        box.addView(group);
        // Any value other than the barcode constant, after safeTemplateType, preselects QR.
        boolean isBarcode = PrintSettings.TEMPLATE_BARCODE.equals(PrintSettings.safeTemplateType(settings.defaultTemplateType));
        // The buttons are added to the group first, because RadioGroup gives a child without an id
        // a generated one when it is added; before that getId would not be a usable id.
        group.check(isBarcode ? barcode.getId() : qr.getId());
        TextView widthLabel = new TextView(context);
        widthLabel.setText(R.string.print_settings_label_width);
        widthLabel.setPadding(0, pad / 2, 0, 0);
        box.addView(widthLabel);
        EditText width = new EditText(context);
        // No signed flag is set, so a minus sign cannot be typed.
        width.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        float mm = PrintSettings.normalizedLabelWidth(settings.labelWidthMm);
        // A whole width is shown without ".0": 50.0 shows "50", while 57.5 stays "57.5".
        width.setText(mm == Math.round(mm) ? String.valueOf(Math.round(mm)) : String.valueOf(mm));
        box.addView(width);
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(titleRes)
                .setView(box)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.print_settings_save, null)
                .create();
        // The click handler is set after show so that an invalid width does not close the dialog.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            float value;
            try {
                value = Float.parseFloat(width.getText().toString().trim());
            } catch (NumberFormatException e) {
                // Blank or unparsable text becomes NaN, so the single check below rejects it along
                // with out-of-range values.
                value = Float.NaN;
            }
            // NaN fails every comparison, hence the explicit isNaN test. Bounds are inclusive: 20
            // and 104 pass, 19.9 and 104.5 do not.
            if (Float.isNaN(value) || value < 20 || value > 104) {
                width.setError(context.getString(R.string.print_settings_label_width_error));
                width.requestFocus();
                return;
            }
            settings.defaultTemplateType = barcode.isChecked() ? PrintSettings.TEMPLATE_BARCODE : PrintSettings.TEMPLATE_QR;
            // The value is normalized the same way as the displayed width.
            settings.labelWidthMm = PrintSettings.normalizedLabelWidth(value);
            try {
                PrintSettingsPrefs.save(context, settings);
            } catch (org.json.JSONException e) {
                // As in PrintSettingsDialog, a failed save is rethrown unchecked.
                throw new RuntimeException(e);
            }
            Toast.makeText(context, R.string.asset_saved, Toast.LENGTH_SHORT).show();
            // Reached only after the save returned without throwing.
            dialog.dismiss();
        }));
        dialog.show();
    }
}
