/*
 * RecyclerView adapter for the lines of a stock count: each row shows the system quantity, an
 * editable counted quantity and the difference between them. Edits made by typing or with the
 * minus and plus buttons are written straight into the shared CheckLine objects, the difference is
 * recalculated, and the change listener is notified. Read-only mode disables the input and hides
 * the step buttons. Weight lines also lose the step buttons, and the weight line whose itemId
 * matches selectedWeightItemId is highlighted. Tapping a row passes its line to the selection
 * listener.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 盘点单明细列表 Adapter
 * <ul>
 *     <li>支持加减步长按钮、直接键盘输入，实时计算差异 diff = counted - expected</li>
 *     <li>只读模式下禁用编辑</li>
 * </ul>
 */
public class InventoryCheckAdapter extends RecyclerView.Adapter<InventoryCheckAdapter.VH> {

    /** 显示用的盘点明细 DTO */
    public static class CheckLine {
        public long itemId;
        public String code;
        public String name;
        public String spec;
        public String unit;
        public String measureType = "quantity";
        public String weightUnit = "kg";
        public int weightPrecision = 3;
        public String warehouse;
        public String location;

        public double expectedQty;
        public double countedQty;
        public double diffQty;

        public long checkItemId;

        public boolean isWeight() {
            return "weight".equalsIgnoreCase(measureType);
        }

        /** 计算差异并更新字段 */
        public void calcDiff() {
            // Example: expectedQty 10 and countedQty 7 give diffQty -3; a surplus gives a positive
            // value.
            this.diffQty = this.countedQty - this.expectedQty;
        }
    }

    public interface OnLineChangedListener {
        /** 实盘数量发生改变（已更新 countedQty 与 diffQty） */
        void onChanged();
    }

    public interface OnLineSelectedListener {
        void onSelected(CheckLine line);
    }

    /**
     * Holds the caller's list from setData by reference, so edits to rows change the caller's
     * CheckLine objects.
     */
    private List<CheckLine> data = new ArrayList<>();
    private boolean readOnly;
    /**
     * -1 is the "nothing selected" value. A row is highlighted only when it is a weight line and
     * its itemId equals this.
     */
    private long selectedWeightItemId = -1L;
    private OnLineChangedListener onLineChangedListener;
    private OnLineSelectedListener onLineSelectedListener;

    public void setSelectedWeightItemId(long itemId) {
        // Returns early when the value is unchanged, so an unchanged selection does not rebind
        // every row.
        if (selectedWeightItemId == itemId) return;
        selectedWeightItemId = itemId;
        notifyDataSetChanged();
    }

    public void setReadOnly(boolean readOnly) {
        if (this.readOnly == readOnly) return;
        this.readOnly = readOnly;
        notifyDataSetChanged();
    }

