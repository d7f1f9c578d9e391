/*
 * Lists, creates, edits and deletes custom field definitions in a paged list that can be filtered
 * by target (all, items or in/out records). Each page comes from the local CustomFieldRepo in
 * offline mode, or from WmsOnlineService on a background thread in online mode. reload() restarts
 * at page 1 and scrolling near the bottom requests the next page, with the page, loading and
 * noMore fields shared between them. Saving and deleting also take the offline or online path and
 * then call reload(). A shared generation counter drops online responses that arrive after a newer
 * load has started.
 */
package com.renrolio.inoutstock.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.repo.CustomFieldRepo;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.adapter.CustomFieldAdapter;
import com.renrolio.inoutstock.utils.DeleteAuthGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomFieldManagerActivity extends AppCompatActivity {

    // 目标常量
    public static final int TARGET_ITEM = 1;  // 货品
    public static final int TARGET_IO   = 2;  // 出入库

    /**
     * Rows per request; a page with fewer rows than this marks the end of the list.
     */
    private static final int PAGE_SIZE = 30;

    private RecyclerView rv;
    private View emptyView;
    private RadioGroup rgTarget;

    private CustomFieldAdapter adapter;
    private int currentTargetFilter = 0; // 0=全部,1=货品,2=出入库

    /**
     * 1-based page number of the last page requested; failed or empty appends roll it back.
     */
    private int page = 1;
    /**
     * Set while a page is in flight so scrolling cannot start an overlapping load.
     */
    private boolean loading = false;
    /**
     * Set once a page comes back short, which stops further next-page requests until reload()
     * clears it.
     */
    private boolean noMore = false;
    /** Incremented on every page load; responses from an older load are ignored. */
    private int loadGen = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_field_manager);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("扩展字段管理");
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> finish());

        rv = findViewById(R.id.recyclerView);
        rgTarget = findViewById(R.id.rgTarget);
        emptyView = findViewById(R.id.emptyView);
        FloatingActionButton fabAdd = findViewById(R.id.fabAdd);

        LinearLayoutManager lm = new LinearLayoutManager(this);
        rv.setLayoutManager(lm);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a load, and not while a load is running or
                // after the last page.
                if (dy <= 0 || loading || noMore) return;
                int last = lm.findLastVisibleItemPosition();
                // Prefetches when the last visible row is within five of the end, e.g. with 30
                // rows loaded, row 25 becoming visible triggers page 2.
                if (last >= adapter.getItemCount() - 5) {
                    loadNextPage();
                }
            }
        });

        adapter = new CustomFieldAdapter();
        rv.setAdapter(adapter);
        updateEmpty();
        // The first load uses filter 0, which shows all targets, until a radio button changes it.
        reload();

        rgTarget.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rbAll) currentTargetFilter = 0;
            else if (checkedId == R.id.rbItem) currentTargetFilter = 1;
            else if (checkedId == R.id.rbIO) currentTargetFilter = 2;
            // Any change of filter discards the loaded pages and starts again from page 1.
            reload();
        });

        fabAdd.setOnClickListener(v -> showEditDialog(null));

        adapter.setOnItemClickListener(this::showEditDialog);

        // 左滑删除
        ItemTouchHelper ith = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder t) { return false; }
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int pos = viewHolder.getBindingAdapterPosition();
                CustomField f = adapter.getItem(pos);
                // The position is passed along so the swiped row is rebound while the delete is confirmed.
                confirmDelete(f, pos);
            }
        });
        ith.attachToRecyclerView(rv);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the paging state and replaces the adapter contents rather than appending to them.
     */
    private void reload() {
        page = 1;
        noMore = false;
        loadPage(true);
    }

    private void loadNextPage() {
        // Guards against a second request while one is in flight or after the last page; page is
        // advanced before the load.
        if (loading || noMore) return;
        page++;
        loadPage(false);
    }

    private void loadPage(boolean reset) {
        loading = true;
        // Each call takes a new generation. The offline path also bumps it, so any online response
        // still pending is dropped.
        int gen = ++loadGen;
        if (!WmsOnlineService.isOnlineMode(this)) {
            applyPage(CustomFieldRepo.queryPaged(currentTargetFilter, null, page, PAGE_SIZE), reset);
            return;
        }
        // page is copied into a local before the thread starts, so the request keeps the number it
        // was made with even if page changes meanwhile.
        int targetPage = page;
        new Thread(() -> {
            try {
                List<CustomField> list = WmsOnlineService
                        .fetchCustomFields(this, currentTargetFilter, targetPage, PAGE_SIZE);
                runOnUiThread(() -> {
                    // A response from an older load is ignored, e.g. one from the previous filter
                    // after the user has switched tabs.
                    if (gen != loadGen) return;
                    applyPage(list, reset);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (gen != loadGen) return;
                    loading = false;
                    // A failed next page undoes the increment so the same page is requested again.
                    // A failed reset leaves page at 1.
                    if (!reset) page = Math.max(1, page - 1);
                    toast("加载失败：" + errorMessage(e));
                    updateEmpty();
                });
            }
        }).start();
    }

    private void applyPage(List<CustomField> list, boolean reset) {
        // A null result is treated as an empty page, so it counts as the last page.
        if (list == null) list = new ArrayList<>();
        if (reset) adapter.submit(list);
        else adapter.append(list);
        // For example, 12 rows with PAGE_SIZE 30 sets noMore. Exactly 30 rows keeps paging on, and
        // the following page can come back empty.
        noMore = list.size() < PAGE_SIZE;
        if (!reset && list.isEmpty()) {
            // An empty appended page does not count as loaded, so page steps back to the last page
            // that returned rows.
            page = Math.max(1, page - 1);
        }
        loading = false;
        updateEmpty();
    }

    private void updateEmpty() {
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void confirmDelete(CustomField f, int pos) {
        // Rebinds the swiped row right away so it slides back into place. Whether the dialog
        // appears is left to DeleteAuthGuard.confirm.
        adapter.notifyItemChanged(pos);
        DeleteAuthGuard.confirm(this, () -> new MaterialAlertDialogBuilder(this)
                .setTitle("删除确认")
                .setMessage("确定删除字段「" + f.getLabel() + "」吗？")
                .setNegativeButton("取消", (d,w)-> { d.dismiss(); adapter.notifyItemChanged(pos); })
                .setPositiveButton("删除", (d,w)-> deleteField(f))
                .show());
    }

    /**
     * Builds the create dialog when field is null, otherwise the edit dialog. The passed instance
     * is changed in place and sent on to saveField.
     */
    private void showEditDialog(@Nullable CustomField field) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_custom_field_edit, null, false);

        MaterialRadioButton rbItem = v.findViewById(R.id.rbItem);
        MaterialRadioButton rbIo   = v.findViewById(R.id.rbIO);
        TextInputEditText etLabel  = v.findViewById(R.id.etLabel);
        Spinner spType             = v.findViewById(R.id.spType);
        SwitchMaterial swRequired  = v.findViewById(R.id.swRequired);
        TextView tvKeyHint         = v.findViewById(R.id.tvKeyHint);
        TextInputEditText etOptions= v.findViewById(R.id.etOptions);

        // 类型下拉：1=文本, 2=数字, 3=日期, 4=布尔, 5=下拉
        String[] types = new String[]{"文本","数字","日期","布尔","下拉"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, types);
        spType.setAdapter(typeAdapter);

        boolean isEdit = (field != null);
        if (isEdit) {
            // 目标
            if (field.getTarget() == TARGET_ITEM) rbItem.setChecked(true);
            else rbIo.setChecked(true);
            // 名称
            etLabel.setText(field.getLabel());
            // 类型
            int sel = Math.max(0, Math.min(4, field.getType() - 1));
            spType.setSelection(sel);
            // 必填
            swRequired.setChecked(field.getRequired() == 1);
            // 唯一键只展示
            tvKeyHint.setText("唯一键（自动生成）：" + safeShow(field.getFieldKey()));
            // 选项
            if (field.getType() == 5 && field.getOptionsJson() != null) {
                try {
                    JSONArray arr = new JSONArray(field.getOptionsJson());
                    List<String> opts = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) opts.add(arr.optString(i));
                    etOptions.setText(String.join(",", opts));
                } catch (JSONException ignore) {
                    etOptions.setText("");
                }
            }
        } else {
            // 新建：默认跟随当前tab
            if (currentTargetFilter == TARGET_IO) rbIo.setChecked(true);
            else rbItem.setChecked(true);
            // 唯一键在保存时生成
            tvKeyHint.setText("唯一键（自动生成）：将在保存时根据显示名称生成");
        }

        // 类型变化时，控制选项输入框显示
        spType.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                int type = position + 1;
                // Spinner positions are 0-based, so position 4 is type 5, the dropdown type that
                // takes options.
                etOptions.setVisibility(type == 5 ? View.VISIBLE : View.GONE);
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        // 初始可见性
        if (isEdit) etOptions.setVisibility(field.getType() == 5 ? View.VISIBLE : View.GONE);
        else etOptions.setVisibility(View.GONE);

        new MaterialAlertDialogBuilder(this)
                .setTitle(isEdit ? "编辑扩展字段" : "新增扩展字段")
                .setView(v)
                .setNegativeButton("取消", null)
                .setPositiveButton(isEdit ? "保存" : "创建", (d,w)->{
                    // 读取表单
                    int target = rbItem.isChecked() ? TARGET_ITEM : TARGET_IO;
                    // The label is trimmed, so a name made only of spaces counts as empty and is
                    // rejected.
                    String label = safe(etLabel.getText());
                    int type = spType.getSelectedItemPosition() + 1;
                    int req = swRequired.isChecked() ? 1 : 0;
                    if (label.isEmpty()) { toast("请填写显示名称"); return; }
                    String options = null;
                    if (type == 5) {
                        String raw = safe(etOptions.getText());
                        if (raw.isEmpty()) { toast("下拉类型需填写选项（逗号分隔）"); return; }
                        options = toJsonArrayString(raw);
                    }

                    // One timestamp is used for both createdAt and updatedAt on a new field, so
                    // the two match.
                    long now = System.currentTimeMillis();
                    CustomField save = isEdit ? field : new CustomField();
                    save.setTarget(target);
                    save.setLabel(label);
                    save.setType(type);
                    save.setRequired(req);
                    // Switching an edited field away from dropdown clears its stored options.
                    save.setOptionsJson(type == 5 ? options : null);
                    if (!isEdit) save.setCreatedAt(now);
                    save.setUpdatedAt(now);

                    // Only new fields get a key. An edited field keeps its original key even if
                    // the label or target changes.
                    if (!isEdit) {
                        // 生成唯一键
                        String base = makeBaseKeyFromLabel(label);
                        // Uniqueness is checked against the local repository only; -1 is passed as
                        // the id to exclude, since a new field has none.
                        String key = ensureUniqueKeyForTarget(target, base, -1);
                        save.setFieldKey(key);
                    }
                    saveField(save, isEdit);
                })
                .show();
    }

    private void saveField(CustomField field, boolean isEdit) {
        // Offline saves go straight to the repository on the UI thread and then reload the list.
        if (!WmsOnlineService.isOnlineMode(this)) {
            if (isEdit) CustomFieldRepo.update(field);
            else CustomFieldRepo.insert(field);
            toast(isEdit ? "已保存" : "已创建");
            reload();
            return;
        }
        new Thread(() -> {
            try {
                // Online saves go only to the service. The refreshed list is then fetched back
                // from the service by reload().
                WmsOnlineService.saveCustomField(this, field);
                runOnUiThread(() -> {
                    toast(isEdit ? "已保存" : "已创建");
                    reload();
                });
            } catch (Exception e) {
                // A failed online save leaves the list as it is and only shows the error.
                runOnUiThread(() -> toast("保存失败：" + errorMessage(e)));
            }
        }).start();
    }

    private void deleteField(CustomField field) {
        if (!WmsOnlineService.isOnlineMode(this)) {
            // The offline path deletes locally without a toast and reloads.
            CustomFieldRepo.delete(field.getId());
            reload();
            return;
        }
        new Thread(() -> {
            try {
                WmsOnlineService.deleteCustomFields(this, Collections.singletonList(field.getId()));
                // The local copy is deleted only after the remote delete returns without an
                // exception, so a failure keeps both copies.
                CustomFieldRepo.delete(field.getId());
                runOnUiThread(() -> {
                    toast("已删除");
                    reload();
                });
            } catch (Exception e) {
                runOnUiThread(() -> toast("删除失败：" + errorMessage(e)));
            }
        }).start();
    }

    private static String errorMessage(Exception e) {
        // Falls back to a generic network/permission hint when the exception has no message or
        // only whitespace.
        return e != null && e.getMessage() != null && !e.getMessage().trim().isEmpty()
                ? e.getMessage()
                : "请检查网络和操作权限";
    }

    /* ------------ 小工具 ------------ */
    private String safe(CharSequence cs) { return cs == null ? "" : cs.toString().trim(); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // 选项逗号分隔 => JSON 数组字符串
    private String toJsonArrayString(String csv) {
        // Splits on commas and drops blank entries, e.g. "S, ,M," gives ["S","M"].
        String[] arr = csv.split(",");
        JSONArray ja = new JSONArray();
        for (String s : arr) {
            s = s.trim();
            if (!s.isEmpty()) ja.put(s);
        }
        return ja.toString();
    }

    // 由显示名称生成基础 key；无可用字符时以时间戳兜底
    private String makeBaseKeyFromLabel(String label) {
        // Strips accents after NFD normalization, turns every run of other characters into one
        // underscore, lowercases, then trims underscores, e.g. "Café Size" gives "cafe_size".
        String base = java.text.Normalizer.normalize(label, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .replaceAll("[^A-Za-z0-9_]+", "_")
                .toLowerCase(Locale.ROOT)
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");
        // A label with no ASCII letters or digits, such as one written only in Chinese, ends up
        // empty and gets a time-based key.
        if (base.isEmpty()) base = "field_" + System.currentTimeMillis();
        // A key starting with a digit is prefixed, e.g. "2nd_color" becomes "f_2nd_color".
        if (Character.isDigit(base.charAt(0))) base = "f_" + base;
        return base;
    }

    // 在当前 target 下确保 key 唯一，冲突则追加 _2/_3...
    private String ensureUniqueKeyForTarget(int target, String base, long excludeId) {
        String key = base;
        int idx = 1;
        // Tries base, then base_2, base_3 and so on until the repository reports the key unused
        // for this target, e.g. "size" taken twice gives "size_3".
        while (CustomFieldRepo.existsKey(target, key, excludeId)) {
            idx++;
            key = base + "_" + idx;
        }
        return key;
    }

    private String safeShow(String s) { return s == null ? "" : s; }
}
