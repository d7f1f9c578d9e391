/*
 * Edits the print settings stored by PrintSettingsPrefs: the default code type (QR or barcode),
 * the label width in millimetres and an ordered list of print fields. onCreateView loads the
 * stored settings and fills an empty field list from the database. It then hands the same list to
 * FieldsAdapter, whose rows edit each PrintField in place, and to an ItemTouchHelper that reorders
 * it. The update button replaces the auto fields with a fresh set and keeps the manual ones. Save
 * checks the width, writes everything back to preferences, notifies the listener and dismisses.
 */
package com.renrolio.inoutstock.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.print.PrintSettings;
import com.renrolio.inoutstock.core.print.PrintSettingsPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * 打印设置 DialogFragment：
 * - 可设置默认码类型（QR/条码）
 * - 可设置标签宽度（mm）
 * - 可设置可打印字段列表：模板key + 显示label + 勾选是否打印
 * - “更新字段”按钮：重新从 DB 拉取自动字段并刷新（保留手动字段）
 */
public class PrintSettingsDialog extends DialogFragment {

    // ===== 回调 =====
    public interface OnSavedListener {
        /**
         * Receives the same PrintSettings object that was just written to preferences.
         */
        void onSaved(PrintSettings settings);
    }

    /**
     * Optional; save calls it only when non-null, so a dialog built with the no-arg constructor
     * still saves without notifying anyone.
     */
    private OnSavedListener onSavedListener;
    /**
     * Working copy loaded from preferences in onCreateView; its fields list is the adapter's
     * backing list, so row edits and drags change it directly.
     */
    private PrintSettings settings;
    private PrintSettings initSettings;

    /**
     * A null setting is replaced with a fresh PrintSettings.
     */
    public PrintSettingsDialog(PrintSettings setting, OnSavedListener listener) {
        this.initSettings = setting == null ? new PrintSettings() : setting;
        this.onSavedListener = listener;
    }

    /**
     * No-arg constructor the fragment framework uses to recreate the dialog; onSavedListener stays
     * null until setOnSavedListener is called.
     */
    public PrintSettingsDialog() {
    }

    /**
     * The settings go into the static Holder field rather than the bundle, so the arguments bundle
     * stays empty.
     */
    public static PrintSettingsDialog newInstance(PrintSettings settings) {
        PrintSettingsDialog dialog = new PrintSettingsDialog();
        Bundle args = new Bundle();
        Holder.settings = settings;
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnSavedListener(OnSavedListener l) {
        this.onSavedListener = l;
    }

    // ===== 生命周期 =====
    @Override
    public void onStart() {
        // Stretches the dialog window to fill the screen in both directions, once the dialog and
        // its window exist.
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
    // ===== 视图 =====

    // 保存参数
    private EditText etLabelWidth;

    private RecyclerView rv;
    private FieldsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_print_settings, container, false);

        // Toolbar
        MaterialToolbar tb = v.findViewById(R.id.toolbar);
        tb.setTitle(R.string.print_settings_title);
        tb.setNavigationOnClickListener(vv -> dismiss());

        // 字段列表
        rv = v.findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        Context context = requireContext();
        // Settings are read from preferences here; ensureFieldsLoaded must run before the adapter
        // is built so the adapter wraps a non-null list.
        settings = PrintSettingsPrefs.load(context);

        // 首次无字段则自动填充
        ensureFieldsLoaded(context);

        RadioButton rbTplQr = v.findViewById(R.id.rb_template_qr);
        RadioButton rbTplBc = v.findViewById(R.id.rb_template_barcode);
        etLabelWidth = v.findViewById(R.id.et_label_width_mm);

        // defaults UI
        boolean isBarcode = "barcode".equals(PrintSettings.safeTemplateType(settings.defaultTemplateType));
        rbTplBc.setChecked(isBarcode);
        rbTplQr.setChecked(!isBarcode);

        float mm = PrintSettings.normalizedLabelWidth(settings.labelWidthMm);
        // Whole numbers show without a decimal point: 50.0 becomes "50", while 57.5 stays "57.5".
        etLabelWidth.setText(mm == Math.round(mm) ? String.valueOf(Math.round(mm)) : String.valueOf(mm));

        // RecyclerView 适配器（每行：用于打印 CheckBox + 2 小排）
        adapter = new FieldsAdapter(settings.fields);
        rv.setAdapter(adapter);

        // ItemTouchHelper：拖动排序
        ItemTouchHelper helper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                    // Long-press drag is off, so a drag starts only from the touch listener on
                    // each row's handle.
                    @Override
                    public boolean isLongPressDragEnabled() {
                        return false;
                    }

                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView,
                                          @NonNull RecyclerView.ViewHolder source,
                                          @NonNull RecyclerView.ViewHolder target) {
                        // Positions can be NO_POSITION while the adapter is mid-update, and the
                        // move is refused then; swapping neighbours at each step keeps the list
                        // order matching the screen.
                        int from = source.getBindingAdapterPosition();
                        int to = target.getBindingAdapterPosition();
                        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false;
                        Collections.swap(adapter.data, from, to);
                        adapter.notifyItemMoved(from, to);
                        return true;
                    }

