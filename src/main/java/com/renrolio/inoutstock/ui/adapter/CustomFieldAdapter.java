/*
 * Shows custom field definitions as RecyclerView rows, each with its label, its key and a meta
 * line built from the target, type and required codes. The owner fills the list in one of two
 * ways: submit replaces everything and redraws the whole list, while append adds to the end and
 * announces only the new range. Row taps go to the single listener set through
 * setOnItemClickListener, carrying the bound CustomField object rather than its position.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.CustomField;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义字段列表适配器：展示字段并回调点击。
 */
public class CustomFieldAdapter extends RecyclerView.Adapter<CustomFieldAdapter.VH> {

    public interface OnItemClickListener {
        void onClick(CustomField field);
    }

    /**
     * The adapter's own list. submit and append copy the caller's elements into it, so later
     * changes to the caller's list are not seen until they are submitted again.
     */
    private final List<CustomField> data = new ArrayList<>();
    private OnItemClickListener listener;

    public void submit(List<CustomField> list) {
        data.clear();
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    public void append(List<CustomField> more) {
        if (more == null || more.isEmpty()) return;
        // For example, with 10 rows and 3 more, start is 10 and rows 10 to 12 are reported as
        // inserted.
        int start = data.size();
        data.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    @Override
    public int getItemCount() { return data.size(); }

    public CustomField getItem(int position) { return data.get(position); }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_field_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        CustomField f = data.get(pos);

        // 主标题：字段名
        h.tvLabel.setText(f.getLabel());

        // 副标题：字段 key
        h.tvKey.setText(f.getFieldKey());

        // 次级信息：适用范围 + 类型 + 是否必填（一行排布）
        final String target = (f.getTarget() == 1) ? "物料信息" : "出入库信息";

        // Target code 1 means material info, and any other value shows as in/out info. Type codes
        // 1 to 5 map to text, number, date, boolean and dropdown, and anything else shows as
        // unknown. Required code 1 means required; any other value means optional.
        final int type = f.getType();
        final String typeTxt;
        if (type == 1) typeTxt = "文本";
        else if (type == 2) typeTxt = "数字";
        else if (type == 3) typeTxt = "日期";
        else if (type == 4) typeTxt = "布尔";
        else if (type == 5) typeTxt = "下拉";
        else typeTxt = "未知";

        final String req = (f.getRequired() == 1) ? "必填" : "可选";

        h.tvMeta.setText(target + " · " + typeTxt + " · " + req);

        // The click handler captures f at bind time but reads the listener on each tap, so a
        // listener set after binding still takes effect.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(f);
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvLabel, tvKey, tvMeta;
        ImageView ivDrag;

        VH(@NonNull View v) {
            super(v);
            tvLabel = v.findViewById(R.id.tvLabel);
            tvKey   = v.findViewById(R.id.tvKey);
            tvMeta  = v.findViewById(R.id.tvMeta);
            ivDrag  = v.findViewById(R.id.ivDrag);
        }
    }
}
