/*
 * Backs a RecyclerView list of serial-number detail records from WmsOnlineService, holding them in
 * one internal list that submit replaces and append extends. Each bound row shows the serial
 * number, a localized status, item text, combined warehouse and location text, and an optional
 * order number, all formatted through string resources. getSerialRecordIds reads the same list and
 * returns the positive record ids in display order.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;

import java.util.ArrayList;
import java.util.List;

public final class SerialNumberDetailAdapter extends RecyclerView.Adapter<SerialNumberDetailAdapter.ViewHolder> {

    /**
     * Owned by the adapter: submit and append copy element references into it, so later changes to
     * the caller's list do not reach the rows.
     */
    private final List<WmsOnlineService.SerialNumberDetail> data = new ArrayList<>();

    public void submit(List<WmsOnlineService.SerialNumberDetail> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        // A full refresh is used because every row may have changed; a null argument simply
        // empties the list.
        notifyDataSetChanged();
    }

    public void append(List<WmsOnlineService.SerialNumberDetail> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // The old size is captured before adding so the inserted range starts there, e.g. 20 rows
        // plus 10 new items notifies positions 20 to 29.
        int start = data.size();
        data.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    /**
     * The first pass counts ids above zero so the array is sized exactly, and the second pass
     * fills it; records with an id of zero or less are skipped, so the array can be shorter than
     * the row count.
     */
    public long[] getSerialRecordIds() {
        int count = 0;
        for (WmsOnlineService.SerialNumberDetail item : data) {
            if (item.serialRecordId > 0) {
                count++;
            }
        }
        long[] ids = new long[count];
        int index = 0;
        for (int i = 0; i < data.size(); i++) {
            WmsOnlineService.SerialNumberDetail item = data.get(i);
            if (item.serialRecordId > 0) {
                ids[index++] = item.serialRecordId;
            }
        }
        return ids;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_serial_number_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WmsOnlineService.SerialNumberDetail item = data.get(position);
        holder.serialNo.setText(item.serialNo);
        holder.status.setText(statusText(holder, item.status));
        holder.item.setText(holder.itemView.getContext().getString(
                R.string.serial_detail_item_format,
                safe(item.itemName),
                safe(item.itemCode),
                safe(item.spec)
        ));
        // Name and code are merged per level, then the two levels are merged again, giving a dash
        // only when all four values are empty.
        String warehouse = join(safe(item.warehouseName), safe(item.warehouseCode));
        String location = join(safe(item.locationName), safe(item.locationCode));
        holder.location.setText(holder.itemView.getContext().getString(
                R.string.serial_detail_location_format,
                emptyToDash(join(warehouse, location))
        ));
        // orderNo wins over sourceOrderNo; the text is still set when the view is hidden, so a
        // recycled row never keeps an older order.
        String order = first(item.orderNo, item.sourceOrderNo);
        holder.order.setVisibility(TextUtils.isEmpty(order) ? View.GONE : View.VISIBLE);
        holder.order.setText(holder.itemView.getContext().getString(R.string.serial_detail_source_format, order));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private String statusText(@NonNull ViewHolder holder, String status) {
        // Matching ignores case and surrounding spaces; an unrecognised status is shown as its
        // lowercased raw value and an empty one as a dash.
        String value = safe(status).toLowerCase();
        if ("in_stock".equals(value)) {
            return holder.itemView.getContext().getString(R.string.serial_detail_status_in_stock);
        }
        if ("outbound".equals(value)) {
            return holder.itemView.getContext().getString(R.string.serial_detail_status_outbound);
        }
        if ("reserved".equals(value)) {
            return holder.itemView.getContext().getString(R.string.serial_detail_status_reserved);
        }
        if ("frozen".equals(value)) {
            return holder.itemView.getContext().getString(R.string.serial_detail_status_frozen);
        }
        return TextUtils.isEmpty(value) ? "-" : value;
    }

    /**
     * Drops a duplicate or empty side, e.g. "A1" and "a1" give "A1", while "Main" and "WH01" give
     * "Main / WH01".
     */
    private static String join(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        if (TextUtils.isEmpty(second) || first.equalsIgnoreCase(second)) {
            return first;
        }
        return first + " / " + second;
    }

    private static String first(String first, String second) {
        return TextUtils.isEmpty(first) ? second : first;
    }

    private static String emptyToDash(String value) {
        return TextUtils.isEmpty(value) ? "-" : value;
    }

    private static String safe(String value) {
        // Trimming makes whitespace-only values count as empty in the TextUtils checks.
        return value == null ? "" : value.trim();
    }

    /**
     * Looks up its views once when created so binding does not repeat findViewById.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView serialNo;
        final TextView status;
        final TextView item;
        final TextView location;
        final TextView order;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            serialNo = itemView.findViewById(R.id.tv_serial_detail_no);
            status = itemView.findViewById(R.id.tv_serial_detail_status);
            item = itemView.findViewById(R.id.tv_serial_detail_item);
            location = itemView.findViewById(R.id.tv_serial_detail_location);
            order = itemView.findViewById(R.id.tv_serial_detail_order);
        }
    }
}
