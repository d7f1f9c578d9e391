/*
 * Shows a numbered list of serial number strings, each with a remove button that reports its
 * serial to OnSerialRemoveListener. The adapter never removes entries itself. The owner must
 * update its own list and call submit again, which replaces the rows, refreshes all of them and
 * renumbers them.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;

import java.util.ArrayList;
import java.util.List;

public final class SerialNumberAdapter extends RecyclerView.Adapter<SerialNumberAdapter.ViewHolder> {

    public interface OnSerialRemoveListener {
        void onSerialRemove(String serialNumber);
    }

    private final List<String> serialNumbers = new ArrayList<>();
    private final OnSerialRemoveListener listener;

    public SerialNumberAdapter(OnSerialRemoveListener listener) {
        this.listener = listener;
    }

    public void submit(List<String> serialNumbers) {
        this.serialNumbers.clear();
        if (serialNumbers != null) {
            this.serialNumbers.addAll(serialNumbers);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_serial_number, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String serialNumber = serialNumbers.get(position);
        // Numbering is 1-based and tied to position, so it stays in sequence because each submit
        // rebinds every row.
        holder.index.setText(String.valueOf(position + 1));
        holder.serialNumber.setText(serialNumber);
        // Clears any row click left on a recycled view, so only the remove button reacts.
        holder.itemView.setOnClickListener(null);
        holder.removeButton.setOnClickListener(v -> {
            if (listener != null) {
                // The serial value, not the position, identifies the row to the owner.
                listener.onSerialRemove(serialNumber);
            }
        });
    }

    @Override
    public int getItemCount() {
        return serialNumbers.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView index;
        final TextView serialNumber;
        final ImageButton removeButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            index = itemView.findViewById(R.id.tv_serial_index);
            serialNumber = itemView.findViewById(R.id.tv_serial_number);
            removeButton = itemView.findViewById(R.id.btn_remove_serial_number);
        }
    }
}
