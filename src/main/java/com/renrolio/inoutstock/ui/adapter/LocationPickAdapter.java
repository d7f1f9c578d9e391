/*
 * Lists storage locations as rows, with warehouse and shelf in a title and the code below, and
 * reports the tapped Location to OnPickListener. The rows are replaced wholesale through submit,
 * followed by a full refresh.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationPickAdapter extends RecyclerView.Adapter<LocationPickAdapter.VH> {

    public interface OnPickListener {
        void onPick(Location loc);
    }

    private final OnPickListener listener;
    private final List<Location> data = new ArrayList<>();

    public LocationPickAdapter(OnPickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list clears the rows.
     */
    public void submit(List<Location> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Location loc = data.get(position);
        // Null fields are shown as empty strings, so the labels never read "null".
        h.tvTitle.setText("仓库：" + safe(loc.getWarehouse()) + " · 库位：" + safe(loc.getShelf()));
        h.tvSub.setText("编码：" + safe(loc.getQrCode()));

        // The Location captured at bind time is passed on, so a tap reports the row's own object
        // instead of looking it up by position later. With a null listener, taps do nothing.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onPick(loc);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSub;

        VH(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvSub = itemView.findViewById(R.id.tv_sub);
        }
    }
}
