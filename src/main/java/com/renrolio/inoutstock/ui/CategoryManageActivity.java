/*
 * onCreate wires the form and list, then calls load. load reads the repo off the main thread and
 * swaps the rows into the shared categories list on the UI thread. Tapping a row runs edit, which
 * fills the form and sets editingId. save validates the fields, posts the change on a worker
 * thread, then clears the form and reloads on success.
 */
package com.renrolio.inoutstock.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.repo.CategoryRepo;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists categories through CategoryRepo and creates or edits them. Online every change goes straight
 * to the backend; a standalone session saves through CategoryRepo.
 */
public class CategoryManageActivity extends AppCompatActivity {
    private CategoryAdapter adapter;
    /**
     * Backs the adapter and is replaced only on the UI thread.
     */
    private final List<CategoryRow> categories = new ArrayList<>();
    private EditText etCode;
    private EditText etName;
    private TextView emptyView;
    /**
     * 0 means the form creates a new category; a row tap sets it to that row's id.
     */
    private long editingId;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_manage);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("物料分类管理");
        }
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        etCode = findViewById(R.id.et_category_code);
        etName = findViewById(R.id.et_category_name);
        btnSave = findViewById(R.id.btn_category_save);
        emptyView = findViewById(R.id.tv_category_empty);
        RecyclerView recyclerView = findViewById(R.id.rv_categories);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CategoryAdapter();
        recyclerView.setAdapter(adapter);

        btnSave.setOnClickListener(v -> save());
        load();
    }

    private void load() {
        // The rows are built into a separate list and swapped in on the UI thread, so the adapter
        // never sees a half-filled list. Missing id, code or name default to 0, "" and "". A
        // non-object element throws and ends in the failure toast.
        new Thread(() -> {
            try {
                JsonArray data = JsonParser.parseString(CategoryRepo.list(this).toString()).getAsJsonArray();
                List<CategoryRow> loaded = new ArrayList<>();
                for (JsonElement element : data) {
                    JsonObject item = element.getAsJsonObject();
                    long id = item.has("id") ? item.get("id").getAsLong() : 0L;
                    String code = item.has("code") ? item.get("code").getAsString() : "";
                    String name = item.has("name") ? item.get("name").getAsString() : "";
                    loaded.add(new CategoryRow(id, code, name));
                }
                runOnUiThread(() -> {
                    categories.clear();
                    categories.addAll(loaded);
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(categories.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "分类加载失败：" + messageOf(e), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void save() {
        String code = etCode.getText().toString().trim();
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            etCode.setError("请输入分类编码");
            return;
        }
        if (TextUtils.isEmpty(name)) {
            etName.setError("请输入分类名称");
            return;
        }
        // Disabling the button before the thread starts blocks a second save; the finally block
        // re-enables it after success or failure.
        btnSave.setEnabled(false);
        // The id is captured now because tapping another row during the save would change
        // editingId.
        final long id = editingId;
        new Thread(() -> {
            try {
                if (SyncPrefs.isLocalStandaloneSession(this)) {
                    CategoryRepo.save(this, id, code, name);
                } else {
                    JsonObject body = new JsonObject();
                    // A new category goes out with id 0, and status is always sent as true.
                    body.addProperty("id", id);
                    body.addProperty("code", code);
                    body.addProperty("name", name);
                    body.addProperty("status", true);
                    JsonObject response = JsonParser.parseString(
                            WmsApi.get(this).postRaw("/pda/basic/categories/save", body.toString())).getAsJsonObject();
                    ensureSuccess(response);
                }
                // The form is cleared and the list reloaded only after the save returns without
                // throwing.
                runOnUiThread(() -> {
                    clearEditor();
                    Toast.makeText(this, "分类已同步保存", Toast.LENGTH_SHORT).show();
                    load();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "保存失败：" + messageOf(e), Toast.LENGTH_LONG).show());
            } finally {
                runOnUiThread(() -> btnSave.setEnabled(true));
            }
        }).start();
    }

    private void edit(CategoryRow row) {
        editingId = row.id;
        etCode.setText(row.code);
        etName.setText(row.name);
        btnSave.setText("保存修改");
        etName.requestFocus();
    }

    private void clearEditor() {
        editingId = 0L;
        etCode.setText("");
        etName.setText("");
        btnSave.setText("新增分类");
    }

    /**
     * A reply with no code field counts as success; only a present, non-zero code throws, using
     * msg when present.
     */
    private static void ensureSuccess(JsonObject response) {
        if (response.has("code") && response.get("code").getAsInt() != 0) {
            throw new IllegalStateException(response.has("msg") ? response.get("msg").getAsString() : "服务器保存失败");
        }
    }

    private static String messageOf(Exception e) {
        return TextUtils.isEmpty(e.getMessage()) ? "请稍后重试" : e.getMessage();
    }

    /**
     * One immutable list row; id comes from the repo list and is passed to edit.
     */
    private static class CategoryRow {
        final long id;
        final String code;
        final String name;

        CategoryRow(long id, String code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }
    }

    /**
     * Reads the outer categories list directly, so notifyDataSetChanged must follow any change to
     * it.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_category_manage, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.bind(categories.get(position));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            private final TextView name;
            private final TextView code;

            Holder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tv_category_name);
                code = itemView.findViewById(R.id.tv_category_code);
                itemView.setOnClickListener(v -> {
                    // NO_POSITION is returned while the row is being removed or rebound, and such
                    // taps are ignored.
                    int pos = getBindingAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) edit(categories.get(pos));
                });
            }

            void bind(CategoryRow row) {
                name.setText(row.name);
                code.setText("编码：" + row.code);
            }
        }
    }
}
