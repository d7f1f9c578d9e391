/*
 * Runs a stock-check screen where the user scopes a warehouse and an optional shelf, adds items
 * through a picker or barcode scans, counts quantity items by increments and weight items from a
 * Bluetooth scale, then submits. The shared `lines` list backs the adapter. Each change to it runs
 * calcDiff, an adapter notify and updateFooter, and updateFooter also re-evaluates the scale
 * panel. currentOrderId splits two modes: zero is a new check, uploaded online or queued offline;
 * positive is a server order being continued, saved by detail id. Network work runs on plain
 * threads and posts back with runOnUiThread, and the `loading` flag stops loads and submits from
 * overlapping.
 */
package com.renrolio.inoutstock.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.scale.BluetoothScaleManager;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.sync.SyncOps;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsApi;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.ItemPickActivity;
import com.renrolio.inoutstock.ui.LocationPickActivity;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.inoutstock.ui.adapter.InventoryCheckAdapter;
import com.renrolio.inoutstock.utils.MasterDataResolver;
import com.renrolio.library.util.MessageEvent;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** 盘点 */
public class InventoryCheckFragment extends Fragment {

    private RecyclerView recycler;
    private EditText etWarehouse;
    private EditText etShelf;
    private TextView tvScaleWeight;
    private TextView tvScaleStatus;
    private TextView tvCurrentOrder;
    private Button submitButton;
    private View pickItemButton;

    private View layoutScalePanel;
    private InventoryCheckAdapter adapter;
    /**
     * This same list instance is handed to the adapter in onViewCreated, so it is changed in place
     * with clear/addAll and never reassigned; a new list would leave the adapter showing the old
     * one.
     */
    private final List<InventoryCheckAdapter.CheckLine> lines = new ArrayList<>();
    private BluetoothScaleManager scaleManager;

    /**
     * Zero means a new, unsaved check. A positive id means a server order is open: the warehouse
     * and shelf pickers are locked, and items not already on the order are rejected.
     */
    private long currentOrderId;
    private String currentOrderNo = "";
    /**
     * Holds the server status string; isEditable treats only "draft" and "checking" as editable
     * when an order is open.
     */
    private String currentStatus = "";
    /**
     * Together with activeWeightLine, this identifies which weight line receives scale readings,
     * and -1 means none. The item id alone is not enough because one item can appear on several
     * lines with different locations.
     */
    private long activeWeightItemId = -1L;
    private InventoryCheckAdapter.CheckLine activeWeightLine;
    /**
     * Holds the last scale reading, clamped to at least zero, so a weight line selected later can
     * pick it up immediately.
     */
    private double latestWeightKg = 0d;
    /**
     * Set while a load or post is in flight; loadOrder and submitCheck return early on it, and
     * updateCurrentOrderUi disables the submit button.
     */
    private boolean loading;

