/*
 * Runs a stock move on a remote WMS backend, either within one warehouse (MOVE) or between
 * warehouses (TRANSFER). onCreate checks the session and permission, then loadBootstrap fills the
 * target warehouse and location spinners. The user picks a source stock row in one of two ways:
 * the item picker calls querySourceStocksByItem, and a scanned barcode event calls
 * querySourceStocks. Both show a choice dialog that ends in selectSource. confirmExecution
 * validates the form and asks for confirmation, then executeMove posts the request. Each network
 * call runs on a new thread and posts its results back with runOnUiThread, and the shared loading
 * flag blocks re-entry.
 */
package com.renrolio.inoutstock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsApi;
import com.renrolio.library.util.MessageEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StockMoveActivity extends AppCompatActivity {

    /**
     * Backs the warehouse spinner adapter directly, so spinner positions equal indices in this
     * list; findWarehouseIndex and firstDifferentWarehouse rely on that.
     */
    private final List<WarehouseOption> warehouses = new ArrayList<>();
    /**
     * Every location from bootstrap, unfiltered; refreshLocationOptions copies the ones belonging
     * to the selected warehouse into targetLocations.
     */
    private final List<LocationOption> allLocations = new ArrayList<>();
    /**
     * Cleared and refilled in place on each refresh, then handed to a fresh adapter.
     */
    private final List<LocationOption> targetLocations = new ArrayList<>();

    private Spinner warehouseSpinner;
    private Spinner locationSpinner;
    private EditText sourceInput;
    private EditText qtyInput;
    private EditText remarkInput;
    private TextView sourceDetail;
    private RadioButton transferRadio;
    private RadioButton moveRadio;
    private Button executeButton;

    /**
     * The chosen source stock row, null until one is selected and reset to null when a query finds
     * nothing; both confirmExecution and executeMove refuse to proceed without it.
     */
    private SourceStock source;
    /**
     * True while a request thread runs; it is only written on the main thread, because the
     * background threads clear it through runOnUiThread in their finally blocks. The two query
     * methods and executeMove return early while it is set, but loadBootstrap does not check it.
     */
    private boolean loading;
    /**
     * Idempotency key for the execute call. selectSource clears it, so each newly selected source
     * gets a fresh key, while repeated executions for the same source reuse it even if quantity or
     * target changed.
     */
    private String requestKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gate before setContentView; calling finish() inside onCreate makes Android skip straight
        // to onDestroy, so no view field is touched afterwards.
        if (!SyncPrefs.hasRemoteSession(this) || !SyncPrefs.hasAnyPermission(this, "stock.move")) {
            Toast.makeText(this, "当前模式或角色不支持库存移动", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_stock_move);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        warehouseSpinner = findViewById(R.id.sp_target_warehouse);
        locationSpinner = findViewById(R.id.sp_target_location);
        sourceInput = findViewById(R.id.et_source_stock);
        qtyInput = findViewById(R.id.et_qty);
        remarkInput = findViewById(R.id.et_remark);
        sourceDetail = findViewById(R.id.tv_source_detail);
        transferRadio = findViewById(R.id.rb_transfer);
        moveRadio = findViewById(R.id.rb_move);
        executeButton = findViewById(R.id.btn_execute);

        // Tapping the source field opens the item picker; its result arrives in sourceItemPicker.
        sourceInput.setOnClickListener(v -> openSourceItemPicker());
        ((RadioGroup) findViewById(R.id.rg_move_type)).setOnCheckedChangeListener((group, checkedId) -> refreshMoveType());
        // Any selection change, including programmatic setSelection calls from refreshMoveType,
        // rebuilds the location spinner for the newly selected warehouse.
        warehouseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshLocationOptions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        executeButton.setOnClickListener(v -> confirmExecution());
        // Until bootstrap completes, warehouses is empty and both spinners have no items, so
        // confirmExecution rejects execution.
        loadBootstrap();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart can run many times per instance, and EventBus throws when an already registered
        // subscriber registers again, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // Unregistering in onStop stops scans from reaching a hidden activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Message code 17 carries a scanned barcode
        if (messageEvent.getMsgCode() != 17) {
            return;
        }
        // The payload is stringified and trimmed, so whitespace-only scans are ignored; while
        // loading is set, querySourceStocks drops the scan silently.
        String barcode = String.valueOf(messageEvent.getEventObj()).trim();
        if (!TextUtils.isEmpty(barcode)) {
            querySourceStocks(barcode);
        }
    }

    /**
     * Posts an empty JSON object to the bootstrap endpoint, parses warehouses and locations off
     * the main thread, then swaps the list contents on the main thread. Data that is not an object
     * is treated as an empty object, and a missing array yields an empty list.
     */
    private void loadBootstrap() {
        setLoading(true);
        new Thread(() -> {
            try {
                JsonElement data = requireData(WmsApi.get(this).postRaw("/pda/bootstrap", "{}"));
                JsonObject object = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
                List<WarehouseOption> loadedWarehouses = parseWarehouses(object.getAsJsonArray("warehouses"));
                List<LocationOption> loadedLocations = parseLocations(object.getAsJsonArray("locations"));
                runOnUiThread(() -> {
                    warehouses.clear();
                    warehouses.addAll(loadedWarehouses);
                    allLocations.clear();
                    allLocations.addAll(loadedLocations);
                    // The adapter wraps the field list itself; refreshLocationOptions is then
                    // called so the location list matches the first warehouse straight away.
                    warehouseSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, warehouses));
                    refreshLocationOptions();
                    if (warehouses.isEmpty()) {
                        Toast.makeText(this, "当前角色没有可用仓库", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            } finally {
                // runOnUiThread from a background thread queues in order, so the success or error
                // runnable has already run before loading is cleared.
                runOnUiThread(() -> setLoading(false));
            }
        }).start();
    }

    /**
     * Every element must be a JSON object, or getAsJsonObject throws and the whole bootstrap fails
     * into showError. A missing id becomes 0, and a missing or empty name falls back to a label
     * built from the id.
     */
    private List<WarehouseOption> parseWarehouses(JsonArray array) {
        List<WarehouseOption> values = new ArrayList<>();
        if (array == null) {
            return values;
        }
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            WarehouseOption option = new WarehouseOption();
            option.id = number(object, "id");
            option.code = text(object, "code", "");
            option.name = text(object, "name", "仓库 #" + option.id);
            values.add(option);
        }
        return values;
    }

    private List<LocationOption> parseLocations(JsonArray array) {
        List<LocationOption> values = new ArrayList<>();
        if (array == null) {
            return values;
        }
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            LocationOption option = new LocationOption();
            option.id = number(object, "id");
            // The code falls back to the shelf value and then to a generated label. A location is
            // linked to its warehouse only through the warehouseCode and warehouseName strings,
            // not an id.
            option.code = text(object, "code", text(object, "shelf", "库位 #" + option.id));
            option.warehouseCode = text(object, "warehouseCode", "");
            option.warehouseName = text(object, "warehouseName", "");
            values.add(option);
        }
        return values;
    }

    private void openSourceItemPicker() {
        Intent intent = new Intent(this, ItemPickActivity.class);
        intent.putExtra("extra_mode", 1);
        intent.putExtra("extra_only_available", true);
        sourceItemPicker.launch(intent);
    }

    /**
     * Registered as a field initializer so registration happens during construction, before the
     * activity reaches STARTED, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> sourceItemPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    // The default 0 marks a result without an item id; only positive ids trigger a
                    // query.
                    long itemId = result.getData().getLongExtra("extra_item_id", 0L);
                    if (itemId > 0) {
                        querySourceStocksByItem(itemId);
                    }
                }
            });

    /**
     * Queries stock rows for one item, reading only the first page of up to 200 rows. The loading
     * placeholder in the source field stays there if no rows come back, because showSourcePicker
     * does not reset that text.
     */
    private void querySourceStocksByItem(long itemId) {
        if (itemId <= 0 || loading) {
            return;
        }
        setLoading(true);
        sourceInput.setText("正在加载来源库存...");
        new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("itemId", itemId);
                body.addProperty("showZero", false);
                body.addProperty("groupByItem", false);
                body.addProperty("page", 1);
                body.addProperty("pageSize", 200);
                JsonElement data = requireData(WmsApi.get(this).postRaw(
                        "/pda/stock/query",
                        body.toString()
                ));
                JsonArray rows = data != null && data.isJsonArray() ? data.getAsJsonArray() : new JsonArray();
                List<SourceStock> stocks = parseStocks(rows);
                // Drops any returned row whose itemId differs from the requested one.
                stocks.removeIf(stock -> stock.itemId != itemId);
                runOnUiThread(() -> showSourcePicker(stocks));
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            } finally {
                runOnUiThread(() -> setLoading(false));
            }
        }).start();
    }

    /**
     * Queries by the scanned keyword, reading the first page of up to 100 rows without an item
     * filter, so rows for several items can reach the picker; the field shows the raw keyword
     * meanwhile.
     */
    private void querySourceStocks(String keyword) {
        if (loading) {
            return;
        }
        setLoading(true);
        sourceInput.setText(keyword);
        new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("keyword", keyword);
                body.addProperty("showZero", false);
                body.addProperty("groupByItem", false);
                body.addProperty("page", 1);
                body.addProperty("pageSize", 100);
                JsonElement data = requireData(WmsApi.get(this).postRaw("/pda/stock/query", body.toString()));
                JsonArray rows = data != null && data.isJsonArray() ? data.getAsJsonArray() : new JsonArray();
                List<SourceStock> stocks = parseStocks(rows);
                runOnUiThread(() -> showSourcePicker(stocks));
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            } finally {
                runOnUiThread(() -> setLoading(false));
            }
        }).start();
    }

    /**
     * Keeps only rows with a positive availableQty; a missing or unreadable quantity becomes zero
     * and the row is dropped. Location and batch ids stay nullable, so a row without them later
     * sends explicit JSON nulls. A row that is not an object throws and fails the whole query.
     */
    private List<SourceStock> parseStocks(JsonArray rows) {
        List<SourceStock> values = new ArrayList<>();
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            SourceStock stock = new SourceStock();
            stock.itemId = number(row, "itemId");
            stock.itemCode = text(row, "itemCode", "");
            stock.itemName = text(row, "itemName", "物料 #" + stock.itemId);
            stock.unit = text(row, "unit", "");
            stock.warehouseId = number(row, "warehouseId");
            stock.warehouseName = text(row, "warehouseName", "仓库 #" + stock.warehouseId);
            stock.locationId = nullableNumber(row, "locationId");
            stock.locationCode = text(row, "locationCode", text(row, "shelf", "无库位"));
            stock.batchId = nullableNumber(row, "batchId");
            stock.batchNo = text(row, "batchNo", "");
            stock.available = decimal(row, "availableQty");
            if (stock.available.compareTo(BigDecimal.ZERO) > 0) {
                values.add(stock);
            }
        }
        return values;
    }

    private void showSourcePicker(List<SourceStock> stocks) {
        // An empty result clears any earlier source, so a previously chosen row can no longer be
        // executed.
        if (stocks.isEmpty()) {
            Toast.makeText(this, "未找到可用库存", Toast.LENGTH_LONG).show();
            source = null;
            sourceDetail.setText("请选择具体仓库、库位和批次库存");
            return;
        }
        CharSequence[] labels = new CharSequence[stocks.size()];
        for (int i = 0; i < stocks.size(); i++) {
            labels[i] = stocks.get(i).label();
        }
        // The lambda captures the same stocks list the labels came from, so the dialog index which
        // maps straight back to its row.
        new AlertDialog.Builder(this)
                .setTitle("选择具体来源库存")
                .setItems(labels, (dialog, which) -> selectSource(stocks.get(which)))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Selecting a new source drops the old idempotency key, prefills the quantity with the full
     * available amount, and re-applies the move-type rules to the warehouse spinner.
     */
    private void selectSource(SourceStock selected) {
        source = selected;
        requestKey = null;
        sourceInput.setText(selected.itemName + (TextUtils.isEmpty(selected.itemCode) ? "" : " (" + selected.itemCode + ")"));
        sourceDetail.setText(selected.detail());
        // For example, an available amount of 12.500 is shown as 12.5.
        qtyInput.setText(plain(selected.available));
        refreshMoveType();
    }

    /**
     * In MOVE mode the warehouse spinner is locked and forced to the source warehouse. In TRANSFER
     * mode, if the spinner sits on the source warehouse, it jumps to the first other one. Example:
     * with warehouses [A id 1, B id 2] and a source in A, MOVE selects index 0 and switching to
     * transfer selects index 1. If the source warehouse is not in the list, MOVE leaves the
     * spinner as it is and confirmExecution later rejects the mismatch.
     */
    private void refreshMoveType() {
        boolean move = moveRadio.isChecked();
        warehouseSpinner.setEnabled(!move);
        if (source != null) {
            int sourceWarehouseIndex = findWarehouseIndex(source.warehouseId);
            if (move && sourceWarehouseIndex >= 0) {
                warehouseSpinner.setSelection(sourceWarehouseIndex);
            } else if (!move && warehouseSpinner.getSelectedItemPosition() == sourceWarehouseIndex) {
                int differentWarehouseIndex = firstDifferentWarehouse(source.warehouseId);
                if (differentWarehouseIndex >= 0) {
                    warehouseSpinner.setSelection(differentWarehouseIndex);
                }
            }
        }
        executeButton.setText(move ? "确认移库" : "确认调拨");
        // Called even without a source so the location list always matches the current spinner
        // state.
        refreshLocationOptions();
    }

    /**
     * Linear search by id that returns -1 when the warehouse is absent.
     */
    private int findWarehouseIndex(long warehouseId) {
        for (int i = 0; i < warehouses.size(); i++) {
            if (warehouses.get(i).id == warehouseId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when the list is empty or every entry has the given id.
     */
    private int firstDifferentWarehouse(long warehouseId) {
        for (int i = 0; i < warehouses.size(); i++) {
            if (warehouses.get(i).id != warehouseId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A location matches when the selected warehouse has a non-empty code equal to the location's
     * warehouseCode, or when the names are equal. A warehouse name is never empty because of the
     * fallback label, so a location with an empty warehouseName never matches by name.
     */
    private void refreshLocationOptions() {
        targetLocations.clear();
        WarehouseOption selectedWarehouse = selectedWarehouse();
        if (selectedWarehouse != null) {
            for (LocationOption location : allLocations) {
                if ((!TextUtils.isEmpty(selectedWarehouse.code)
                        && selectedWarehouse.code.equals(location.warehouseCode))
                        || selectedWarehouse.name.equals(location.warehouseName)) {
                    targetLocations.add(location);
                }
            }
        }
        // A new adapter resets the location selection to the first entry, or to none when the list
        // is empty.
        locationSpinner.setAdapter(new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                targetLocations
        ));
    }

    /**
     * Returns null when the spinner has no items.
     */
    private WarehouseOption selectedWarehouse() {
        Object item = warehouseSpinner.getSelectedItem();
        return item instanceof WarehouseOption ? (WarehouseOption) item : null;
    }

    private LocationOption selectedLocation() {
        Object item = locationSpinner.getSelectedItem();
        return item instanceof LocationOption ? (LocationOption) item : null;
    }

    /**
     * Checks run in order: source chosen, both targets selected, quantity parses, quantity in
     * range, warehouse rule for the move type, and a differing location. Example: with 5
     * available, 5.0 passes while 0, 6 or empty text is rejected, since empty text makes the
     * BigDecimal constructor throw.
     */
    private void confirmExecution() {
        if (source == null) {
            Toast.makeText(this, "请先选择来源库存", Toast.LENGTH_SHORT).show();
            return;
        }
        WarehouseOption targetWarehouse = selectedWarehouse();
        LocationOption targetLocation = selectedLocation();
        if (targetWarehouse == null || targetLocation == null) {
            Toast.makeText(this, "请选择目标仓库和库位", Toast.LENGTH_SHORT).show();
            return;
        }
        BigDecimal qty;
        try {
            qty = new BigDecimal(qtyInput.getText().toString().trim());
        } catch (Exception e) {
            Toast.makeText(this, "请输入正确的移动数量", Toast.LENGTH_SHORT).show();
            return;
        }
        if (qty.compareTo(BigDecimal.ZERO) <= 0 || qty.compareTo(source.available) > 0) {
            Toast.makeText(this, "移动数量必须大于 0 且不超过可用量 " + plain(source.available), Toast.LENGTH_LONG).show();
            return;
        }
        boolean move = moveRadio.isChecked();
        if (move && targetWarehouse.id != source.warehouseId) {
            Toast.makeText(this, "仓内移库的目标仓库必须与来源仓库一致", Toast.LENGTH_LONG).show();
            return;
        }
        if (!move && targetWarehouse.id == source.warehouseId) {
            Toast.makeText(this, "跨仓调拨必须选择不同的目标仓库", Toast.LENGTH_LONG).show();
            return;
        }
        // The null check comes first because comparing the long id with the Long locationId
        // unboxes it, which would throw on null.
        if (source.locationId != null
                && targetLocation.id == source.locationId
                && targetWarehouse.id == source.warehouseId) {
            Toast.makeText(this, "目标库位不能与来源库位相同", Toast.LENGTH_LONG).show();
            return;
        }
        String message = source.itemName + "\n"
                + source.warehouseName + "/" + source.locationCode
                + " → " + targetWarehouse.name + "/" + targetLocation.code
                + "\n数量：" + plain(qty)
                + (TextUtils.isEmpty(source.unit) ? "" : " " + source.unit);
        // Snapshots the source reference; if another source is selected while the dialog is open,
        // for example by a scan, the identity comparison in the positive button refuses to
        // execute.
        SourceStock checkedSource = source;
        new AlertDialog.Builder(this)
                .setTitle(move ? "确认仓内移库" : "确认跨仓调拨")
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认执行", (dialog, which) -> {
                    if (source != checkedSource) {
                        Toast.makeText(this, "来源库存已变更，请重新确认", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Uses the quantity and targets captured during validation; the fields are not
                    // read again.
                    executeMove(targetWarehouse, targetLocation, qty, move);
                })
                .show();
    }

    private void executeMove(WarehouseOption targetWarehouse,
                             LocationOption targetLocation,
                             BigDecimal qty,
                             boolean move) {
        // Checked again because the confirm button can be pressed after another request has
        // started.
        if (loading || source == null) {
            return;
        }
        // Reuse the same key on retries so the server can reject duplicates
        if (TextUtils.isEmpty(requestKey)) {
            requestKey = UUID.randomUUID().toString();
        }
        JsonObject body = new JsonObject();
        body.addProperty("moveType", move ? "MOVE" : "TRANSFER");
        body.addProperty("idempotencyKey", requestKey);
        body.addProperty("fromWarehouseId", source.warehouseId);
        // A missing source location or batch is sent as an explicit JSON null rather than left
        // out.
        body.add("fromLocationId", source.locationId == null ? JsonNull.INSTANCE : new JsonPrimitive(source.locationId));
        body.addProperty("toWarehouseId", targetWarehouse.id);
        body.addProperty("toLocationId", targetLocation.id);
        body.addProperty("remark", remarkInput.getText().toString().trim());
        JsonObject item = new JsonObject();
        item.addProperty("itemId", source.itemId);
        item.add("batchId", source.batchId == null ? JsonNull.INSTANCE : new JsonPrimitive(source.batchId));
        item.addProperty("batchNo", source.batchNo);
        // Gson stores the BigDecimal as a numeric JSON value, keeping its exact digits.
        item.addProperty("qty", qty);
        JsonArray items = new JsonArray();
        items.add(item);
        body.add("items", items);

        setLoading(true);
        new Thread(() -> {
            try {
                // The response data is ignored, because requireData succeeding means the server
                // returned code 0. On failure the activity stays open, so a retry for the same
                // source reuses requestKey.
                requireData(WmsApi.get(this).postRaw("/pda/stock-move/execute", body.toString()));
                runOnUiThread(() -> {
                    Toast.makeText(this, move ? "移库成功" : "调拨成功", Toast.LENGTH_LONG).show();
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            } finally {
                runOnUiThread(() -> setLoading(false));
            }
        }).start();
    }

    /**
     * Disables and dims the execute button while a request runs; the null check covers calls made
     * before the button is bound.
     */
    private void setLoading(boolean value) {
        loading = value;
        if (executeButton != null) {
            executeButton.setEnabled(!value);
            executeButton.setAlpha(value ? 0.6f : 1f);
        }
    }

    /**
     * The response must be a JSON object with an integer code of 0, or this throws with the
     * server's msg or a default text. The returned data may be null or JsonNull, which callers
     * handle by checking isJsonObject or isJsonArray. Non-JSON text fails in the parser and
     * reaches showError.
     */
    private JsonElement requireData(String response) throws Exception {
        JsonObject object = JsonParser.parseString(response).getAsJsonObject();
        if (!object.has("code") || object.get("code").getAsInt() != 0) {
            throw new Exception(text(object, "msg", "请求失败"));
        }
        return object.get("data");
    }

    private void showError(Exception e) {
        String message = e == null ? "请求失败" : e.getMessage();
        if (TextUtils.isEmpty(message)) {
            message = "请求失败，请检查网络后重试";
        }
        // Keeps only the text after the first "| " marker when text follows it, so "ERR| no stock"
        // shows as "no stock"; a marker at the very end leaves the message whole.
        int marker = message.indexOf("| ");
        if (marker >= 0 && marker + 2 < message.length()) {
            message = message.substring(marker + 2);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A missing key, JSON null or non-numeric value all give 0L, since any exception from get or
     * getAsLong is caught.
     */
    private long number(JsonObject object, String key) {
        try {
            return object.get(key).getAsLong();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Unlike number, this tells an absent or null field (returned as null) apart from a real 0.
     */
    private Long nullableNumber(JsonObject object, String key) {
        try {
            JsonElement element = object.get(key);
            return element == null || element.isJsonNull() ? null : element.getAsLong();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Missing or unreadable values give zero, which makes parseStocks drop the row.
     */
    private BigDecimal decimal(JsonObject object, String key) {
        try {
            return object.get(key).getAsBigDecimal();
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Null, empty and unreadable values all fall back; exceptions from getAsString are swallowed
     * for the same effect.
     */
    private String text(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object.get(key);
            if (element != null && !element.isJsonNull()) {
                String value = element.getAsString();
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        } catch (Exception e) {
        }
        return fallback;
    }

    /**
     * Strips trailing zeros and avoids exponent notation: 1.500 gives "1.5", and 100, which strips
     * to 1E+2, still prints "100".
     */
    private String plain(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * One row from the stock query; it is an inner, non-static class because label and detail call
     * the activity's plain method.
     */
    private final class SourceStock {
        long itemId;
        String itemCode;
        String itemName;
        String unit;
        long warehouseId;
        String warehouseName;
        Long locationId;
        String locationCode;
        Long batchId;
        String batchNo;
        BigDecimal available;

        /**
         * Two-line dialog entry: the item on the first line, then location, optional batch and
         * available amount.
         */
        String label() {
            return itemName + (TextUtils.isEmpty(itemCode) ? "" : " (" + itemCode + ")")
                    + "\n" + warehouseName + "/" + locationCode
                    + (TextUtils.isEmpty(batchNo) ? "" : " · 批次 " + batchNo)
                    + " · 可用 " + plain(available)
                    + (TextUtils.isEmpty(unit) ? "" : " " + unit);
        }

        /**
         * Summary shown under the source field once a row is selected.
         */
        String detail() {
            return "来源：" + warehouseName + "/" + locationCode
                    + (TextUtils.isEmpty(batchNo) ? "" : "，批次 " + batchNo)
                    + "，可用 " + plain(available)
                    + (TextUtils.isEmpty(unit) ? "" : " " + unit);
        }
    }

    /**
     * ArrayAdapter shows toString, so the spinner lists the name with the code in parentheses when
     * a code exists.
     */
    private static final class WarehouseOption {
        long id;
        String code;
        String name;

        @Override
        public String toString() {
            return TextUtils.isEmpty(code) ? name : name + " (" + code + ")";
        }
    }

    /**
     * The spinner shows only the location code, which parseLocations guarantees to be non-empty.
     */
    private static final class LocationOption {
        long id;
        String code;
        String warehouseCode;
        String warehouseName;

        @Override
        public String toString() {
            return code;
        }
    }
}
