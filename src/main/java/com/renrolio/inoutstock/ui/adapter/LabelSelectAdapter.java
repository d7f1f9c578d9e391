/*
 * Backs a checklist of items for label printing, where each row shows name, code and spec, a
 * checkbox and a print-count field. Selection lives in two parallel structures. selectedIds
 * decides which rows are checked and gives the count. selectedItems holds a SelectItem with the
 * chosen print count for each item. The host loads rows with submitList or appendList, receives
 * selection counts through Callback, and reads the final choices with getSelectedItems.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LabelSelectAdapter extends RecyclerView.Adapter<LabelSelectAdapter.VH> {

    public interface Callback {
        void onSelectionChanged(int selectedCount);
    }

    private final List<Item> data = new ArrayList<>();
    /**
     * Ids the user has checked; its size is the selection count reported to Callback.
     */
    private final Set<Long> selectedIds = new HashSet<>();
    /**
     * Per-item print counts, looked up by id with a linear scan. It can also hold entries for
     * items whose count was edited while unchecked, until submitList or setAllSelected rebuilds
     * it.
     */
    private final List<SelectItem> selectedItems = new ArrayList<>();
    private final Callback callback;

    public LabelSelectAdapter(Callback callback) {
        this.callback = callback;
    }

    /**
     * Replaces the rows and keeps the selection only for ids still present, reusing existing
     * SelectItem objects so their print counts survive a reload. For example, with ids 1 and 3
     * selected and a new list of ids 1 and 2, only 1 stays selected and keeps its old count. The
     * callback fires afterwards because the count may have dropped.
     */
    public void submitList(List<Item> list) {
        data.clear();
        if (list != null) data.addAll(list);

        Set<Long> keepIds = new HashSet<>();
        List<SelectItem> keepItems = new ArrayList<>();
        for (Item item : data) {
            long id = item.getId();
            if (selectedIds.contains(id)) {
                keepIds.add(id);
                keepItems.add(findOrCreate(item));
            }
        }
        // selectedItems is swapped for keepItems rather than filtered, which also drops entries
        // findOrCreate made for items no longer listed or not selected.
        selectedIds.clear();
        selectedIds.addAll(keepIds);
        selectedItems.clear();
        selectedItems.addAll(keepItems);

        notifyDataSetChanged();
        if (callback != null) callback.onSelectionChanged(getSelectedCount());
    }

    /**
     * Adds rows after the current ones. It skips nulls, ids already loaded and ids repeated within
     * the batch, since existingIds.add returns false for a known id. With loaded ids 1 and 2 and
     * an incoming 2, 3, 3, only 3 is added, as one row inserted at position 2. Selection is
     * untouched, so no callback fires.
     */
    public void appendList(List<Item> list) {
        if (list == null || list.isEmpty()) return;
        Set<Long> existingIds = new HashSet<>();
        for (Item item : data) {
            existingIds.add(item.getId());
        }
        int oldSize = data.size();
        for (Item item : list) {
            if (item != null && existingIds.add(item.getId())) {
                data.add(item);
            }
        }
        int inserted = data.size() - oldSize;
        if (inserted > 0) {
            notifyItemRangeInserted(oldSize, inserted);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_label_select, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Item item = data.get(position);
        long id = item.getId();

        h.tvName.setText(safe(item.getName()));
        h.tvCode.setText("物料编码：" + safe(item.getQrCode()));
        h.tvSpec.setText("规格型号：" + safe(item.getSpec()));

        // The old listener is cleared first so that setChecked on a recycled row does not change
        // the selection of the item it showed before.
        h.cb.setOnCheckedChangeListener(null);
        h.cb.setChecked(selectedIds.contains(id));

        // Detach the watcher of the previously bound item so it does not react to this item's text
        if (h.countWatcher != null) {
            h.etCount.removeTextChangedListener(h.countWatcher);
        }

        SelectItem selectItem = getSelectItemById(id);
        if (selectItem != null) {
            // Set while no watcher is attached, so showing the stored count does not write back
            // into selectedItems.
            h.etCount.setText(String.valueOf(Math.max(1, selectItem.printCount)));
        } else {
            h.etCount.setText("1");
        }

        // Tapping anywhere in the row goes through the checkbox click, so both paths run the same
        // listener.
        h.root.setOnClickListener(v -> h.cb.performClick());
        h.cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedIds.add(id);
                findOrCreate(item);
            } else {
                selectedIds.remove(id);
                removeSelectedItem(id);
            }
            if (callback != null) callback.onSelectionChanged(getSelectedCount());
        });

        h.countWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString().trim();
                int value = 1;
                if (!TextUtils.isEmpty(str)) {
                    try {
                        value = Integer.parseInt(str);
                    } catch (Exception ignored) {
                    }
                }
                // Input is clamped to 1..999. Blank, "0", and text that fails to parse, such as
                // "abc" or a number too large for an int, all end up as 1, and "1500" becomes 999.
                // The field text itself is not rewritten.
                value = Math.max(1, Math.min(value, 999));

                // Stores the count even while the row is unchecked, so a count typed before
                // ticking the box is kept once it is ticked.
                SelectItem current = findOrCreate(item);
                current.printCount = value;
            }
        };
        h.etCount.addTextChangedListener(h.countWatcher);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Rebuilds both structures from scratch, so selecting all resets every print count to 1, and
     * clearing discards stored counts as well.
     */
    public void setAllSelected(boolean select) {
        selectedIds.clear();
        selectedItems.clear();
        if (select) {
            for (Item item : data) {
                long id = item.getId();
                selectedIds.add(id);
                SelectItem selectItem = new SelectItem(item);
                selectItem.printCount = 1;
                selectedItems.add(selectItem);
            }
        }
        notifyDataSetChanged();
        if (callback != null) callback.onSelectionChanged(getSelectedCount());
    }

    public boolean isAllSelected() {
        // An empty list never counts as all selected.
        return !data.isEmpty() && selectedIds.size() == data.size();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * Returns entries in row order rather than the order they were checked, and only for checked
     * ids.
     */
    public List<SelectItem> getSelectedItems() {
        List<SelectItem> out = new ArrayList<>();
        for (Item item : data) {
            long id = item.getId();
            if (selectedIds.contains(id)) {
                out.add(findOrCreate(item));
            }
        }
        return out;
    }

    private void removeSelectedItem(long itemId) {
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).item.getId() == itemId) {
                selectedItems.remove(i);
                return;
            }
        }
    }

    private SelectItem getSelectItemById(long itemId) {
        for (SelectItem si : selectedItems) {
            if (si.item.getId() == itemId) {
                return si;
            }
        }
        return null;
    }

    /**
     * Returns the existing entry for the item's id or appends a new one. It lifts a non-positive
     * count to 1, so callers always get a count of at least 1.
     */
    private SelectItem findOrCreate(Item item) {
        SelectItem si = getSelectItemById(item.getId());
        if (si == null) {
            si = new SelectItem(item);
            selectedItems.add(si);
        }
        if (si.printCount <= 0) si.printCount = 1;
        return si;
    }

    public static class VH extends RecyclerView.ViewHolder {
        public View root;
        public CheckBox cb;
        public TextView tvName, tvCode, tvSpec;
        public EditText etCount;
        /**
         * Package-private so onBindViewHolder can remove the previous row's watcher before adding
         * a new one. Without that, recycled fields would collect watchers that write counts into
         * other items.
         */
        TextWatcher countWatcher;

        public VH(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            cb = itemView.findViewById(R.id.cb);
            tvName = itemView.findViewById(R.id.tv_name);
            tvCode = itemView.findViewById(R.id.tv_code);
            tvSpec = itemView.findViewById(R.id.tv_spec);
            etCount = itemView.findViewById(R.id.et_count);
        }
    }

    static String safe(String s) {
        return s == null ? "" : s;
    }

    public static class SelectItem {
        public final Item item;
        public int printCount = 1;

        public SelectItem(Item item) {
            this.item = item;
        }
    }
}
