/*
 * Calls a remote warehouse server over JSON and turns its replies into the app's models or the
 * small result classes declared at the bottom. Each public method builds a query string or a Gson
 * body, sends it through WmsApi's getRaw or postRaw, and passes the reply to extractDataObject or
 * extractDataArray, which throw when the envelope's code is not zero. Lenient readers
 * (firstString, asLong, asDouble, asBoolean, asTimeMillis) then try several alternative keys per
 * field and fall back to empty or zero. Some fetches also hand their parsed lists to the repo
 * caches. Stock rows are merged per item and warehouse, and per-location detail is kept in the
 * item's extJson.
 */
package com.renrolio.inoutstock.sync.net;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.InventoryOrderSummary;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.model.TradingPartner;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.CustomFieldRepo;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.data.repo.LocationRepo;
import com.renrolio.inoutstock.data.repo.TradingPartnerRepo;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.utils.MasterDataResolver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods and static nested result classes; the only static field besides the
 * log tag is the date-pattern table, so calls share no mutable state here.
 */
public class WmsOnlineService {

    /**
     * Used only by the warning log in requestTradingPartners.
     */
    private static final String TAG = "WmsOnlineService";
    /**
     * parseTimeString tries these in order and keeps the first that parses. SimpleDateFormat.parse
     * accepts a matching prefix and ignores trailing text, so the longer date-time patterns must
     * come before the bare date pattern, or the time part would be dropped.
     */
    private static final String[] DATE_PATTERNS = new String[]{
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd"
    };

    /**
     * Online mode is exactly what SyncPrefs.hasValidRemoteSession reports for this context;
     * nothing else is checked here.
     */
    public static boolean isOnlineMode(Context context) {
        return SyncPrefs.hasValidRemoteSession(context);
    }

    /**
     * The request is serialized with the Gson instance WmsApi exposes, so its field names and
     * settings decide the JSON sent. An empty reply makes extractDataObject return null, and
     * parseSubmitIoResult then throws. A reply with no usable order id or number throws as well.
     * So a normal return always carries an order reference.
     */
    public static SubmitIoResult submitBatchIo(Context context, Object request) throws Exception {
        String body = WmsApi.get(context).gson().toJson(request);
        String raw = WmsApi.get(context).postRaw("/pda/wms/inout", body);
        return parseSubmitIoResult(extractDataObject(raw));
    }

    /**
     * Convenience overload with no id filter and no warehouse; null ids and 0L are treated as
     * absent by the full overload.
     */
    public static List<GeneratedSerialLabel> fetchSerialLabels(Context context,
                                                               String keyword,
                                                               String status,
                                                               int page,
                                                               int pageSize) throws Exception {
        return fetchSerialLabels(context, null, 0L, keyword, status, page, pageSize);
    }

    /**
     * Same as the full overload with no warehouse and no item filter (0L means absent).
     */
    public static List<GeneratedSerialLabel> fetchSerialLabels(Context context,
                                                               long[] serialRecordIds,
                                                               String keyword,
                                                               String status,
                                                               int page,
                                                               int pageSize) throws Exception {
        return fetchSerialLabels(context, serialRecordIds, 0L, keyword, status, page, pageSize);
    }

    /**
     * Passes 0L for itemId; only positive ids are added to the request body, so zero acts as no
     * filter.
     */
    public static List<GeneratedSerialLabel> fetchSerialLabels(Context context,
                                                               long[] serialRecordIds,
                                                               long warehouseId,
                                                               String keyword,
                                                               String status,
                                                               int page,
                                                               int pageSize) throws Exception {
        return fetchSerialLabels(context, serialRecordIds, 0L, warehouseId, keyword, status, page, pageSize);
    }

    /**
     * Builds a POST body that carries only the filters actually given, posts it to the label list
     * endpoint, and maps each object in the first of items, rows or list to a
     * GeneratedSerialLabel. A reply whose data is not an object, or that holds none of those
     * arrays, yields an empty list rather than an error.
     */
    public static List<GeneratedSerialLabel> fetchSerialLabels(Context context,
                                                               long[] serialRecordIds,
                                                               long itemId,
                                                               long warehouseId,
                                                               String keyword,
                                                               String status,
                                                               int page,
                                                               int pageSize) throws Exception {
        JsonObject body = new JsonObject();
        // Non-positive ids are dropped. If none remain, the key is left out entirely instead of
        // being sent as an empty array.
        if (serialRecordIds != null && serialRecordIds.length > 0) {
            JsonArray ids = new JsonArray();
            for (long serialRecordId : serialRecordIds) {
                if (serialRecordId > 0L) ids.add(serialRecordId);
            }
            if (ids.size() > 0) body.add("serialRecordIds", ids);
        }
        if (itemId > 0L) body.addProperty("itemId", itemId);
        if (warehouseId > 0L) body.addProperty("warehouseId", warehouseId);
        // Keyword and status are trimmed only after the isEmpty check, so a value made only of
        // spaces is still sent, as an empty string.
        if (!TextUtils.isEmpty(keyword)) body.addProperty("keyword", keyword.trim());
        if (!TextUtils.isEmpty(status)) body.addProperty("status", status.trim());
        // Page is raised to at least 1 and pageSize is clamped to 1..100; for example page 0 with
        // pageSize 250 sends page 1 and pageSize 100.
        body.addProperty("page", Math.max(1, page));
        body.addProperty("pageSize", Math.max(1, Math.min(pageSize, 100)));
        String raw = WmsApi.get(context).postRaw("/pda/serial-number/label-list", body.toString());
        JsonArray array = findFirstArray(extractDataObject(raw), "items", "rows", "list");
        List<GeneratedSerialLabel> result = new ArrayList<GeneratedSerialLabel>();
        if (array == null) return result;
        for (JsonElement el : array) {
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            GeneratedSerialLabel label = new GeneratedSerialLabel();
            // Each field tries its listed keys in order, so "serialRecordId" wins over "id" when
            // both are present.
            label.serialRecordId = asLong(obj, "serialRecordId", "id");
            label.itemId = asLong(obj, "itemId");
            label.warehouseId = asLong(obj, "warehouseId");
            label.locationId = asLong(obj, "locationId");
            label.itemCode = firstString(obj, "itemCode", "code");
            label.itemName = firstString(obj, "itemName", "name");
            label.spec = firstString(obj, "spec");
            label.unit = firstString(obj, "unit");
            label.serialNo = firstString(obj, "serialNo", "serialNumber", "sn");
            label.status = firstString(obj, "status");
            label.generationMode = firstString(obj, "generationMode", "serialInputMode");
            label.warehouseCode = firstString(obj, "warehouseCode");
            label.warehouseName = firstString(obj, "warehouseName");
            label.locationCode = firstString(obj, "locationCode", "shelf");
            label.sourceOrderNo = firstString(obj, "sourceOrderNo", "orderNo");
            // Rows without a serial number are skipped, so the result can be shorter than the
            // server's page.
            if (!TextUtils.isEmpty(label.serialNo)) result.add(label);
        }
        return result;
    }

    /**
     * Posts a print-log entry for the given serial records. It returns without any request when
     * the list is null, empty or holds no positive id. Status defaults to "submitted" when blank.
     * Optional fields are trimmed and left out when empty.
     */
    public static void recordSerialLabelPrints(Context context,
                                               List<Long> serialRecordIds,
                                               long orderId,
                                               String templateCode,
                                               String status,
                                               String message) throws Exception {
        if (serialRecordIds == null || serialRecordIds.isEmpty()) return;
        JsonArray ids = new JsonArray();
        for (Long serialRecordId : serialRecordIds) {
            if (serialRecordId != null && serialRecordId > 0L) ids.add(serialRecordId);
        }
        if (ids.size() == 0) return;
        JsonObject body = new JsonObject();
        body.add("serialRecordIds", ids);
        if (orderId > 0L) body.addProperty("orderId", orderId);
        if (!TextUtils.isEmpty(templateCode)) body.addProperty("templateCode", templateCode.trim());
        body.addProperty("status", TextUtils.isEmpty(status) ? "submitted" : status.trim());
        if (!TextUtils.isEmpty(message)) body.addProperty("message", message.trim());
        String raw = WmsApi.get(context).postRaw("/pda/serial-number/label-print-log", body.toString());
        // The data is discarded; the call is kept so that a non-zero envelope code still throws
        // and the caller sees the failure.
        extractDataObject(raw);
    }

