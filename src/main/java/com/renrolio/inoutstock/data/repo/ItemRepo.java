/*
 * Stores and queries Item rows through LitePal: listing, keyword and code lookups, paged queries
 * for items with zero or negative qty, stock changes, and two merge paths that reconcile an
 * incoming list with existing rows. Local writes through save and bulkUpsert call
 * SyncOps.enqueueItem after each successful save, while cacheFromServer writes server data without
 * queueing it. Both merge paths look for an existing row by code fields in a fixed order, then
 * either patch that row or insert the incoming object. Every method is static and the database is
 * the only shared state.
 */
package com.renrolio.inoutstock.data.repo;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.gson.JsonParser;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.sync.SyncOps;

import java.util.List;

import org.litepal.LitePal;

public class ItemRepo {

    /**
     * Newest first by updatedAt; id desc breaks ties so rows with equal timestamps keep a stable
     * order.
     */
    public static List<Item> listAll() {
        return LitePal.order("updatedAt desc, id desc").find(Item.class);
    }

    /**
     * 关键字搜索
     */
    public static List<Item> search(String keyword) {
        // Null, empty or whitespace-only text falls back to the full list, so raw search-box text
        // can be passed straight in.
        if (keyword == null || keyword.trim().isEmpty()) {
            return listAll();
        }
        // Wrapping in % makes each LIKE a substring match, with one pattern bound to all five
        // columns, e.g. " abc " becomes "%abc%".
        String k = "%" + keyword.trim() + "%";
        return LitePal.where("name like ? or qrCode like ? or itemCode like ? or barcode like ? or spec like ?", k, k, k, k, k)
                .order("updatedAt desc, id desc")
                .find(Item.class);
    }

    public static int countNonPositiveStock() {
        // qty is bound as the string "0", and this counts the same rows that queryNonPositiveStock
        // pages through.
        return LitePal.where("qty <= ?", "0").count(Item.class);
    }

    public static List<Item> queryNonPositiveStock(int pageNo, int pageSize) {
        // Pages are 1-based and both page and size are clamped to at least 1, so the offset is
        // never negative, e.g. pageNo 3 with pageSize 20 skips 40 rows.
        int safePageNo = Math.max(1, pageNo);
        int safePageSize = Math.max(1, pageSize);
        return LitePal.where("qty <= ?", "0")
                .order("updatedAt desc, id desc")
                .limit(safePageSize)
                .offset((safePageNo - 1) * safePageSize)
                .find(Item.class);
    }