                    // No swipe directions are enabled in the callback, so this is not reached.
                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) { /* no-op */ }
                });
        helper.attachToRecyclerView(rv);
        // 拖动手柄手动触发
        adapter.setOnStartDragListener(holder -> helper.startDrag(holder));

        // 更新字段
        MaterialButton btnUpdate = v.findViewById(R.id.btn_update_fields);
        btnUpdate.setOnClickListener(bv -> {
            // reloadAutoFields mutates adapter.data in place at arbitrary positions, so the whole
            // list is redrawn.
            reloadAutoFields(context, adapter.data);
            adapter.notifyDataSetChanged();
        });

        // 保存
        MaterialButton btnSave = v.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(bav -> {
            float mmSaved;
            try {
                // Empty or non-numeric text makes parseFloat throw, which shows the error and
                // keeps the dialog open.
                String text = etLabelWidth.getText() == null ? "" : etLabelWidth.getText().toString().trim();
                mmSaved = Float.parseFloat(text);
            } catch (Exception e) {
                etLabelWidth.setError(getString(R.string.print_settings_label_width_error));
                etLabelWidth.requestFocus();
                return;
            }

            // 校验范围 20mm ~ 104mm
            if (mmSaved < 20 || mmSaved > 104) {
                etLabelWidth.setError(getString(R.string.print_settings_label_width_error));
                etLabelWidth.requestFocus();
                return;
            }

            settings.defaultTemplateType = rbTplBc.isChecked() ? "barcode" : "qr";
            settings.labelWidthMm = PrintSettings.normalizedLabelWidth(mmSaved);
            // Copies the adapter's current order into a new list for the saved object.
            settings.fields = new ArrayList<>(adapter.data);

            try {
                PrintSettingsPrefs.save(context, settings);
            } catch (JSONException e) {
                // A JSON failure while saving is rethrown unchecked, so nothing is shown in the UI
                // and the dialog is not dismissed.
                throw new RuntimeException(e);
            }

            if (onSavedListener != null) {
                onSavedListener.onSaved(settings);
            }
            dismiss();
        });

        return v;
    }