    /**
     * Turns an exception into a message for the user. An empty or literal "null" message falls
     * back to the given fallback, or to a fixed generic text when that is empty too. Timeout
     * wording is checked before connection wording, so "Failed to connect after 10000ms: timed
     * out" gets the timeout text. Any other message is returned unchanged.
     */
    public static String describeOperationError(Throwable error, String fallback) {
        // empty() trims, so a message made only of spaces counts as missing.
        String message = error == null ? "" : empty(error.getMessage());
        if (TextUtils.isEmpty(message)) return TextUtils.isEmpty(fallback) ? "操作失败，请稍后重试" : fallback;
        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return "连接服务器超时，请检查网络后重试";
        }
        if (lower.contains("failed to connect") || lower.contains("unable to resolve host")
                || lower.contains("connection refused") || lower.contains("network is unreachable")) {
            return "无法连接服务器，请检查网络和服务器地址";
        }
        return "null".equalsIgnoreCase(message)
                ? (TextUtils.isEmpty(fallback) ? "操作失败，请稍后重试" : fallback)
                : message;
    }

    /**
     * Reads the submit reply. Labels use the same key fallbacks as fetchSerialLabels, and rows
     * without a serial number are dropped. It throws when data is null, or when there is neither a
     * positive orderId nor a non-empty orderNo. So a reply holding only "code":"X" still passes,
     * through the orderNo fallback keys.
     */
    private static SubmitIoResult parseSubmitIoResult(JsonObject data) {
        if (data == null) {
            throw new IllegalStateException("服务器未返回出入库单据结果");
        }
        SubmitIoResult result = new SubmitIoResult();
        result.orderId = asLong(data, "orderId", "id");
        result.orderNo = firstString(data, "orderNo", "code", "no");
        JsonArray labels = findFirstArray(data, "generatedSerialLabels", "serialLabels");
        if (labels != null) {
            for (JsonElement el : labels) {
                if (!el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                GeneratedSerialLabel label = new GeneratedSerialLabel();
                label.serialRecordId = asLong(obj, "serialRecordId", "id");
                label.itemId = asLong(obj, "itemId");
                label.warehouseId = asLong(obj, "warehouseId");
                label.locationId = asLong(obj, "locationId");
                label.itemCode = firstString(obj, "itemCode", "code");
                label.itemName = firstString(obj, "itemName", "name");
                label.spec = firstString(obj, "spec");
                label.unit = firstString(obj, "unit");
                label.serialNo = firstString(obj, "serialNo", "serialNumber", "sn");
                label.status = firstString(obj, "status");
                label.generationMode = firstString(obj, "generationMode", "serialInputMode");
                label.warehouseCode = firstString(obj, "warehouseCode");
                label.warehouseName = firstString(obj, "warehouseName");
                label.locationCode = firstString(obj, "locationCode", "shelf");
                label.sourceOrderNo = firstString(obj, "sourceOrderNo", "orderNo");
                if (!TextUtils.isEmpty(label.serialNo)) result.generatedSerialLabels.add(label);
            }
        }
        // This check runs after the labels are parsed, but a throw discards them, so callers never
        // get labels without an order reference.
        if (result.orderId <= 0L && TextUtils.isEmpty(result.orderNo)) {
            throw new IllegalStateException("服务器已响应，但未返回有效的出入库单号");
        }
        return result;
    }

    /**
     * Delegates with an empty warehouse, which makes filterItemsByWarehouse return the server list
     * unchanged.
     */
    public static List<Item> searchItems(Context context, String keyword, int page, int pageSize) throws Exception {
        return searchItems(context, keyword, "", page, pageSize);
    }

    /**
     * The warehouse argument is used twice. Its value as resolved by MasterDataResolver goes to
     * the server, and the raw argument drives a second, local filter. encode turns null into an
     * empty parameter.
     */
    public static List<Item> searchItems(Context context, String keyword, String warehouse, int page, int pageSize) throws Exception {
        String url = "/pda/basic/items?keyword=" + encode(keyword)
                + "&warehouse=" + encode(MasterDataResolver.resolveWarehouseCode(warehouse))
                + "&page=" + Math.max(1, page)
                + "&pageSize=" + Math.max(1, pageSize);
        String raw = WmsApi.get(context).getRaw(url);
        List<Item> list = parseItems(extractDataArray(raw));
        // The cache receives the whole server page before the local warehouse filter, so items
        // later filtered out are still cached.
        ItemRepo.cacheFromServer(list);
        return filterItemsByWarehouse(list, warehouse);
    }

    /**
     * Looks the code up by keyword on page 1 with up to 50 results and returns the first item
     * where any of seven fields equals the code, ignoring case. A match in a later field of an
     * earlier item beats an exact item code on a later item. Empty code, or no exact match among
     * those 50, returns null.
     */
    public static Item findItemByCodeOnline(Context context, String code) throws Exception {
        if (TextUtils.isEmpty(code)) return null;
        List<Item> list = searchItems(context, code, 1, 50);
        for (Item item : list) {
            if (item == null) continue;
            if (code.equalsIgnoreCase(nz(item.getQrCode()))
                    || code.equalsIgnoreCase(nz(item.getItemCode()))
                    || code.equalsIgnoreCase(nz(item.getBarcode()))
                    || code.equalsIgnoreCase(nz(item.getScanCode()))
                    || code.equalsIgnoreCase(nz(item.getSyncCode()))
                    || code.equalsIgnoreCase(nz(item.getName()))
                    || code.equalsIgnoreCase(nz(item.getSpec()))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Asks the server whether a scanned serial can move IN or OUT at the given place. A null data
     * object returns a result with exists false and item null. The item is built only when exists
     * is true, so callers must check exists before touching item.
     */
    public static SerialNumberResolution resolveSerialNumber(Context context, String code, boolean stockOut, String warehouse, String location) throws Exception {
        String warehouseCode = MasterDataResolver.resolveWarehouseCode(warehouse);
        String locationCode = MasterDataResolver.resolveLocationCode(warehouse, location);
        // The direction flag maps true to "OUT" and false to "IN"; the warehouse and location
        // codes come from MasterDataResolver and are URL-encoded, so null becomes an empty
        // parameter.
        String url = "/pda/serial-number/resolve?code=" + encode(code)
                + "&type=" + (stockOut ? "OUT" : "IN")
                + "&warehouseCode=" + encode(warehouseCode)
                + "&locationCode=" + encode(locationCode);
        String raw = WmsApi.get(context).getRaw(url);
        JsonObject data = extractDataObject(raw);
        SerialNumberResolution result = new SerialNumberResolution();
        if (data == null) return result;
        result.exists = asBoolean(data, "exists");
        result.eligible = asBoolean(data, "eligible");
        result.status = firstString(data, "status");
        result.serialNo = firstString(data, "serialNo");
        result.warehouseCode = firstString(data, "warehouseCode");
        result.locationCode = firstString(data, "locationCode");
        if (result.exists) {
            result.item = parseStockItem(data);
            result.item.setExtJson(mergeStockWarehouses(data));
        }
        return result;
    }

    public static SerialNumberDetailPage fetchSerialNumberDetails(Context context,
                                                                  long itemId,
                                                                  long orderId,
                                                                  String serialNo,
                                                                  String warehouse,
                                                                  int page,
                                                                  int pageSize) throws Exception {
        return fetchSerialNumberDetails(context, itemId, orderId, serialNo, warehouse, page, pageSize, "");
    }

    /**
     * At least one of a positive itemId, a positive orderId, a serialNo or an itemNo must be
     * given, or it throws before any request. Negative ids are sent as 0, page is at least 1 and
     * pageSize is clamped to 1..100.
     */
    public static SerialNumberDetailPage fetchSerialNumberDetails(Context context,
                                                                  long itemId,
                                                                  long orderId,
                                                                  String serialNo,
                                                                  String warehouse,
                                                                  int page,
                                                                  int pageSize,
                                                                  String itemNo) throws Exception {
        if (itemId <= 0L && orderId <= 0L && TextUtils.isEmpty(serialNo) && TextUtils.isEmpty(itemNo)) {
            throw new IllegalArgumentException("缺少序列号查询条件");
        }
        String warehouseCode = MasterDataResolver.resolveWarehouseCode(warehouse);
        String url = "/pda/serial-number/details?itemId=" + Math.max(0L, itemId)
                + "&orderId=" + Math.max(0L, orderId)
                + "&itemCode=" + encode(empty(itemNo))
                + "&serialNo=" + encode(empty(serialNo))
                + "&warehouseCode=" + encode(warehouseCode)
                + "&page=" + Math.max(1, page)
                + "&pageSize=" + Math.max(1, Math.min(pageSize, 100));
        String raw = WmsApi.get(context).getRaw(url);
        JsonObject data = extractDataObject(raw);
        SerialNumberDetailPage result = new SerialNumberDetailPage();
        // If data is null, every reader here returns zero or null, so the caller gets an empty
        // page with total, page and pageSize all 0 rather than an exception.
        result.total = asLong(data, "total");
        // The server's page and pageSize are cast from long to int; values beyond int range would
        // wrap.
        result.page = (int) asLong(data, "page");
        result.pageSize = (int) asLong(data, "pageSize");
        JsonArray array = findFirstArray(data, "items", "rows", "list");
        if (array == null) return result;
        for (JsonElement el : array) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            SerialNumberDetail detail = new SerialNumberDetail();
            detail.serialRecordId = asLong(obj, "serialRecordId", "id");
            detail.itemId = asLong(obj, "itemId");
            detail.warehouseId = asLong(obj, "warehouseId");
            detail.locationId = asLong(obj, "locationId");
            detail.orderId = asLong(obj, "orderId");
            detail.itemCode = firstString(obj, "itemCode", "code");
            detail.itemName = firstString(obj, "itemName", "name");
            detail.spec = firstString(obj, "spec");
            detail.unit = firstString(obj, "unit");
            detail.serialNo = firstString(obj, "serialNo", "serialNumber", "sn");
            detail.status = firstString(obj, "status");
            detail.warehouseCode = firstString(obj, "warehouseCode");
            detail.warehouseName = firstString(obj, "warehouseName");
            detail.locationCode = firstString(obj, "locationCode", "shelf");
            detail.locationName = firstString(obj, "locationName");
            detail.orderNo = firstString(obj, "orderNo");
            detail.sourceOrderNo = firstString(obj, "sourceOrderNo");
            // updatedAt goes through asTimeMillis, so both second and millisecond epochs and the
            // DATE_PATTERNS strings end up as milliseconds.
            detail.updatedAt = asTimeMillis(obj, "updatedAt");
            if (!TextUtils.isEmpty(detail.serialNo)) result.items.add(detail);
        }
        return result;
    }

    /**
     * Posts a stock query and returns the rows merged per item and warehouse by parseStockItems.
     * The body sends both the caller's raw warehouse and shelf and the codes resolved by
     * MasterDataResolver.
     */
    public static List<Item> queryStock(Context context,
                                        String keyword,
                                        String warehouse,
                                        String shelf,
                                        int page,
                                        int pageSize) throws Exception {
        WmsApi api = WmsApi.get(context);
        String resolvedWarehouse = MasterDataResolver.resolveWarehouseCode(warehouse);
        String resolvedLocation = MasterDataResolver.resolveLocationCode(warehouse, shelf);

        JsonObject body = new JsonObject();
        body.addProperty("keyword", empty(keyword));
        // "warehouse" carries the resolved code when MasterDataResolver finds one, otherwise the
        // caller's trimmed text; "warehouseCode" stays empty in the second case.
        body.addProperty("warehouse", empty(!TextUtils.isEmpty(resolvedWarehouse) ? resolvedWarehouse : warehouse));
        body.addProperty("warehouseCode", empty(resolvedWarehouse));
        body.addProperty("shelf", empty(shelf));
        body.addProperty("locationCode", empty(resolvedLocation));
        body.addProperty("page", Math.max(1, page));
        body.addProperty("pageSize", Math.max(1, pageSize));

        String raw = api.postRaw("/pda/stock/query", body.toString());
        JsonArray array = extractDataArray(raw);
        return parseStockItems(array);
    }

    /**
     * Same as the item-id overload with itemId 0, so the keyword is used.
     */
    public static List<Item> queryStockSummary(Context context,
                                               String keyword,
                                               String warehouse,
                                               String shelf,
                                               int page,
                                               int pageSize) throws Exception {
        return queryStockSummary(context, 0L, keyword, warehouse, shelf, page, pageSize);
    }

    /**
     * Adds groupByItem to the stock query. When itemId is positive the keyword is blanked and the
     * id is sent instead, so the two filters are never combined. The rows are still merged on this
     * side by parseStockItems.
     */
    public static List<Item> queryStockSummary(Context context,
                                               long itemId,
                                               String keyword,
                                               String warehouse,
                                               String shelf,
                                               int page,
                                               int pageSize) throws Exception {
        WmsApi api = WmsApi.get(context);
        String resolvedWarehouse = MasterDataResolver.resolveWarehouseCode(warehouse);
        String resolvedLocation = MasterDataResolver.resolveLocationCode(warehouse, shelf);

        JsonObject body = new JsonObject();
        body.addProperty("keyword", itemId > 0L ? "" : empty(keyword));
        if (itemId > 0L) body.addProperty("itemId", itemId);
        body.addProperty("warehouse", empty(!TextUtils.isEmpty(resolvedWarehouse) ? resolvedWarehouse : warehouse));
        body.addProperty("warehouseCode", empty(resolvedWarehouse));
        body.addProperty("shelf", empty(shelf));
        body.addProperty("locationCode", empty(resolvedLocation));
        body.addProperty("groupByItem", true);
        body.addProperty("page", Math.max(1, page));
        body.addProperty("pageSize", Math.max(1, pageSize));

        String raw = api.postRaw("/pda/stock/query", body.toString());
        JsonArray array = extractDataArray(raw);
        return parseStockItems(array);
    }

    /**
     * The third cache argument is true only for page 1 or below, so the repo can tell a first page
     * from later pages of the same target.
     */
    public static List<CustomField> fetchCustomFields(Context context, int target, int page, int pageSize) throws Exception {
        String url = "/pda/custom-fields?target=" + target + "&page=" + Math.max(1, page) + "&pageSize=" + Math.max(1, pageSize);
        String raw = WmsApi.get(context).getRaw(url);
        List<CustomField> list = parseCustomFields(extractDataArray(raw));
        CustomFieldRepo.cacheFromServer(list, target, page <= 1);
        return list;
    }

    /**
     * Sends the field as shown, with defaults for a null field (id 0, type 1, not required) and
     * optionsJson only when non-empty. The saved copy from the server is cached under the target
     * it reports, with the flag that is false on this path. It throws when the reply has no data
     * object.
     */
    public static CustomField saveCustomField(Context context, CustomField field) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("id", field == null ? 0L : field.getId());
        body.addProperty("target", field == null ? 0 : field.getTarget());
        body.addProperty("fieldKey", field == null ? "" : empty(field.getFieldKey()));
        body.addProperty("label", field == null ? "" : empty(field.getLabel()));
        body.addProperty("type", field == null ? 1 : field.getType());
        body.addProperty("required", field == null ? 0 : field.getRequired());
        if (field != null && !TextUtils.isEmpty(field.getOptionsJson())) {
            body.addProperty("optionsJson", field.getOptionsJson());
        }

        String raw = WmsApi.get(context).postRaw("/pda/custom-fields/save", body.toString());
        CustomField saved = parseCustomField(extractDataObject(raw));
        if (saved != null) {
            CustomFieldRepo.cacheFromServer(Collections.singletonList(saved), saved.getTarget(), false);
            return saved;
        }
        throw new IllegalStateException("服务器未返回保存结果");
    }

    /**
     * Each delete below shares deleteMasterData and differs only in the endpoint path.
     */
    public static void deleteCustomFields(Context context, List<Long> ids) throws Exception {
        deleteMasterData(context, "/pda/custom-fields/delete", ids);
    }

    public static void deleteItems(Context context, List<Long> ids) throws Exception {
        deleteMasterData(context, "/pda/basic/items/delete", ids);
    }

    public static void deleteWarehouses(Context context, List<Long> ids) throws Exception {
        deleteMasterData(context, "/pda/basic/warehouses/delete", ids);
    }

    public static void deleteLocations(Context context, List<Long> ids) throws Exception {
        deleteMasterData(context, "/pda/basic/locations/delete", ids);
    }

    /**
     * Filters to positive, non-null ids and throws IllegalArgumentException before any request
     * when none remain. The reply's data is ignored; only the envelope check matters.
     */
    private static void deleteMasterData(Context context, String path, List<Long> ids) throws Exception {
        JsonObject body = new JsonObject();
        JsonArray array = new JsonArray();
        if (ids != null) {
            for (Long id : ids) {
                if (id != null && id > 0L) array.add(id);
            }
        }
        if (array.size() == 0) {
            throw new IllegalArgumentException("未选择要删除的数据");
        }
        body.add("ids", array);

        extractDataObject(WmsApi.get(context).postRaw(path, body.toString()));
    }

    /**
     * Uses an empty keyword, page 1 and 100 rows.
     */
    public static List<Warehouse> fetchWarehouses(Context context) throws Exception {
        return fetchWarehouses(context, "", 1, 100);
    }

    /**
     * The parsed list is cached even when empty, unlike the partner fetches, which cache only
     * non-empty lists.
     */
    public static List<Warehouse> fetchWarehouses(Context context, String keyword, int page, int pageSize) throws Exception {
        String url = "/pda/basic/warehouses?keyword=" + encode(keyword)
                + "&page=" + Math.max(1, page)
                + "&pageSize=" + Math.max(1, pageSize);
        String raw = WmsApi.get(context).getRaw(url);
        List<Warehouse> list = parseWarehouses(extractDataArray(raw));
        WarehouseRepo.cacheFromServer(list);
        return list;
    }

    /**
     * Uses empty warehouse and location keywords, page 1 and 100 rows.
     */
    public static List<Location> fetchLocations(Context context, long warehouseId) throws Exception {
        return fetchLocations(context, warehouseId, "", "", 1, 100);
    }

    /**
     * "warehouse" carries the keyword text, and the numeric warehouseId is appended only when
     * positive, so 0 leaves the server filtering by keyword alone.
     */
    public static List<Location> fetchLocations(Context context,
                                                long warehouseId,
                                                String warehouseKeyword,
                                                String keyword,
                                                int page,
                                                int pageSize) throws Exception {
        StringBuilder url = new StringBuilder();
        url.append("/pda/basic/locations?warehouse=").append(encode(warehouseKeyword))
                .append("&keyword=").append(encode(keyword))
                .append("&page=").append(Math.max(1, page))
                .append("&pageSize=").append(Math.max(1, pageSize));
        if (warehouseId > 0L) url.append("&warehouseId=").append(warehouseId);
        String raw = WmsApi.get(context).getRaw(url.toString());
        List<Location> list = parseLocations(extractDataArray(raw));
        LocationRepo.cacheFromServer(list);
        return list;
    }

    /**
     * Fetches all partners with empty keyword and type. Only a non-empty list is cached, so an
     * empty reply leaves any cached partners as they were.
     */
    public static List<TradingPartner> fetchTradingPartners(Context context) throws Exception {
        String raw = WmsApi.get(context).getRaw("/pda/basic/partners?keyword=&type=");
        List<TradingPartner> list = parseTradingPartners(extractDataArray(raw));
        if (!list.isEmpty()) {
            TradingPartnerRepo.cacheFromServer(list);
        }
        return list;
    }

    /**
     * The array is read through extractDataObject and then extractArrayFromDataObject. A reply
     * whose data is a bare array therefore yields an empty list. Status is sent only when
     * non-null, so null means no status filter. As with fetchTradingPartners, only a non-empty
     * list is cached.
     */
    public static List<TradingPartner> queryTradingPartners(Context context,
                                                            String keyword,
                                                            String type,
                                                            Integer status,
                                                            int page,
                                                            int pageSize) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("page", Math.max(1, page));
        body.addProperty("pageSize", Math.max(1, pageSize));
        body.addProperty("keyword", empty(keyword));
        body.addProperty("type", empty(type));
        if (status != null) body.addProperty("status", status);
        String raw = WmsApi.get(context).postRaw("/pda/basic/partners/list", body.toString());
        JsonArray array = extractArrayFromDataObject(extractDataObject(raw));
        List<TradingPartner> list = parseTradingPartners(array);
        if (!list.isEmpty()) {
            TradingPartnerRepo.cacheFromServer(list);
        }
        return list;
    }

    /**
     * A null partner sends blank fields, id 0 and isEnabled false. When the reply has no data
     * object, the caller's own partner is cached and returned in its place, so the return is null
     * only when both are missing.
     */
    public static TradingPartner saveTradingPartner(Context context, TradingPartner partner) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("id", partner == null ? 0L : partner.getId());
        body.addProperty("code", partner == null ? "" : empty(partner.getCode()));
        body.addProperty("name", partner == null ? "" : empty(partner.getName()));
        body.addProperty("type", partner == null ? "" : empty(partner.getType()));
        body.addProperty("contact", partner == null ? "" : empty(partner.getContact()));
        body.addProperty("phone", partner == null ? "" : empty(partner.getPhone()));
        body.addProperty("address", partner == null ? "" : empty(partner.getAddress()));
        body.addProperty("remark", partner == null ? "" : empty(partner.getRemark()));
        // The model keeps enabled as an int; any non-zero value is sent as true.
        body.addProperty("isEnabled", partner != null && partner.getEnabled() != 0);
        String raw = WmsApi.get(context).postRaw("/pda/basic/partners/save", body.toString());
        TradingPartner saved = parseTradingPartner(extractDataObject(raw));
        if (saved == null) {
            saved = partner;
        }
        if (saved != null) {
            List<TradingPartner> cache = new ArrayList<TradingPartner>();
            cache.add(saved);
            TradingPartnerRepo.cacheFromServer(cache);
        }
        return saved;
    }

    /**
     * Filters to positive ids like deleteMasterData but posts even when none remain, sending an
     * empty "ids" array.
     */
    public static void deleteTradingPartners(Context context, List<Long> ids) throws Exception {
        JsonObject body = new JsonObject();
        JsonArray array = new JsonArray();
        if (ids != null) {
            for (Long id : ids) {
                if (id != null && id > 0L) array.add(id);
            }
        }
        body.add("ids", array);
        extractDataObject(WmsApi.get(context).postRaw("/pda/basic/partners/delete", body.toString()));
    }

    /**
     * Lists in/out orders. orderType null sends no type; a positive value sends "IN" and zero or
     * negative sends "OUT". Dates go through formatApiDate, so only the day is sent and the time
     * of day is dropped.
     */
    public static List<InventoryOrderSummary> queryIoOrders(Context context,
                                                            String keyword,
                                                            Integer orderType,
                                                            String warehouseKeyword,
                                                            String shelf,
                                                            Date startTime,
                                                            Date endTime,
                                                            int page,
                                                            int pageSize) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("keyword", empty(keyword));
        body.addProperty("warehouseKeyword", empty(warehouseKeyword));
        body.addProperty("locationKeyword", empty(shelf));
        body.addProperty("page", Math.max(1, page));
        body.addProperty("pageSize", Math.max(1, pageSize));
        if (orderType != null) {
            body.addProperty("type", orderType > 0 ? "IN" : "OUT");
        }
        if (startTime != null) {
            body.addProperty("createdStart", formatApiDate(startTime));
        }
        if (endTime != null) {
            body.addProperty("createdEnd", formatApiDate(endTime));
        }
        String raw = WmsApi.get(context).postRaw("/pda/io-order/list", body.toString());
        return parseOrderSummaries(extractDataArray(raw));
    }

    /**
     * A null movementType asks the server for "IO", both directions. The same value is also passed
     * to parseStockMovements, which filters again locally.
     */
    public static List<InventoryIO> queryIoMovements(Context context,
                                                     String keyword,
                                                     Integer movementType,
                                                     Date startTime,
                                                     Date endTime,
                                                     int page,
                                                     int pageSize) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("keyword", empty(keyword));
        body.addProperty("movementType", movementType == null ? "IO" : (movementType > 0 ? "IN" : "OUT"));
        body.addProperty("page", Math.max(1, page));
        body.addProperty("pageSize", Math.max(1, pageSize));
        if (startTime != null) {
            body.addProperty("dateStart", formatApiDate(startTime));
        }
        if (endTime != null) {
            body.addProperty("dateEnd", formatApiDate(endTime));
        }
        String raw = WmsApi.get(context).postRaw("/pda/stock/movements", body.toString());
        return parseStockMovements(extractDataArray(raw), movementType);
    }

    /**
     * With no positive id, it searches orders by the number (page 1, 20 rows) and takes the first
     * whose orderNo or display number equals it, ignoring case. It throws when no id is found or
     * when the detail reply has no data. Image URLs come first from the detail reply and then from
     * a second images request.
     */
    public static OnlineOrderDetail fetchIoOrderDetail(Context context, long orderId, String orderNo) throws Exception {
        long resolvedOrderId = orderId;
        if (resolvedOrderId <= 0L && !TextUtils.isEmpty(orderNo)) {
            List<InventoryOrderSummary> orders = queryIoOrders(context, orderNo, null, "", "", null, null, 1, 20);
            for (InventoryOrderSummary order : orders) {
                if (order != null
                        && (orderNo.equalsIgnoreCase(nz(order.getOrderNo()))
                        || orderNo.equalsIgnoreCase(nz(order.getDisplayOrderNo())))) {
                    resolvedOrderId = order.getServerId();
                    break;
                }
            }
        }
        if (resolvedOrderId <= 0L) {
            throw new IllegalStateException("order detail id not found");
        }
        String raw = WmsApi.get(context).getRaw("/pda/io-order/detail?id=" + resolvedOrderId);
        JsonObject data = extractDataObject(raw);
        if (data == null) {
            throw new IllegalStateException("order detail is empty");
        }
        OnlineOrderDetail detail = parseOrderDetail(data, orderNo);
        JsonArray imageArray = findFirstArray(data, "images", "attachments", "files");
        appendOrderImageUrls(detail.imageUrls, imageArray);
        // The images request is optional: any failure in it is swallowed, so the detail still
        // returns with only the images found in the first reply.
        try {
            JsonObject imageQuery = new JsonObject();
            imageQuery.addProperty("bizType", "io_order");
            imageQuery.addProperty("bizId", resolvedOrderId);
            String imageRaw = WmsApi.get(context).postRaw("/pda/images/list", imageQuery.toString());
            appendOrderImageUrls(detail.imageUrls, extractDataArray(imageRaw));
        } catch (Exception ignored) {
        }
        return detail;
    }

    /**
     * pageSize is clamped to 1..100 here as well; orderId is sent only when positive. The list is
     * read from the data object's nested array, so a bare array reply gives an empty result.
     */
    public static List<PackingCaseSummary> queryPackingCases(Context context,
                                                            long orderId,
                                                            String keyword,
                                                            int page,
                                                            int pageSize) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("page", Math.max(1, page));
        body.addProperty("pageSize", Math.min(100, Math.max(1, pageSize)));
        body.addProperty("keyword", empty(keyword));
        if (orderId > 0L) {
            body.addProperty("orderId", orderId);
        }
        String raw = WmsApi.get(context).postRaw("/pda/packing/list", body.toString());
        JsonArray array = extractArrayFromDataObject(extractDataObject(raw));
        List<PackingCaseSummary> result = new ArrayList<PackingCaseSummary>();
        if (array == null) return result;
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject obj = element.getAsJsonObject();
            PackingCaseSummary item = new PackingCaseSummary();
            item.id = asLong(obj, "id");
            item.orderId = asLong(obj, "orderId");
            item.caseNo = firstString(obj, "caseNo", "boxNo");
            item.status = firstString(obj, "status");
            item.orderNo = firstString(obj, "orderNo");
            item.warehouseName = firstString(obj, "warehouseName", "warehouseCode");
            item.itemCount = (int) asLong(obj, "itemCount");
            item.totalQty = asDouble(obj, "totalQty", "qty");
            item.createdAt = asTimeMillis(obj, "createdAt");
            item.closedAt = asTimeMillis(obj, "closedAt");
            result.add(item);
        }
        return result;
    }

    /**
     * Rejects a non-positive id before any request and throws when the reply has no data. Lines
     * need a positive itemId and a positive qty; others are skipped.
     */
    public static PackingCaseDetail fetchPackingCaseDetail(Context context, long id) throws Exception {
        if (id <= 0L) throw new IllegalArgumentException("装箱记录参数无效");
        String raw = WmsApi.get(context).getRaw("/pda/packing/detail?id=" + id);
        JsonObject data = extractDataObject(raw);
        if (data == null) throw new IllegalStateException("装箱记录为空");
        PackingCaseDetail detail = new PackingCaseDetail();
        detail.id = asLong(data, "id");
        detail.orderId = asLong(data, "orderId");
        detail.caseNo = firstString(data, "caseNo", "boxNo");
        detail.status = firstString(data, "status");
        detail.orderNo = firstString(data, "orderNo");
        detail.warehouseName = firstString(data, "warehouseName", "warehouseCode");
        JsonArray items = findFirstArray(data, "items", "lines");
        if (items != null) {
            for (JsonElement element : items) {
                if (element == null || !element.isJsonObject()) continue;
                JsonObject obj = element.getAsJsonObject();
                PackingCaseLine line = new PackingCaseLine();
                line.orderItemId = asLong(obj, "orderItemId");
                line.itemId = asLong(obj, "itemId");
                line.qty = asDouble(obj, "qty", "quantity");
                if (line.itemId <= 0L || line.qty <= 0D) continue;
                detail.items.add(line);
            }
        }
        return detail;
    }

    /**
     * A null data object returns zero totals with warningCount left at -1. warningCount is copied
     * only when the key is present and not null, so -1 means the server did not report it, not
     * zero warnings.
     */
    public static UserDashboardStats fetchCurrentUserDashboardStats(Context context) throws Exception {
        String raw = WmsApi.get(context).getRaw("/pda/dashboard/stats");
        JsonObject data = extractDataObject(raw);
        UserDashboardStats result = new UserDashboardStats();
        if (data == null) return result;
        result.totalInQty = asDouble(data, "totalInQty");
        result.totalOutQty = asDouble(data, "totalOutQty");
        result.orderCount = asLong(data, "orderCount");
        if (data.has("warningCount") && !data.get("warningCount").isJsonNull()) {
            result.warningCount = (int) asLong(data, "warningCount");
        }
        return result;
    }

    /**
     * Asks for a report limited to the top 10 entries; dates are sent as days only, via
     * formatApiDate.
     */
    public static OnlineOrderReport fetchIoOrderReport(Context context, Date startTime, Date endTime) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("topN", 10);
        if (startTime != null) {
            body.addProperty("createdStart", formatApiDate(startTime));
        }
        if (endTime != null) {
            body.addProperty("createdEnd", formatApiDate(endTime));
        }
        String raw = WmsApi.get(context).postRaw("/pda/io-order/report", body.toString());
        return parseOrderReport(extractDataObject(raw));
    }

    /**
     * Posts an empty JSON object and refreshes local caches from the reply, throwing when data is
     * absent. Each list is found under the first matching alias key. Permissions are stored
     * whenever the array exists, even if empty. Each cache is replaced only when its parsed list
     * is non-empty, so a missing or empty section keeps the old cache.
     */
    public static void refreshBootstrapCaches(Context context) throws Exception {
        String raw = WmsApi.get(context).postRaw("/pda/bootstrap", "{}");
        JsonObject data = extractDataObject(raw);
        if (data == null) {
            throw new IllegalStateException("bootstrap data is empty");
        }

        JsonArray warehouseArray = findFirstArray(data, "warehouses", "warehouseList");
        JsonArray locationArray = findFirstArray(data, "locations", "locationList");
        JsonArray itemArray = findFirstArray(data, "items", "itemList", "stocks", "stockItems");
        JsonArray partnerArray = findFirstArray(data, "partners", "tradingPartners", "counterparties",
                "companies", "companyList", "customers", "vendors", "suppliers", "bizPartners");
        JsonArray permissionArray = findFirstArray(data, "permissions");
        if (permissionArray != null) {
            List<String> permissions = new ArrayList<String>();
            for (JsonElement el : permissionArray) {
                // getAsString is called on every non-null element, so the permissions array is
                // expected to hold plain values.
                if (el == null || el.isJsonNull()) continue;
                String code = el.getAsString();
                if (!TextUtils.isEmpty(code)) permissions.add(code.trim());
            }
            SyncPrefs.setPermissions(context, permissions);
        }

        List<Warehouse> warehouses = parseWarehouses(warehouseArray);
        List<Location> locations = parseLocations(locationArray);
        List<Item> items = parseItems(itemArray);
        List<TradingPartner> partners = parseTradingPartners(partnerArray);

        if (!warehouses.isEmpty()) WarehouseRepo.cacheFromServer(warehouses);
        if (!locations.isEmpty()) LocationRepo.cacheFromServer(locations);
        if (!items.isEmpty()) ItemRepo.cacheFromServer(items);
        if (!partners.isEmpty()) TradingPartnerRepo.cacheFromServer(partners);

    }

    /**
     * A null array gives an empty list; non-object entries are skipped. Unlike partners, rows
     * without code or name are kept.
     */
    private static List<Warehouse> parseWarehouses(JsonArray array) {
        List<Warehouse> list = new ArrayList<Warehouse>();
        if (array == null) return list;
        for (JsonElement el : array) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            Warehouse warehouse = new Warehouse();
            warehouse.setId(asLong(obj, "id"));
            warehouse.setCode(firstString(obj, "code", "warehouseCode"));
            warehouse.setName(firstString(obj, "name", "warehouseName"));
            warehouse.setAddress(firstString(obj, "address"));
            warehouse.setRemark(firstString(obj, "remark"));
            list.add(warehouse);
        }
        return list;
    }

    /**
     * "code" is tried first for the QR code and last for the shelf, so a location with only a code
     * uses it for both.
     */
    private static List<Location> parseLocations(JsonArray array) {
        List<Location> list = new ArrayList<Location>();
        if (array == null) return list;
        for (JsonElement el : array) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            Location location = new Location();
            location.setId(asLong(obj, "id"));
            location.setQrCode(firstString(obj, "code", "locationCode", "qrCode"));
            location.setWarehouse(firstString(obj, "warehouseCode", "warehouseName", "warehouse"));
            location.setShelf(firstString(obj, "shelf", "name", "locationName", "code"));
            location.setRemark(firstString(obj, "remark"));
            location.setCreatedAt(asTimeMillis(obj, "createdAt"));
            location.setUpdatedAt(asTimeMillis(obj, "updatedAt"));
            list.add(location);
        }
        return list;
    }

    private static List<CustomField> parseCustomFields(JsonArray array) {
        List<CustomField> list = new ArrayList<CustomField>();
        if (array == null) return list;
        for (JsonElement el : array) {
            if (el == null || !el.isJsonObject()) continue;
            CustomField field = parseCustomField(el.getAsJsonObject());
            if (field != null) list.add(field);
        }
        return list;
    }

    /**
     * Returns null only for a null object; missing keys become 0 or "", and numeric fields are
     * cast from long to int.
     */
    private static CustomField parseCustomField(JsonObject obj) {
        if (obj == null) return null;
        CustomField field = new CustomField();
        field.setId(asLong(obj, "id"));
        field.setTarget((int) asLong(obj, "target"));
        field.setFieldKey(firstString(obj, "fieldKey"));
        field.setLabel(firstString(obj, "label", "fieldName"));
        field.setType((int) asLong(obj, "type"));
        field.setOptionsJson(firstString(obj, "optionsJson"));
        field.setRequired((int) asLong(obj, "required"));
        field.setCreatedAt(asTimeMillis(obj, "createdAt"));
        field.setUpdatedAt(asTimeMillis(obj, "updatedAt"));
        return field;
    }

    /**
     * With no keyword, the source list itself is returned, not a copy, and a null source becomes a
     * new empty list. Otherwise the keyword is resolved to a code and a name once, and each item
     * is tested against all three.
     */
    private static List<Item> filterItemsByWarehouse(List<Item> source, String warehouseKeyword) {
        if (source == null || source.isEmpty() || TextUtils.isEmpty(warehouseKeyword)) {
            return source == null ? new ArrayList<Item>() : source;
        }
        String resolvedCode = MasterDataResolver.resolveWarehouseCode(warehouseKeyword);
        String resolvedName = MasterDataResolver.resolveWarehouseName(warehouseKeyword);
        List<Item> result = new ArrayList<Item>();
        for (Item item : source) {
            if (item == null) continue;
            if (itemMatchesWarehouse(item, warehouseKeyword, resolvedCode, resolvedName)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Matches in three steps. First the item's own warehouse is compared to the keyword, the
     * resolved code or the name. Then the warehouses listed under stockDetails or stockWarehouses
     * in its extJson are checked. Last, an item with no warehouse of its own is kept. For keyword
     * "W1": warehouse "w1" matches; warehouse "W2" with no matching ext entry is dropped;
     * warehouse "" is kept.
     */
    private static boolean itemMatchesWarehouse(Item item, String keyword, String code, String name) {
        String warehouse = empty(item.getWarehouse());
        if (sameIgnoreCase(warehouse, keyword)
                || sameIgnoreCase(warehouse, code)
                || sameIgnoreCase(warehouse, name)) {
            return true;
        }
        if (!TextUtils.isEmpty(item.getExtJson())) {
            try {
                // Malformed or non-object extJson throws inside the try and is ignored, so such
                // items fall through to the blank-warehouse rule.
                JsonObject ext = JsonParser.parseString(item.getExtJson()).getAsJsonObject();
                if (warehouseArrayMatches(ext, "stockDetails", keyword, code, name)
                        || warehouseArrayMatches(ext, "stockWarehouses", keyword, code, name)) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return TextUtils.isEmpty(warehouse);
    }

    /**
     * Compares each entry's code and name against the code, name and keyword, ignoring case. A
     * missing key or a non-array value gives false.
     */
    private static boolean warehouseArrayMatches(JsonObject ext,
                                                 String key,
                                                 String keyword,
                                                 String code,
                                                 String name) {
        if (ext == null || !ext.has(key) || !ext.get(key).isJsonArray()) return false;
        JsonArray array = ext.getAsJsonArray(key);
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject obj = element.getAsJsonObject();
            String warehouseCode = firstString(obj, "warehouseCode");
            String warehouseName = firstString(obj, "warehouseName", "warehouse");
            if (sameIgnoreCase(warehouseCode, code)
                    || sameIgnoreCase(warehouseCode, name)
                    || sameIgnoreCase(warehouseCode, keyword)
                    || sameIgnoreCase(warehouseName, code)
                    || sameIgnoreCase(warehouseName, name)
                    || sameIgnoreCase(warehouseName, keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two empty strings do not count as equal, so a blank resolved code or name can never match a
     * blank warehouse.
     */
    private static boolean sameIgnoreCase(String left, String right) {
        return !TextUtils.isEmpty(left) && !TextUtils.isEmpty(right) && left.equalsIgnoreCase(right);
    }

    /**
     * Each object is parsed with parseItem and kept, even when it has no code or name.
     */
    private static List<Item> parseItems(JsonArray array) {
        List<Item> list = new ArrayList<Item>();
        if (array == null) return list;
        for (JsonElement el : array) {
            if (el == null || !el.isJsonObject()) continue;
            list.add(parseItem(el.getAsJsonObject()));
        }
        return list;
    }

    /**
     * Merges stock rows that share stockMergeKey into one Item, keeping first-seen order.
     * Quantities are summed, and empty unit, category, image, barcode and QR fields are filled
     * from later rows. Every row's detail is kept under its key. For example, two rows for item 12
     * in warehouse W1 with shelves S1 (qty 3) and S2 (qty 2) become one item with qty 5, two stock
     * details and the multi-location shelf label.
     */
    private static List<Item> parseStockItems(JsonArray array) {
        Map<String, Item> map = new LinkedHashMap<String, Item>();
        Map<String, List<JsonObject>> details = new LinkedHashMap<String, List<JsonObject>>();
        if (array == null) return new ArrayList<Item>();
        for (JsonElement el : array) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            Item item = parseStockItem(obj);
            String key = stockMergeKey(item);
            Item existed = map.get(key);
            if (existed == null) {
                map.put(key, item);
                details.put(key, new ArrayList<JsonObject>());
            } else {
                existed.setQty(existed.getQty() + item.getQty());
                if (TextUtils.isEmpty(existed.getUnit())
                        && !TextUtils.isEmpty(item.getUnit())) {
                    existed.setUnit(item.getUnit());
                }
                if (existed.getCategoryId() == null && item.getCategoryId() != null) {
                    existed.setCategoryId(item.getCategoryId());
                }
                if (TextUtils.isEmpty(existed.getCategoryName())
                        && !TextUtils.isEmpty(item.getCategoryName())) {
                    existed.setCategoryName(item.getCategoryName());
                }
                if (TextUtils.isEmpty(existed.getCoverImageUrl())
                        && !TextUtils.isEmpty(item.getCoverImageUrl())) {
                    existed.setCoverImageUrl(item.getCoverImageUrl());
                }
                if (TextUtils.isEmpty(existed.getBarcode())
                        && !TextUtils.isEmpty(item.getBarcode())) {
                    existed.setBarcode(item.getBarcode());
                }
                if (TextUtils.isEmpty(existed.getQrCode())
                        && !TextUtils.isEmpty(item.getQrCode())) {
                    existed.setQrCode(item.getQrCode());
                }
                mergeLocationLabel(existed, item);
            }
            // The detail list is appended for every row, the first included, because the key's
            // list was created just above for a new key.
            details.get(key).add(stockDetailObject(obj));
        }
        // The list holds the same Item objects as the map, so the applyStockDetails calls after
        // the copy still change the returned items.
        ArrayList<Item> result = new ArrayList<Item>(map.values());
        for (Map.Entry<String, Item> entry : map.entrySet()) {
            applyStockDetails(entry.getValue(), details.get(entry.getKey()));
        }
        return result;
    }

    /**
     * Entries with neither a name nor a code are dropped; parseTradingPartner never returns null
     * here because each element is an object.
     */
    private static List<TradingPartner> parseTradingPartners(JsonArray array) {
        List<TradingPartner> list = new ArrayList<TradingPartner>();
        if (array == null) return list;
        for (JsonElement el : array) {
            if (el == null || !el.isJsonObject()) continue;
            TradingPartner partner = parseTradingPartner(el.getAsJsonObject());
            if (!TextUtils.isEmpty(partner.getName()) || !TextUtils.isEmpty(partner.getCode())) {
                list.add(partner);
            }
        }
        return list;
    }

    /**
     * Reads many alias keys for each field. Enabled defaults to 1, then follows isEnabled or
     * enabled if present, and a non-null status overrides both (non-zero means enabled). Deleted
     * takes a non-zero deleted or isDeleted value. Otherwise it is the inverse of enabled only
     * when isEnabled is present. Examples: {"isEnabled":false} gives enabled 0, deleted 1;
     * {"enabled":false} gives enabled 0, deleted 0; {"isEnabled":true,"status":0} gives enabled 0,
     * deleted 1.
     */
    private static TradingPartner parseTradingPartner(JsonObject obj) {
        if (obj == null) return null;
        TradingPartner partner = new TradingPartner();
        partner.setId(asLong(obj, "id"));
        partner.setCode(firstString(obj, "code", "partnerCode", "companyCode", "counterpartyCode", "value"));
        partner.setName(firstString(obj, "name", "partnerName", "companyName", "counterpartyName", "label", "text"));
        partner.setType(firstString(obj, "type", "partnerType", "companyType"));
        partner.setContact(firstString(obj, "contact", "contactName", "linkMan", "contactPerson"));
        partner.setPhone(firstString(obj, "phone", "mobile", "tel", "telephone"));
        partner.setAddress(firstString(obj, "address"));
        partner.setRemark(firstString(obj, "remark"));
        partner.setExtJson(firstString(obj, "extJson"));
        partner.setCreatedAt(asTimeMillis(obj, "createdAt"));
        partner.setUpdatedAt(asTimeMillis(obj, "updatedAt"));
        int enabled = obj.has("isEnabled") || obj.has("enabled")
                ? (asBoolean(obj, "isEnabled", "enabled") ? 1 : 0)
                : 1;
        if (obj.has("status") && !obj.get("status").isJsonNull()) {
            enabled = asLong(obj, "status") != 0L ? 1 : 0;
        }
        partner.setEnabled(enabled);
        int deleted = (int) asLong(obj, "deleted", "isDeleted");
        partner.setDeleted(deleted != 0 ? deleted : ((obj.has("isEnabled") && !obj.get("isEnabled").isJsonNull()) ? (enabled == 1 ? 0 : 1) : 0));
        return partner;
    }

    /**
     * Copies workflow state onto an order. Status is set only when non-empty, so an earlier value
     * survives a blank one. Actions are appended in order without duplicates. currentStep and
     * currentTaskId are always overwritten, with "" and 0 when missing. parseOrderDetail relies on
     * this to call it twice.
     */
    private static void applyActionState(InventoryOrderSummary order, JsonObject source) {
        if (order == null || source == null) return;
        String status = firstString(source, "status");
        if (!TextUtils.isEmpty(status)) {
            order.setStatus(status);
        }
        JsonArray actions = findFirstArray(source, "availableActions");
        if (actions != null) {
            for (JsonElement element : actions) {
                if (element == null || element.isJsonNull()) continue;
                String action = element.getAsString();
                if (!TextUtils.isEmpty(action) && !order.getAvailableActions().contains(action)) {
                    order.getAvailableActions().add(action);
                }
            }
        }
        order.setCurrentStep(firstString(source, "currentStep"));
        order.setCurrentTaskId(asLong(source, "currentTaskId"));
    }

    private static List<InventoryOrderSummary> parseOrderSummaries(JsonArray array) {
        List<InventoryOrderSummary> list = new ArrayList<InventoryOrderSummary>();
        if (array == null) return list;
        for (JsonElement el : array) {
            if (el == null || !el.isJsonObject()) continue;
            InventoryOrderSummary summary = parseOrderSummary(el.getAsJsonObject());
            if (!TextUtils.isEmpty(summary.getDisplayOrderNo()) || summary.getServerId() > 0L) {
                list.add(summary);
            }
        }
        return list;
    }

    /**
     * Keeps only rows whose movementType is IN or OUT, ignoring case. When limitType is given, a
     * positive value keeps only IN rows and any other value keeps only OUT rows. The sign of
     * qtyChange decides the column: -4 sets outQty 4 and 6 sets inQty 6.
     */
    private static List<InventoryIO> parseStockMovements(JsonArray array, Integer limitType) {
        List<InventoryIO> list = new ArrayList<InventoryIO>();
        if (array == null) return list;
        for (JsonElement el : array) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            String movementType = firstString(obj, "movementType");
            if (!"IN".equalsIgnoreCase(movementType) && !"OUT".equalsIgnoreCase(movementType)) continue;
            // Relational operators bind tighter than !=, so this reads (limitType > 0) != isIn and
            // skips rows whose direction disagrees with the filter.
            if (limitType != null && limitType > 0 != "IN".equalsIgnoreCase(movementType)) continue;
            InventoryIO io = new InventoryIO();
            io.setId(parseMovementId(firstString(obj, "movementKey")));
            io.setItemId(asLong(obj, "itemId"));
            io.setQrCode(firstString(obj, "itemCode", "barcode", "qrCode"));
            io.setItemName(firstString(obj, "itemName", "name"));
            io.setSpec(firstString(obj, "spec"));
            io.setWarehouse(firstNonBlank(firstString(obj, "warehouseName"), firstString(obj, "warehouseCode")));
            io.setShelf(firstNonBlank(firstString(obj, "shelf"), firstString(obj, "locationName"), firstString(obj, "locationCode")));
            io.setUnit(firstString(obj, "unit"));
            io.setOrderNo(firstString(obj, "orderNo"));
            io.setBatchNo(firstString(obj, "batchNo"));
            io.setOperator(firstString(obj, "operator"));
            io.setRemark(firstString(obj, "remark"));
            // The movement type string, or bizType when that is blank, is stored in extJson rather
            // than JSON.
            io.setExtJson(firstString(obj, "movementType", "bizType"));
            double qtyChange = asDouble(obj, "qtyChange");
            if (qtyChange >= 0D) io.setInQty(qtyChange);
            else io.setOutQty(Math.abs(qtyChange));
            long ts = asTimeMillis(obj, "occurredAt");
            io.setCreatedAt(ts);
            io.setUpdatedAt(ts);
            list.add(io);
        }
        return list;
    }

    /**
     * Takes the text after the last hyphen as the id. "MV-12-345" gives 345 and "345" gives 345.
     * "MV-" and "abc" fail to parse and give 0, as do null and empty keys.
     */
    private static long parseMovementId(String movementKey) {
        if (TextUtils.isEmpty(movementKey)) return 0L;
        int index = movementKey.lastIndexOf('-');
        String value = index >= 0 ? movementKey.substring(index + 1) : movementKey;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * The summary reads "id" first, then "orderId". applyActionState runs first, so status and
     * actions come from the same object. The display number falls back to "IO-" plus the id, for
     * example "IO-57".
     */
    private static InventoryOrderSummary parseOrderSummary(JsonObject obj) {
        InventoryOrderSummary summary = new InventoryOrderSummary();
        summary.setServerId(asLong(obj, "id", "orderId"));
        applyActionState(summary, obj);
        summary.setOrderNo(firstString(obj, "orderNo"));
        summary.setDisplayOrderNo(firstNonBlank(summary.getOrderNo(), "IO-" + summary.getServerId()));
        summary.setBatchNo(firstString(obj, "batchNo"));
        summary.setWarehouse(firstString(obj, "warehouseName", "warehouse", "warehouseCode"));
        summary.setShelf(firstString(obj, "shelf", "locationName", "locationCode"));
        summary.setPartnerCode(firstString(obj, "partnerCode"));
        summary.setPartnerName(firstString(obj, "partnerName"));
        summary.setOperator(firstString(obj, "operatorName", "operatorSummary", "createdBy"));
        summary.setRemark(firstString(obj, "remark"));
        summary.setFirstItemName(firstString(obj, "firstItemName", "itemName"));
        // With no first item name, itemSummary is used, cut after its first slash when text
        // follows it. "A001 / Bolt" becomes "Bolt", and "A001/" stays whole.
        if (TextUtils.isEmpty(summary.getFirstItemName())) {
            String fallback = firstString(obj, "itemSummary");
            if (!TextUtils.isEmpty(fallback)) {
                int divider = fallback.indexOf('/');
                if (divider >= 0 && divider + 1 < fallback.length()) {
                    fallback = fallback.substring(divider + 1).trim();
                }
            }
            summary.setFirstItemName(fallback);
        }
        summary.setFirstItemSpec(firstString(obj, "firstItemSpec", "spec"));
        long orderDate = asTimeMillis(obj, "createdAt", "orderDate", "confirmedAt");
        summary.setCreatedAt(orderDate);
        summary.setUpdatedAt(asTimeMillis(obj, "updatedAt", "confirmedAt", "createdAt"));
        double totalInQty = asDouble(obj, "totalInQty", "inQty");
        double totalOutQty = asDouble(obj, "totalOutQty", "outQty");
        double qty = asDouble(obj, "qty", "totalQty");
        String typeHint = firstString(obj, "type", "orderType");
        // When neither total is positive but a plain qty is, the type hint decides which side gets
        // it. Qty 8 with type "OUT" sets totalOutQty 8, and an unknown type leaves both totals at
        // 0.
        if (!(totalInQty > 0D || totalOutQty > 0D) && qty > 0D) {
            if ("IN".equalsIgnoreCase(typeHint)) totalInQty = qty;
            else if ("OUT".equalsIgnoreCase(typeHint)) totalOutQty = qty;
        }
        summary.setTotalInQty(totalInQty);
        summary.setTotalOutQty(totalOutQty);
        summary.setLineCount((int) asLong(obj, "lineCount", "detailCount", "rowCount", "itemCount"));
        summary.setItemCount((int) asLong(obj, "itemCount", "skuCount", "distinctItemCount", "lineCount"));
        // Line and item counts stand in for each other when only one is positive, so a reply with
        // just itemCount 3 gives both counts 3.
        if (summary.getLineCount() <= 0 && summary.getItemCount() > 0) {
            summary.setLineCount(summary.getItemCount());
        }
        if (summary.getItemCount() <= 0 && summary.getLineCount() > 0) {
            summary.setItemCount(summary.getLineCount());
        }
        summary.setTypeLabel(resolveTypeLabel(typeHint, summary.getTotalInQty(), summary.getTotalOutQty()));
        return summary;
    }

    /**
     * Builds the full order view. Header fields come from a nested header, order, bill or master
     * object, or from data itself when none exists. Action state is read from data first and from
     * the header only if no actions were found. Each line is added onto the summary's line count
     * and totals. The item count is then the number of distinct positive item ids, or the line
     * count when there are none.
     */
    private static OnlineOrderDetail parseOrderDetail(JsonObject data, String fallbackOrderNo) {
        OnlineOrderDetail detail = new OnlineOrderDetail();
        JsonObject orderObject = findFirstObject(data, "header", "order", "bill", "master");
        if (orderObject == null) {
            orderObject = data;
        }
        InventoryOrderSummary order = detail.summary;
        order.setServerId(asLong(orderObject, "id", "orderId"));
        applyActionState(order, data);
        if (order.getAvailableActions().isEmpty()) {
            applyActionState(order, orderObject);
        }
        order.setOrderNo(firstNonBlank(firstString(orderObject, "orderNo"), fallbackOrderNo));
        order.setDisplayOrderNo(firstNonBlank(order.getOrderNo(), "IO-" + order.getServerId()));
        order.setBatchNo(firstString(orderObject, "batchNo"));
        // This replaces any status set by applyActionState with the header's status, an empty one
        // included.
        order.setStatus(firstString(orderObject, "status"));
        order.setWarehouse(firstString(orderObject, "warehouseName", "warehouse", "warehouseCode"));
        order.setShelf(firstString(orderObject, "shelf", "locationName", "locationCode"));
        order.setPartnerCode(firstString(orderObject, "partnerCode"));
        order.setPartnerName(firstString(orderObject, "partnerName"));
        order.setOperator(firstString(orderObject, "createdBy", "operatorName"));
        order.setRemark(firstString(orderObject, "remark"));
        order.setCreatedAt(asTimeMillis(orderObject, "orderDate", "createdAt", "confirmedAt"));
        order.setUpdatedAt(asTimeMillis(orderObject, "confirmedAt", "updatedAt", "createdAt"));
        String typeHint = firstString(orderObject, "type", "orderType");

        JsonArray items = findFirstArray(data, "items", "lines", "details", "rows");
        Set<Long> itemIds = new HashSet<Long>();
        if (items != null) {
            for (JsonElement el : items) {
                if (el == null || !el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                InventoryIO io = parseOrderLine(obj, order, typeHint);
                detail.lines.add(io);
                order.setLineCount(order.getLineCount() + 1);
                order.setTotalInQty(order.getTotalInQty() + io.getInQty());
                order.setTotalOutQty(order.getTotalOutQty() + io.getOutQty());
                if (io.getItemId() > 0L) itemIds.add(io.getItemId());
                // The order batch is taken from the first line that has one, because later lines
                // run only while it is still empty.
                if (TextUtils.isEmpty(order.getBatchNo())) {
                    order.setBatchNo(io.getBatchNo());
                }
                // Lines with FIFO batch info add one text per line, such as "Bolt -> B1 / S2 x3,
                // B2 x1"; the item code is used when the line has no name.
                List<String> fifoTexts = resolveFifoBatchTexts(obj);
                if (!fifoTexts.isEmpty()) {
                    String itemName = firstNonBlank(io.getItemName(), firstString(obj, "itemCode", "qrCode"));
                    detail.fifoDetails.add(itemName + " -> " + TextUtils.join(", ", fifoTexts));
                }
            }
        }
        JsonObject packing = findFirstObject(data, "packing");
        // findFirstObject and findFirstArray accept null, so an order without a packing section
        // gives packingComplete false and no cases or remaining quantities.
        detail.packingComplete = packing != null && asBoolean(packing, "isComplete");
        JsonArray cases = findFirstArray(packing, "cases");
        if (cases != null) {
            for (JsonElement element : cases) {
                if (element == null || !element.isJsonObject()) continue;
                JsonObject obj = element.getAsJsonObject();
                PackingCaseSummary item = new PackingCaseSummary();
                item.id = asLong(obj, "id");
                item.caseNo = firstString(obj, "caseNo", "boxNo");
                item.status = firstString(obj, "status");
                item.orderNo = firstString(obj, "orderNo");
                item.warehouseName = firstString(obj, "warehouseName", "warehouseCode");
                item.itemCount = (int) asLong(obj, "itemCount");
                item.totalQty = asDouble(obj, "totalQty", "qty");
                item.createdAt = asTimeMillis(obj, "createdAt");
                item.closedAt = asTimeMillis(obj, "closedAt");
                detail.packingCases.add(item);
            }
        }
        JsonArray packingItems = findFirstArray(packing, "items", "lines");
        if (packingItems != null) {
            for (JsonElement element : packingItems) {
                if (element == null || !element.isJsonObject()) continue;
                JsonObject obj = element.getAsJsonObject();
                long itemId = asLong(obj, "itemId");
                if (itemId <= 0L) continue;
                double expected = asDouble(obj, "expectedQty");
                double packed = asDouble(obj, "packedQty");
                // An explicit remainingQty wins. Otherwise remaining is expected minus packed, and
                // negatives are clamped to 0 both times: expected 10 with packed 4 gives 6, and
                // packed 12 gives 0. A repeated itemId overwrites the earlier entry.
                double remaining = obj.has("remainingQty") ? asDouble(obj, "remainingQty") : Math.max(0D, expected - packed);
                detail.packingRemainingByItem.put(itemId, Math.max(0D, remaining));
            }
        }
        order.setItemCount(itemIds.isEmpty() ? order.getLineCount() : itemIds.size());
        // The label is computed only when none is already set, using the hint and the totals
        // summed above.
        if (TextUtils.isEmpty(order.getTypeLabel())) {
            order.setTypeLabel(resolveTypeLabel(typeHint, order.getTotalInQty(), order.getTotalOutQty()));
        }
        return detail;
    }

    /**
     * Adds the first of url, fileUrl or path from each object entry, skipping blanks and exact
     * duplicates. Called for both image sources, so the combined list keeps first-seen order.
     */
    private static void appendOrderImageUrls(List<String> target, JsonArray array) {
        if (target == null || array == null) return;
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject obj = element.getAsJsonObject();
            String url = firstString(obj, "url", "fileUrl", "path");
            if (!TextUtils.isEmpty(url) && !target.contains(url)) {
                target.add(url);
            }
        }
    }

    /**
     * The line's warehouse is copied from the parsed header rather than read per line. Qty falls
     * back to the order type the same way as in parseOrderSummary: qty 5 on an "IN" order becomes
     * inQty 5.
     */
    private static InventoryIO parseOrderLine(JsonObject obj, InventoryOrderSummary order, String orderType) {
        InventoryIO io = new InventoryIO();
        io.setId(asLong(obj, "id"));
        io.setItemId(asLong(obj, "itemId"));
        io.setQrCode(firstString(obj, "qrCode", "barcode", "itemCode", "code"));
        io.setItemName(firstString(obj, "itemName", "name"));
        io.setSpec(firstString(obj, "spec"));
        io.setWarehouse(order == null ? "" : order.getWarehouse());
        io.setShelf(firstString(obj, "shelf", "locationCode", "locationName"));
        io.setUnit(firstString(obj, "unit"));
        io.setPrice(asDouble(obj, "unitPrice", "price"));
        io.setBatchNo(firstString(obj, "batchNo"));
        io.setOperator(firstString(obj, "operatorName"));
        io.setRemark(firstString(obj, "remark"));
        io.setExtJson(firstString(obj, "extJson"));

        double inQty = asDouble(obj, "inQty");
        double outQty = asDouble(obj, "outQty");
        double qty = asDouble(obj, "qty");
        if (!(inQty > 0D || outQty > 0D) && qty > 0D) {
            if ("IN".equalsIgnoreCase(orderType)) inQty = qty;
            else if ("OUT".equalsIgnoreCase(orderType)) outQty = qty;
        }
        io.setInQty(inQty);
        io.setOutQty(outQty);
        return io;
    }

    /**
     * Reads from a nested summary or stats object when present, otherwise from the top level. A
     * null data object yields all zeros because every reader accepts null.
     */
    private static OnlineOrderReport parseOrderReport(JsonObject data) {
        OnlineOrderReport report = new OnlineOrderReport();
        JsonObject summary = findFirstObject(data, "summary", "stats");
        if (summary != null) data = summary;
        report.totalInQty = asDouble(data, "totalInQty", "inQty", "inboundQty");
        report.totalOutQty = asDouble(data, "totalOutQty", "outQty", "outboundQty");
        report.stockQty = asDouble(data, "stockQty", "inventoryQty", "totalQty", "qty", "availableQty");
        report.itemCount = (int) asLong(data, "itemCount", "itemKinds", "itemKindCount", "skuCount");
        report.warningCount = (int) asLong(data, "warningCount", "lowStockCount", "alertCount");
        return report;
    }

    /**
     * Maps a master-data item row. The id comes from "id" only, and timestamps come from the
     * payload. The QR code prefers barcode (itself barcode, then qrCode), then the item code.
     * categoryId is set only when positive, so a missing value leaves the Item's default. Deleted
     * is always reset to 0.
     */
    private static Item parseItem(JsonObject obj) {
        Item item = new Item();
        item.setId(asLong(obj, "id"));
        String itemCode = firstString(obj, "itemCode", "code");
        String barcode = firstString(obj, "barcode", "qrCode");
        item.setItemCode(itemCode);
        item.setBarcode(barcode);
        item.setQrCode(firstNonBlank(barcode, itemCode, firstString(obj, "qrCode")));
        item.setName(firstString(obj, "name", "itemName"));
        item.setSpec(firstString(obj, "spec"));
        item.setUnit(firstString(obj, "unit"));
        item.setMeasureType(firstString(obj, "measureType"));
        item.setWeightUnit(firstString(obj, "weightUnit"));
        item.setWeightPrecision((int) asLong(obj, "weightPrecision"));
        long categoryId = asLong(obj, "categoryId");
        if (categoryId > 0L) item.setCategoryId(categoryId);
        item.setCategoryName(firstString(obj, "categoryName", "category"));
        item.setCoverImageUrl(firstString(obj, "coverImageUrl", "imageUrl", "coverUrl", "url"));
        item.setPrice(asDouble(obj, "price", "unitPrice"));
        item.setQty(resolveQty(obj));
        item.setWarehouse(firstString(obj, "warehouseCode", "warehouseName", "warehouse"));
        item.setShelf(firstString(obj, "locationCode", "locationName", "shelf"));
        item.setRemark(firstString(obj, "remark"));
        item.setExtJson(mergeStockWarehouses(obj));
        item.setCreatedAt(asTimeMillis(obj, "createdAt"));
        item.setUpdatedAt(asTimeMillis(obj, "updatedAt"));
        item.setDeleted(0);
        return item;
    }

    /**
     * Starts from the row's own extJson when it parses as an object, otherwise from an empty
     * object. stockWarehouses and the serial flags are overlaid only when their keys exist. The
     * flags go through asBoolean, so "1" or "true" become true and other values become false.
     */
    private static String mergeStockWarehouses(JsonObject obj) {
        JsonObject ext = parseJsonObject(firstString(obj, "extJson"));
        if (ext == null) ext = new JsonObject();
        if (obj != null && obj.has("stockWarehouses") && obj.get("stockWarehouses").isJsonArray()) {
            ext.add("stockWarehouses", obj.getAsJsonArray("stockWarehouses"));
        }
        if (obj != null && obj.has("serialTrackingEnabled")) {
            ext.addProperty("serialTrackingEnabled", asBoolean(obj, "serialTrackingEnabled"));
        }
        if (obj != null && obj.has("serialAutoGenerateEnabled")) {
            ext.addProperty("serialAutoGenerateEnabled", asBoolean(obj, "serialAutoGenerateEnabled"));
        }
        if (obj != null && obj.has("serialPrefix")) {
            ext.addProperty("serialPrefix", firstString(obj, "serialPrefix"));
        }
        return ext.toString();
    }

    /**
     * Same mapping as parseItem for stock rows, except that the id prefers "itemId" over "id" and
     * updatedAt is the current device time, not a server value.
     */
    private static Item parseStockItem(JsonObject obj) {
        Item item = new Item();
        item.setId(asLong(obj, "itemId", "id"));
        String itemCode = firstString(obj, "itemCode", "code");
        String barcode = firstString(obj, "barcode", "qrCode");
        item.setItemCode(itemCode);
        item.setBarcode(barcode);
        item.setQrCode(firstNonBlank(barcode, itemCode, firstString(obj, "qrCode")));
        item.setName(firstString(obj, "itemName", "name"));
        item.setSpec(firstString(obj, "spec"));
        item.setUnit(firstString(obj, "unit"));
        item.setMeasureType(firstString(obj, "measureType"));
        item.setWeightUnit(firstString(obj, "weightUnit"));
        item.setWeightPrecision((int) asLong(obj, "weightPrecision"));
        long categoryId = asLong(obj, "categoryId");
        if (categoryId > 0L) item.setCategoryId(categoryId);
        item.setCategoryName(firstString(obj, "categoryName", "category"));
        item.setCoverImageUrl(firstString(obj, "coverImageUrl", "imageUrl", "coverUrl", "url"));
        item.setQty(resolveQty(obj));
        item.setPrice(asDouble(obj, "price", "unitPrice"));
        item.setWarehouse(firstString(obj, "warehouseCode", "warehouseName", "warehouse"));
        item.setShelf(firstString(obj, "locationCode", "locationName", "shelf"));
        item.setRemark(firstString(obj, "remark"));
        item.setExtJson(mergeStockWarehouses(obj));
        item.setDeleted(0);
        item.setUpdatedAt(System.currentTimeMillis());
        return item;
    }

    /**
     * Shelf and batch are not in the key, so rows differing only in location or batch merge into
     * one item. A key looks like "12|A001|Bolt|M6|W1".
     */
    private static String stockMergeKey(Item item) {
        if (item == null) return "";
        return item.getId() + "|"
                + empty(item.getItemCode()) + "|"
                + empty(item.getName()) + "|"
                + empty(item.getSpec()) + "|"
                + empty(item.getWarehouse());
    }

    /**
     * An empty shelf takes the incoming one, and a different non-empty incoming shelf switches to
     * the fixed multi-location label. Once that label is set, any later shelf also differs from
     * it, so it stays.
     */
    private static void mergeLocationLabel(Item existed, Item incoming) {
        String first = empty(existed.getShelf());
        String second = empty(incoming.getShelf());
        if (TextUtils.isEmpty(first)) {
            existed.setShelf(second);
        } else if (!TextUtils.isEmpty(second) && !first.equals(second)) {
            existed.setShelf("多库位");
        }
    }

    /**
     * Copies only the fields the stock detail view needs. qty comes from resolveQty, so
     * availableQty wins over qty, and negative qty and lockedQty are clamped to 0.
     */
    private static JsonObject stockDetailObject(JsonObject source) {
        JsonObject obj = new JsonObject();
        obj.addProperty("warehouseId", asLong(source, "warehouseId"));
        obj.addProperty("warehouseCode", firstString(source, "warehouseCode"));
        obj.addProperty("warehouseName", firstString(source, "warehouseName", "warehouse"));
        obj.addProperty("locationId", asLong(source, "locationId"));
        obj.addProperty("locationCode", firstString(source, "locationCode"));
        obj.addProperty("shelf", firstString(source, "shelf", "locationName"));
        obj.addProperty("batchId", asLong(source, "batchId"));
        obj.addProperty("batchNo", firstString(source, "batchNo"));
        obj.addProperty("qty", Math.max(0D, resolveQty(source)));
        obj.addProperty("lockedQty", Math.max(0D, asDouble(source, "lockedQty")));
        return obj;
    }

    /**
     * Sorts a copy of the details: rows without a batch first, then by batch, warehouse code,
     * location code and location id. Rows with no positive qty are left out of the stored list and
     * the counts, but sourceRowCount still counts them. More than one distinct location sets the
     * multi-location label, none sets the no-location label, and exactly one keeps the shelf from
     * merging.
     */
    private static void applyStockDetails(Item item, List<JsonObject> details) {
        if (item == null || details == null) return;
        List<JsonObject> sorted = new ArrayList<JsonObject>(details);
        sorted.sort(Comparator
                .comparing((JsonObject obj) -> !TextUtils.isEmpty(firstString(obj, "batchNo")) ? 1 : 0)
                .thenComparing(obj -> firstString(obj, "batchNo"))
                .thenComparing(obj -> firstString(obj, "warehouseCode"))
                .thenComparing(obj -> firstString(obj, "locationCode"))
                .thenComparingLong(obj -> asLong(obj, "locationId")));

        JsonArray ordered = new JsonArray();
        Set<String> locations = new HashSet<String>();
        Set<String> batches = new HashSet<String>();
        List<String> visible = new ArrayList<String>();
        for (JsonObject detail : sorted) {
            if (asDouble(detail, "qty") <= 0D) continue;
            ordered.add(detail);
            String location = firstNonBlank(firstString(detail, "shelf"), firstString(detail, "locationCode"));
            String batch = firstString(detail, "batchNo");
            if (!TextUtils.isEmpty(location)) locations.add(location);
            if (!TextUtils.isEmpty(batch)) batches.add(batch);
            visible.add(stockDetailLabel(detail));
        }
        // Locations are the shelf or else the location code of each kept row, compared exactly, so
        // "S1" and "s1" count as two.
        if (locations.size() > 1) {
            item.setShelf("多库位");
        } else if (locations.isEmpty()) {
            item.setShelf("无库位");
        }

        JsonObject ext = parseJsonObject(item.getExtJson());
        if (ext == null) ext = new JsonObject();
        ext.add("stockDetails", ordered);
        ext.addProperty("fifo", true);
        ext.addProperty("detailCount", ordered.size());
        ext.addProperty("batchCount", batches.size());
        ext.addProperty("sourceRowCount", details.size());
        item.setExtJson(ext.toString());

        // The remark is replaced only when at least one row was kept. It shows the first three
        // labels and then the total count: five rows give three labels and a suffix with 5.
        if (!visible.isEmpty()) {
            StringBuilder remark = new StringBuilder("明细：");
            int shown = Math.min(3, visible.size());
            for (int i = 0; i < shown; i++) {
                if (i > 0) remark.append("；");
                remark.append(visible.get(i));
            }
            if (visible.size() > shown) {
                remark.append("；等").append(visible.size()).append("项");
            }
            item.setRemark(remark.toString());
        }
    }

    /**
     * Formats one detail as warehouse/location/batch with its qty. Missing parts get fixed
     * placeholder words, and qty goes through trim, so 2.5000 prints as 2.5.
     */
    private static String stockDetailLabel(JsonObject detail) {
        String warehouse = firstNonBlank(firstString(detail, "warehouseName"), firstString(detail, "warehouseCode"), "无仓库");
        String location = firstNonBlank(firstString(detail, "shelf"), firstString(detail, "locationCode"), "无库位");
        String batch = firstNonBlank(firstString(detail, "batchNo"), "无批次");
        return warehouse + "/" + location + "/" + batch + " 库存" + trim(asDouble(detail, "qty"));
    }

    /**
     * Reads partners from a GET reply whose data may be a bare array or an object with a nested
     * list. Any failure, including a non-zero envelope code, is logged with the URL and turned
     * into an empty list instead of an exception.
     */
    private static List<TradingPartner> requestTradingPartners(Context context, String url) throws Exception {
        try {
            String raw = WmsApi.get(context).getRaw(url);
            JsonArray array = extractDataArray(raw);
            if (array == null) {
                JsonObject data = extractDataObject(raw);
                array = extractArrayFromDataObject(data);
            }
            return parseTradingPartners(array);
        } catch (Exception ex) {
            LogUtils.w(TAG, "requestTradingPartners failed: " + url + ", " + ex.getMessage());
            return new ArrayList<TradingPartner>();
        }
    }

    /**
     * Finds fifoBatches on the line, or inside its extJson string when the line has none. Plain
     * values are used as they are. Objects become "batch / shelf xqty" with missing parts left
     * out: batch B1, shelf S2 and qty 3 give "B1 / S2 x3", and only qty 3 gives "3". Objects with
     * nothing to show add no text.
     */
    private static List<String> resolveFifoBatchTexts(JsonObject item) {
        List<String> result = new ArrayList<String>();
        JsonArray array = null;
        if (item != null) {
            if (item.has("fifoBatches") && item.get("fifoBatches").isJsonArray()) {
                array = item.getAsJsonArray("fifoBatches");
            }
            if (array == null && item.has("extJson") && !item.get("extJson").isJsonNull()) {
                JsonObject ext = parseJsonObject(item.get("extJson").getAsString());
                array = findFirstArray(ext, "fifoBatches");
            }
        }
        if (array == null) return result;
        for (JsonElement element : array) {
            if (element == null || element.isJsonNull()) continue;
            if (element.isJsonPrimitive()) {
                result.add(element.getAsString());
                continue;
            }
            if (!element.isJsonObject()) continue;
            JsonObject obj = element.getAsJsonObject();
            String batch = firstString(obj, "batchNo", "code", "name");
            double qty = asDouble(obj, "qty", "outQty", "deductQty");
            String shelf = firstString(obj, "shelf", "locationCode");
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(batch)) builder.append(batch);
            if (!TextUtils.isEmpty(shelf)) {
                if (builder.length() > 0) builder.append(" / ");
                builder.append(shelf);
            }
            if (qty > 0D) {
                if (builder.length() > 0) builder.append(" x");
                builder.append(trim(qty));
            }
            if (builder.length() > 0) result.add(builder.toString());
        }
        return result;
    }

    /**
     * Returned by submitBatchIo; parseSubmitIoResult throws before returning one that has neither
     * a positive orderId nor an orderNo.
     */
    public static class SubmitIoResult {
        public long orderId;
        public String orderNo = "";
        public final List<GeneratedSerialLabel> generatedSerialLabels = new ArrayList<GeneratedSerialLabel>();
    }

    /**
     * One serial-number record as returned by the label list and by the submit reply. String
     * fields start empty rather than null.
     */
    public static class GeneratedSerialLabel {
        public long serialRecordId;
        public long itemId;
        public long warehouseId;
        public long locationId;
        public String itemCode = "";
        public String itemName = "";
        public String spec = "";
        public String unit = "";
        public String serialNo = "";
        public String status = "";
        public String generationMode = "manual";
        public String warehouseCode = "";
        public String warehouseName = "";
        public String locationCode = "";
        public String sourceOrderNo = "";
    }

    /**
     * Unwraps the server envelope. An empty raw string returns null without error. The root must
     * be a JSON object whose code is present, not null and 0; otherwise it throws with the
     * envelope's msg or a fixed fallback text. A data value that is not an object, such as an
     * array, also returns null.
     */
    private static JsonObject extractDataObject(String raw) {
        if (TextUtils.isEmpty(raw)) return null;
        JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
        if (!root.has("code") || root.get("code").isJsonNull() || root.get("code").getAsInt() != 0) {
            String message = root.has("msg") && !root.get("msg").isJsonNull() ? root.get("msg").getAsString() : "接口调用失败";
            throw new IllegalStateException(message);
        }
        JsonElement data = root.get("data");
        return data == null || !data.isJsonObject() ? null : data.getAsJsonObject();
    }

    /**
     * Same envelope check as extractDataObject. An array data value is returned directly. An
     * object data value is searched for a nested list through extractArrayFromDataObject. Null or
     * other shapes give null.
     */
    private static JsonArray extractDataArray(String raw) {
        if (TextUtils.isEmpty(raw)) return null;
        JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
        if (!root.has("code") || root.get("code").isJsonNull() || root.get("code").getAsInt() != 0) {
            String message = root.has("msg") && !root.get("msg").isJsonNull() ? root.get("msg").getAsString() : "接口调用失败";
            throw new IllegalStateException(message);
        }
        JsonElement data = root.get("data");
        if (data == null || data.isJsonNull()) return null;
        if (data.isJsonArray()) return data.getAsJsonArray();
        if (data.isJsonObject()) {
            JsonArray nested = extractArrayFromDataObject(data.getAsJsonObject());
            if (nested != null) return nested;
        }
        return null;
    }

    /**
     * Tries the common list keys on data, then the same keys on a nested page or result object.
     * For {"total":3,"page":{"rows":[...]}} this returns rows. A numeric "page" is skipped because
     * findFirstObject needs an object.
     */
    private static JsonArray extractArrayFromDataObject(JsonObject data) {
        JsonArray array = findFirstArray(data, "list", "rows", "items", "data", "partners", "options", "records");
        if (array != null) return array;
        JsonObject nested = findFirstObject(data, "page", "result");
        return findFirstArray(nested, "list", "rows", "items", "data");
    }

    /**
     * Returns the value of the first listed key that holds an array; a key holding some other type
     * is passed over and the search goes on.
     */
    private static JsonArray findFirstArray(JsonObject obj, String... keys) {
        if (obj == null || keys == null) return null;
        for (String key : keys) {
            if (obj.has(key) && obj.get(key).isJsonArray()) {
                return obj.getAsJsonArray(key);
            }
        }
        return null;
    }

    /**
     * Object counterpart of findFirstArray, with the same null-safety and key order.
     */
    private static JsonObject findFirstObject(JsonObject obj, String... keys) {
        if (obj == null || keys == null) return null;
        for (String key : keys) {
            if (obj.has(key) && obj.get(key).isJsonObject()) {
                return obj.getAsJsonObject(key);
            }
        }
        return null;
    }

    /**
     * Parse errors and non-object JSON both give null, so callers can fall back to a new empty
     * object.
     */
    private static JsonObject parseJsonObject(String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            JsonElement element = JsonParser.parseString(json);
            return element == null || !element.isJsonObject() ? null : element.getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Trims, then form-encodes as UTF-8, so spaces become '+' and null becomes an empty parameter.
     * If encoding throws, the trimmed text is returned unencoded.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(empty(value), "UTF-8");
        } catch (Exception ignored) {
            return empty(value);
        }
    }

    /**
     * Unlike nz, this also trims, so "  A  " becomes "A".
     */
    private static String empty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the trimmed string of the first listed key that is present, not JSON null and not
     * empty. A value of only spaces passes the isEmpty check and ends the search as "", so later
     * keys are not tried. Numbers come back as their text, for example 12 as "12".
     */
    private static String firstString(JsonObject obj, String... keys) {
        if (obj == null || keys == null) return "";
        for (String key : keys) {
            if (obj.has(key) && !obj.get(key).isJsonNull()) {
                String value = obj.get(key).getAsString();
                if (!TextUtils.isEmpty(value)) return value.trim();
            }
        }
        return "";
    }

    /**
     * Returns the first value that TextUtils.isEmpty does not reject; values are not trimmed, so "
     * " is returned as is.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    /**
     * Reads the first present, non-null key as a long, accepting JSON numbers and numeric strings
     * like "42". A value that cannot be read as an integer, such as "abc", moves on to the next
     * key instead of stopping. 0 is returned when no key gives a number.
     */
    private static long asLong(JsonObject obj, String... keys) {
        if (obj == null || keys == null) return 0L;
        for (String key : keys) {
            if (!obj.has(key) || obj.get(key).isJsonNull()) continue;
            try {
                return obj.get(key).getAsLong();
            } catch (Exception ignored) {
                String value = obj.get(key).getAsString();
                if (!TextUtils.isEmpty(value) && value.matches("^-?\\d+$")) {
                    try {
                        return Long.parseLong(value);
                    } catch (Exception ignored2) {
                    }
                }
            }
        }
        return 0L;
    }

    /**
     * Same key walk as asLong for doubles: "3.5" and 3.5 both give 3.5, and an unreadable value
     * moves on to the next key. Defaults to 0.
     */
    private static double asDouble(JsonObject obj, String... keys) {
        if (obj == null || keys == null) return 0D;
        for (String key : keys) {
            if (!obj.has(key) || obj.get(key).isJsonNull()) continue;
            try {
                return obj.get(key).getAsDouble();
            } catch (Exception ignored) {
                String value = obj.get(key).getAsString();
                if (!TextUtils.isEmpty(value)) {
                    try {
                        return Double.parseDouble(value);
                    } catch (Exception ignored2) {
                    }
                }
            }
        }
        return 0D;
    }

    /**
     * Accepts JSON booleans, and strings or numbers whose text is "1", "0", "true" or "false" in
     * any case. Other values, such as 2 or "yes", and objects, which throw inside the try, move on
     * to the next key. False is returned when nothing matches.
     */
    private static boolean asBoolean(JsonObject obj, String... keys) {
        if (obj == null || keys == null) return false;
        for (String key : keys) {
            if (!obj.has(key) || obj.get(key).isJsonNull()) continue;
            try {
                JsonElement element = obj.get(key);
                if (element.getAsJsonPrimitive().isBoolean()) {
                    return element.getAsBoolean();
                }
                String value = element.getAsString();
                if ("1".equals(value) || "true".equalsIgnoreCase(value)) return true;
                if ("0".equals(value) || "false".equalsIgnoreCase(value)) return false;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Positive numbers below 10^12 are taken as seconds and multiplied by 1000, so 1,500,000
     * becomes 1,500,000,000 ms. Larger numbers are kept as milliseconds. A numeric 0 or negative
     * value is returned as is and ends the search. Strings go through parseTimeString, and a
     * non-positive result tries the next key.
     */
    private static long asTimeMillis(JsonObject obj, String... keys) {
        if (obj == null || keys == null) return 0L;
        for (String key : keys) {
            if (!obj.has(key) || obj.get(key).isJsonNull()) continue;
            JsonElement element = obj.get(key);
            try {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                    long value = element.getAsLong();
                    if (value > 0 && value < 1000000000000L) {
                        return value * 1000L;
                    }
                    return value;
                }
            } catch (Exception ignored) {
            }
            try {
                long parsed = parseTimeString(element.getAsString());
                if (parsed > 0L) return parsed;
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    /**
     * A 10 to 13 digit string is an epoch value, multiplied by 1000 when below 10^12, so
     * "1500000000" gives 1500000000000. Otherwise each DATE_PATTERNS entry is tried in the
     * device's default locale and time zone, and 0 means nothing matched.
     */
    private static long parseTimeString(String value) {
        if (TextUtils.isEmpty(value)) return 0L;
        String trimmed = value.trim();
        if (trimmed.matches("^\\d{10,13}$")) {
            long num = Long.parseLong(trimmed);
            return num < 1000000000000L ? num * 1000L : num;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
                Date date = format.parse(trimmed);
                if (date != null) return date.getTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    /**
     * Sends only the calendar day, in the device's default time zone, so the server sees whole
     * days.
     */
    private static String formatApiDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    /**
     * Takes the first quantity key present, in the listed order, so {"qty":10,"availableQty":7}
     * gives 7. Missing keys give 0.
     */
    private static double resolveQty(JsonObject obj) {
        return asDouble(obj, "availableQty", "usableQty", "canUseQty", "qty", "stockQty", "inventoryQty", "onHandQty",
                "totalQty", "balanceQty", "freeQty");
    }

    /**
     * An explicit IN or OUT hint wins, ignoring case. Otherwise the side with a positive total and
     * no opposite total decides. In 5 and out 0 gives the inbound label; both positive, or both
     * zero, give the combined label.
     */
    private static String resolveTypeLabel(String typeHint, double totalInQty, double totalOutQty) {
        if ("IN".equalsIgnoreCase(typeHint) || (totalInQty > 0D && totalOutQty <= 0D)) return "入库单";
        if ("OUT".equalsIgnoreCase(typeHint) || (totalOutQty > 0D && totalInQty <= 0D)) return "出库单";
        return "出入库单";
    }

    /**
     * Rounds to three decimals half-up and drops trailing zeros: 1.23456 gives "1.235", 2.50 gives
     * "2.5", and 100.0 gives "100" because toPlainString avoids "1E+2".
     */
    private static String trim(double value) {
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Null becomes "", with no trimming, so equalsIgnoreCase compares the stored text exactly.
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }

    /**
     * Filled by parseOrderDetail and then by appendOrderImageUrls. packingRemainingByItem keeps
     * the order in which items appear, and a repeated item id keeps its last value.
     */
    public static class OnlineOrderDetail {
        public boolean packingComplete;
        public InventoryOrderSummary summary = new InventoryOrderSummary();
        public final List<InventoryIO> lines = new ArrayList<InventoryIO>();
        public final List<String> fifoDetails = new ArrayList<String>();
        public final List<String> imageUrls = new ArrayList<String>();
        public final Map<Long, Double> packingRemainingByItem = new LinkedHashMap<Long, Double>();
        public final List<PackingCaseSummary> packingCases = new ArrayList<PackingCaseSummary>();
    }

    /**
     * Shared by the packing list and the packing section of an order detail; the latter does not
     * set orderId, so it stays 0 there.
     */
    public static class PackingCaseSummary {
        public long id;
        public long orderId;
        public String caseNo = "";
        public String status = "";
        public String orderNo = "";
        public String warehouseName = "";
        public int itemCount;
        public double totalQty;
        public long createdAt;
        public long closedAt;
    }

    /**
     * Only lines with a positive itemId and a positive qty are added by fetchPackingCaseDetail.
     */
    public static class PackingCaseDetail {
        public long id;
        public long orderId;
        public String caseNo = "";
        public String status = "";
        public String orderNo = "";
        public String warehouseName = "";
        public final List<PackingCaseLine> items = new ArrayList<PackingCaseLine>();
    }

    public static class PackingCaseLine {
        public long orderItemId;
        public long itemId;
        public double qty;
    }

    /**
     * item is set only when exists is true; otherwise it stays null.
     */
    public static class SerialNumberResolution {
        public boolean exists;
        public boolean eligible;
        public String status = "";
        public String serialNo = "";
        public String warehouseCode = "";
        public String locationCode = "";
        public Item item;
    }

    /**
     * All counters are 0 when the reply had no data object.
     */
    public static class SerialNumberDetailPage {
        public long total;
        public int page;
        public int pageSize;
        public final List<SerialNumberDetail> items = new ArrayList<SerialNumberDetail>();
    }

    public static class SerialNumberDetail {
        public long serialRecordId;
        public long itemId;
        public long warehouseId;
        public long locationId;
        public long orderId;
        public long updatedAt;
        public String itemCode = "";
        public String itemName = "";
        public String spec = "";
        public String unit = "";
        public String serialNo = "";
        public String status = "";
        public String warehouseCode = "";
        public String warehouseName = "";
        public String locationCode = "";
        public String locationName = "";
        public String orderNo = "";
        public String sourceOrderNo = "";

        /**
         * Builds a minimal Item for a serial detail. The item code also serves as the QR code, the
         * warehouse and shelf prefer names over codes, and extJson is fixed to mark serial
         * tracking as enabled, so any other ext data is not carried over.
         */
        public Item toItem() {
            Item item = new Item();
            item.setId(itemId);
            item.setItemCode(itemCode);
            item.setQrCode(itemCode);
            item.setName(itemName);
            item.setSpec(spec);
            item.setUnit(unit);
            item.setWarehouse(firstNonBlank(warehouseName, warehouseCode));
            item.setShelf(firstNonBlank(locationName, locationCode));
            item.setExtJson("{\"serialTrackingEnabled\":true}");
            return item;
        }
    }

    /**
     * Totals read from the report summary; counts are cast from long to int.
     */
    public static class OnlineOrderReport {
        public double totalInQty;
        public double totalOutQty;
        public double stockQty;
        public int itemCount;
        public int warningCount;
    }

    /**
     * warningCount starts at -1 and is replaced only when the server sends the key, so -1 means
     * not reported.
     */
    public static class UserDashboardStats {
        public double totalInQty;
        public double totalOutQty;
        public long orderCount;
        public int warningCount = -1;
    }
}
