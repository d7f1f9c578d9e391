/*
 * RecyclerView adapter for a stock list that folds rows for the same item into a single entry.
 * reset and append both run the full list through mergeSameWarehouseItems and then sortByQtyDesc
 * before redrawing. Merging works on copies, so the caller's Item objects are never changed. Each
 * row shows a cover image (tap to preview), the name and spec, a label line built by appendMeta,
 * and the quantity.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.utils.RemoteImageLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ItemStockAdapter extends RecyclerView.Adapter<ItemStockAdapter.VH> {

    public interface OnItemClickListener {
        void onItemClick(Item item, int position);
    }

    private final List<Item> data = new ArrayList<>();
    private OnItemClickListener listener;

    public void reset(List<Item> list) {
        data.clear();
        if (list != null) data.addAll(mergeSameWarehouseItems(list));
        sortByQtyDesc();
        notifyDataSetChanged();
    }

    public void append(List<Item> list) {
        if (list == null || list.isEmpty()) return;
        // Existing rows are merged again together with the new page, so a new row matching an
        // existing key is added into that entry instead of appearing twice.
        List<Item> merged = new ArrayList<>(data);
        merged.addAll(list);
        data.clear();
        data.addAll(mergeSameWarehouseItems(merged));
        sortByQtyDesc();
        notifyDataSetChanged();
    }

    public void sortByQtyDesc() {
        // Sorts by quantity descending, then by name ignoring case (null treated as ""), then by
        // id ascending. For example, (5,"b"), (3,"c"), (5,"A") sort to (5,"A"), (5,"b"), (3,"c").
        data.sort(Comparator.comparingDouble(Item::getQty).reversed()
                .thenComparing(i -> safe(i.getName()), String.CASE_INSENSITIVE_ORDER)
                .thenComparingLong(Item::getId));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_stock_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Item it = data.get(position);
        Context context = h.itemView.getContext();
        RemoteImageLoader.load(h.imgCover, it.getCoverImageUrl());
        h.imgCover.setOnClickListener(v -> RemoteImageLoader.showPreview(context, it.getCoverImageUrl()));

        String name = safe(it.getName());
        String spec = safe(it.getSpec());
        String unit = safe(it.getUnit());
        String warehouse = safe(it.getWarehouse());
        String shelf = safe(it.getShelf());
        String syncCode = safe(it.getSyncCode());
        // The sync code takes precedence, and the item code is shown only when the sync code is
        // null or empty.
        String code = syncCode.isEmpty() ? safe(it.getItemCode()) : syncCode;

        String nameSpec = name + (spec.isEmpty() ? "" : "  " + spec);
        // Trimming removes the leading spaces when the name is empty. For example, name "" and
        // spec "M6" give "  M6", which is shown as "M6".
        h.tvNameSpec.setText(nameSpec.trim());

        StringBuilder meta = new StringBuilder();
        appendMeta(meta, "物料编码", code);
        appendMeta(meta, "仓库", warehouse);
        appendMeta(meta, "库位", shelf);
        appendMeta(meta, "物料分类", safe(it.getCategoryName()));
        // "-" is shown when every label value is blank.
        h.tvUnitLoc.setText(meta.length() == 0 ? "-" : meta.toString());
        h.tvQty.setText(trim(it.getQty()) + (unit.isEmpty() ? "" : " " + unit));

        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(it, position);
        });
    }

    private static void appendMeta(StringBuilder builder, String label, String value) {
        // Blank values are skipped, and the separator goes only between entries. For example, code
        // "A1", a blank warehouse and shelf "S2" give two entries joined by a single separator.
        if (value == null || value.trim().isEmpty()) return;
        if (builder.length() > 0) builder.append("  |  ");
        builder.append(label).append(": ").append(value.trim());
    }

    private static List<Item> mergeSameWarehouseItems(List<Item> source) {
        // LinkedHashMap keeps groups in first-seen order; the callers then re-sort the result.
        Map<String, Item> merged = new LinkedHashMap<>();
        for (Item current : source) {
            if (current == null) continue;

            // Null and padded fields are normalised before building the key, so a null spec, ""
            // and " " all match. Rows match only when sync code, item code, name and spec are all
            // equal.
            String key = safe(current.getSyncCode()).trim()
                    + "|" + safe(current.getItemCode()).trim()
                    + "|" + safe(current.getName()).trim()
                    + "|" + safe(current.getSpec()).trim();
            Item target = merged.get(key);
            if (target == null) {
                // The first row of each group is copied. That copy supplies the id, cover, price
                // and every other field not merged below, and the caller's items are never
                // mutated.
                merged.put(key, copyItem(current));
                continue;
            }

            // Quantities add up: rows with 3 and 4 become one entry with 7.
            target.setQty(target.getQty() + current.getQty());
            // A blank warehouse takes the next non-blank one. Two different non-blank values are
            // replaced by a fixed multi-warehouse label. For example, A+A stays A, ""+B becomes B,
            // and A+B becomes the label.
            if (safe(target.getWarehouse()).isEmpty()) {
                target.setWarehouse(current.getWarehouse());
            } else if (!safe(current.getWarehouse()).isEmpty()
                    && !safe(target.getWarehouse()).equals(safe(current.getWarehouse()))) {
                target.setWarehouse("多仓库");
            }
            // Shelves follow the same rule as warehouses, using their own fixed multi-location
            // label.
            if (safe(target.getShelf()).isEmpty()) {
                target.setShelf(current.getShelf());
            } else if (!safe(current.getShelf()).isEmpty()
                    && !safe(target.getShelf()).equals(safe(current.getShelf()))) {
                target.setShelf("多库位");
            }
            // Keeps the first non-blank remark in the group.
            if (safe(target.getRemark()).isEmpty()) {
                target.setRemark(current.getRemark());
            }
        }
        return new ArrayList<>(merged.values());
    }

    private static Item copyItem(Item source) {
        // Field-by-field copy, so that later setQty, setWarehouse and setShelf calls only touch
        // the merged entry.
        Item copy = new Item();
        copy.setId(source.getId());
        copy.setQrCode(source.getQrCode());
        copy.setItemCode(source.getItemCode());
        copy.setBarcode(source.getBarcode());
        copy.setName(source.getName());
        copy.setSpec(source.getSpec());
        copy.setUnit(source.getUnit());
        copy.setMeasureType(source.getMeasureType());
        copy.setWeightUnit(source.getWeightUnit());
        copy.setWeightPrecision(source.getWeightPrecision());
        copy.setCategoryId(source.getCategoryId());
        copy.setCategoryName(source.getCategoryName());
        copy.setCoverImageUrl(source.getCoverImageUrl());
        copy.setQty(source.getQty());
        copy.setPrice(source.getPrice());
        copy.setWarehouse(source.getWarehouse());
        copy.setShelf(source.getShelf());
        copy.setRemark(source.getRemark());
        copy.setExtJson(source.getExtJson());
        copy.setCreatedAt(source.getCreatedAt());
        copy.setUpdatedAt(source.getUpdatedAt());
        copy.setDeleted(source.getDeleted());
        return copy;
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView imgCover;
        TextView tvNameSpec, tvUnitLoc, tvQty;

        VH(View v) {
            super(v);
            imgCover = v.findViewById(R.id.img_cover);
            tvNameSpec = v.findViewById(R.id.tv_name_spec);
            tvUnitLoc = v.findViewById(R.id.tv_unit_loc);
            tvQty = v.findViewById(R.id.tv_qty);
        }
    }

    private static String trim(double v) {
        // Same whole-number formatting as in the check adapter: 7.0 gives "7", and 7.25 gives
        // "7.25".
        long l = (long) v;
        return (v == l) ? String.valueOf(l) : String.valueOf(v);
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.listener = l;
    }
}
