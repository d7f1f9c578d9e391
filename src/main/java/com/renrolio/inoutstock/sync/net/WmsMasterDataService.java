/*
 * Saves items, warehouses and locations to the backend and manages item images there. Each save
 * method builds a JSON body with addRecordIdentity and posts it. It then unwraps the reply through
 * requireSuccess and requireDataObject and takes the server id with requireId. That id is written
 * back into the caller's object, which is pushed into its repo. The method returns the repo's copy
 * and throws if that read-back fails. Replies are accepted only when their top-level code is 0.
 */
package com.renrolio.inoutstock.sync.net;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.data.repo.LocationRepo;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.utils.MasterDataResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Master-data writes through the WMS backend, followed by a refresh of the local cache. */
public final class WmsMasterDataService {
    private WmsMasterDataService() {}

    /**
     * The item code is the first non-blank of syncCode, qrCode and barcode, trimmed; for example
     * syncCode "" and qrCode " A1 " give "A1". If none are set, the method fails before any
     * request is made.
     */
    public static Item saveItem(Context context, Item source) throws Exception {
        if (source == null) throw new IllegalArgumentException("物料不能为空");
        String itemCode = firstNonBlank(source.getSyncCode(), source.getQrCode(), source.getBarcode());
        if (TextUtils.isEmpty(itemCode)) throw new IllegalArgumentException("物料编码不能为空");

        JsonObject body = new JsonObject();
        addRecordIdentity(body, source.getId(), "item");
        body.addProperty("code", itemCode);
        body.addProperty("itemCode", itemCode);
        // The barcode falls back to qrCode and then to itemCode, and itemCode is known to be
        // non-blank here, so the body never carries an empty barcode.
        body.addProperty("barcode", firstNonBlank(source.getBarcode(), source.getQrCode(), itemCode));
        body.addProperty("qrCode", source.getQrCode());
        body.addProperty("name", source.getName());
        body.addProperty("spec", source.getSpec());
        body.addProperty("unit", source.getUnit());
        body.addProperty("measureType", source.getMeasureType());
        body.addProperty("weightUnit", source.getWeightUnit());
        body.addProperty("weightPrecision", source.getWeightPrecision());
        // A missing category is sent as an explicit JSON null, so the key is always present in the
        // body.
        if (source.getCategoryId() == null) body.add("categoryId", null);
        else body.addProperty("categoryId", source.getCategoryId());
        body.addProperty("price", source.getPrice());
        body.addProperty("warehouseCode", MasterDataResolver.resolveWarehouseCode(source.getWarehouse()));
        body.addProperty("locationCode", MasterDataResolver.resolveLocationCode(source.getWarehouse(), source.getShelf()));
        body.addProperty("remark", source.getRemark());
        body.addProperty("extJson", source.getExtJson());

        // requireDataObject throws when the reply fails or its data is not an object, so nothing
        // is cached unless the server confirmed the save.
        JsonObject saved = requireDataObject(WmsApi.get(context).postRaw("/pda/basic/items/save", body.toString()));
        long id = requireId(saved, "物料");
        // The server id replaces the local one before caching, so the cache row is keyed by the
        // backend id.
        source.setId(id);
        source.setItemCode(itemCode);
        source.setUpdatedAt(System.currentTimeMillis());
        ItemRepo.cacheFromServer(java.util.Collections.singletonList(source));
        // The method returns the repo's copy read back by id, not the source object.
        Item cached = ItemRepo.findById(id);
        if (cached == null) throw new IllegalStateException("物料已同步后台，但本地缓存更新失败");
        return cached;
    }

    /**
     * The warehouse code is sent as given, with no blank check, and the read-back is by code. A
     * match whose id differs from the server id is treated as a failed cache update.
     */
    public static Warehouse saveWarehouse(Context context, Warehouse source) throws Exception {
        if (source == null) throw new IllegalArgumentException("仓库不能为空");
        JsonObject body = new JsonObject();
        addRecordIdentity(body, source.getId(), "warehouse");
        body.addProperty("code", source.getCode());
        body.addProperty("name", source.getName());
        body.addProperty("address", source.getAddress());
        body.addProperty("remark", source.getRemark());

        JsonObject saved = requireDataObject(WmsApi.get(context).postRaw("/pda/basic/warehouses/save", body.toString()));
        long id = requireId(saved, "仓库");
        source.setId(id);
        WarehouseRepo.cacheFromServer(java.util.Collections.singletonList(source));
        Warehouse cached = WarehouseRepo.findByCodeOrName(source.getCode());
        if (cached == null || cached.getId() != id) {
            throw new IllegalStateException("仓库已同步后台，但本地缓存更新失败");
        }
        return cached;
    }

    public static Location saveLocation(Context context, Location source) throws Exception {
        if (source == null) throw new IllegalArgumentException("库位不能为空");
        JsonObject body = new JsonObject();
        addRecordIdentity(body, source.getId(), "location");
        // The location's qrCode doubles as its code.
        body.addProperty("code", source.getQrCode());
        body.addProperty("qrCode", source.getQrCode());
        body.addProperty("warehouseCode", MasterDataResolver.resolveWarehouseCode(source.getWarehouse()));
        body.addProperty("shelf", source.getShelf());
        body.addProperty("remark", source.getRemark());

        JsonObject saved = requireDataObject(WmsApi.get(context).postRaw("/pda/basic/locations/save", body.toString()));
        long id = requireId(saved, "库位");
        source.setId(id);
        source.setUpdatedAt(System.currentTimeMillis());
        LocationRepo.cacheFromServer(java.util.Collections.singletonList(source));
        Location cached = LocationRepo.findById(id);
        if (cached == null) throw new IllegalStateException("库位已同步后台，但本地缓存更新失败");
        return cached;
    }
    public static final class RemoteImage {
        public final long id;
        public final String url;
        /**
         * A null url is stored as "", so readers never see null.
         */
        RemoteImage(long id, String url) { this.id = id; this.url = url == null ? "" : url; }
    }

