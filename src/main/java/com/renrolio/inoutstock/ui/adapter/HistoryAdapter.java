/*
 * Lists stock movement records read-only. From each record's in and out quantities it derives a
 * type label, a quantity line and a badge colour, and it shows optional detail lines only when
 * they have text. The list passed to the constructor is used directly: submit and append mutate
 * it, so it must be mutable, and getData returns that same list. submit redraws everything, while
 * append announces only the inserted range. Taps go to the listener with the record and its
 * adapter position at tap time.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryIO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 历史列表适配器（无勾选逻辑） */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.VH> {

    public interface OnItemClickListener {
        void onItemClick(InventoryIO item, int position);
    }

    private final List<InventoryIO> data;
    /**
     * One formatter per adapter, using the device locale. createdAt is taken as epoch
     * milliseconds, and a value of 0 or less shows no time.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private OnItemClickListener itemClickListener;

    public HistoryAdapter(List<InventoryIO> data) {
        this.data = data;
    }

    public void submit(@Nullable List<InventoryIO> newData) {
        data.clear();
        if (newData != null) data.addAll(newData);
        notifyDataSetChanged();
    }

    public void append(@Nullable List<InventoryIO> moreData) {
        if (moreData == null || moreData.isEmpty()) return;
        int start = data.size();
        data.addAll(moreData);
        notifyItemRangeInserted(start, moreData.size());
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history_item, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        InventoryIO item = data.get(position);
        Context ctx = holder.itemView.getContext();

        final double inQty = safeD(item.getInQty());
        final double outQty = safeD(item.getOutQty());

        final String typeText;
        // Only in positive gives in, only out positive gives out, and both positive gives both.
        // Anything else, such as 0 and 0, or a negative in with 0 out, is shown as an adjustment.
        if (inQty > 0 && outQty <= 0) {
            typeText = ctx.getString(R.string.history_type_in);
        } else if (outQty > 0 && inQty <= 0) {
            typeText = ctx.getString(R.string.history_type_out);
        } else if (inQty > 0 && outQty > 0) {
            typeText = ctx.getString(R.string.history_type_both);
        } else {
            typeText = ctx.getString(R.string.history_type_adjust);
        }

        final String time = item.getCreatedAt() > 0 ? sdf.format(new Date(item.getCreatedAt())) : "";

        holder.tvType.setText(typeText);
        holder.tvTime.setText(time);
        holder.tvName.setText(nz(item.getItemName()));
        setVisibleText(holder.tvSpec, isEmpty(item.getSpec()) ? "" : item.getSpec());
        holder.tvQty.setText(buildQtyText(ctx, item, inQty, outQty));
        setVisibleText(holder.tvOrderNo, isEmpty(item.getOrderNo()) ? "" : ctx.getString(R.string.history_field_order_no, item.getOrderNo()));
        setVisibleText(holder.tvCode, isEmpty(item.getQrCode()) ? "" : ctx.getString(R.string.history_field_code, item.getQrCode()));
        setVisibleText(holder.tvLocation, buildLocationText(ctx, item));
        setVisibleText(holder.tvBatch, isEmpty(item.getBatchNo()) ? "" : ctx.getString(R.string.history_field_batch_no, item.getBatchNo()));
        setVisibleText(holder.tvOperator, isEmpty(item.getOperator()) ? "" : ctx.getString(R.string.history_field_operator, item.getOperator()));

        applyTypeBadge(holder.tvType, inQty, outQty);

        holder.itemView.setOnClickListener(v -> {
            // The position is read when the row is tapped rather than captured at bind, so it
            // follows later inserts. It can be RecyclerView.NO_POSITION if the row was removed
            // before the tap.
            if (itemClickListener != null) itemClickListener.onItemClick(item, holder.getBindingAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private static boolean isEmpty(@Nullable String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Only NaN becomes 0. Negatives and infinities pass through unchanged.
     */
    private static double safeD(double v) {
        return Double.isNaN(v) ? 0 : v;
    }

    private static String trim0(double v) {
        // Rounds half up to three decimals and drops trailing zeros. toPlainString avoids exponent
        // form, so 2.5 gives 2.5, 1.23456 gives 1.235, and 10.0 gives 10 rather than 1E+1.
        BigDecimal b = BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
        return b.toPlainString();
    }

    private static String buildQtyText(Context ctx, InventoryIO item, double inQty, double outQty) {
        // The unit is appended with a leading space after the formatted string, and is left out
        // when blank.
        final String unit = isEmpty(item.getUnit()) ? "" : " " + item.getUnit();

        if (inQty > 0 && outQty <= 0) {
            return ctx.getString(R.string.history_qty_in, trim0(inQty)) + unit;
        }
        if (outQty > 0 && inQty <= 0) {
            return ctx.getString(R.string.history_qty_out, trim0(outQty)) + unit;
        }
        // Reached both for the both type and for adjustments, so in 0 and out 0 shows both numbers
        // as 0.
        return ctx.getString(R.string.history_qty_both, trim0(inQty), trim0(outQty)) + unit;
    }

    private static String buildLocationText(Context ctx, InventoryIO item) {
        final String loc;
        if (isEmpty(item.getWarehouse()) && isEmpty(item.getShelf())) {
            loc = "";
        } else {
            // A warehouse A with a blank shelf gives A, and A with shelf B1 gives A / B1. A blank
            // result hides the row.
            loc = joinMiddle(nz(item.getWarehouse()), nz(item.getShelf()), " / ");
        }
        return isEmpty(loc) ? "" : ctx.getString(R.string.history_field_location, loc);
    }

    /**
     * A recycled holder may have hidden this view for an earlier record, so non-blank text must
     * set VISIBLE again. Blank or whitespace-only text uses GONE, so the view takes no space.
     */
    private static void setVisibleText(TextView view, @Nullable String text) {
        if (view == null) return;
        if (isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    private static void applyTypeBadge(TextView tvType, double inQty, double outQty) {
        if (tvType == null) return;

        int bg;
        int fg;

        // Pure out uses the orange pair and both uses the purple pair; in and adjustment share the
        // blue pair. The same colour is used for the outline and the text.
        if (outQty > 0 && inQty <= 0) {
            bg = 0xFFFFF7ED;      // 浅橙
            fg = 0xFFEA5810;      // 深橙
        } else if (inQty > 0 && outQty > 0) {
            bg = 0xFFF5F3FF;      // 浅紫
            fg = 0xFF7C3AED;      // 紫色
        } else {
            bg = 0xFFEFF6FF;      // 浅蓝
            fg = 0xFF2563EB;      // 主蓝
        }

        GradientDrawable drawable = new GradientDrawable();
        // A radius far larger than half the view's height gives fully rounded ends. The outline is
        // 2 pixels wide.
        drawable.setCornerRadius(999);
        drawable.setColor(bg);
        drawable.setStroke(2, fg);

        tvType.setBackground(drawable);
        tvType.setTextColor(fg);
    }

    /**
     * Joins with the separator only when both parts are non-blank. Otherwise it returns whichever
     * part is non-blank, or an empty string.
     */
    private static String joinMiddle(String s1, String s2, String sep) {
        if (isEmpty(s1) && isEmpty(s2)) {
            return "";
        }
        if (isEmpty(s1)) {
            return s2;
        }
        if (isEmpty(s2)) {
            return s1;
        }
        return s1 + sep + s2;
    }

    private static String nz(@Nullable String s) {
        return s == null ? "" : s;
    }

    public List<InventoryIO> getData() {
        return data;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.itemClickListener = l;
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvType;
        TextView tvTime;
        TextView tvName;
        TextView tvSpec;
        TextView tvQty;

        TextView tvOrderNo;
        TextView tvCode;

        TextView tvLocation;
        TextView tvBatch;
        TextView tvOperator;

        VH(@NonNull View itemView) {
            super(itemView);
            tvType = itemView.findViewById(R.id.tv_type);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvName = itemView.findViewById(R.id.tv_name);
            tvSpec = itemView.findViewById(R.id.tv_spec);
            tvQty = itemView.findViewById(R.id.tv_qty);

            tvOrderNo = itemView.findViewById(R.id.tv_order_no);
            tvCode = itemView.findViewById(R.id.tv_code);

            tvLocation = itemView.findViewById(R.id.tv_location);
            tvBatch = itemView.findViewById(R.id.tv_batch);
            tvOperator = itemView.findViewById(R.id.tv_operator);
        }
    }
}