    /**
     * 保存物品，成功后加入同步队列
     */
    public static boolean save(Item item) {
        // Null input or any exception during save yields false instead of propagating.
        if (item == null) return false;
        try {
            boolean success = item.save();
            // Only a persisted item is queued for sync, so a failed save leaves nothing pending.
            if (success) {
                SyncOps.enqueueItem(item);
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 将服务端物品列表写入本地缓存，服务端 id 作为本地主键。
     */
    public static int cacheFromServer(List<Item> items) {
        // Returns how many items were actually saved; null entries and items whose save returns
        // false are skipped without stopping the loop.
        if (items == null) return 0;
        int count = 0;
        for (Item item : items) {
            if (item == null) continue;
            Item old = null;
            // Match order is server id as local primary key, then itemCode, then barcode, then
            // qrCode, each tried only if the earlier ones found nothing; itemCode and barcode are
            // also compared against qrCode.
            if (item.getId() > 0) {
                old = LitePal.find(Item.class, item.getId());
            }
            if (old == null && notEmpty(item.getItemCode())) {
                List<Item> r = LitePal.where("itemCode = ? OR qrCode = ?", item.getItemCode(), item.getItemCode()).limit(1).find(Item.class);
                if (!r.isEmpty()) old = r.get(0);
            }
            if (old == null && notEmpty(item.getBarcode())) {
                List<Item> r = LitePal.where("barcode = ? OR qrCode = ?", item.getBarcode(), item.getBarcode()).limit(1).find(Item.class);
                if (!r.isEmpty()) old = r.get(0);
            }
            if (old == null && notEmpty(item.getQrCode())) {
                List<Item> r = LitePal.where("qrCode = ?", item.getQrCode()).limit(1).find(Item.class);
                if (!r.isEmpty()) old = r.get(0);
            }
            // One timestamp per item serves as the fallback for both updatedAt and createdAt.
            long now = System.currentTimeMillis();
            if (old != null) {
                // A row found by code is given the server's id, so the server id becomes its local
                // key.
                if (item.getId() > 0) {
                    old.setId(item.getId());
                }
                // Codes and name are only overwritten with non-blank values, so a sparse record
                // cannot blank them; the descriptive fields below are copied as sent, including
                // nulls.
                if (notEmpty(item.getItemCode())) old.setItemCode(item.getItemCode());
                if (notEmpty(item.getBarcode())) old.setBarcode(item.getBarcode());
                if (notEmpty(item.getQrCode())) old.setQrCode(item.getQrCode());
                if (notEmpty(item.getName())) old.setName(item.getName());
                old.setSpec(item.getSpec());
                old.setUnit(item.getUnit());
                old.setMeasureType(item.getMeasureType());
                old.setWeightUnit(item.getWeightUnit());
                old.setWeightPrecision(item.getWeightPrecision());
                old.setCategoryId(item.getCategoryId());
                old.setCategoryName(item.getCategoryName());
                old.setCoverImageUrl(item.getCoverImageUrl());
                old.setWarehouse(item.getWarehouse());
                old.setShelf(item.getShelf());
                old.setRemark(item.getRemark());
                old.setExtJson(item.getExtJson());
                // qty is taken only when extJson carries a stockWarehouses key; otherwise the
                // local quantity is kept.
                if (hasStockSnapshot(item)) {
                    old.setQty(item.getQty());
                }
                old.setPrice(item.getPrice());
                old.setDeleted(item.getDeleted());
                // A positive server updatedAt wins; createdAt keeps its stored value unless it was
                // never set.
                old.setUpdatedAt(item.getUpdatedAt() > 0 ? item.getUpdatedAt() : now);
                if (old.getCreatedAt() <= 0) {
                    old.setCreatedAt(now);
                }
                // A failed save skips the count but the loop goes on with the next item.
                if (!old.save()) continue;
            } else {
                // With no match the incoming object itself is inserted, with non-positive
                // timestamps defaulted to now.
                item.setCreatedAt(item.getCreatedAt() > 0 ? item.getCreatedAt() : now);
                item.setUpdatedAt(item.getUpdatedAt() > 0 ? item.getUpdatedAt() : now);
                if (!item.save()) continue;
            }
            count++;
        }
        return count;
    }


    /**
     * Parses extJson as a JSON object and reports whether it has a stockWarehouses key; blank,
     * non-object or malformed JSON all give false instead of throwing.
     */
    private static boolean hasStockSnapshot(Item item) {
        if (item == null || !notEmpty(item.getExtJson())) {
            return false;
        }
        try {
            com.google.gson.JsonObject obj = JsonParser.parseString(item.getExtJson()).getAsJsonObject();
            return obj.has("stockWarehouses");
        } catch (Exception ex) {
            return false;
        }
    }
    public static void clearAll() {
        // Deletes every Item row and makes no SyncOps call.
        LitePal.deleteAll(Item.class);
    }

    /**
     * 更新物品的仓库与货架
     */
    public static boolean updateShelf(long itemId, String warehouse, String shelf) {
        // Null or empty warehouse and shelf are stored as empty strings and updatedAt is bumped;
        // true only when a row with that id was changed.
        if (itemId <= 0) return false;
        ContentValues values = new ContentValues();
        values.put("warehouse", TextUtils.isEmpty(warehouse) ? "" : warehouse);
        values.put("shelf", TextUtils.isEmpty(shelf) ? "" : shelf);
        values.put("updatedAt", System.currentTimeMillis());
        return LitePal.update(Item.class, values, itemId) > 0;
    }

    public static String getShelf(long itemId) {
        Item item = LitePal.find(Item.class, itemId);
        // Gives an empty string, never null, for a missing item or a null shelf.
        return item != null && item.getShelf() != null ? item.getShelf() : "";
    }

    /**
     * 扫码：按 qrCode、itemCode 或 barcode 精确查找
     */
    public static Item findByQr(String qr) {
        // Only null is rejected; whitespace-only input is trimmed and still queried as an empty
        // value.
        if (qr == null) return null;
        String value = qr.trim();
        // One value is compared exactly against qrCode, itemCode and barcode; with no order set,
        // which of several matches comes back is up to the database.
        List<Item> result = LitePal.where("qrCode = ? OR itemCode = ? OR barcode = ?", value, value, value).limit(1).find(Item.class);
        return (result != null && !result.isEmpty()) ? result.get(0) : null;
    }

    /**
     * 通用编码查询：支持商品编码、条码、二维码三类识别串
     */
    public static Item findByCode(String code) {
        // Unlike findByQr, null or empty input returns null without a query, though
        // whitespace-only input still reaches the query as an empty string.
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        String value = code.trim();
        List<Item> result = LitePal.where("qrCode = ? OR itemCode = ? OR barcode = ?", value, value, value).limit(1).find(Item.class);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * 按关键字在名称、规格、编码中找首条候选
     */
    public static Item findFirstByKeyword(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }
        // Substring match over five columns, returning a single match with no ordering.
        String key = "%" + keyword.trim() + "%";
        List<Item> result = LitePal.where("name LIKE ? OR spec LIKE ? OR qrCode LIKE ? OR itemCode LIKE ? OR barcode LIKE ?", key, key, key, key, key)
                .limit(1)
                .find(Item.class);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * 根据 ID 查找
     */
    public static Item findById(long id) {
        // Non-positive ids are treated as absent without touching the database.
        if (id <= 0) return null;
        return LitePal.find(Item.class, id);
    }

    /**
     * 更新库存数量
     */
    public static boolean adjustQty(long itemId, double delta) {
        // A zero delta is reported as failure, not a no-op.
        if (itemId <= 0 || delta == 0) return false;

        try {
            Item item = findById(itemId);
            if (item == null) return false;

            double newQty = item.getQty() + delta;
            // Any change that would take stock below zero is refused, e.g. qty 3 with delta -5
            // returns false unchanged, while delta -3 saves 0.
            if (newQty < 0) return false;

            item.setQty(newQty);
            item.setUpdatedAt(System.currentTimeMillis());
            return item.save();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 确保物品存在，并至少保证库存不小于目标值
     */
    public static boolean ensureQtyAtLeast(long itemId, double minQty) {
        // Negative targets and non-positive ids return false.
        if (itemId <= 0 || minQty < 0) {
            return false;
        }
        try {
            Item item = findById(itemId);
            if (item == null) {
                return false;
            }
            // Already at or above the target counts as success with no save, e.g. qty 7 with
            // minQty 5 stays 7; qty 2 with minQty 5 is raised to 5.
            if (item.getQty() >= minQty) {
                return true;
            }
            item.setQty(minQty);
            item.setUpdatedAt(System.currentTimeMillis());
            return item.save();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same rows as listAll but in no set order.
     */
    public static List<Item> getAll() {
        return LitePal.findAll(Item.class);
    }

    /**
     * Merges an item list by code fields and queues each saved row for sync; returns the number
     * saved.
     */
    public static int bulkUpsert(List<Item> items) {
        if (items == null) return 0;
        int count = 0;
        for (Item item : items) {
            Item old = null;

            // Match order is itemCode, barcode, qrCode, then name plus spec when no code matched;
            // unlike cacheFromServer there is no id lookup, and the first returned row is used.
            if (notEmpty(item.getItemCode())) {
                List<Item> r = LitePal.where("itemCode = ? OR qrCode = ?", item.getItemCode(), item.getItemCode()).find(Item.class);
                if (!r.isEmpty()) old = r.get(0);
            }
            if (old == null && notEmpty(item.getBarcode())) {
                List<Item> r = LitePal.where("barcode = ? OR qrCode = ?", item.getBarcode(), item.getBarcode()).find(Item.class);
                if (!r.isEmpty()) old = r.get(0);
            }
            if (old == null && notEmpty(item.getQrCode())) {
                List<Item> r = LitePal.where("qrCode = ?", item.getQrCode()).find(Item.class);
                if (!r.isEmpty()) old = r.get(0);
            }
            if (old == null && notEmpty(item.getName()) && notEmpty(item.getSpec())) {
                List<Item> r = LitePal.where("name = ? and spec = ?", item.getName(), item.getSpec()).find(Item.class);
                if (!r.isEmpty()) old = r.get(0);
            }

            long now = System.currentTimeMillis();

            if (old != null) {
                // Text fields change only for non-blank incoming values, while qty and price are
                // always replaced.
                if (notEmpty(item.getItemCode())) old.setItemCode(item.getItemCode());
                if (notEmpty(item.getBarcode())) old.setBarcode(item.getBarcode());
                if (notEmpty(item.getQrCode())) old.setQrCode(item.getQrCode());
                if (notEmpty(item.getName())) old.setName(item.getName());
                if (notEmpty(item.getSpec())) old.setSpec(item.getSpec());
                if (notEmpty(item.getUnit())) old.setUnit(item.getUnit());
                if (notEmpty(item.getWarehouse())) old.setWarehouse(item.getWarehouse());
                if (notEmpty(item.getShelf())) old.setShelf(item.getShelf());
                if (notEmpty(item.getRemark())) old.setRemark(item.getRemark());
                if (notEmpty(item.getExtJson())) old.setExtJson(item.getExtJson());
                old.setQty(item.getQty());
                old.setPrice(item.getPrice());
                // updatedAt is always set to now here, ignoring any incoming timestamp.
                old.setUpdatedAt(now);
                if (old.save()) {
                    count++;
                    SyncOps.enqueueItem(old);
                }
            } else {
                item.setCreatedAt(item.getCreatedAt() > 0 ? item.getCreatedAt() : now);
                item.setUpdatedAt(now);
                if (item.save()) {
                    count++;
                    SyncOps.enqueueItem(item);
                }
            }
        }
        return count;
    }

    public static long countKinds() {
        // Counts rows, i.e. item kinds, not stock units.
        return LitePal.count(Item.class);
    }

    public static double sumQty() {
        // Total qty over all rows, zero and negative quantities included.
        return LitePal.sum(Item.class, "qty", double.class).doubleValue();
    }

    private static boolean notEmpty(String string) {
        // Blank means null, empty or whitespace only.
        return string != null && !string.trim().isEmpty();
    }
}
