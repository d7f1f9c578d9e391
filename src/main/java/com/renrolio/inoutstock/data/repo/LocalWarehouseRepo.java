/*
 * Keeps inventory-check and packing-case documents as LocalWarehouseDocument rows, with their
 * lines stored as a JSON payload string, and works only in a local standalone session. Each public
 * write method (saveCheck, completeCheck, savePacking) is synchronized, runs inside
 * BusinessMaintenance.operation() and hands off to a matching Locked method. That method validates
 * lines against ItemRepo and the warehouse, then persists. Completing a check turns counted
 * differences into InventoryIO adjustment records inside one SQLite transaction and marks the
 * document posted. Packing cases may link to an outbound order, and outboundDetail supplies the
 * per-item quantity still unpacked, which savePacking uses as a cap.
 */
package com.renrolio.inoutstock.data.repo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.backup.BusinessMaintenance;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.LocalWarehouseDocument;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.adapter.InventoryCheckAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.litepal.LitePal;

/**
 * Persists inventory check and packing documents locally for standalone sessions.
 */
public final class LocalWarehouseRepo {

    /**
     * HTML escaping is disabled so characters such as <, > and & stay literal when packingPage
     * quotes a keyword and when packingDetail reads payloads.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private LocalWarehouseRepo() {
    }

    /**
     * Every public entry point reaches this guard, either directly or through find, so local
     * documents are never touched outside a local standalone session.
     */
    private static void requireLocal(Context context) {
        if (!SyncPrefs.isLocalStandaloneSession(context)) {
            throw new IllegalStateException(context.getString(R.string.local_workflow_session));
        }
    }

    /**
     * Rejects a missing row and also a row of the other kind, so a packing id passed to a check
     * method fails with the same "missing" error.
     */
    private static LocalWarehouseDocument find(Context context, long id, String kind) {
        requireLocal(context);
        LocalWarehouseDocument document = LitePal.find(LocalWarehouseDocument.class, id);
        if (document == null || !kind.equals(document.kind)) {
            throw new IllegalArgumentException(context.getString(R.string.local_workflow_missing));
        }
        return document;
    }

    /**
     * Parses the stored text fresh on each call, so callers may mutate the returned object without
     * changing the row until persist is called.
     */
    private static JsonObject payload(LocalWarehouseDocument document) {
        return JsonParser.parseString(document.payload).getAsJsonObject();
    }

    /**
     * updatedAt is stamped on every save, while createdAt is set only when it is still 0 (never
     * saved). Editing a document therefore keeps its place in the "createdAt desc" listings.
     */
    private static void persist(Context context, LocalWarehouseDocument document, JsonObject payload) {
        document.payload = payload.toString();
        document.updatedAt = System.currentTimeMillis();
        if (document.createdAt == 0) {
            document.createdAt = document.updatedAt;
        }
        if (!document.save()) {
            throw new IllegalStateException(context.getString(R.string.local_workflow_save_failed));
        }
    }

