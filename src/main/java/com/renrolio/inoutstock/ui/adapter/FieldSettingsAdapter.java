/*
 * Lets the user toggle and rename print fields, one row per FieldConfig, with a switch and an
 * editable label. The adapter holds the caller's FieldConfig objects themselves. Each row's text
 * watcher and switch listener write straight into those objects as the user edits. values and
 * snapshot hand out fresh copies of key, label and enabled, so later edits in the list do not
 * reach what they returned. setAllEnabled sets the flag on every non-null entry and redraws.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.print.FieldConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldSettingsAdapter extends RecyclerView.Adapter<FieldSettingsAdapter.VH> {

    /**
     * Holds references, not copies. A null entry binds as an empty, unchecked row.
     */
    private final List<FieldConfig> data = new ArrayList<>();

    public FieldSettingsAdapter() {}

    public FieldSettingsAdapter(List<FieldConfig> initial) {
        submitList(initial);
    }

    public void submitList(List<FieldConfig> list) {
        data.clear();
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    public void setAllEnabled(boolean enabled) {
        for (FieldConfig c : data) if (c != null) c.enabled = enabled;
        notifyDataSetChanged();
    }

    public List<FieldConfig> values() {
        // Keeps list order and skips null entries, but keeps entries whose key is null.
        List<FieldConfig> out = new ArrayList<>(data.size());
        for (FieldConfig c : data) {
            if (c == null) continue;
            FieldConfig copy = new FieldConfig();
            copy.key = c.key;
            copy.label = c.label;
            copy.enabled = c.enabled;
            out.add(copy);
        }
        return out;
    }

    public Map<String, FieldConfig> snapshot() {
        // Keyed by field key in list order, and entries with a null key are skipped. For a
        // duplicate key, the later entry's copy replaces the earlier one, while the key keeps its
        // first position.
        LinkedHashMap<String, FieldConfig> map = new LinkedHashMap<>();
        for (FieldConfig c : data) {
            if (c == null || c.key == null) continue;
            FieldConfig copy = new FieldConfig();
            copy.key = c.key;
            copy.label = c.label;
            copy.enabled = c.enabled;
            map.put(copy.key, copy);
        }
        return map;
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_field_setting, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.bind(data.get(position));
    }

    @Override public int getItemCount() { return data.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final Switch swEnable;
        final EditText etLabel;
        TextWatcher tw;

        VH(@NonNull View itemView) {
            super(itemView);
            swEnable = itemView.findViewById(R.id.sw_enable);
            etLabel  = itemView.findViewById(R.id.et_label);
        }

        void bind(FieldConfig cfg) {
            // The old watcher and switch listener must be detached first. Otherwise the setText
            // and setChecked calls below would fire them and write these values into the
            // FieldConfig the recycled holder showed before.
            if (tw != null) etLabel.removeTextChangedListener(tw);
            swEnable.setOnCheckedChangeListener(null);

            if (cfg == null) {
                etLabel.setText("");
                swEnable.setChecked(false);
                return;
            }

            etLabel.setText(cfg.label == null ? "" : cfg.label);
            swEnable.setChecked(cfg.enabled);

            // A new watcher is made on each bind because it captures this row's cfg. It is kept in
            // tw so the next bind can remove it.
            tw = new SimpleTextWatcher(s -> cfg.label = s);
            etLabel.addTextChangedListener(tw);

            // 点击/聚焦时手动拉起软键盘
            etLabel.setOnClickListener(v -> showIme(v));
            etLabel.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) showIme(v);
            });

            swEnable.setOnCheckedChangeListener((buttonView, isChecked) -> cfg.enabled = isChecked);
        }

        /**
         * Focus is requested before asking for the keyboard, because showSoftInput acts on the
         * focused view. SHOW_IMPLICIT lets the system decline to show it.
         */
        private void showIme(View v) {
            v.requestFocus();
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }

        static class SimpleTextWatcher implements TextWatcher {
            interface Consumer { void accept(String s); }
            final Consumer c;
            SimpleTextWatcher(Consumer c){ this.c = c; }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count){}
            /**
             * Passes the whole text after each edit, mapping a null Editable to an empty string.
             */
            @Override public void afterTextChanged(Editable s){ c.accept(s == null ? "" : s.toString()); }
        }
    }
}