    /**
     * Entries that are not objects, or that lack a positive id or a non-blank url (fileUrl, else
     * url), are dropped. If data is missing or not an array, the result is an empty list.
     */
    public static List<RemoteImage> fetchItemImages(Context context, long itemId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("bizType", "item");
        body.addProperty("bizId", itemId);
        JsonArray array = requireDataArray(WmsApi.get(context).postRaw("/pda/images/list", body.toString()));
        List<RemoteImage> images = new ArrayList<>();
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject o = element.getAsJsonObject();
            long id = longValue(o, "id");
            String url = firstJsonString(o, "fileUrl", "url");
            if (id > 0 && !TextUtils.isEmpty(url)) images.add(new RemoteImage(id, url));
        }
        return images;
    }

    public static RemoteImage uploadItemImage(Context context, long itemId, File file) throws Exception {
        // The reply must carry a positive id. The url may still be "" if neither fileUrl nor url
        // is present.
        JsonObject data = requireDataObject(WmsApi.get(context).uploadImage(file, "item", itemId));
        long id = requireId(data, "图片");
        return new RemoteImage(id, firstJsonString(data, "fileUrl", "url"));
    }

    public static void deleteItemImages(Context context, java.util.List<Long> ids) throws Exception {
        if (ids == null || ids.isEmpty()) return;
        JsonArray array = new JsonArray();
        // Null and non-positive ids are filtered out; for example [null, 0, 7] sends only [7], and
        // an all-invalid list sends no request.
        for (Long id : ids) if (id != null && id > 0) array.add(id);
        if (array.size() == 0) return;
        JsonObject body = new JsonObject();
        body.add("ids", array);
        requireSuccess(WmsApi.get(context).postRaw("/pda/images/delete", body.toString()));
    }

    /**
     * id is sent only for an existing record (localId > 0), while localId is clamped to at least
     * 0. The idempotency key is type_localId_nanoTime, for example "item_0_" plus the current
     * nanos, so each call produces a new key.
     */
    private static void addRecordIdentity(JsonObject body, long localId, String recordType) {
        if (localId > 0) body.addProperty("id", localId);
        body.addProperty("localId", Math.max(0, localId));
        body.addProperty("idempotencyKey", recordType + "_" + Math.max(0, localId) + "_" + System.nanoTime());
    }

    private static JsonObject requireDataObject(String json) {
        JsonElement data = requireSuccess(json);
        if (data == null || !data.isJsonObject()) throw new IllegalStateException("服务器未返回保存结果");
        return data.getAsJsonObject();
    }

    /**
     * Unlike requireDataObject, missing or non-array data is not an error here; it yields an empty
     * array.
     */
    private static JsonArray requireDataArray(String json) {
        JsonElement data = requireSuccess(json);
        return data != null && data.isJsonArray() ? data.getAsJsonArray() : new JsonArray();
    }

    /**
     * Throws on an empty body, on a non-object root, or when code is missing, null or non-zero.
     * The message comes from msg, then message, then a generic text. The returned data may be null
     * when the key is absent.
     */
    private static JsonElement requireSuccess(String json) {
        if (TextUtils.isEmpty(json)) throw new IllegalStateException("服务器未返回数据");
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (!root.has("code") || root.get("code").isJsonNull() || root.get("code").getAsInt() != 0) {
            String message = firstJsonString(root, "msg", "message");
            throw new IllegalStateException(TextUtils.isEmpty(message) ? "后台操作失败" : message);
        }
        return root.get("data");
    }

    private static long requireId(JsonObject object, String label) {
        // An id that is missing, null or unreadable reads as 0 and is rejected like any
        // non-positive id.
        long id = longValue(object, "id");
        if (id <= 0) throw new IllegalStateException(label + "保存成功但未返回记录编号");
        return id;
    }

    private static long longValue(JsonObject object, String field) {
        // Missing, null or unparseable fields yield 0 instead of throwing; a numeric string such
        // as "12" reads as 12.
        try { return object != null && object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsLong() : 0; }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Returns the first field whose value trims to non-empty text. Fields that cannot be read as a
     * string are skipped, and "" is returned when none match.
     */
    private static String firstJsonString(JsonObject object, String... fields) {
        if (object == null || fields == null) return "";
        for (String f : fields) {
            try { if (object.has(f) && !object.get(f).isJsonNull()) { String v = object.get(f).getAsString().trim(); if (!v.isEmpty()) return v; } }
            catch (Exception ignored) {}
        }
        return "";
    }
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        // Whitespace-only values are skipped, and the value returned is trimmed.
        for (String value : values) if (!TextUtils.isEmpty(value) && !value.trim().isEmpty()) return value.trim();
        return "";
    }
}