    public void setData(List<CheckLine> lines) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never see null.
        this.data = lines == null ? new ArrayList<>() : lines;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_inventory_check_line, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.bind(data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // ==== 内部 ViewHolder ====

    class VH extends RecyclerView.ViewHolder {
        TextView tvNameSpec, tvCode, tvWarehouseLoc, tvExpected, tvDiff, tvUnit, tvExpectedLabel, tvQtyLabel;
        EditText etCounted;
        ImageButton btnMinus, btnPlus;
        TextWatcher watcher;

        VH(View v) {
            super(v);
            tvNameSpec = v.findViewById(R.id.tv_name_spec);
            tvCode = v.findViewById(R.id.tv_code);
            tvWarehouseLoc = v.findViewById(R.id.tv_wh_loc);
            tvExpected = v.findViewById(R.id.tv_expected);
            tvDiff = v.findViewById(R.id.tv_diff);
            tvUnit = v.findViewById(R.id.tv_unit);
            tvExpectedLabel = v.findViewById(R.id.tv_expected_label);
            tvQtyLabel = v.findViewById(R.id.tv_qty_label);
            etCounted = v.findViewById(R.id.et_counted);
            btnMinus = v.findViewById(R.id.btn_minus);
            btnPlus = v.findViewById(R.id.btn_plus);
        }

        void bind(final CheckLine l, int pos) {
            // 名称 + 规格
            String nameSpec = safe(l.name) + (TextUtils.isEmpty(l.spec) ? "" : "  " + l.spec);
            tvNameSpec.setText(nameSpec);
            tvCode.setText(TextUtils.isEmpty(l.code) ? "" : "物料编码：" + l.code);
            tvWarehouseLoc.setText((TextUtils.isEmpty(l.warehouse) ? "" : l.warehouse)
                    + (TextUtils.isEmpty(l.location) ? "" : " / " + l.location));
            boolean weight = l.isWeight();
            // Weight lines always show the unit kg. Other lines show their unit, or nothing if it
            // is blank.
            tvUnit.setText(weight ? "kg" : (TextUtils.isEmpty(l.unit) ? "" : l.unit));
            tvExpectedLabel.setText(weight ? "系统重量：" : "系统库存：");
            tvQtyLabel.setText(weight ? "实盘重量：" : "实盘：");
            // Step buttons are hidden in read-only mode and on weight lines, so a weight can only
            // be changed by typing.
            btnMinus.setVisibility((readOnly || weight) ? View.GONE : View.VISIBLE);
            btnPlus.setVisibility((readOnly || weight) ? View.GONE : View.VISIBLE);
            etCounted.setEnabled(!readOnly);

            // The highlight applies only when the inflated root view is a CardView; otherwise the
            // background is left as it is.
            if (itemView instanceof CardView) {
                int color = (weight && l.itemId == selectedWeightItemId)
                        ? ContextCompat.getColor(itemView.getContext(), R.color.wms_primary_light)
                        : ContextCompat.getColor(itemView.getContext(), R.color.wms_surface);
                ((CardView) itemView).setCardBackgroundColor(color);
            }
            itemView.setOnClickListener(view -> {
                if (onLineSelectedListener != null) onLineSelectedListener.onSelected(l);
            });

            // 解绑旧 TextWatcher
            if (watcher != null) etCounted.removeTextChangedListener(watcher);

            tvExpected.setText(trim(l.expectedQty));
            tvDiff.setText(trim(l.diffQty));
            // No watcher is attached at this point, so filling in the field does not trigger an
            // update or a callback.
            etCounted.setText(trim(l.countedQty));

            watcher = new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Empty or unparseable text keeps the current count, and negative input is
                    // clamped to 0. For example, "-3" becomes 0, and "" leaves countedQty
                    // unchanged.
                    double v = parseDoubleSafe(s.toString(), l.countedQty);
                    if (v < 0) v = 0;
                    // 数值未变化时不回调，避免循环
                    if (Math.abs(v - l.countedQty) <= 1e-9) return;
                    l.countedQty = v;
                    l.calcDiff();
                    tvDiff.setText(trim(l.diffQty));
                    if (onLineChangedListener != null) onLineChangedListener.onChanged();
                }
            };
            etCounted.addTextChangedListener(watcher);

            // − 按钮：步长 1，最小 0
            btnMinus.setOnClickListener(view -> {
                // Step of 1, floored at 0. For example, 0.4 becomes -0.6 and then 0. At 0 the tap
                // does nothing.
                double v = l.countedQty - 1.0;
                if (v < 0) v = 0;
                if (v == l.countedQty) return;
                l.countedQty = v;
                l.calcDiff();
                // This setText re-enters the watcher, which returns early because countedQty
                // already holds the new value.
                etCounted.setText(trim(l.countedQty));
                // Moves the cursor to the end of the new text so that further typing appends to
                // it.
                etCounted.setSelection(etCounted.getText().length());
                tvDiff.setText(trim(l.diffQty));
                if (onLineChangedListener != null) onLineChangedListener.onChanged();
            });

            // + 按钮
            btnPlus.setOnClickListener(view -> {
                // There is no upper bound; each tap adds exactly 1.
                l.countedQty = l.countedQty + 1.0;
                l.calcDiff();
                etCounted.setText(trim(l.countedQty));
                etCounted.setSelection(etCounted.getText().length());
                tvDiff.setText(trim(l.diffQty));
                if (onLineChangedListener != null) onLineChangedListener.onChanged();
            });
        }
    }

    /** 整数去小数，避免 1.0 等显示干扰 */
    private static String trim(double v) {
        // Casting to long truncates the value. If the result equals the original, the value is
        // whole: 5.0 gives "5", while 2.5 fails the check and gives "2.5".
        long l = (long) v;
        return (v == l) ? String.valueOf(l) : String.valueOf(v);
    }

    private static double parseDoubleSafe(String s, double def) {
        try {
            // Empty text returns the default. Any parse failure, such as "abc" or "1.2.3", is
            // caught and also returns the default.
            return TextUtils.isEmpty(s) ? def : Double.parseDouble(s);
        } catch (Exception e) {
            return def;
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /** 对外提供当前数据快照 */
    public List<CheckLine> getData() {
        // Returns the live list rather than a copy, so it reflects every edit made through the
        // rows.
        return data;
    }

    /** 绑定"实盘数量变更"回调 */
    public void setOnLineChangedListener(OnLineChangedListener listener) {
        this.onLineChangedListener = listener;
    }

    public void setOnLineSelectedListener(OnLineSelectedListener listener) {
        this.onLineSelectedListener = listener;
    }

    /** 方便调用方继承的 TextWatcher 骨架（只实现 afterTextChanged 即可） */
    public abstract static class SimpleTextWatcher implements TextWatcher {
        /**
         * No-op implementations, so subclasses only need to override afterTextChanged.
         */
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }
}