// ====== 初次填充字段 ======

    /**
     * 若为空，按 DB 自动填充。
     */
    private void ensureFieldsLoaded(Context ctx) {
        // Guarantees a non-null list for the adapter; refreshAutoFields runs only when no fields
        // are stored at all, so a non-empty list, even one with only manual fields, is left as it
        // is here.
        if (settings.fields == null) {
            settings.fields = new ArrayList<>();
        }

        // 首次没有字段：统一刷新一次
        if (settings.fields.isEmpty()) {
            settings.refreshAutoFields(ctx);
        }
    }


    /**
     * 更新自动字段（来自 DB 的），保留“自定义/手动”。
     */
    private void reloadAutoFields(Context ctx, List<com.renrolio.inoutstock.core.print.PrintField> current) {
        // 1) 移除旧的 auto
        for (int i = current.size() - 1; i >= 0; i--) {
            com.renrolio.inoutstock.core.print.PrintField f = current.get(i);
            // Iterating backwards keeps unvisited indices valid when index i is removed; null
            // entries and manual fields stay.
            if (f != null && f.isAuto) current.remove(i);
        }
        // 2) 追加新的 auto（宽松去重）
        for (com.renrolio.inoutstock.core.print.PrintField af : com.renrolio.inoutstock.core.print.PrintSettings.buildAutoFieldsFromDb(ctx)) {
            // A new auto field is appended only if no remaining entry has a loosely matching key,
            // so a manual field wins over its auto counterpart, repeated database keys are added
            // once and new fields land at the end.
            if (af == null) continue;
            if (!containsKeyLoose(current, af.key)) {
                current.add(af);
            }
        }
    }

    private boolean containsKeyLoose(List<com.renrolio.inoutstock.core.print.PrintField> list, String key) {
        // Both sides go through normKey, so a null key in the list matches a null or empty key.
        String nk = normKey(key);
        for (com.renrolio.inoutstock.core.print.PrintField f : list) {
            if (normKey(f.key).equals(nk)) return true;
        }
        return false;
    }

    private String normKey(String k) {
        // Example: " cf.Batch_No " trims to "cf.Batch_No", loses its prefix to "Batch_No", drops
        // the underscore to "BatchNo" and lowercases to "batchno", the same result as "batch-no".
        if (k == null) return "";
        String s = k.trim();
        if (s.startsWith("cf.")) s = s.substring(3);
        s = s.replace("_", "").replace("-", "");
        return s.toLowerCase();
    }

    /**
     * 适配器：每行 CheckBox(用于打印) + Key(小) + Label(小) + 拖动手柄
     */
    private static class FieldsAdapter extends RecyclerView.Adapter<FieldsAdapter.VH> {
        /**
         * Same list object as settings.fields; the drag callback and the update button both modify
         * it directly.
         */
        final List<com.renrolio.inoutstock.core.print.PrintField> data;

        FieldsAdapter(List<com.renrolio.inoutstock.core.print.PrintField> d) {
            // A null list falls back to an empty one.
            this.data = d == null ? new ArrayList<>() : d;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_print_field, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            com.renrolio.inoutstock.core.print.PrintField f = data.get(pos);

            // Old listeners are detached first; otherwise setChecked and setText on a recycled row
            // would fire the previous item's listeners and write this item's values into the wrong
            // PrintField.
            h.cbEnabled.setOnCheckedChangeListener(null);
            h.etKey.removeTextChangedListener(h.keyWatcher);
            h.etLabel.removeTextChangedListener(h.labelWatcher);

            h.cbEnabled.setChecked(f.enabled);
            h.etKey.setText(f.key);
            // An empty label shows the key instead; the watcher is attached afterwards, so this
            // fallback reaches f.label only if the user edits the field.
            h.etLabel.setText(TextUtils.isEmpty(f.label) ? f.key : f.label);
            h.tvAuto.setVisibility(f.isAuto ? View.VISIBLE : View.GONE);

            // The new listeners capture this row's PrintField, so each change updates that object
            // directly, with text trimmed by SimpleTextWatcher.
            h.cbEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> f.enabled = isChecked);
            h.keyWatcher = new SimpleTextWatcher(s -> f.key = s);
            h.etKey.addTextChangedListener(h.keyWatcher);
            h.labelWatcher = new SimpleTextWatcher(s -> f.label = s);
            h.etLabel.addTextChangedListener(h.labelWatcher);

            // Starts the drag on touch down and returns false, so the touch is not consumed.
            h.btnDrag.setOnTouchListener((v, e) -> {
                if (e.getAction() == MotionEvent.ACTION_DOWN && onStartDragListener != null) {
                    onStartDragListener.onStartDrag(h);
                }
                return false;
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        // 拖动回调
        private OnStartDragListener onStartDragListener;

        /**
         * The listener is read at touch time, not bind time, so setting it after the adapter is
         * attached still covers every row.
         */
        void setOnStartDragListener(OnStartDragListener l) {
            this.onStartDragListener = l;
        }

        interface OnStartDragListener {
            void onStartDrag(RecyclerView.ViewHolder vh);
        }

        static class VH extends RecyclerView.ViewHolder {
            CheckBox cbEnabled;
            EditText etKey, etLabel;
            TextView tvAuto;
            ImageView btnDrag;
            /**
             * Kept on the holder so onBindViewHolder can remove the exact watcher instances it
             * added on the previous bind.
             */
            TextWatcher keyWatcher, labelWatcher;

            VH(@NonNull View v) {
                super(v);
                cbEnabled = v.findViewById(R.id.cb_enabled);
                etKey = v.findViewById(R.id.et_key);
                etLabel = v.findViewById(R.id.et_label);
                tvAuto = v.findViewById(R.id.tv_auto);
                btnDrag = v.findViewById(R.id.btn_drag);
            }
        }

        /**
         * Turns TextWatcher into a single callback that receives the trimmed text after each
         * change; the other two methods do nothing.
         */
        private static class SimpleTextWatcher implements TextWatcher {
            interface Cb {
                void onText(String v);
            }

            private final Cb cb;

            SimpleTextWatcher(Cb cb) {
                this.cb = cb;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable is passed on as an empty string.
                if (cb != null) cb.onText(s == null ? "" : s.toString().trim());
            }
        }
    }

    /**
     * A single static slot, so each newInstance call overwrites the value stored by the previous
     * one.
     */
    static final class Holder {
        static PrintSettings settings;
    }
}
