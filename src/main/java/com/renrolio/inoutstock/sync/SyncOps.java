package com.renrolio.inoutstock.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renrolio.inoutstock.App;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.model.PendingOp;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.ui.adapter.InventoryCheckAdapter;
import com.renrolio.inoutstock.utils.MasterDataResolver;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the PendingOps that SyncWorker later posts: the op's apiPath gets its payloadJson as the
 * request body. Master-data ops carry the local row id as localId but never as id, because a
 * local id is not a server id.
 */
public final class SyncOps {

    private static final String TAG = "SyncOps";
    private static final String PATH_INOUT = "/pda/wms/inout";
    private static final Gson gson = new Gson();

    private SyncOps() {
    }

    /**
     * One in/out row in the shape SyncWorker sends to /pda/wms/inout. The direction follows
     * inQty, like the legacy migration: inQty 5 gives IN 5, otherwise OUT with outQty.
     */
    public static PendingOp buildInventoryIOPendingOp(InventoryIO io) {
        boolean inbound = io.getInQty() > 0;
        double qty = inbound ? io.getInQty() : io.getOutQty();
        String code = clean(io.getQrCode());
        String warehouseCode = MasterDataResolver.resolveWarehouseCode(io.getWarehouse());

        JsonObject request = new JsonObject();
        request.addProperty("type", inbound ? "IN" : "OUT");
        request.addProperty("warehouseCode", warehouseCode);
        request.addProperty("operator", clean(io.getOperator()));
        request.addProperty("orderNo", clean(io.getOrderNo()));
        if (!TextUtils.isEmpty(io.getBizType())) request.addProperty("bizType", io.getBizType());
        if (!TextUtils.isEmpty(io.getSourceNo())) request.addProperty("sourceNo", io.getSourceNo());
        request.addProperty("partnerCode", clean(io.getPartnerCode()));
        request.addProperty("partnerName", clean(io.getPartnerName()));
        request.addProperty("remark", clean(io.getRemark()));
        request.addProperty("extJson", clean(io.getExtJson()));
        request.addProperty("createdAt", io.getCreatedAt());
        // Same key form as the online single save, so a record is never booked twice.
        request.addProperty("idempotencyKey", (inbound ? "single_in_" : "single_out_") + io.getCreatedAt() + "_" + code);
        request.add("imagePaths", new JsonArray());
        request.addProperty("localId", io.getId());
        JsonArray localRefIds = new JsonArray();
        localRefIds.add(io.getId());
        request.add("localRefIds", localRefIds);

        JsonObject line = new JsonObject();
        // The item id is only a fallback for an item without any code.
        line.addProperty("itemId", TextUtils.isEmpty(code) ? io.getItemId() : 0L);
        line.addProperty("barcode", code);
        line.addProperty("itemCode", code);
        line.addProperty("code", code);
        line.addProperty("qty", qty);
        line.addProperty("unitPrice", io.getPrice());
        line.addProperty("warehouseCode", warehouseCode);
        String locationCode = MasterDataResolver.resolveLocationCode(io.getWarehouse(), io.getShelf());
        if (!TextUtils.isEmpty(locationCode)) line.addProperty("locationCode", locationCode);
        if (!TextUtils.isEmpty(clean(io.getBatchNo()))) line.addProperty("batchNo", clean(io.getBatchNo()));
        line.addProperty("operator", clean(io.getOperator()));
        line.addProperty("remark", clean(io.getRemark()));
        line.addProperty("extJson", clean(io.getExtJson()));
        JsonArray lines = new JsonArray();
        lines.add(line);
        request.add("lines", lines);

        return newOp("inventory_io", String.valueOf(io.getId()), PATH_INOUT, request.toString());
    }

    /** The batch payload is sent as built by the screen, like the online submit. */
    public static PendingOp buildBatchIoOrderPendingOp(Map<String, Object> payload, String orderNo) {
        return newOp("batch_io_order", clean(orderNo), PATH_INOUT, gson.toJson(payload));
    }

