/*
 * Renders controls for a list of custom field definitions into a layout and turns the user's edits
 * back into a JSON string. The constructor parses the stored raw JSON once, then adds a caption
 * and a control for each definition. It registers a reader by field key for each editable control.
 * value() later runs those readers, validates each result against its definition, and writes only
 * the differing fields into a copy of the stored object. Types 4 and 5 become a checkbox and a
 * dropdown, types 1 to 3 become text, and any other type is shown read-only.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.renrolio.inoutstock.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class CloudAssetFields {
    /**
     * Reads a control's current value as JSON at the moment value() runs.
     */
    private interface Value { JsonElement read(); }

    private final Context context;
    private final JsonArray definitions;
    private final JsonObject original;
    /**
     * raw is kept so that a form with no changes returns the stored string exactly instead of a
     * re-serialised copy.
     */
    private final String raw;
    /**
     * Readers keyed by fieldKey. Types outside 1 to 5 get no reader, so value() skips them and
     * keeps their stored values.
     */
    private final Map<String, Value> controls = new LinkedHashMap<>();

    CloudAssetFields(Context context, LinearLayout body, JsonArray definitions, String raw) {
        this.context = context;
        this.definitions = definitions;
        this.raw = raw;
        original = AssetFieldValues.parse(raw);
        for (JsonElement element : definitions) {
            JsonObject definition = element.getAsJsonObject();
            String key = definition.get("fieldKey").getAsString();
            String label = definition.get("label").getAsString();
            int type = definition.get("type").getAsInt();
            JsonElement current = original.get(key);
            TextView caption = new TextView(context);
            caption.setText(label + (definition.get("required").getAsInt() == 1 ? " *" : ""));
            body.addView(caption);
            // Types outside 1 to 5 show the stored JSON text read-only.
            if (type < 1 || type > 5) {
                TextView value = new TextView(context); value.setText(current != null ? current.toString() : ""); body.addView(value);
            } else if (current != null && !current.isJsonNull() && !AssetFieldValues.valid(definition, current)) {
                throw new IllegalArgumentException("Stored custom field is incompatible with its definition");
            } else if (type == 4) {
                CheckBox check = new CheckBox(context); check.setMinHeight(dp(48)); check.setText(label);
                check.setChecked(current != null && current.isJsonPrimitive() && current.getAsJsonPrimitive().isBoolean()
                        && current.getAsBoolean());
                body.addView(check);
                // An unchecked box over no stored value stays null unless the field is required.
                boolean required = definition.get("required").getAsInt() == 1;
                // A required unchecked box yields false. So does an unchecked box over a stored
                // false, while a checked box always yields true.
                controls.put(key, () -> !check.isChecked() && !required && (current == null || current.isJsonNull())
                        ? JsonNull.INSTANCE : new JsonPrimitive(check.isChecked()));
            } else if (type == 5) {
                Spinner spinner = new Spinner(context); spinner.setMinimumHeight(dp(48));
                // Index 0 is the empty choice: it is labelled none and reads back as null. A
                // stored value missing from the options is appended, so it stays selected and
                // indexOf never returns -1.
                List<String> values = new ArrayList<>(); values.add("");
                for (JsonElement option : JsonParser.parseString(definition.get("optionsJson").getAsString()).getAsJsonArray()) {
                    values.add(option.getAsString());
                }
                String selected = current != null && current.isJsonPrimitive() ? current.getAsString() : "";
                if (!values.contains(selected)) values.add(selected);
                List<String> labels = new ArrayList<>(values);
                labels.set(0, context.getString(R.string.ac_none));
                spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, labels));
                spinner.setSelection(values.indexOf(selected));
                body.addView(spinner);
                controls.put(key, () -> values.get(spinner.getSelectedItemPosition()).isEmpty() ? JsonNull.INSTANCE :
                        new JsonPrimitive(values.get(spinner.getSelectedItemPosition())));
            } else {
                EditText input = new EditText(context);
                input.setMinHeight(dp(48));
                input.setSingleLine(true);
                input.setContentDescription(label);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4096)});
                if (type == 2) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                if (type == 3) input.setHint("yyyy-MM-dd");
                if (current != null && current.isJsonPrimitive()) input.setText(current.getAsString());
                if (type < 1 || type > 5) input.setEnabled(false);
                body.addView(input);
                controls.put(key, () -> {
                    String edited = input.getText().toString();
                    // Unchanged text returns the stored element itself, so its JSON type survives;
                    // a stored number 5 stays a number. Edited text becomes a string, and blank
                    // text becomes null.
                    if (current != null && current.isJsonPrimitive() && current.getAsString().equals(edited)) return current;
                    return edited.trim().isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(edited);
                });
            }
        }
    }

    /**
     * Throws with the field's label when a reader's value fails validation, so the caller gets no
     * partly checked result.
     */
    String value() {
        JsonObject next = original.deepCopy();
        boolean changed = false;
        for (JsonElement element : definitions) {
            JsonObject definition = element.getAsJsonObject();
            String key = definition.get("fieldKey").getAsString();
            if (!controls.containsKey(key)) continue;
            JsonElement edited = controls.get(key).read();
            if (!AssetFieldValues.valid(definition, edited))
                throw new IllegalArgumentException(context.getString(R.string.ac_field_invalid, definition.get("label").getAsString()));
            JsonElement before = original.get(key);
            // An absent stored key compares as null, so a field left empty counts as unchanged and
            // is not added to the copy.
            if (!Objects.equals(before != null ? before : JsonNull.INSTANCE, edited)) {
                next.add(key, edited); changed = true;
            }
        }
        return changed ? next.toString() : raw;
    }

    /**
     * Converts dp to pixels using the display density and rounds the result; for example, 48 at
     * density 2.0 gives 96.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
