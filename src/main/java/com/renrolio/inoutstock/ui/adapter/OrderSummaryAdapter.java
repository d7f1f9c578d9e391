/*
 * Renders inventory order summaries as cards. Each card has a coloured type badge, creation time,
 * order number, the first item with a count of others, and quantities. Optional partner, location,
 * operator and batch lines collapse when empty. The order type is worked out on each bind from the
 * total inbound and outbound quantities: only inbound positive, only outbound positive, or
 * otherwise mixed. Data comes in through submit or the paging append, and taps go to the listener
 * set with setOnItemClickListener.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryOrderSummary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderSummaryAdapter extends RecyclerView.Adapter<OrderSummaryAdapter.VH> {

    private final List<InventoryOrderSummary> data = new ArrayList<>();
    /**
     * One formatter is reused for every bind. A creation time of zero or less shows a blank time
     * instead of the epoch.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public void submit(List<InventoryOrderSummary> list) {
        data.clear();
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends the page as given, without checking for duplicates, and notifies only the inserted
     * range so existing rows are not rebound.
     */
    public void append(List<InventoryOrderSummary> list) {
        if (list == null || list.isEmpty()) return;
        int start = data.size();
        data.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_order_summary_item, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        InventoryOrderSummary summary = data.get(position);
        Context context = h.itemView.getContext();

        String typeLabel = resolveTypeLabel(context, summary);
        h.tvType.setText(typeLabel);
        applyTypeBadge(h.tvType, summary);
        h.tvTime.setText(summary.getCreatedAt() > 0 ? sdf.format(new Date(summary.getCreatedAt())) : "");

        h.tvOrderNo.setText(safe(summary.getDisplayOrderNo()));

        // Builds the item line in steps: the name, then the spec in parentheses, then the
        // more-items string when there are several items. If the result is still empty, a
        // placeholder string is used.
        String firstName = safe(summary.getFirstItemName());
        if (!TextUtils.isEmpty(summary.getFirstItemSpec())) {
            firstName = firstName + " (" + summary.getFirstItemSpec() + ")";
        }
        if (summary.getItemCount() > 1) {
            firstName = context.getString(R.string.order_item_more, firstName, summary.getItemCount());
        }
        if (TextUtils.isEmpty(firstName)) {
            firstName = context.getString(R.string.order_item_empty);
        }
        h.tvItemSummary.setText(firstName);

        h.tvQty.setText(buildQtyText(context, summary));
        h.tvLines.setText(context.getString(R.string.order_field_lines, summary.getLineCount()));

        String partner = TextUtils.isEmpty(summary.getPartnerName())
                ? ""
                : context.getString(R.string.order_field_partner, summary.getPartnerName());
        setVisibleText(h.tvPartner, partner);

        String locationText = joinMiddle(safe(summary.getWarehouse()), safe(summary.getShelf()), " / ");
        String locationLine = TextUtils.isEmpty(locationText)
                ? ""
                : context.getString(R.string.order_field_location, locationText);
        setVisibleText(h.tvLocation, locationLine);

        String operatorLine = TextUtils.isEmpty(summary.getOperator())
                ? ""
                : context.getString(R.string.order_field_operator, summary.getOperator());
        setVisibleText(h.tvOperator, operatorLine);

        String batchLine = shouldShowBatch(summary)
                ? context.getString(R.string.order_field_batch, summary.getBatchNo())
                : "";
        setVisibleText(h.tvBatch, batchLine);

        // The summary is captured at bind, but the position is read at click time and can be
        // RecyclerView.NO_POSITION if the row has been removed in the meantime.
        h.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(summary, h.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * This helper also trims, so whitespace-only values count as empty in the checks that use it.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Joins the two parts only when both are present. With "A" and "" it returns "A"; with both
     * empty it returns "", which hides the location line.
     */
    private static String joinMiddle(String first, String second, String sep) {
        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(second)) {
            return "";
        }
        if (TextUtils.isEmpty(first)) return second;
        if (TextUtils.isEmpty(second)) return first;
        return first + sep + second;
    }

    /**
     * Rounds to three decimals half-up and removes trailing zeros, so 1.23456 prints as 1.235, 2.5
     * as 2.5 and 10.0 as 10. toPlainString keeps 10 from printing as 1E+1.
     */
    private static String trim(double qty) {
        return BigDecimal.valueOf(qty)
                .setScale(3, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    /**
     * When neither total is positive, the final case labels the order as mixed.
     */
    private static String resolveTypeLabel(Context context, InventoryOrderSummary summary) {
        if (summary.getTotalInQty() > 0 && summary.getTotalOutQty() <= 0) {
            return context.getString(R.string.order_type_in);
        }
        if (summary.getTotalOutQty() > 0 && summary.getTotalInQty() <= 0) {
            return context.getString(R.string.order_type_out);
        }
        return context.getString(R.string.order_type_both);
    }

    /**
     * Follows the same three cases as resolveTypeLabel, so the quantity text matches the label.
     * The mixed format shows both totals even when one is zero.
     */
    private static String buildQtyText(Context context, InventoryOrderSummary summary) {
        if (summary.getTotalInQty() > 0 && summary.getTotalOutQty() <= 0) {
            return context.getString(R.string.order_field_in, trim(summary.getTotalInQty()));
        }
        if (summary.getTotalOutQty() > 0 && summary.getTotalInQty() <= 0) {
            return context.getString(R.string.order_field_out, trim(summary.getTotalOutQty()));
        }
        return context.getString(
                R.string.order_field_in_out,
                trim(summary.getTotalInQty()),
                trim(summary.getTotalOutQty())
        );
    }

    // The batch number is shown for every order type except pure outbound orders
    private static boolean shouldShowBatch(InventoryOrderSummary summary) {
        if (summary == null || TextUtils.isEmpty(summary.getBatchNo())) {
            return false;
        }
        boolean outOnly = summary.getTotalOutQty() > 0 && summary.getTotalInQty() <= 0;
        return !outOnly;
    }

    /**
     * Visibility is set on every call because a recycled view may have been hidden by a previous
     * row.
     */
    private static void setVisibleText(TextView view, String text) {
        if (view == null) return;
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(text);
    }

    /**
     * Uses the same outbound-only test as the label. Here the else branch also covers orders where
     * neither total is positive, giving them the same colours as inbound-only orders. The very
     * large corner radius rounds the ends fully, and the text takes the stroke colour.
     */
    private static void applyTypeBadge(TextView view, InventoryOrderSummary summary) {
        if (view == null) return;
        int fillColor;
        int strokeColor;
        if (summary.getTotalOutQty() > 0 && summary.getTotalInQty() <= 0) {
            fillColor = 0xFFFFF7ED;
            strokeColor = 0xFFEA580C;
        } else if (summary.getTotalInQty() > 0 && summary.getTotalOutQty() > 0) {
            fillColor = 0xFFF5F3FF;
            strokeColor = 0xFF7C3AED;
        } else {
            fillColor = 0xFFEFF6FF;
            strokeColor = 0xFF2563EB;
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(999f);
        bg.setColor(fillColor);
        bg.setStroke(2, strokeColor);
        view.setBackground(bg);
        view.setTextColor(strokeColor);
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvType, tvTime, tvOrderNo, tvItemSummary, tvQty, tvLines;
        TextView tvPartner, tvLocation, tvOperator, tvBatch;

        VH(@NonNull View v) {
            super(v);
            tvType = v.findViewById(R.id.tv_type);
            tvTime = v.findViewById(R.id.tv_time);
            tvOrderNo = v.findViewById(R.id.tv_order_no);
            tvItemSummary = v.findViewById(R.id.tv_item_summary);
            tvQty = v.findViewById(R.id.tv_qty);
            tvLines = v.findViewById(R.id.tv_lines);
            tvPartner = v.findViewById(R.id.tv_partner);
            tvLocation = v.findViewById(R.id.tv_location);
            tvOperator = v.findViewById(R.id.tv_operator);
            tvBatch = v.findViewById(R.id.tv_batch);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(InventoryOrderSummary summary, int position);
    }

    /**
     * Read by the click handler set in onBindViewHolder. It may stay null, in which case taps do
     * nothing.
     */
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