    /**
     * Launchers are created at field initialisation because registerForActivityResult must be
     * called before the fragment is created. A location result fills warehouse and shelf, but is
     * ignored while an order is open so that order's scope cannot change.
     */
    private final ActivityResultLauncher<Intent> pickLocationLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || currentOrderId > 0) return;
                String warehouse = result.getData().getStringExtra("extra_warehouse");
                String shelf = result.getData().getStringExtra("extra_shelf");
                if (!TextUtils.isEmpty(warehouse)) etWarehouse.setText(warehouse);
                if (!TextUtils.isEmpty(shelf)) etShelf.setText(shelf);
            });

    /**
     * Picking a warehouse resets the shelf to the "全部" (all) placeholder and drops every line,
     * since each line records the warehouse it was added under.
     */
    private final ActivityResultLauncher<Intent> pickWarehouseLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || currentOrderId > 0) return;
                String warehouse = result.getData().getStringExtra("warehouse_name");
                if (!TextUtils.isEmpty(warehouse)) {
                    etWarehouse.setText(warehouse);
                    etShelf.setText("全部");
                    clearLines();
                }
            });

    /**
     * The item picker returns the item as extras, which are rebuilt into an Item; a missing or
     * non-positive id is discarded.
     */
    private final ActivityResultLauncher<Intent> chooseItemLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                long itemId = result.getData().getLongExtra("extra_item_id", -1L);
                if (itemId <= 0) return;
                addOrIncreaseLine(itemFromResult(result.getData(), itemId));
            });

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inventory_check, container, false);
    }

    /**
     * Binds the views and wires the adapter so row edits refresh the footer and tapping a row goes
     * through selectLine. The scale manager is built here so that onStart, which runs after this,
     * can start it. Both UI refreshes run before any load so the empty new-check state is shown
     * first.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutScalePanel = view.findViewById(R.id.layout_scale_panel);
        recycler = view.findViewById(R.id.rv_list);
        etWarehouse = view.findViewById(R.id.et_warehouse);
        etShelf = view.findViewById(R.id.et_shelf);
        tvScaleWeight = view.findViewById(R.id.tv_scale_weight);
        tvScaleStatus = view.findViewById(R.id.tv_scale_status);
        tvCurrentOrder = view.findViewById(R.id.tv_current_order);
        submitButton = view.findViewById(R.id.btn_submit);
        pickItemButton = view.findViewById(R.id.btn_pick_item);

        adapter = new InventoryCheckAdapter();
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        adapter.setData(lines);
        adapter.setOnLineChangedListener(() -> updateFooter(view));
        adapter.setOnLineSelectedListener(this::selectLine);

        setupBluetoothScale();

        pickItemButton.setOnClickListener(v -> openItemPicker());
        view.findViewById(R.id.btn_apply_weight).setOnClickListener(v -> applyLatestWeight(true));
        submitButton.setOnClickListener(v -> submitCheck());

        setupWarehousePicker(etWarehouse);
        setupShelfPicker(etShelf);
        updateCurrentOrderUi();
        updateFooter(view);

        // When the host activity was opened with a stock-check order id, that order is fetched so
        // counting can continue on it.
        long orderId = requireActivity().getIntent().getLongExtra("extra_stock_check_order_id", 0L);
        if (orderId > 0) loadOrder(orderId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus registration follows onStart/onStop, so scan events arrive only while the
        // fragment is visible; the isRegistered check is needed because EventBus rejects a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        if (scaleManager != null) scaleManager.start();
    }

    @Override
    public void onStop() {
        if (scaleManager != null) scaleManager.stop();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // 17 is the scan result message code
        if (event == null || event.getMsgCode() != 17 || event.getEventObj() == null) return;
        // The scan payload is stringified and trimmed, and blank results are ignored.
        String scanCode = String.valueOf(event.getEventObj()).trim();
        if (!TextUtils.isEmpty(scanCode)) handleScanResult(scanCode);
    }

    private void setupWarehousePicker(EditText edit) {
        // These three settings make the field a click target that cannot be typed into, so its
        // value only ever comes from the picker.
        edit.setFocusable(false);
        edit.setClickable(true);
        edit.setInputType(InputType.TYPE_NULL);
        edit.setOnClickListener(v -> {
            if (currentOrderId > 0) {
                ToastUtils.toast("继续盘点时不能更换仓库");
                return;
            }
            Intent intent = new Intent(getContext(), WarehouseManageActivity.class);
            intent.putExtra("mode", "pick");
            pickWarehouseLauncher.launch(intent);
        });
    }

    private void setupShelfPicker(EditText edit) {
        edit.setFocusable(false);
        edit.setClickable(true);
        edit.setInputType(InputType.TYPE_NULL);
        edit.setOnClickListener(v -> {
            if (currentOrderId > 0) {
                ToastUtils.toast("继续盘点时不能更换库位");
                return;
            }
            // A concrete warehouse is required first because the location list is filtered by it;
            // the "全部" placeholder counts as no choice.
            String warehouse = textOf(etWarehouse);
            if (TextUtils.isEmpty(warehouse) || "全部".equals(warehouse)) {
                ToastUtils.toast("请先选择仓库");
                return;
            }
            Intent intent = new Intent(getContext(), LocationPickActivity.class);
            intent.putExtra("arg_mode", 0);
            intent.putExtra("arg_filter_warehouse", warehouse);
            pickLocationLauncher.launch(intent);
        });
    }

    /**
     * Picks from the current warehouse, adding the shelf filter only when a concrete shelf is
     * chosen, so the placeholder means the whole warehouse.
     */
    private void openItemPicker() {
        if (!isEditable()) {
            ToastUtils.toast("当前盘点单已结束，不能继续盘点");
            return;
        }
        if (!ensureWarehouseSelected()) return;
        Intent intent = new Intent(getContext(), ItemPickActivity.class);
        intent.putExtra("extra_mode", 1);
        intent.putExtra("extra_filter_warehouse", textOf(etWarehouse));
        String shelf = textOf(etShelf);
        if (!TextUtils.isEmpty(shelf) && !"全部".equals(shelf)) intent.putExtra("extra_filter_shelf", shelf);
        intent.putExtra("extra_only_available", true);
        intent.putExtra("extra_title_override", "选择盘点范围物料");
        chooseItemLauncher.launch(intent);
    }

    /**
     * Scans only raise lines already in the list and never create new ones. Codes are compared
     * case-insensitively, and the first matching line in list order wins, so a code shared by
     * several locations always hits the topmost line.
     */
    private void handleScanResult(String scanCode) {
        if (!isEditable()) {
            ToastUtils.toast("当前盘点单已结束，不能继续盘点");
            return;
        }
        if (!ensureWarehouseSelected()) return;
        for (InventoryCheckAdapter.CheckLine line : lines) {
            if (scanCode.equalsIgnoreCase(safe(line.code))) {
                increaseLine(line);
                return;
            }
        }
        ToastUtils.toast("该物料不在当前盘点范围，请使用物料选择确认范围");
    }

    /**
     * Both an empty field and the "全部" placeholder count as no warehouse selected.
     */
    private boolean ensureWarehouseSelected() {
        String warehouse = textOf(etWarehouse);
        if (TextUtils.isEmpty(warehouse) || "全部".equals(warehouse)) {
            ToastUtils.toast("请先选择盘点仓库");
            return false;
        }
        return true;
    }

    /**
     * Branches on how many lines share the item id. With exactly one, that line is increased. With
     * several, a dialog lists each location and its system stock: for example, the same item at
     * A-01 with 5 and at A-02 with 3 gives two choices. With none, the item is rejected while an
     * order is open, otherwise a new line is created.
     */
    private void addOrIncreaseLine(Item item) {
        if (item == null) return;
        List<InventoryCheckAdapter.CheckLine> sameItemLines = new ArrayList<>();
        for (InventoryCheckAdapter.CheckLine check : lines) {
            if (check.itemId == item.getId()) sameItemLines.add(check);
        }
        if (sameItemLines.size() == 1) {
            increaseLine(sameItemLines.get(0));
            return;
        }
        if (sameItemLines.size() > 1) {
            String[] labels = new String[sameItemLines.size()];
            for (int i = 0; i < sameItemLines.size(); i++) {
                InventoryCheckAdapter.CheckLine check = sameItemLines.get(i);
                // Labels use trim, so a system stock of 5.0 is shown as "5", and a blank location
                // gets the unspecified-location text.
                labels[i] = (TextUtils.isEmpty(check.location) ? "未指定库位" : check.location)
                        + "  系统库存 " + trim(check.expectedQty) + " " + check.unit;
            }
            new AlertDialog.Builder(requireContext())
                    .setTitle("选择盘点库位")
                    .setItems(labels, (dialog, which) -> increaseLine(sameItemLines.get(which)))
                    .show();
            return;
        }
        if (currentOrderId > 0) {
            ToastUtils.toast("该物料不属于当前盘点单");
            return;
        }
        InventoryCheckAdapter.CheckLine line = new InventoryCheckAdapter.CheckLine();
        line.itemId = item.getId();
        line.name = safe(item.getName());
        line.spec = safe(item.getSpec());
        // Weight-managed items are always counted in kg, matching the unit the scale callback
        // delivers.
        line.unit = item.isWeightManaged() ? "kg" : safe(item.getUnit());
        line.measureType = item.getMeasureType();
        line.weightUnit = item.getWeightUnit();
        line.weightPrecision = item.getWeightPrecision();
        line.code = safe(item.getScanCode());
        line.expectedQty = item.getQty();
        // A picked quantity item counts as one unit straight away; a weight line starts at zero
        // until a reading is applied.
        line.countedQty = line.isWeight() ? 0d : 1d;
        line.warehouse = textOf(etWarehouse);
        line.location = textOf(etShelf);
        // The placeholder is stored as an empty location, so the line is not tied to a specific
        // shelf.
        if ("全部".equals(line.location)) line.location = "";
        line.calcDiff();
        // New lines go to the top and the list scrolls there so the addition is visible.
        lines.add(0, line);
        adapter.notifyItemInserted(0);
        recycler.scrollToPosition(0);
        // A new weight line is selected immediately and takes the current reading, if there is a
        // positive one.
        if (line.isWeight()) {
            selectLine(line);
            applyLatestWeight(false);
        }
        updateFooter(requireView());
    }

    private void increaseLine(InventoryCheckAdapter.CheckLine line) {
        // Weight lines are never incremented; selecting them routes the current and later scale
        // readings into that line instead.
        if (line.isWeight()) {
            selectLine(line);
            applyLatestWeight(false);
            return;
        }
        line.countedQty += 1d;
        line.calcDiff();
        // The adapter position comes from the line's index in `lines`.
        adapter.notifyItemChanged(lines.indexOf(line));
        updateFooter(requireView());
    }

    /**
     * Fetches the order on a background thread and parses its lines there, then swaps all UI state
     * in on the main thread. The weight selection is reset because the old line objects are
     * replaced. runOnUiThread from a background thread queues tasks in order, so the finally
     * block's reset of `loading` runs after the success or error task.
     */
    private void loadOrder(long orderId) {
        if (loading || orderId <= 0) return;
        loading = true;
        // The submit button is disabled directly at the start; updateCurrentOrderUi re-enables it
        // once loading is cleared.
        submitButton.setEnabled(false);
        new Thread(() -> {
            try {
                JsonObject data = requireData(WmsApi.get(requireContext()).getRaw("/pda/stock-check/" + orderId)).getAsJsonObject();
                List<InventoryCheckAdapter.CheckLine> loaded = parseDetailLines(array(data, "items"), text(data, "warehouseName", ""));
                requireActivity().runOnUiThread(() -> {
                    currentOrderId = longNumber(data, "id");
                    currentOrderNo = text(data, "orderNo", "盘点单 #" + currentOrderId);
                    currentStatus = text(data, "status", "draft");
                    etWarehouse.setText(text(data, "warehouseName", ""));
                    // The shelf field shows the single location shared by all lines, or the
                    // placeholder, as computed by commonLocation.
                    etShelf.setText(commonLocation(loaded));
                    lines.clear();
                    lines.addAll(loaded);
                    activeWeightItemId = -1L;
                    adapter.setSelectedWeightItemId(-1L);
                    // Orders whose status is no longer editable are shown read-only in the
                    // adapter.
                    adapter.setReadOnly(!isEditable());
                    adapter.notifyDataSetChanged();
                    updateCurrentOrderUi();
                    updateFooter(requireView());
                });
            } catch (Exception e) {
                if (getActivity() != null) requireActivity().runOnUiThread(() -> ToastUtils.toast(operationError(e, "盘点单加载失败，请稍后重试")));
            } finally {
                if (getActivity() != null) requireActivity().runOnUiThread(() -> {
                    loading = false;
                    updateCurrentOrderUi();
                });
            }
        }).start();
    }

    /**
     * Turns the server detail array into lines and skips elements that are not objects.
     * checkItemId is the server's detail row id, which saveProgress later needs. Missing fields
     * fall back: the name becomes "物料 #" plus the item id, the measure type "quantity", and a
     * precision of zero or less becomes 3. A null or missing qtyChecked counts as 0, so an
     * untouched line's diff is minus its system quantity.
     */
    private List<InventoryCheckAdapter.CheckLine> parseDetailLines(JsonArray array, String warehouse) {
        List<InventoryCheckAdapter.CheckLine> output = new ArrayList<>();
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            InventoryCheckAdapter.CheckLine line = new InventoryCheckAdapter.CheckLine();
            line.checkItemId = longNumber(item, "id");
            line.itemId = longNumber(item, "itemId");
            line.code = text(item, "itemCode", "");
            line.name = text(item, "itemName", "物料 #" + line.itemId);
            line.spec = text(item, "spec", "");
            line.unit = text(item, "unit", "");
            line.measureType = text(item, "measureType", "quantity");
            line.weightUnit = text(item, "weightUnit", "kg");
            line.weightPrecision = (int) longNumber(item, "weightPrecision");
            if (line.weightPrecision <= 0) line.weightPrecision = 3;
            if (line.isWeight()) line.unit = "kg";
            line.warehouse = warehouse;
            line.location = text(item, "locationCode", "");
            line.expectedQty = number(item, "qtySystem");
            line.countedQty = nullableNumber(item, "qtyChecked", 0d);
            line.calcDiff();
            output.add(line);
        }
        return output;
    }

    /**
     * Checks run in order: not busy, non-empty, both stock-check permissions held. An open order
     * then saves its progress. Otherwise a warehouse is required, and the check is uploaded when a
     * remote session exists or queued offline when it does not.
     */
    private void submitCheck() {
        if (loading) return;
        if (lines.isEmpty()) {
            ToastUtils.toast("盘点明细不能为空");
            return;
        }
        if (!SyncPrefs.hasAllPermissions(requireContext(), "stockcheck.view", "stockcheck.manage")) {
            ToastUtils.toast("当前账号无盘点提交权限");
            return;
        }
        if (currentOrderId > 0) {
            saveProgress();
            return;
        }
        if (!ensureWarehouseSelected()) return;
        if (SyncPrefs.hasRemoteSession(requireContext())) uploadNewOrder();
        else saveOffline();
    }

    /**
     * Sends only each detail id and counted quantity. If any line lacks a server detail id,
     * nothing is sent, so a save never covers only part of the lines.
     */
    private void saveProgress() {
        if (!isEditable()) {
            ToastUtils.toast("当前盘点单已结束，不能继续盘点");
            return;
        }
        JsonArray items = new JsonArray();
        for (InventoryCheckAdapter.CheckLine line : lines) {
            if (line.checkItemId <= 0) {
                ToastUtils.toast("盘点明细尚未同步，请刷新盘点单后重试");
                return;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", line.checkItemId);
            item.addProperty("countedQty", line.countedQty);
            items.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("items", items);
        postStockCheck("/pda/stock-check/" + currentOrderId + "/save", body, true);
    }

    /**
     * The warehouse and location fields hold display names, so they are resolved to codes here and
     * again for each line. A fresh random idempotency key is built on every call.
     */
    private void uploadNewOrder() {
        if (!ensureWarehouseSelected()) return;
        JsonObject body = new JsonObject();
        body.addProperty("warehouseCode", MasterDataResolver.resolveWarehouseCode(textOf(etWarehouse)));
        body.addProperty("locationCode", MasterDataResolver.resolveLocationCode(textOf(etWarehouse), textOf(etShelf)));
        body.addProperty("operator", SyncPrefs.getOperator(requireContext()));
        body.addProperty("checkTime", System.currentTimeMillis());
        body.addProperty("idempotencyKey", "stock_check_" + UUID.randomUUID());
        JsonArray items = new JsonArray();
        for (InventoryCheckAdapter.CheckLine line : lines) {
            JsonObject item = new JsonObject();
            item.addProperty("itemId", line.itemId);
            item.addProperty("code", line.code);
            item.addProperty("name", line.name);
            item.addProperty("spec", line.spec);
            item.addProperty("unit", line.unit);
            item.addProperty("measureType", line.measureType);
            item.addProperty("weightUnit", line.weightUnit);
            item.addProperty("warehouseCode", MasterDataResolver.resolveWarehouseCode(line.warehouse));
            item.addProperty("locationCode", MasterDataResolver.resolveLocationCode(line.warehouse, line.location));
            item.addProperty("expectedQty", line.expectedQty);
            item.addProperty("countedQty", line.countedQty);
            item.addProperty("diffQty", line.diffQty);
            items.add(item);
        }
        body.add("items", items);
        postStockCheck("/pda/stock-check/upload", body, false);
    }

    /**
     * progressOnly only chooses the toast texts. On success, the returned orderId and orderNo are
     * adopted and the status defaults to "checking". The order is then reloaded so every line gets
     * the server detail id that later saves need. If the response carries no orderId, the current
     * mode is kept and nothing is reloaded.
     */
    private void postStockCheck(String path, JsonObject body, boolean progressOnly) {
        loading = true;
        updateCurrentOrderUi();
        new Thread(() -> {
            try {
                JsonObject data = requireData(WmsApi.get(requireContext()).postRaw(path, body.toString())).getAsJsonObject();
                long orderId = longNumber(data, "orderId");
                String orderNo = text(data, "orderNo", currentOrderNo);
                if (getActivity() != null) requireActivity().runOnUiThread(() -> {
                    loading = false;
                    if (orderId > 0) currentOrderId = orderId;
                    if (!TextUtils.isEmpty(orderNo)) currentOrderNo = orderNo;
                    currentStatus = text(data, "status", "checking");
                    ToastUtils.toast(progressOnly ? "盘点进度已保存" : "盘点单已创建，可从盘点记录继续");
                    updateCurrentOrderUi();
                    // `loading` was cleared a few lines above, which keeps loadOrder's guard from
                    // rejecting this reload.
                    if (orderId > 0) loadOrder(orderId);
                });
            } catch (Exception e) {
                if (getActivity() != null) requireActivity().runOnUiThread(() -> {
                    loading = false;
                    updateCurrentOrderUi();
                    ToastUtils.toast(operationError(e, progressOnly ? "盘点进度保存失败" : "盘点单创建失败"));
                });
            }
        }).start();
    }

    /**
     * Queues the check locally with the current warehouse, shelf, operator and lines, then returns
     * the screen to a blank new check.
     */
    private void saveOffline() {
        SyncOps.enqueueStockCheckOrder(
                textOf(etWarehouse),
                textOf(etShelf),
                SyncPrefs.getOperator(requireContext()),
                lines
        );
        ToastUtils.toast("盘点已保存到离线队列，联网同步后可在盘点记录中继续");
        resetNewCheck();
    }

    /**
     * Leaves order mode: both pickers go back to the placeholder, the list becomes editable again
     * and all lines are cleared.
     */
    private void resetNewCheck() {
        currentOrderId = 0L;
        currentOrderNo = "";
        currentStatus = "";
        etWarehouse.setText("全部");
        etShelf.setText("全部");
        adapter.setReadOnly(false);
        clearLines();
        updateCurrentOrderUi();
    }

    /**
     * Also drops the weight selection so no reading can be written to a line that is gone; the
     * footer refresh is skipped when there is no view.
     */
    private void clearLines() {
        lines.clear();
        activeWeightItemId = -1L;
        adapter.setSelectedWeightItemId(-1L);
        adapter.notifyDataSetChanged();
        updateScaleStatus("请选择称重物料");
        if (getView() != null) updateFooter(requireView());
    }

    /**
     * Returns quietly if the views are not bound yet. With an order open, the order number and its
     * status label are shown. A new check can always be submitted unless busy, but an open order
     * only while editable: for a "posted" order the button reads "盘点已结束", is disabled at 0.55
     * alpha and the pick button is hidden.
     */
    private void updateCurrentOrderUi() {
        if (tvCurrentOrder == null || submitButton == null) return;
        if (currentOrderId > 0) {
            tvCurrentOrder.setVisibility(View.VISIBLE);
            tvCurrentOrder.setText(currentOrderNo + "  ·  " + statusLabel(currentStatus));
            submitButton.setText(isEditable() ? "保存进度" : "盘点已结束");
        } else {
            tvCurrentOrder.setVisibility(View.GONE);
            submitButton.setText("创建盘点单");
        }
        boolean enabled = !loading && (currentOrderId <= 0 || isEditable());
        submitButton.setEnabled(enabled);
        submitButton.setAlpha(enabled ? 1f : 0.55f);
        if (pickItemButton != null) pickItemButton.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
    }

    /**
     * A new check (id zero or less) is always editable; an open order only in "draft" or
     * "checking" status, ignoring case.
     */
    private boolean isEditable() {
        return currentOrderId <= 0
                || "draft".equalsIgnoreCase(currentStatus)
                || "checking".equalsIgnoreCase(currentStatus);
    }

    private void setupBluetoothScale() {
        // Scale callbacks post their work to the main thread and do nothing once the fragment has
        // no activity.
        scaleManager = new BluetoothScaleManager(requireContext(), new BluetoothScaleManager.Listener() {
            @Override
            public void onStatus(String status) {
                postScaleStatus(status);
            }

            @Override
            public void onWeight(double weightKg, String rawText) {
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    // Negative readings are clamped to zero, and each reading is applied to the
                    // selected line without a toast.
                    latestWeightKg = Math.max(0d, weightKg);
                    tvScaleWeight.setText(trim(latestWeightKg) + " kg");
                    applyLatestWeight(false);
                });
            }

            @Override
            public void onError(String status) {
                postScaleStatus(status);
            }

            @Override
            public void onConnected(String deviceName, String address) {
                postScaleStatus("已连接 " + deviceName + "（" + address + "），请选择称重物料");
            }
        });
    }

    private void selectLine(InventoryCheckAdapter.CheckLine line) {
        // Panel visibility is refreshed first. A null or quantity line clears the weight target so
        // readings go nowhere until a weight line is chosen.
        updateScalePanelVisibility();
        if (line == null || !line.isWeight()) {
            activeWeightItemId = -1L;
            adapter.setSelectedWeightItemId(-1L);
            updateScaleStatus("当前为数量物料，扫码按数量累加");
            return;
        }
        activeWeightItemId = line.itemId;
        activeWeightLine = line;
        adapter.setSelectedWeightItemId(line.itemId);
        updateScaleStatus("正在称重：" + line.name + "，秤值将自动写入实盘重量");
    }

    /**
     * Writes the latest scale reading into the selected weight line. The line that was selected
     * receives the value, even if the same item has several weight lines. Automatic calls pass
     * false and stay silent; only the manual apply button shows
     * toasts.
     */
    private void applyLatestWeight(boolean showToast) {
        // The target must match both the item id and the exact object stored in activeWeightLine.
        // After lines are replaced, for example by loadOrder, the stored object is no longer in
        // the list and nothing is written.
        InventoryCheckAdapter.CheckLine target = null;
        int targetIndex = -1;
        for (int i = 0; i < lines.size(); i++) {
            InventoryCheckAdapter.CheckLine line = lines.get(i);
            if (line.itemId == activeWeightItemId && line.isWeight() && line == activeWeightLine) {
                target = line;
                targetIndex = i;
                break;
            }
        }
        if (target == null) {
            if (showToast) ToastUtils.toast("请先选择一条称重物料");
            return;
        }
        // A reading of zero never overwrites a count.
        if (latestWeightKg <= 0) {
            if (showToast) ToastUtils.toast("尚未读取到有效重量");
            return;
        }
        // The precision is clamped to 0..6 decimals. For example, precision 3 and a reading of
        // 1.23456 give scale 1000, then round(1234.56) = 1235, so 1.235 is written.
        double scale = Math.pow(10, Math.max(0, Math.min(target.weightPrecision, 6)));
        double rounded = Math.round(latestWeightKg * scale) / scale;
        // Unchanged values within 1e-7 return early, so a steady scale does not redraw the row on
        // every reading.
        if (Math.abs(target.countedQty - rounded) < 0.0000001d) return;
        target.countedQty = rounded;
        target.calcDiff();
        adapter.notifyItemChanged(targetIndex);
        updateFooter(requireView());
        updateScaleStatus("正在称重：" + target.name + "，实时 " + trim(rounded) + " kg");
        if (showToast) ToastUtils.toast("已应用 " + trim(rounded) + " kg");
    }

    private void postScaleStatus(String status) {
        if (getActivity() == null) return;
        requireActivity().runOnUiThread(() -> updateScaleStatus(status));
    }

    private void updateScaleStatus(String status) {
        if (tvScaleStatus != null) tvScaleStatus.setText(status);
    }

    /**
     * Shows the scale panel only when at least one weight line exists. If no weight line carries
     * the active item id, the selection is cleared. With no weight lines at all, the stored
     * reading and its display are reset to zero.
     */
    private void updateScalePanelVisibility() {
        boolean hasWeight = false;
        boolean hasActiveTarget = false;
        for (InventoryCheckAdapter.CheckLine line : lines) {
            if (!line.isWeight()) continue;
            hasWeight = true;
            if (line.itemId == activeWeightItemId) hasActiveTarget = true;
        }
        if (!hasActiveTarget) {
            activeWeightItemId = -1L;
            adapter.setSelectedWeightItemId(-1L);
        }
        if (layoutScalePanel != null) layoutScalePanel.setVisibility(hasWeight ? View.VISIBLE : View.GONE);
        if (!hasWeight && tvScaleWeight != null) {
            latestWeightKg = 0d;
            tvScaleWeight.setText("0.000 kg");
        }
    }

    /**
     * A line counts as a difference when its absolute diff exceeds 1e-9, which keeps
     * floating-point noise from counting. Because this also refreshes the scale panel, every path
     * that calls updateFooter keeps the panel in step with the list.
     */
    private void updateFooter(View root) {
        int diffCount = 0;
        for (InventoryCheckAdapter.CheckLine line : lines) {
            if (Math.abs(line.diffQty) > 0.000000001d) diffCount++;
        }
        ((TextView) root.findViewById(R.id.tv_total)).setText("盘点条目：" + lines.size());
        ((TextView) root.findViewById(R.id.tv_diff_count)).setText("差异条目：" + diffCount);
        updateScalePanelVisibility();
    }

    /**
     * Missing extras become empty strings; precision defaults to 3 and system quantity to 0.
     */
    private Item itemFromResult(Intent data, long itemId) {
        Item item = new Item();
        item.setId(itemId);
        item.setItemCode(safe(data.getStringExtra("extra_item_code")));
        item.setQrCode(safe(data.getStringExtra("extra_item_qr")));
        item.setBarcode(safe(data.getStringExtra("extra_item_barcode")));
        item.setName(safe(data.getStringExtra("extra_item_name")));
        item.setSpec(safe(data.getStringExtra("extra_item_spec")));
        item.setUnit(safe(data.getStringExtra("extra_item_unit")));
        item.setMeasureType(safe(data.getStringExtra("extra_item_measure_type")));
        item.setWeightPrecision(data.getIntExtra("extra_item_weight_precision", 3));
        item.setQty(data.getDoubleExtra("extra_item_qty", 0d));
        item.setWarehouse(safe(data.getStringExtra("extra_item_warehouse")));
        item.setShelf(safe(data.getStringExtra("extra_item_shelf")));
        return item;
    }

    /**
     * The response must be an object whose "code" equals 0; otherwise it throws with the server's
     * "msg" or a fallback, which is also what happens when "code" is missing. A missing or
     * JSON-null "data" becomes an empty object, so callers' getAsJsonObject yields an empty order
     * rather than failing.
     */
    private JsonElement requireData(String raw) throws Exception {
        JsonObject body = JsonParser.parseString(raw).getAsJsonObject();
        if (!body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IllegalStateException(text(body, "msg", "请求失败"));
        }
        JsonElement data = body.get("data");
        return data == null || data.isJsonNull() ? new JsonObject() : data;
    }

    private String operationError(Throwable throwable, String fallback) {
        return WmsOnlineService.describeOperationError(throwable, fallback);
    }

    /**
     * Returns an empty array when the object is null or the key is missing or not an array, so
     * callers can iterate without checks.
     */
    private static JsonArray array(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * Any failure, such as a missing key or a non-numeric value, yields 0. number below behaves
     * the same way for doubles.
     */
    private static long longNumber(JsonObject object, String key) {
        try { return object.get(key).getAsLong(); } catch (Exception ignored) { return 0L; }
    }

    private static double number(JsonObject object, String key) {
        try { return object.get(key).getAsDouble(); } catch (Exception ignored) { return 0d; }
    }

    /**
     * Unlike number, this lets the caller pick the fallback, which is returned for a missing key,
     * JSON null or any value that cannot be read as a number.
     */
    private static double nullableNumber(JsonObject object, String key, double fallback) {
        try {
            JsonElement value = object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsDouble();
        } catch (Exception ignored) { return fallback; }
    }

    /**
     * Returns the fallback for a missing key, JSON null, an empty string, or a value getAsString
     * rejects.
     */
    private static String text(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object.get(key);
            if (value == null || value.isJsonNull()) return fallback;
            String result = value.getAsString();
            return TextUtils.isEmpty(result) ? fallback : result;
        } catch (Exception ignored) { return fallback; }
    }

    /**
     * Examples: ["A-01","A-01"] gives "A-01"; ["A-01","A-02"] gives "全部". Any blank location, or
     * an empty list, also gives the placeholder.
     */
    private static String commonLocation(List<InventoryCheckAdapter.CheckLine> loaded) {
        String first = null;
        for (InventoryCheckAdapter.CheckLine line : loaded) {
            if (TextUtils.isEmpty(line.location)) return "全部";
            if (first == null) first = line.location;
            else if (!first.equals(line.location)) return "全部";
        }
        return TextUtils.isEmpty(first) ? "全部" : first;
    }

    /**
     * Known statuses map to display labels, an empty status shows the new-check label, and any
     * other value is shown unchanged.
     */
    private static String statusLabel(String status) {
        if ("draft".equalsIgnoreCase(status)) return "待盘点";
        if ("checking".equalsIgnoreCase(status)) return "盘点中";
        if ("finished".equalsIgnoreCase(status)) return "待复核";
        if ("posted".equalsIgnoreCase(status)) return "已过账";
        if ("cancelled".equalsIgnoreCase(status)) return "已取消";
        return TextUtils.isEmpty(status) ? "新建盘点" : status;
    }

    private static String textOf(EditText editText) {
        return editText == null || editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    /**
     * Formats without trailing zeros: 5.0 becomes "5" through the whole-number check, while 1.235
     * stays "1.235".
     */
    private static String trim(double value) {
        long asLong = (long) value;
        if (value == asLong) return String.valueOf(asLong);
        String result = String.valueOf(value);
        return result.contains(".") ? result.replaceAll("0+$", "").replaceAll("\\.$", "") : result;
    }

    private static String safe(String value) { return value == null ? "" : value; }
}