    /** An item without any code is not queued, since the server rejects it. */
    public static void enqueueItem(Item item) {
        if (item == null) return;
        String itemCode = item.getSyncCode();
        if (TextUtils.isEmpty(itemCode)) {
            Log.w(TAG, "item without code not queued, id=" + item.getId());
            return;
        }
        JsonObject body = new JsonObject();
        addLocalIdentity(body, item.getId(), "item");
        body.addProperty("code", itemCode);
        body.addProperty("itemCode", itemCode);
        body.addProperty("barcode", TextUtils.isEmpty(clean(item.getBarcode())) ? itemCode : clean(item.getBarcode()));
        body.addProperty("qrCode", item.getQrCode());
        body.addProperty("name", item.getName());
        body.addProperty("spec", item.getSpec());
        body.addProperty("unit", item.getUnit());
        body.addProperty("measureType", item.getMeasureType());
        body.addProperty("weightUnit", item.getWeightUnit());
        body.addProperty("weightPrecision", item.getWeightPrecision());
        if (item.getCategoryId() == null) body.add("categoryId", null);
        else body.addProperty("categoryId", item.getCategoryId());
        body.addProperty("price", item.getPrice());
        body.addProperty("warehouseCode", MasterDataResolver.resolveWarehouseCode(item.getWarehouse()));
        body.addProperty("locationCode", MasterDataResolver.resolveLocationCode(item.getWarehouse(), item.getShelf()));
        body.addProperty("remark", item.getRemark());
        body.addProperty("extJson", item.getExtJson());
        enqueue(newOp("item_save", String.valueOf(item.getId()), "/pda/basic/items/save", body.toString()));
    }

    public static void enqueueLocation(Location location) {
        if (location == null) return;
        JsonObject body = new JsonObject();
        addLocalIdentity(body, location.getId(), "location");
        // A location's code is its QR code.
        body.addProperty("code", location.getQrCode());
        body.addProperty("qrCode", location.getQrCode());
        body.addProperty("warehouseCode", MasterDataResolver.resolveWarehouseCode(location.getWarehouse()));
        body.addProperty("shelf", location.getShelf());
        body.addProperty("remark", location.getRemark());
        enqueue(newOp("location_save", String.valueOf(location.getId()), "/pda/basic/locations/save", body.toString()));
    }

    public static void enqueueWarehouse(Warehouse warehouse) {
        if (warehouse == null) return;
        JsonObject body = new JsonObject();
        addLocalIdentity(body, warehouse.getId(), "warehouse");
        body.addProperty("code", warehouse.getCode());
        body.addProperty("name", warehouse.getName());
        body.addProperty("address", warehouse.getAddress());
        body.addProperty("remark", warehouse.getRemark());
        enqueue(newOp("warehouse_save", String.valueOf(warehouse.getId()), "/pda/basic/warehouses/save", body.toString()));
    }

    /**
     * Queues a new stock check with the same body the online upload sends. The lines are read at
     * once, so the caller may clear them afterwards.
     */
    public static void enqueueStockCheckOrder(String warehouse, String shelf, String operator,
                                              List<InventoryCheckAdapter.CheckLine> lines) {
        JsonObject body = new JsonObject();
        body.addProperty("warehouseCode", MasterDataResolver.resolveWarehouseCode(warehouse));
        body.addProperty("locationCode", MasterDataResolver.resolveLocationCode(warehouse, shelf));
        body.addProperty("operator", clean(operator));
        body.addProperty("checkTime", System.currentTimeMillis());
        body.addProperty("idempotencyKey", "stock_check_" + UUID.randomUUID());
        JsonArray items = new JsonArray();
        if (lines != null) {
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
        }
        body.add("items", items);
        enqueue(newOp("stock_check", clean(warehouse), "/pda/stock-check/upload", body.toString()));
    }

    /**
     * Starts a sync when a remote session exists; the scheduler then waits for the network.
     * Without the application object the session cannot be read, and nothing is started.
     */
    public static void triggerSyncIfOnline() {
        Context context = App.get();
        if (context == null || !SyncPrefs.hasRemoteSession(context)) return;
        try {
            SyncScheduler.syncNow(context);
        } catch (Exception e) {
            Log.w(TAG, "sync trigger failed: " + e.getMessage());
        }
    }

    /** Queues the op and, once it is stored, asks for a sync. */
    private static void enqueue(PendingOp op) {
        if (PendingOpRepo.add(op)) {
            triggerSyncIfOnline();
        } else {
            Log.e(TAG, "pending op save failed, apiPath=" + op.getApiPath() + ", localRef=" + op.getLocalRef());
        }
    }

    private static PendingOp newOp(String opType, String localRef, String apiPath, String payloadJson) {
        PendingOp op = new PendingOp();
        op.setOpId(UUID.randomUUID().toString());
        op.setOpType(opType);
        op.setLocalRef(localRef);
        op.setApiPath(apiPath);
        op.setPayloadJson(payloadJson);
        op.setStatus(0);
        op.setRetryCount(0);
        op.setLastError("");
        return op;
    }

    /** The key is fixed when the op is queued, so every retry of it sends the same key. */
    private static void addLocalIdentity(JsonObject body, long localId, String recordType) {
        body.addProperty("localId", Math.max(0, localId));
        body.addProperty("idempotencyKey", recordType + "_" + Math.max(0, localId) + "_" + UUID.randomUUID());
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
