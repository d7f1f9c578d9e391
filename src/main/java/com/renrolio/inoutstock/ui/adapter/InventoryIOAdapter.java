/*
 * Read-only RecyclerView adapter for stock movement records. submit copies the given records into
 * the adapter's own list and redraws the list. Each row shows a timestamp, a title made of the
 * direction, item, spec, quantity and unit, the warehouse and shelf, and the operator.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryIO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InventoryIOAdapter extends RecyclerView.Adapter<InventoryIOAdapter.VH> {

    private final List<InventoryIO> data = new ArrayList<>();
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public void submit(List<InventoryIO> list) {
        data.clear();
        // A null list leaves the adapter empty instead of failing.
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_io_record, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        InventoryIO r = data.get(position);
        // A createdAt of 0 is shown as the current time.
        String time = df.format(new Date(r.getCreatedAt() == 0 ? System.currentTimeMillis() : r.getCreatedAt()));
        h.tvTime.setText(time);
        // Only inQty > 0 counts as inbound; anything else is shown as outbound with outQty. For
        // example, inQty 0 and outQty 5 shows an outbound quantity of 5.
        boolean in = r.getInQty() > 0;
        String qty = in ? "入库" : "出库";
        String title = qty + " - " + safe(r.getItemName()) + " " + safe(r.getSpec())
                + " × " + (in ? r.getInQty() : r.getOutQty()) + safe(r.getUnit());
        h.tvTitle.setText(title);
        // The " / " separator is always shown, even when both the warehouse and the shelf are
        // blank.
        h.tvLoc.setText(safe(r.getWarehouse()) + " / " + safe(r.getShelf()));
        h.tvOperator.setText("操作人：" + safe(r.getOperator()));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvTime, tvTitle, tvLoc, tvOperator;

        VH(View v) {
            super(v);
            tvTime = v.findViewById(R.id.tv_time);
            tvTitle = v.findViewById(R.id.tv_title);
            tvLoc = v.findViewById(R.id.tv_loc);
            tvOperator = v.findViewById(R.id.tv_operator);
        }
    }
}