    /**
     * Checked exceptions, such as those from closing the maintenance token, are wrapped in
     * IllegalStateException and runtime exceptions pass through unchanged. The other synchronized
     * wrappers follow the same pattern.
     */
    public static synchronized long saveCheck(
            Context context,
            long id,
            String warehouseCode,
            List<InventoryCheckAdapter.CheckLine> lines
    ) {
        try (AutoCloseable ignored = BusinessMaintenance.operation()) {
            return saveCheckLocked(context, id, warehouseCode, lines);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An id above 0 edits an existing check; otherwise a new document is built. In both cases the
     * whole item list is replaced by the lines given.
     */
    private static long saveCheckLocked(
            Context context,
            long id,
            String warehouseCode,
            List<InventoryCheckAdapter.CheckLine> lines
    ) {
        requireLocal(context);
        if (warehouseCode == null || warehouseCode.trim().isEmpty() || lines == null || lines.isEmpty()) {
            throw new IllegalArgumentException(context.getString(R.string.local_workflow_required));
        }

        LocalWarehouseDocument document = id > 0 ? find(context, id, "check") : new LocalWarehouseDocument();
        // Only a document still in "checking" can be edited; a posted check is rejected here,
        // while completeCheck treats a repeat on it as a no-op.
        if (id > 0 && !"checking".equals(document.status)) {
            throw new IllegalStateException(context.getString(R.string.local_workflow_closed));
        }

        JsonArray items = new JsonArray();
        Set<Long> seen = new HashSet<>();
        for (InventoryCheckAdapter.CheckLine line : lines) {
            Item item = ItemRepo.findById(line.itemId);
            // seen.add returns false for a repeated itemId, so listing the same item twice rejects
            // the whole save. countedQty must be finite and non-negative; expectedQty is stored as
            // given.
            if (item == null || !seen.add(line.itemId) || !Double.isFinite(line.countedQty) || line.countedQty < 0) {
                throw new IllegalArgumentException(context.getString(R.string.local_workflow_invalid));
            }
            if (!matchesWarehouse(context, item, warehouseCode)) {
                throw new IllegalArgumentException(context.getString(R.string.local_workflow_warehouse));
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", line.itemId);
            json.addProperty("itemId", line.itemId);
            json.addProperty("itemCode", item.getSyncCode());
            json.addProperty("itemName", item.getName());
            json.addProperty("spec", item.getSpec());
            json.addProperty("unit", item.getUnit());
            json.addProperty("measureType", item.getMeasureType());
            json.addProperty("weightPrecision", item.getWeightPrecision());
            json.addProperty("locationCode", item.getShelf());
            // qtySystem is the stock snapshot that completeCheck later compares against live stock
            // to detect changes made since counting.
            json.addProperty("qtySystem", line.expectedQty);
            json.addProperty("qtyChecked", line.countedQty);
            items.add(json);
        }

        document.kind = "check";
        document.warehouse = warehouseCode;
        document.status = "checking";
        // A number is generated only on first save: "PD-" plus the first 8 characters of a random
        // UUID in upper case, for example PD-1A2B3C4D. Later saves keep it.
        if (id <= 0) {
            document.number = "PD-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        }
        JsonObject payload = new JsonObject();
        payload.add("items", items);
        persist(context, document, payload);
        // The id is filled in by the save inside persist, so new documents return their freshly
        // assigned key.
        return document.id;
    }

    /**
     * Document columns are merged into the parsed payload, so the result carries items plus id,
     * orderNo, warehouseName and status.
     */
    public static JsonObject checkDetail(Context context, long id) {
        LocalWarehouseDocument document = find(context, id, "check");
        JsonObject payload = payload(document);
        payload.addProperty("id", document.id);
        payload.addProperty("orderNo", document.number);
        payload.addProperty("warehouseName", document.warehouse);
        payload.addProperty("status", document.status);
        return payload;
    }

    public static synchronized void completeCheck(Context context, long id) {
        try (AutoCloseable ignored = BusinessMaintenance.operation()) {
            completeCheckLocked(context, id);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void completeCheckLocked(Context context, long id) {
        LocalWarehouseDocument document = find(context, id, "check");
        // Repeating completion on a posted check returns quietly instead of posting the
        // adjustments twice.
        if ("posted".equals(document.status)) {
            return;
        }
        if (!"checking".equals(document.status)) {
            throw new IllegalStateException(context.getString(R.string.local_workflow_closed));
        }
        // The writes are committed only if setTransactionSuccessful is reached. An exception from
        // any line skips that call, so endTransaction rolls back adjustment records already saved
        // in this loop.
        SQLiteDatabase database = LitePal.getDatabase();
        database.beginTransaction();
        try {
            for (JsonElement element : payload(document).getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                Item current = ItemRepo.findById(item.get("itemId").getAsLong());
                double systemQty = item.get("qtySystem").getAsDouble();
                double checkedQty = item.get("qtyChecked").getAsDouble();
                // Aborts the whole posting when live stock has moved from the snapshot by more
                // than 0.000001. For example, qtySystem 10 with current stock 9 after an outbound
                // counts as stale.
                if (current == null || Math.abs(current.getQty() - systemQty) > 0.000001) {
                    throw new IllegalStateException(context.getString(R.string.local_workflow_stale));
                }
                // Worked example: system 10 and checked 7 give diff -3, so the record has inQty 0
                // and outQty 3. Checked 12 gives inQty 2 and outQty 0.
                double diff = checkedQty - systemQty;
                // Lines whose count matches the snapshot produce no adjustment record.
                if (Math.abs(diff) <= 0.000001) {
                    continue;
                }
                InventoryIO record = new InventoryIO();
                record.setItemId(current.getId());
                record.setItemName(current.getName());
                record.setQrCode(current.getSyncCode());
                record.setSpec(current.getSpec());
                record.setUnit(current.getUnit());
                record.setWarehouse(document.warehouse);
                record.setShelf(current.getShelf());
                record.setOrderNo(document.number);
                record.setOperator(SyncPrefs.getOperator(context));
                record.setBizType(context.getString(R.string.local_stock_adjustment));
                record.setInQty(Math.max(0, diff));
                record.setOutQty(Math.max(0, -diff));
                if (!IORepo.save(record)) {
                    throw new IllegalStateException(context.getString(R.string.local_workflow_save_failed));
                }
            }
            // The posted status is saved inside the same transaction, so the status change and the
            // adjustments are committed or rolled back together.
            document.status = "posted";
            persist(context, document, payload(document));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * page is 1-based and values below 1 are treated as 1, so the offset is (page - 1) * size. For
     * example, page 3 with size 20 skips 40 rows.
     */
    public static JsonObject checkPage(Context context, boolean checkingOnly, int page, int size) {
        requireLocal(context);
        String where = "kind = ?" + (checkingOnly ? " AND status = 'checking'" : "");
        JsonArray rows = new JsonArray();
        for (LocalWarehouseDocument document : LitePal.where(where, "check")
                .order("createdAt desc, id desc")
                .limit(size)
                .offset((Math.max(1, page) - 1) * size)
                .find(LocalWarehouseDocument.class)) {
            // Each row is rebuilt through checkDetail, which loads the document again by id.
            JsonObject row = checkDetail(context, document.id);
            JsonArray items = row.getAsJsonArray("items");
            int diffCount = 0;
            for (JsonElement element : items) {
                // diffCount counts lines whose counted and system quantities differ by more than
                // 0.000001.
                if (Math.abs(element.getAsJsonObject().get("qtySystem").getAsDouble()
                        - element.getAsJsonObject().get("qtyChecked").getAsDouble()) > 0.000001) {
                    diffCount++;
                }
            }
            row.addProperty("itemCount", items.size());
            // checkedCount equals itemCount because every stored line carries a count.
            row.addProperty("checkedCount", items.size());
            row.addProperty("diffCount", diffCount);
            // The timestamp is formatted in the device's default time zone, since the
            // SimpleDateFormat is given no zone.
            row.addProperty("createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(document.createdAt)));
            rows.add(row);
        }
        JsonObject page2 = new JsonObject();
        page2.add("items", rows);
        // total counts all rows matching the same filter, not just the current page.
        page2.addProperty("total", LitePal.where(where, "check").count(LocalWarehouseDocument.class));
        return page2;
    }

    public static synchronized long savePacking(Context context, long id, JsonObject payload, boolean closeCase) {
        try (AutoCloseable ignored = BusinessMaintenance.operation()) {
            return savePackingLocked(context, id, payload, closeCase);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The case number must be non-blank and the payload must hold at least one item line.
     */
    private static long savePackingLocked(Context context, long id, JsonObject payload, boolean closeCase) {
        requireLocal(context);
        String caseNo = payload.get("caseNo").getAsString().trim();
        if (caseNo.isEmpty() || !payload.has("items") || payload.getAsJsonArray("items").size() == 0) {
            throw new IllegalArgumentException(context.getString(R.string.local_workflow_required));
        }
        // Case numbers must be unique among packing documents. Excluding the document's own id
        // lets an existing case be re-saved under its current number.
        long duplicate = LitePal.where("kind = ? AND number = ? AND id <> ?",
                        "packing", caseNo, String.valueOf(id))
                .count(LocalWarehouseDocument.class);
        if (duplicate > 0) {
            throw new IllegalArgumentException(context.getString(R.string.local_packing_duplicate));
        }
        LocalWarehouseDocument document = id > 0 ? find(context, id, "packing") : new LocalWarehouseDocument();
        // Closed cases are read-only, while an open case can be edited and closed by saving with
        // closeCase true.
        if (id > 0 && "closed".equals(document.status)) {
            throw new IllegalStateException(context.getString(R.string.local_workflow_closed));
        }
        String warehouse = payload.get("warehouseCode").getAsString();
        WmsOnlineService.OnlineOrderDetail order = null;
        long orderId = payload.has("orderId") ? payload.get("orderId").getAsLong() : 0;
        if (orderId > 0) {
            // Passing the current id keeps this case's previously stored lines from being
            // subtracted from the remaining quantities it is about to replace.
            order = outboundDetail(context, orderId, id);
        }
        Set<Long> itemIds = new HashSet<>();
        for (JsonElement element : payload.getAsJsonArray("items")) {
            JsonObject line = element.getAsJsonObject();
            long itemId = line.get("itemId").getAsLong();
            Item item = ItemRepo.findById(itemId);
            double qty = line.get("qty").getAsDouble();
            // Each item must exist, appear once, and carry a finite quantity above zero.
            if (item == null || !itemIds.add(itemId) || !Double.isFinite(qty) || qty <= 0) {
                throw new IllegalArgumentException(context.getString(R.string.local_workflow_invalid));
            }
            // The warehouse check applies only to unlinked cases; a case linked to an order is
            // limited by the order's remaining quantities instead.
            if (order == null && !matchesWarehouse(context, item, warehouse)) {
                throw new IllegalArgumentException(context.getString(R.string.local_workflow_warehouse));
            }
            if (order != null) {
                // An item not on the order gets 0 remaining, so any quantity for it is rejected.
                // With 5 remaining, a qty of 5.0000005 passes the tolerance but 5.01 fails.
                double remaining = order.packingRemainingByItem.getOrDefault(itemId, 0.0d);
                if (qty > remaining + 0.000001) {
                    throw new IllegalArgumentException(context.getString(R.string.local_packing_exceeds));
                }
            }
        }
        document.kind = "packing";
        document.number = caseNo;
        document.warehouse = warehouse;
        document.status = closeCase ? "closed" : "open";
        // The copy receives the extra order properties, leaving the caller's payload object
        // unchanged.
        JsonObject stored = payload.deepCopy();
        // The stored link is the canonical (smallest) record id of the order, the same value
        // packingPage and outboundDetail query relatedOrderId with.
        document.relatedOrderId = order == null ? 0 : order.summary.getFallbackRecordId();
        stored.addProperty("orderId", document.relatedOrderId);
        stored.addProperty("orderNo", order == null ? "" : order.summary.getOrderNo());
        persist(context, document, stored);
        return document.id;
    }

    /**
     * A null keyword becomes the pattern "%%", which matches every packing document.
     */
    public static List<WmsOnlineService.PackingCaseSummary> packingPage(
            Context context,
            long orderId,
            String keyword,
            int page,
            int size
    ) {
        requireLocal(context);
        List<String> args = new ArrayList<>();
        args.add("packing");
        args.add("%" + (keyword == null ? "" : keyword) + "%");
        // Match the JSON-escaped keyword inside the stored "orderNo" field of the payload.
        String quoted = GSON.toJson(keyword == null ? "" : keyword);
        // Example: the keyword ab"c is quoted by Gson as "ab\"c"; stripping the outer quotes
        // leaves ab\"c, giving the pattern %"orderNo":"%ab\"c%"%.
        args.add("%\"orderNo\":\"%" + quoted.substring(1, quoted.length() - 1) + "%\"%");
        String where = "kind = ? AND (number LIKE ? OR payload LIKE ?)";
        // An order filter is resolved to the smallest record id sharing that order reference,
        // matching the relatedOrderId that savePacking stores. A missing order record yields an
        // empty list.
        if (orderId > 0) {
            InventoryIO order = LitePal.find(InventoryIO.class, orderId);
            if (order == null) {
                return new ArrayList<>();
            }
            long canonical = IORepo.listByOrderRef(order.getOrderNo(), orderId).stream()
                    .mapToLong(InventoryIO::getId)
                    .min()
                    .orElse(orderId);
            where += " AND relatedOrderId = ?";
            args.add(String.valueOf(canonical));
        }
        // LitePal.where takes the condition first and then its arguments, so the clause is
        // inserted at position 0 after all arguments are collected.
        args.add(0, where);
        List<WmsOnlineService.PackingCaseSummary> rows = new ArrayList<>();
        for (LocalWarehouseDocument document : LitePal.where(args.toArray(new String[0]))
                .order("createdAt desc, id desc")
                .limit(size)
                .offset((Math.max(1, page) - 1) * size)
                .find(LocalWarehouseDocument.class)) {
            JsonObject payload = payload(document);
            long relatedOrderId = payload.has("orderId") ? payload.get("orderId").getAsLong() : 0;
            WmsOnlineService.PackingCaseSummary summary = new WmsOnlineService.PackingCaseSummary();
            summary.id = document.id;
            summary.caseNo = document.number;
            summary.warehouseName = document.warehouse;
            summary.status = document.status;
            summary.orderId = relatedOrderId;
            summary.orderNo = payload.get("orderNo").getAsString();
            summary.createdAt = document.createdAt;
            summary.itemCount = payload.getAsJsonArray("items").size();
            for (JsonElement element : payload.getAsJsonArray("items")) {
                // totalQty is the sum of the qty values on the case's lines.
                summary.totalQty += element.getAsJsonObject().get("qty").getAsDouble();
            }
            rows.add(summary);
        }
        return rows;
    }

    public static WmsOnlineService.PackingCaseDetail packingDetail(Context context, long id) {
        LocalWarehouseDocument document = find(context, id, "packing");
        JsonObject payload = payload(document);
        // Payload fields are mapped onto the detail by Gson, and the document columns then
        // override id, caseNo, warehouseName and status.
        WmsOnlineService.PackingCaseDetail detail = GSON.fromJson(payload, WmsOnlineService.PackingCaseDetail.class);
        detail.id = document.id;
        detail.caseNo = document.number;
        detail.warehouseName = document.warehouse;
        detail.status = document.status;
        return detail;
    }

    public static WmsOnlineService.OnlineOrderDetail outboundDetail(Context context, long id, long ignoreDocumentId) {
        requireLocal(context);
        InventoryIO anchor = LitePal.find(InventoryIO.class, id);
        // The anchor must be an outbound record, meaning one with outQty above zero.
        if (anchor == null || anchor.getOutQty() <= 0) {
            throw new IllegalArgumentException(context.getString(R.string.local_workflow_missing));
        }
        WmsOnlineService.OnlineOrderDetail detail = new WmsOnlineService.OnlineOrderDetail();
        detail.lines.addAll(IORepo.listByOrderRef(anchor.getOrderNo(), id));
        detail.summary = IORepo.summarizeOrder(detail.lines, anchor.getOrderNo(), id);
        long canonicalId = detail.lines.stream()
                .mapToLong(InventoryIO::getId)
                .min()
                .orElse(id);
        detail.summary.setFallbackRecordId(canonicalId);
        for (InventoryIO out : detail.lines) {
            // Outbound quantities are summed per item. For example, two lines for item 7 with 3
            // and 2 give a remaining quantity of 5.
            detail.packingRemainingByItem.merge(out.getItemId(), out.getOutQty(), Double::sum);
        }
        // Finds other cases linked to the canonical id, leaving out the case currently being
        // edited.
        List<LocalWarehouseDocument> cases = LitePal.where("kind = ? AND relatedOrderId = ? AND id <> ?",
                "packing", String.valueOf(canonicalId), String.valueOf(ignoreDocumentId))
                .find(LocalWarehouseDocument.class);
        for (LocalWarehouseDocument document : cases) {
            JsonObject payload = payload(document);
            boolean linked = payload.has("orderId");
            // A case counts when its stored orderId equals the requested id. Otherwise it counts
            // when it is linked and its stored order number equals the anchor's non-empty order
            // number, which covers calls made with a non-canonical record id.
            boolean sameOrder = linked && payload.get("orderId").getAsLong() == id;
            boolean sameNo = linked && !sameOrder && payload.has("orderNo") && anchor.getOrderNo() != null
                    && !anchor.getOrderNo().isEmpty()
                    && anchor.getOrderNo().equals(payload.get("orderNo").getAsString());
            if (!sameOrder && !sameNo) {
                continue;
            }
            for (JsonElement element : payload.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                long itemId = item.get("itemId").getAsLong();
                // Items not on the order are ignored, and results are clamped at 0. With 5
                // remaining, a case holding 3 leaves 2; a further case holding 4 leaves 0, not -2.
                detail.packingRemainingByItem.computeIfPresent(itemId,
                        (key, value) -> Math.max(0, value - item.get("qty").getAsDouble()));
            }
        }
        // allMatch on an empty map is true, so an order with no outbound lines reports packing as
        // complete.
        detail.packingComplete = detail.packingRemainingByItem.values().stream()
                .allMatch(value -> value <= 0.000001);
        return detail;
    }

    private static boolean matchesWarehouse(Context context, Item item, String warehouse) {
        String itemWarehouse = item.getWarehouse();
        // A blank requested warehouse never matches. Otherwise the item must name the same
        // warehouse, or have no warehouse while the requested one is the local default according
        // to WarehouseRepo.
        return warehouse != null && !warehouse.trim().isEmpty()
                && (warehouse.equals(itemWarehouse)
                || ((itemWarehouse == null || itemWarehouse.trim().isEmpty())
                && WarehouseRepo.isLocalDefault(context, warehouse)));
    }
}
