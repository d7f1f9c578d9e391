// Stand-in for the WMS server, for local runs and tests: the in-memory store and the rules behind
// WmsStubServer's /api endpoints. Everything answered comes from what was posted here (master data,
// orders, stock, checks, moves, workflow tasks, waves, packing, images, serial numbers); nothing is
// kept on disk. Request and reply fields are the ones the app's client code writes and reads
// (sync/net/WmsOnlineService, WmsMasterDataService, the ui screens that call WmsApi).
package wmsstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WmsData {

    /** An answer other than success: HTTP status (also sent as the envelope code) and message. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One part of a multipart/form-data request. */
    static final class Part {
        final String fileName;
        final byte[] bytes;

        Part(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }

        String text() {
            return new String(bytes, StandardCharsets.UTF_8).trim();
        }
    }

    /** Every permission code the app checks; an admin without an explicit list gets all of them. */
    static final String[] ALL_PERMISSIONS = {"dashboard.view", "stock.view", "stock.move", "master.view",
            "master.manage", "template.manage", "inbound.view", "inbound.start", "inbound.receive", "inbound.qc",
            "inbound.putaway", "inbound.confirm", "outbound.view", "outbound.start", "outbound.reserve",
            "outbound.pick", "outbound.review", "outbound.ship", "outbound.confirm", "outbound.wave",
            "packing.view", "packing.manage", "stockcheck.view", "stockcheck.manage"};
    private static final Pattern CHECK_PATH = Pattern.compile("/pda/stock-check/(\\d+)(/save)?");
    private static final Pattern FLOW_PATH = Pattern.compile("/pda/(inbound|outbound)-workflow/(.+)");
    private static final double EPS = 1e-9;
    /**
     * Location texts the app shows for "no location"; sent as a location they mean none. "全部" (all
     * locations) is the stock check's shelf when no shelf is picked, sent as its locationCode.
     */
    private static final List<String> PLACEHOLDERS = Arrays.asList("无库位", "无货位", "未设置", "多库位", "-", "全部");

    final long enterpriseId = 1L;
    volatile String enterpriseName = "演示企业";
    /** bound / unbound / blocked: this server's answer for every device. */
    volatile String bindingStatus = "bound";
    /** The enterprise's business mode reported with the device profile: "warehouse" (default) or "asset". */
    volatile String businessMode = "warehouse";
    /** The fixed-asset endpoints (/pda/assets/...). */
    private final WmsAssets assets = new WmsAssets();
    /** The receipt template the enterprise set (WmsStubServer.setReceiptTemplate); null = title from the enterprise name. */
    volatile JsonObject receiptTemplate;

    private final Map<String, Map<Long, JsonObject>> tables = new HashMap<>();
    private final Map<String, Long> sequences = new HashMap<>();
    /** Stock rows keyed by item|warehouse|location|batch; insertion order is the FIFO order. */
    private final Map<String, JsonObject> stock = new LinkedHashMap<>();
    private final Map<String, Long> batches = new HashMap<>();
    private final Map<Long, byte[]> files = new HashMap<>();
    private final Map<String, JsonObject> idempotent = new HashMap<>();
    /** Workflow steps per direction and warehouse code ("IN|WH01"); none means booked at once. */
    private final Map<String, List<String>> steps = new HashMap<>();
    private List<String> inboundTypes = new ArrayList<>(Arrays.asList("采购入库", "退货入库", "盘盈入库", "其他入库"));
    private List<String> outboundTypes = new ArrayList<>(Arrays.asList("销售出库", "退供应商出库", "领用出库", "其他出库"));
    private byte[] apk;
    private int apkVersionCode;
    private String apkVersionName = "";

    // ---------------------------------------------------------------- set-up (server and tests)

    synchronized JsonObject addUser(String username, String password, String role, String... permissions) {
        JsonObject user = findUser(username);
        if (user == null) user = insert("user", new JsonObject());
        put(user, "username", username);
        put(user, "password", password);
        put(user, "displayName", username);
        put(user, "role", role == null || role.isEmpty() ? "admin" : role);
        put(user, "permissions", Arrays.asList(permissions == null ? new String[0] : permissions));
        return user;
    }

    synchronized JsonObject findUser(String username) {
        for (JsonObject u : t("user").values()) if (u.get("username").getAsString().equalsIgnoreCase(username)) return u;
        return null;
    }

    synchronized JsonObject user(long id) {
        return t("user").get(id);
    }

    synchronized void setWorkflow(String warehouseCode, boolean inbound, String... taskTypes) {
        List<String> list = new ArrayList<>();
        for (String type : taskTypes) list.add(type.trim().toUpperCase(Locale.ROOT));
        steps.put((inbound ? "IN|" : "OUT|") + warehouseCode.trim().toUpperCase(Locale.ROOT), list);
    }

    synchronized void publishUpdate(int versionCode, String versionName, byte[] bytes) {
        apkVersionCode = versionCode;
        apkVersionName = versionName == null ? "" : versionName;
        apk = bytes.clone();
    }

    synchronized byte[] apkBytes() {
        return apk;
    }

    synchronized byte[] file(long id) {
        return files.get(id);
    }

    // ---------------------------------------------------------------- endpoints without a session

    synchronized JsonObject session(JsonObject user) {
        String name = s(user, "username");
        return obj("enterpriseId", enterpriseId, "enterpriseName", enterpriseName, "userId", l(user, "id"),
                "username", name, "userName", name, "displayName", s(user, "displayName"), "role", s(user, "role"),
                "permissions", permissions(user));
    }

    synchronized JsonObject deviceProfile(String sn) {
        boolean bound = "bound".equals(bindingStatus);
        return obj("deviceSn", sn, "bindingStatus", bindingStatus, "enterpriseId", bound ? enterpriseId : 0L,
                "enterpriseName", bound ? enterpriseName : "", "businessMode", businessMode,
                "warehouseEnabled", true, "assetEnabled", "asset".equals(businessMode));
    }

    /** hasUpdate goes on the envelope's root, the version fields under data (AppUpdateClient reads both). */
    synchronized JsonObject checkUpdate(JsonObject q, String base) {
        boolean has = apk != null && apkVersionCode > l(q, "versionCode");
        JsonObject data = apk == null ? null : obj("packageName", s(q, "packageName"), "versionName", apkVersionName,
                "versionCode", apkVersionCode, "fileSize", apk.length, "fileSha256", sha256(apk),
                "downloadUrl", base + "/files/app/update-" + apkVersionCode + ".apk", "isMandatory", false,
                "channel", s(q, "channel"), "changeLog", "");
        return obj("code", 0, "msg", "ok", "hasUpdate", has, "data", data);
    }

    // ---------------------------------------------------------------- endpoints behind a session

    /** /pda/assets/ + path; write = not a GET. */
    synchronized JsonElement assets(String path, JsonObject b, JsonObject user, boolean write) {
        return assets.handle(path, b, user, t("user").values(), write);
    }

    synchronized JsonElement handle(String path, JsonObject b, Map<String, Part> parts, JsonObject user, String base) {
        switch (path) {
            case "/pda/auth/session": return session(user);
            case "/pda/bootstrap":
                return obj("warehouses", rows("warehouse", w -> true, this::warehouseRow),
                        "locations", rows("location", x -> true, this::locationRow),
                        "items", rows("item", x -> true, this::itemRow),
                        "partners", rows("partner", x -> true, this::partnerRow), "permissions", permissions(user));
            case "/pda/dashboard/stats": return dashboard(user);
            case "/admin/enterprise-settings/business-types": return businessTypes();
            case "/admin/enterprise-settings/business-types/save": return saveBusinessTypes(b);
            case "/mobile/receipt-templates/active":
                return receiptTemplate != null ? receiptTemplate.deepCopy()
                        : obj("title", enterpriseName, "headerText", "", "footerText", "");
            // master data
            case "/pda/basic/items": return page(filterItems(s(b, "keyword"), s(b, "warehouse")), b);
            case "/pda/basic/items/save": return itemRow(saveItem(b));
            case "/pda/basic/items/delete": return delete("item", b);
            case "/pda/basic/categories": return toArray(rows("category", x -> true, this::categoryRow));
            case "/pda/basic/categories/save": return categoryRow(saveCategory(b));
            case "/pda/basic/warehouses":
                return page(rows("warehouse", w -> has(s(b, "keyword"), w, "code", "name"), this::warehouseRow), b);
            case "/pda/basic/warehouses/save": return warehouseRow(saveWarehouse(b));
            case "/pda/basic/warehouses/delete": return delete("warehouse", b);
            case "/pda/basic/locations": return page(filterLocations(b), b);
            case "/pda/basic/locations/save": return locationRow(saveLocation(b));
            case "/pda/basic/locations/delete": return delete("location", b);
            case "/pda/basic/partners": return toArray(filterPartners(b));
            case "/pda/basic/partners/list": return page(filterPartners(b), b);
            case "/pda/basic/partners/save": return partnerRow(savePartner(b));
            case "/pda/basic/partners/delete": return delete("partner", b);
            case "/pda/custom-fields":
                return page(rows("field", f -> l(b, "target") <= 0 || l(f, "target") == l(b, "target"), f -> f), b)
                        .getAsJsonArray("items");
            case "/pda/custom-fields/save": return saveField(b);
            case "/pda/custom-fields/delete": return delete("field", b);
            // images
            case "/pda/images/upload": return imageRow(saveImage(parts, text(parts, "bizType"),
                    parseLong(text(parts, "bizId")), base));
            case "/pda/images/list": return toArray(rows("image", i -> s(i, "bizType").equals(s(b, "bizType"))
                    && l(i, "bizId") == l(b, "bizId"), this::imageRow));
            case "/pda/images/delete": return delete("image", b);
            // stock, orders, serial numbers
            case "/pda/stock/query": return queryStock(b);
            case "/pda/stock/movements": return page(filterMovements(b), b);
            case "/pda/wms/inout": return submitIo(b, user);
            case "/pda/io-order/list": return page(filterOrders(b), b);
            case "/pda/io-order/detail": return orderDetail(order(l(b, "id"), null));
            case "/pda/io-order/confirm": return confirm(order(l(b, "id"), null), user);
            case "/pda/serial-number/resolve": return resolveSerial(b);
            case "/pda/serial-number/details": return serialDetails(b);
            case "/pda/serial-number/label-list": return serialLabels(b);
            case "/pda/serial-number/label-print-log": return logLabelPrints(b, user);
            case "/pda/stock-move/execute": return moveStock(b, user);
            case "/pda/stock-check/orders": return page(filterChecks(b), b);
            case "/pda/stock-check/upload": return uploadCheck(b, user);
            case "/pda/packing/list": return page(filterCases(b), b);
            case "/pda/packing/detail": return caseDetail(need("case", l(b, "id"), "装箱记录"));
            case "/pda/packing/save": return saveCase(b, user);
            default:
                break;
        }
        Matcher m = CHECK_PATH.matcher(path);
        if (m.matches()) {
            JsonObject check = need("check", Long.parseLong(m.group(1)), "盘点单");
            return m.group(2) == null ? checkDetail(check) : saveCheck(check, b, user);
        }
        m = FLOW_PATH.matcher(path);
        if (m.matches()) return workflow("inbound".equals(m.group(1)), m.group(2), b, parts, user, base);
        throw new ApiError(404, "接口不存在：" + path);
    }

    // ---------------------------------------------------------------- users, dashboard, settings

    private JsonArray permissions(JsonObject user) {
        JsonArray granted = a(user, "permissions");
        if (granted.size() == 0 && "admin".equalsIgnoreCase(s(user, "role"))) return toArray(Arrays.asList(ALL_PERMISSIONS));
        return granted.deepCopy();
    }

    /** Today's orders of the signed-in user; warningCount = items with nothing on hand. */
    private JsonObject dashboard(JsonObject user) {
        double in = 0, out = 0;
        long count = 0;
        String today = now().substring(0, 10);
        for (JsonObject o : t("order").values()) {
            if (l(o, "createdByUserId") != l(user, "id") || !s(o, "createdAt").startsWith(today)) continue;
            count++;
            if (isIn(o)) in += orderQty(o);
            else out += orderQty(o);
        }
        int warnings = 0;
        for (JsonObject it : t("item").values()) if (onHand(l(it, "id"), 0, -1) <= EPS) warnings++;
        return obj("totalInQty", in, "totalOutQty", out, "orderCount", count, "warningCount", warnings);
    }

    private JsonObject businessTypes() {
        return obj("inboundTypes", inboundTypes, "outboundTypes", outboundTypes);
    }

    private JsonObject saveBusinessTypes(JsonObject b) {
        List<String> in = strings(a(b, "inboundTypes"));
        List<String> out = strings(a(b, "outboundTypes"));
        if (in.isEmpty() || out.isEmpty()) throw bad("类型不能为空");
        if (in.size() > 30 || out.size() > 30) throw bad("每类最多30项");
        inboundTypes = in;
        outboundTypes = out;
        return businessTypes();
    }

    // ---------------------------------------------------------------- master data
    // Saves match by id, then by code. An id this server does not know (the app may send its own
    // local row id) counts as no id.

    private List<JsonObject> filterItems(String keyword, String warehouse) {
        JsonObject wh = warehouse.isEmpty() ? null : warehouseBy(warehouse);
        return rows("item", it -> has(keyword, it, "itemCode", "barcode", "qrCode", "name", "spec")
                && (warehouse.isEmpty() || s(it, "warehouseCode").isEmpty()
                || s(it, "warehouseCode").equalsIgnoreCase(warehouse)
                || wh != null && onHand(l(it, "id"), l(wh, "id"), -1) > EPS), this::itemRow);
    }

    private JsonObject saveItem(JsonObject b) {
        String code = s(b, "itemCode", "code");
        if (code.isEmpty()) throw bad("物料编码不能为空");
        if (s(b, "name").isEmpty()) throw bad("物料名称不能为空");
        JsonObject rec = t("item").get(l(b, "id"));
        JsonObject same = first("item", it -> s(it, "itemCode").equalsIgnoreCase(code));
        if (rec != null && same != null && same != rec) throw conflict("物料编码已存在：" + code);
        if (rec == null) rec = same != null ? same : insert("item", new JsonObject());
        long category = l(b, "categoryId");
        if (category > 0) need("category", category, "分类");
        put(rec, "itemCode", code);
        copy(b, rec, "barcode", "qrCode", "name", "spec", "unit", "measureType", "weightUnit", "warehouseCode",
                "locationCode", "remark", "extJson");
        if (s(rec, "measureType").isEmpty()) put(rec, "measureType", "quantity");
        put(rec, "weightPrecision", l(b, "weightPrecision"));
        put(rec, "price", d(b, "price"));
        rec.add("categoryId", category > 0 ? new JsonPrimitive(category) : JsonNull.INSTANCE);
        return touch(rec);
    }

    private JsonObject saveCategory(JsonObject b) {
        String name = s(b, "name");
        if (name.isEmpty()) throw bad("分类名称不能为空");
        JsonObject rec = l(b, "id") > 0 ? need("category", l(b, "id"), "分类") : null;
        JsonObject same = first("category", c -> s(c, "name").equalsIgnoreCase(name));
        if (same != null && same != rec) throw conflict("分类名称已存在：" + name);
        if (rec == null) rec = insert("category", new JsonObject());
        put(rec, "code", s(b, "code").isEmpty() ? "C" + pad(l(rec, "id")) : s(b, "code"));
        put(rec, "name", name);
        put(rec, "status", b(b, "status", true));
        return touch(rec);
    }

    private JsonObject saveWarehouse(JsonObject b) {
        if (s(b, "name").isEmpty()) throw bad("仓库名称不能为空");
        String code = s(b, "code");
        JsonObject rec = t("warehouse").get(l(b, "id"));
        JsonObject same = code.isEmpty() ? null : first("warehouse", w -> s(w, "code").equalsIgnoreCase(code));
        if (rec != null && same != null && same != rec) throw conflict("仓库编码已存在：" + code);
        if (rec == null) rec = same != null ? same : insert("warehouse", new JsonObject());
        put(rec, "code", code.isEmpty() ? "WH" + pad(l(rec, "id")) : code);
        copy(b, rec, "name", "address", "remark");
        return touch(rec);
    }

    private List<JsonObject> filterLocations(JsonObject b) {
        JsonObject wh = s(b, "warehouse").isEmpty() ? null : warehouseBy(s(b, "warehouse"));
        if (!s(b, "warehouse").isEmpty() && wh == null) return new ArrayList<>();
        return rows("location", x -> (l(b, "warehouseId") <= 0 || l(x, "warehouseId") == l(b, "warehouseId"))
                && (wh == null || l(x, "warehouseId") == l(wh, "id"))
                && has(s(b, "keyword"), x, "code", "shelf", "remark"), this::locationRow);
    }

    private JsonObject saveLocation(JsonObject b) {
        JsonObject wh = warehouseBy(s(b, "warehouseCode"));
        if (wh == null) throw bad("仓库不存在：" + s(b, "warehouseCode"));
        String code = s(b, "code", "qrCode", "shelf");
        if (code.isEmpty()) throw bad("库位编码不能为空");
        JsonObject rec = t("location").get(l(b, "id"));
        JsonObject same = first("location", x -> l(x, "warehouseId") == l(wh, "id") && s(x, "code").equalsIgnoreCase(code));
        if (rec != null && same != null && same != rec) throw conflict("库位编码已存在：" + code);
        if (rec == null) rec = same != null ? same : insert("location", new JsonObject());
        put(rec, "warehouseId", l(wh, "id"));
        put(rec, "code", code);
        put(rec, "shelf", s(b, "shelf").isEmpty() ? code : s(b, "shelf"));
        copy(b, rec, "remark");
        return touch(rec);
    }

    private List<JsonObject> filterPartners(JsonObject b) {
        return rows("partner", p -> has(s(b, "keyword"), p, "code", "name", "contact", "phone")
                && (s(b, "type").isEmpty() || s(p, "type").equalsIgnoreCase(s(b, "type")))
                && (!b.has("status") || b.get("status").isJsonNull() || b(p, "isEnabled", true) == (l(b, "status") != 0)),
                this::partnerRow);
    }

    private JsonObject savePartner(JsonObject b) {
        if (s(b, "name").isEmpty()) throw bad("往来单位名称不能为空");
        String code = s(b, "code");
        JsonObject rec = t("partner").get(l(b, "id"));
        JsonObject same = code.isEmpty() ? null : first("partner", p -> s(p, "code").equalsIgnoreCase(code));
        if (rec != null && same != null && same != rec) throw conflict("往来单位编码已存在：" + code);
        if (rec == null) rec = same != null ? same : insert("partner", new JsonObject());
        put(rec, "code", code.isEmpty() ? "P" + pad(l(rec, "id")) : code);
        copy(b, rec, "name", "type", "contact", "phone", "address", "remark", "extJson");
        put(rec, "isEnabled", b(b, "isEnabled", true));
        return touch(rec);
    }

    private JsonObject saveField(JsonObject b) {
        if (s(b, "label").isEmpty()) throw bad("字段名称不能为空");
        long target = l(b, "target");
        JsonObject rec = t("field").get(l(b, "id"));
        String key = s(b, "fieldKey");
        JsonObject same = key.isEmpty() ? null : first("field", f -> l(f, "target") == target && s(f, "fieldKey").equals(key));
        if (rec != null && same != null && same != rec) throw conflict("字段标识已存在：" + key);
        if (rec == null) rec = same != null ? same : insert("field", new JsonObject());
        put(rec, "target", target);
        put(rec, "fieldKey", key.isEmpty() ? "field_" + l(rec, "id") : key);
        copy(b, rec, "label", "optionsJson");
        put(rec, "type", b.has("type") ? l(b, "type") : 1L);
        put(rec, "required", l(b, "required"));
        return touch(rec);
    }

    /** Deletes by {ids}; items, warehouses and locations that still hold stock are refused. */
    private JsonElement delete(String table, JsonObject b) {
        List<Long> ids = new ArrayList<>();
        for (JsonElement e : a(b, "ids")) ids.add(e.getAsLong());
        for (long id : ids) {
            JsonObject rec = t(table).get(id);
            if (rec == null) continue;
            boolean stocked = "item".equals(table) && onHand(id, 0, -1) > EPS
                    || "warehouse".equals(table) && anyStock(r -> l(r, "warehouseId") == id)
                    || "location".equals(table) && anyStock(r -> l(r, "locationId") == id);
            if (stocked) throw conflict("仍有库存，不能删除：" + s(rec, "name", "code", "shelf"));
        }
        for (long id : ids) {
            t(table).remove(id);
            if ("warehouse".equals(table)) t("location").values().removeIf(x -> l(x, "warehouseId") == id);
            if ("image".equals(table)) files.remove(id);
        }
        return obj("deleted", ids.size());
    }

    // ---------------------------------------------------------------- images

    private JsonObject saveImage(Map<String, Part> parts, String bizType, long bizId, String base) {
        Part file = parts.get("file");
        if (file == null || file.bytes.length == 0) throw bad("缺少图片文件");
        JsonObject img = insert("image", obj("bizType", bizType, "bizId", bizId, "fileName", file.fileName));
        String name = file.fileName == null || file.fileName.isEmpty() ? "image.jpg" : file.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        put(img, "fileUrl", base + "/files/images/" + l(img, "id") + "/" + name);
        files.put(l(img, "id"), file.bytes);
        return img;
    }

    private JsonObject imageRow(JsonObject img) {
        JsonObject r = img.deepCopy();
        put(r, "url", s(img, "fileUrl"));
        return r;
    }

    // ---------------------------------------------------------------- stock

    private JsonElement queryStock(JsonObject b) {
        String keyword = s(b, "keyword");
        String whCode = s(b, "warehouseCode");
        String wh = whCode.isEmpty() ? s(b, "warehouse") : whCode;
        String loc = s(b, "locationCode", "shelf");
        boolean showZero = b(b, "showZero", false);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject r : stock.values()) {
            JsonObject it = t("item").get(l(r, "itemId"));
            JsonObject w = t("warehouse").get(l(r, "warehouseId"));
            JsonObject x = t("location").get(l(r, "locationId"));
            if (it == null || w == null || !showZero && d(r, "qty") <= EPS) continue;
            if (l(b, "itemId") > 0 && l(r, "itemId") != l(b, "itemId")) continue;
            if (!has(keyword, it, "itemCode", "barcode", "qrCode", "name", "spec") && !keyword.equalsIgnoreCase(s(r, "batchNo"))) continue;
            if (!wh.isEmpty() && !wh.equalsIgnoreCase(s(w, "code")) && (!whCode.isEmpty() || !wh.equalsIgnoreCase(s(w, "name")))) continue;
            if (!loc.isEmpty() && (x == null || !loc.equalsIgnoreCase(s(x, "code")) && !loc.equalsIgnoreCase(s(x, "shelf")))) continue;
            hits.add(r);
        }
        int page = (int) Math.max(1, l(b, "page"));
        int size = (int) Math.max(1, b.has("pageSize") ? l(b, "pageSize") : 20);
        JsonArray out = new JsonArray();
        if (b(b, "groupByItem", false)) {
            // A page holds pageSize items; every stock row of those items is returned.
            List<Long> itemIds = new ArrayList<>();
            for (JsonObject r : hits) if (!itemIds.contains(l(r, "itemId"))) itemIds.add(l(r, "itemId"));
            List<Long> pageIds = slice(itemIds, page, size);
            for (JsonObject r : hits) if (pageIds.contains(l(r, "itemId"))) out.add(stockRow(r));
        } else {
            for (JsonObject r : slice(hits, page, size)) out.add(stockRow(r));
        }
        return out;
    }

    private String key(long item, long wh, long loc, String batch) {
        return item + "|" + wh + "|" + loc + "|" + batch;
    }

    private String key(JsonObject row) {
        return key(l(row, "itemId"), l(row, "warehouseId"), l(row, "locationId"), s(row, "batchNo"));
    }

    private JsonObject row(long item, long wh, long loc, String batch) {
        return stock.computeIfAbsent(key(item, wh, loc, batch), k -> obj("id", nextId("stock"), "itemId", item,
                "warehouseId", wh, "locationId", loc, "batchNo", batch, "batchId", batch.isEmpty() ? 0L
                        : batches.computeIfAbsent(item + "|" + batch, x -> nextId("batch")),
                "qty", 0D, "lockedQty", 0D, "inboundAt", now()));
    }

    /** Stock rows of an item, oldest first; wh 0 = any warehouse, loc -1 = any location, batch null = any batch. */
    private List<JsonObject> stockRows(long item, long wh, long loc, String batch) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : stock.values()) {
            if (l(r, "itemId") == item && (wh <= 0 || l(r, "warehouseId") == wh) && (loc < 0 || l(r, "locationId") == loc)
                    && (batch == null || s(r, "batchNo").equals(batch))) list.add(r);
        }
        return list;
    }

    private double onHand(long item, long wh, long loc) {
        double sum = 0;
        for (JsonObject r : stockRows(item, wh, loc, null)) sum += d(r, "qty");
        return sum;
    }

    private boolean anyStock(Predicate<JsonObject> match) {
        for (JsonObject r : stock.values()) if (d(r, "qty") > EPS && match.test(r)) return true;
        return false;
    }

    /**
     * Plans taking qty from the rows of one item in a warehouse, oldest first. Locked quantities and
     * what this request already planned (pending) are not available. Refused when stock runs short.
     */
    private JsonArray allocate(long item, long wh, long loc, String batch, double qty, Map<String, Double> pending) {
        JsonArray plan = new JsonArray();
        double left = qty;
        for (JsonObject r : stockRows(item, wh, loc, batch)) {
            String k = key(r);
            double free = d(r, "qty") - d(r, "lockedQty") - pending.getOrDefault(k, 0D);
            if (free <= EPS) continue;
            double take = Math.min(free, left);
            pending.merge(k, take, Double::sum);
            plan.add(obj("key", k, "qty", round(take), "locationId", l(r, "locationId"), "batchNo", s(r, "batchNo")));
            left -= take;
            if (left <= EPS) return plan;
        }
        JsonObject it = t("item").get(item);
        throw conflict("库存不足：" + s(it, "name") + "（" + s(it, "itemCode") + "）还差 " + fmt(left));
    }

    private void addQty(JsonObject row, String field, double delta) {
        put(row, field, round(d(row, field) + delta));
    }

    /** Sets what is on hand (one location, or loc -1 = the whole warehouse) to counted; returns the change. */
    private double setOnHand(long item, long wh, long loc, double counted) {
        double delta = round(counted - onHand(item, wh, loc));
        if (delta > 0) addQty(row(item, wh, Math.max(0, loc), ""), "qty", delta);
        double left = -delta;
        for (JsonObject r : stockRows(item, wh, loc, null)) {
            if (left <= EPS) break;
            double take = Math.min(d(r, "qty"), left);
            addQty(r, "qty", -take);
            left -= take;
        }
        return delta;
    }

    private JsonObject movement(String type, String bizType, JsonObject order, long item, long wh, long loc,
                                String batch, double change, String operator, String remark) {
        JsonObject m = insert("movement", obj("movementType", type, "bizType", bizType,
                "orderId", order == null ? 0L : l(order, "id"), "orderNo", order == null ? "" : s(order, "orderNo"),
                "itemId", item, "warehouseId", wh, "locationId", loc, "batchNo", batch, "qtyChange", round(change),
                "operator", operator, "remark", remark, "occurredAt", now()));
        put(m, "movementKey", "MV-" + l(m, "id"));
        return m;
    }

    private List<JsonObject> filterMovements(JsonObject b) {
        String type = s(b, "movementType").toUpperCase(Locale.ROOT);
        String keyword = s(b, "keyword");
        List<JsonObject> list = rows("movement", m -> {
            String mt = s(m, "movementType");
            JsonObject it = t("item").get(l(m, "itemId"));
            return (type.isEmpty() || "IO".equals(type) ? "IN".equals(mt) || "OUT".equals(mt) : type.equals(mt))
                    && inDays(s(m, "occurredAt"), s(b, "dateStart"), s(b, "dateEnd"))
                    && (has(keyword, m, "orderNo", "batchNo", "operator", "remark") || has(keyword, it, "itemCode", "name"));
        }, this::movementRow);
        java.util.Collections.reverse(list);
        return list;
    }

    // ---------------------------------------------------------------- in/out orders

    /** /pda/wms/inout: booked at once, or kept as a draft when its warehouse has workflow steps. */
    private JsonObject submitIo(JsonObject b, JsonObject user) {
        String idem = s(b, "idempotencyKey");
        if (!idem.isEmpty() && idempotent.containsKey("io|" + idem)) return idempotent.get("io|" + idem).deepCopy();
        String type = s(b, "type").toUpperCase(Locale.ROOT);
        if (!"IN".equals(type) && !"OUT".equals(type)) throw bad("单据类型必须为 IN 或 OUT");
        boolean in = "IN".equals(type);
        String orderNo = s(b, "orderNo");
        if (!orderNo.isEmpty() && first("order", o -> s(o, "orderNo").equalsIgnoreCase(orderNo)) != null) {
            throw conflict("单号已存在：" + orderNo);
        }
        JsonObject headWh = warehouseOf(b);
        if (a(b, "lines").size() == 0) throw bad("单据明细不能为空");
        JsonArray lines = new JsonArray();
        Map<String, Double> pending = new HashMap<>();
        Set<String> seen = new HashSet<>();
        for (JsonElement e : a(b, "lines")) {
            JsonObject src = e.getAsJsonObject();
            String code = s(src, "itemCode", "code", "barcode", "scanBarcode");
            JsonObject it = l(src, "itemId") > 0 ? t("item").get(l(src, "itemId")) : itemByCode(code);
            if (it == null) throw bad("物料不存在：" + (code.isEmpty() ? "#" + l(src, "itemId") : code));
            JsonObject wh = warehouseOf(src);
            if (wh == null) wh = headWh;
            if (wh == null) throw bad("仓库不存在：" + (s(src, "warehouseCode").isEmpty() ? s(b, "warehouseCode") : s(src, "warehouseCode")));
            long loc = locationOf(src, wh);
            double qty = round(d(src, "qty"));
            if (qty <= EPS) throw bad("数量必须大于 0：" + s(it, "name"));
            String batch = in ? s(src, "batchNo").isEmpty() ? s(b, "batchNo") : s(src, "batchNo") : batchOf(src);
            JsonObject line = obj("id", nextId("orderLine"), "itemId", l(it, "id"), "warehouseId", l(wh, "id"),
                    "locationId", loc, "batchNo", batch == null ? "" : batch, "anyBatch", batch == null, "qty", qty,
                    "unitPrice", d(src, "unitPrice"), "remark", s(src, "remark"), "extJson", s(src, "extJson"),
                    "serialInputMode", in && "auto".equalsIgnoreCase(s(src, "serialInputMode")) ? "auto" : "manual",
                    "serialNumbers", strings(a(src, "serialNumbers")));
            checkSerials(in, line, seen);
            if (!in) allocate(l(it, "id"), l(wh, "id"), loc > 0 ? loc : -1, batch, qty, pending);
            lines.add(line);
        }
        if (headWh == null) headWh = t("warehouse").get(l(lines.get(0).getAsJsonObject(), "warehouseId"));
        JsonObject partner = l(b, "partnerId") > 0 ? t("partner").get(l(b, "partnerId")) : null;
        JsonObject order = insert("order", obj("type", type, "status", "draft", "bizType", s(b, "bizType"),
                "sourceNo", s(b, "sourceNo"), "orderDate", s(b, "orderDate"), "warehouseId", l(headWh, "id"),
                "partnerId", l(partner, "id"), "partnerCode", s(b, "partnerCode").isEmpty() ? s(partner, "code") : s(b, "partnerCode"),
                "partnerName", s(b, "partnerName").isEmpty() ? s(partner, "name") : s(b, "partnerName"),
                "remark", s(b, "remark"), "batchNo", s(b, "batchNo"), "extJson", s(b, "extJson"),
                "operatorName", s(b, "operator").isEmpty() ? s(user, "displayName") : s(b, "operator"),
                "createdBy", s(user, "username"), "createdByUserId", l(user, "id"), "lines", lines));
        put(order, "orderNo", orderNo.isEmpty() ? type + day().replace("-", "") + pad(l(order, "id")) : orderNo);
        JsonArray labels = steps(order).isEmpty() ? book(order, user) : new JsonArray();
        JsonObject result = obj("orderId", l(order, "id"), "id", l(order, "id"), "orderNo", s(order, "orderNo"),
                "status", s(order, "status"), "generatedSerialLabels", labels);
        if (!idem.isEmpty()) idempotent.put("io|" + idem, result.deepCopy());
        return result;
    }

    /** Serial rules: inbound serials must not be in stock already, outbound ones must be in stock in that warehouse. */
    private void checkSerials(boolean in, JsonObject line, Set<String> seen) {
        double qty = d(line, "qty");
        if ("auto".equals(s(line, "serialInputMode"))) {
            if (qty != Math.rint(qty)) throw bad("自动生成序列号的数量必须为整数");
            return;
        }
        List<String> serials = strings(a(line, "serialNumbers"));
        if (serials.isEmpty()) return;
        if (serials.size() != qty) throw bad("序列号数量与数量不一致");
        for (String sn : serials) {
            if (!seen.add(sn.toUpperCase(Locale.ROOT))) throw bad("序列号重复：" + sn);
            JsonObject rec = serialByNo(sn);
            boolean inStock = rec != null && "in_stock".equals(s(rec, "status"));
            if (in && inStock) throw conflict("序列号已在库：" + sn);
            if (!in && (!inStock || l(rec, "itemId") != l(line, "itemId") || l(rec, "warehouseId") != l(line, "warehouseId"))) {
                throw conflict("序列号不在库：" + sn);
            }
        }
    }

    /** Books an order into stock (all lines planned first, so a shortage changes nothing). */
    private JsonArray book(JsonObject order, JsonObject user) {
        boolean in = isIn(order);
        boolean reserved = b(order, "reserved", false);
        Map<String, Double> pending = new HashMap<>();
        Set<String> seen = new HashSet<>();
        for (JsonElement e : a(order, "lines")) {
            JsonObject line = e.getAsJsonObject();
            checkSerials(in, line, seen);
            if (!in && !reserved) line.add("allocations", allocate(l(line, "itemId"), l(line, "warehouseId"),
                    l(line, "locationId") > 0 ? l(line, "locationId") : -1,
                    b(line, "anyBatch", false) ? null : s(line, "batchNo"), d(line, "qty"), pending));
        }
        JsonArray labels = new JsonArray();
        String operator = s(order, "operatorName");
        for (JsonElement e : a(order, "lines")) {
            JsonObject line = e.getAsJsonObject();
            long item = l(line, "itemId");
            long wh = l(line, "warehouseId");
            if (in) {
                addQty(row(item, wh, l(line, "locationId"), s(line, "batchNo")), "qty", d(line, "qty"));
                movement("IN", s(order, "bizType"), order, item, wh, l(line, "locationId"), s(line, "batchNo"),
                        d(line, "qty"), operator, s(line, "remark"));
                boolean auto = "auto".equals(s(line, "serialInputMode"));
                List<String> serials = auto ? generateSerials(item, (int) d(line, "qty")) : strings(a(line, "serialNumbers"));
                for (String sn : serials) {
                    JsonObject rec = serialByNo(sn);
                    if (rec == null) rec = insert("serial", obj("serialNo", sn, "generationMode", auto ? "auto" : "manual",
                            "sourceOrderNo", s(order, "orderNo")));
                    putSerial(rec, order, line, "in_stock", l(line, "locationId"));
                    if (auto) labels.add(serialRow(rec));
                }
                if (auto) line.add("serialNumbers", toArray(serials));
            } else {
                for (JsonElement pe : a(line, "allocations")) {
                    JsonObject p = pe.getAsJsonObject();
                    JsonObject r = stock.get(s(p, "key"));
                    addQty(r, "qty", -d(p, "qty"));
                    if (reserved) addQty(r, "lockedQty", -d(p, "qty"));
                    movement("OUT", s(order, "bizType"), order, item, wh, l(r, "locationId"), s(r, "batchNo"),
                            -d(p, "qty"), operator, s(line, "remark"));
                }
                for (String sn : strings(a(line, "serialNumbers"))) {
                    JsonObject rec = serialByNo(sn);
                    putSerial(rec, order, line, "outbound", l(rec, "locationId"));
                }
            }
        }
        put(order, "reserved", false);
        put(order, "status", "completed");
        put(order, "confirmedAt", now());
        touch(order);
        return labels;
    }

    private List<String> generateSerials(long item, int count) {
        JsonObject it = t("item").get(item);
        JsonObject ext = parse(s(it, "extJson"));
        String prefix = s(ext, "serialPrefix").isEmpty() ? s(it, "itemCode") + "-" : s(ext, "serialPrefix");
        List<String> list = new ArrayList<>();
        while (list.size() < count) {
            String sn = prefix + day().replace("-", "") + String.format(Locale.ROOT, "%05d", nextId("serialNo"));
            if (serialByNo(sn) == null) list.add(sn);
        }
        return list;
    }

    private void putSerial(JsonObject rec, JsonObject order, JsonObject line, String status, long loc) {
        put(rec, "itemId", l(line, "itemId"));
        put(rec, "warehouseId", l(line, "warehouseId"));
        put(rec, "locationId", loc);
        put(rec, "status", status);
        put(rec, "orderId", l(order, "id"));
        put(rec, "orderNo", s(order, "orderNo"));
        JsonArray orderIds = a(rec, "orderIds");
        orderIds.add(l(order, "id"));
        rec.add("orderIds", orderIds);
        touch(rec);
    }

    private JsonObject confirm(JsonObject order, JsonObject user) {
        if ("completed".equals(s(order, "status"))) throw conflict("单据已确认");
        if (currentTask(order) != null) throw conflict("仍有作业未完成：" + s(currentTask(order), "taskType"));
        if (tasksOf(order).isEmpty() && !steps(order).isEmpty()) throw conflict("请先开始作业");
        JsonArray labels = book(order, user);
        return obj("id", l(order, "id"), "orderId", l(order, "id"), "orderNo", s(order, "orderNo"),
                "status", s(order, "status"), "generatedSerialLabels", labels);
    }

    private List<JsonObject> filterOrders(JsonObject b) {
        String type = s(b, "type").toUpperCase(Locale.ROOT);
        String keyword = s(b, "keyword");
        String whKey = s(b, "warehouseKeyword");
        String locKey = s(b, "locationKeyword");
        List<JsonObject> list = rows("order", o -> {
            if (!type.isEmpty() && !type.equals(s(o, "type"))) return false;
            if (!s(b, "status").isEmpty() && !s(b, "status").equalsIgnoreCase(s(o, "status"))) return false;
            if (!inDays(s(o, "createdAt"), s(b, "createdStart"), s(b, "createdEnd"))) return false;
            if (!whKey.isEmpty() && !has(whKey, t("warehouse").get(l(o, "warehouseId")), "code", "name")) return false;
            boolean keyHit = has(keyword, o, "orderNo", "sourceNo", "partnerCode", "partnerName", "remark", "batchNo");
            boolean locHit = locKey.isEmpty();
            for (JsonElement e : a(o, "lines")) {
                JsonObject line = e.getAsJsonObject();
                keyHit |= has(keyword, t("item").get(l(line, "itemId")), "itemCode", "name");
                locHit |= has(locKey, t("location").get(l(line, "locationId")), "code", "shelf");
            }
            return keyHit && locHit;
        }, this::orderRow);
        java.util.Collections.reverse(list);
        return list;
    }

    private JsonObject orderDetail(JsonObject order) {
        JsonObject header = orderRow(order);
        JsonArray lines = new JsonArray();
        for (JsonElement e : a(order, "lines")) lines.add(lineRow(order, e.getAsJsonObject()));
        JsonObject r = obj("header", header, "lines", lines,
                "images", rows("image", i -> "io_order".equals(s(i, "bizType")) && l(i, "bizId") == l(order, "id"), this::imageRow));
        for (String k : new String[]{"id", "orderNo", "status", "availableActions", "currentStep", "currentTaskId"}) r.add(k, header.get(k));
        if (!isIn(order)) r.add("packing", packing(order));
        return r;
    }

    // ---------------------------------------------------------------- workflow

    private List<String> steps(JsonObject order) {
        JsonObject wh = t("warehouse").get(l(order, "warehouseId"));
        List<String> list = steps.get((isIn(order) ? "IN|" : "OUT|") + s(wh, "code").toUpperCase(Locale.ROOT));
        return list == null ? new ArrayList<>() : list;
    }

    private List<JsonObject> tasksOf(JsonObject order) {
        return rows("task", x -> l(x, "orderId") == l(order, "id"), x -> x);
    }

    private JsonObject currentTask(JsonObject order) {
        for (JsonObject task : tasksOf(order)) if ("pending".equals(s(task, "status"))) return task;
        return null;
    }

    private JsonElement workflow(boolean in, String action, JsonObject b, Map<String, Part> parts, JsonObject user, String base) {
        switch (action) {
            case "tasks": {
                JsonArray list = new JsonArray();
                for (JsonObject o : t("order").values()) {
                    JsonObject task = isIn(o) == in && "in_progress".equals(s(o, "status")) ? currentTask(o) : null;
                    if (task != null) list.add(taskRow(task));
                }
                return in ? list : obj("items", list, "total", list.size());
            }
            case "status": {
                JsonObject order = order(l(b, "id"), in);
                JsonArray tasks = new JsonArray();
                for (JsonObject task : tasksOf(order)) tasks.add(taskRow(task));
                JsonObject r = obj("id", l(order, "id"), "status", s(order, "status"), "tasks", tasks);
                if (!in) r.add("reservations", reservations(order));
                return r;
            }
            case "start": {
                JsonObject order = order(l(b, "id"), in);
                String status = s(order, "status");
                if (!"draft".equals(status) && !"reserved".equals(status)) throw conflict("单据当前状态不能开始作业");
                if (!in && !b(order, "reserved", false)) reserve(java.util.Collections.singletonList(order));
                List<String> list = steps(order);
                for (int i = 0; i < list.size(); i++) {
                    insert("task", obj("orderId", l(order, "id"), "inbound", in, "taskType", list.get(i), "seq", i,
                            "status", "pending", "photoCount", 0));
                }
                put(order, "status", "in_progress");
                return orderRow(touch(order));
            }
            case "reserve": {
                JsonObject order = order(l(b, "id"), false);
                if (!"draft".equals(s(order, "status"))) throw conflict("单据当前状态不能预留库存");
                reserve(java.util.Collections.singletonList(order));
                return orderRow(order);
            }
            case "release": {
                JsonObject order = order(l(b, "id"), false);
                if (!"reserved".equals(s(order, "status"))) throw conflict("单据当前没有可释放的预留");
                for (JsonElement e : a(order, "lines")) {
                    JsonObject line = e.getAsJsonObject();
                    for (JsonElement pe : a(line, "allocations")) {
                        addQty(stock.get(s(pe.getAsJsonObject(), "key")), "lockedQty", -d(pe.getAsJsonObject(), "qty"));
                    }
                    line.remove("allocations");
                }
                order.remove("reservedAt");
                put(order, "reserved", false);
                put(order, "status", "draft");
                return orderRow(touch(order));
            }
            case "complete-task":
            case "complete-by-type":
                return completeTask(in, action, b, user);
            case "task-image": {
                long taskId = parseLong(text(parts, "taskId"));
                JsonObject task = need("task", taskId, "作业任务");
                if (b(task, "inbound", false) != in) throw bad("作业任务方向不符");
                JsonObject img = saveImage(parts, in ? "inbound_task" : "outbound_task", taskId, base);
                put(task, "photoCount", l(task, "photoCount") + 1);
                JsonObject r = imageRow(img);
                put(r, "photoCount", l(task, "photoCount"));
                return r;
            }
            case "waves":
                if (in) break;
                return page(rows("wave", w -> true, this::waveRow), b);
            case "waves/create":
                if (in) break;
                return createWave(b);
            case "waves/release": {
                if (in) break;
                JsonObject wave = need("wave", l(b, "id"), "波次");
                if (!"draft".equals(s(wave, "status"))) throw conflict("波次已释放");
                List<JsonObject> orders = new ArrayList<>();
                for (JsonElement e : a(wave, "orderIds")) {
                    JsonObject o = t("order").get(e.getAsLong());
                    if (o != null && "draft".equals(s(o, "status"))) orders.add(o);
                }
                reserve(orders);
                put(wave, "status", "released");
                put(wave, "releasedAt", now());
                return waveRow(touch(wave));
            }
            default:
                break;
        }
        throw new ApiError(404, "接口不存在：" + action);
    }

    /** Locks stock for outbound orders; all orders are planned first, so a shortage reserves nothing. */
    private void reserve(List<JsonObject> orders) {
        Map<String, Double> pending = new HashMap<>();
        Map<JsonObject, JsonArray> plans = new LinkedHashMap<>();
        for (JsonObject order : orders) {
            for (JsonElement e : a(order, "lines")) {
                JsonObject line = e.getAsJsonObject();
                plans.put(line, allocate(l(line, "itemId"), l(line, "warehouseId"),
                        l(line, "locationId") > 0 ? l(line, "locationId") : -1,
                        b(line, "anyBatch", false) ? null : s(line, "batchNo"), d(line, "qty"), pending));
            }
        }
        for (Map.Entry<JsonObject, JsonArray> plan : plans.entrySet()) {
            plan.getKey().add("allocations", plan.getValue());
            for (JsonElement pe : plan.getValue()) addQty(stock.get(s(pe.getAsJsonObject(), "key")), "lockedQty", d(pe.getAsJsonObject(), "qty"));
        }
        for (JsonObject order : orders) {
            put(order, "reserved", true);
            put(order, "reservedAt", now());
            put(order, "status", "reserved");
            touch(order);
        }
    }

    /**
     * Inbound complete-task names the task ({id: taskId}); complete-by-type and outbound complete-task
     * name the order ({id: orderId}, taskType, optional taskId). Only the order's current step may end.
     */
    private JsonObject completeTask(boolean in, String action, JsonObject b, JsonObject user) {
        JsonObject order;
        JsonObject task;
        if (in && "complete-task".equals(action)) {
            task = need("task", l(b, "id"), "作业任务");
            order = order(l(task, "orderId"), true);
        } else {
            order = order(l(b, "id"), in);
            task = l(b, "taskId") > 0 ? need("task", l(b, "taskId"), "作业任务") : currentTask(order);
        }
        JsonObject current = currentTask(order);
        if (task == null || current == null || l(task, "id") != l(current, "id")) throw conflict("当前没有可完成的该作业");
        String type = s(b, "taskType");
        if (!type.isEmpty() && !type.equalsIgnoreCase(s(task, "taskType"))) throw conflict("当前作业步骤是 " + s(task, "taskType"));
        if (in && "QC".equals(s(task, "taskType")) && s(b, "qualityResult").isEmpty()) throw bad("请选择质检结果");
        put(task, "status", "completed");
        put(task, "completedAt", now());
        put(task, "completedBy", s(user, "username"));
        put(task, "qualityResult", s(b, "qualityResult"));
        task.add("items", a(b, "items"));
        touch(task);
        JsonObject next = currentTask(order);
        return obj("id", l(task, "id"), "orderId", l(order, "id"), "status", "completed",
                "nextStep", next == null ? "" : s(next, "taskType"), "nextTaskId", next == null ? 0L : l(next, "id"));
    }

    private JsonObject createWave(JsonObject b) {
        List<JsonObject> orders = new ArrayList<>();
        for (JsonElement e : a(b, "orderIds")) orders.add(order(e.getAsLong(), false));
        if (orders.isEmpty()) throw bad("请至少选择一张出库单");
        long wh = l(orders.get(0), "warehouseId");
        for (JsonObject o : orders) {
            if (!"draft".equals(s(o, "status"))) throw conflict("出库单不是草稿：" + s(o, "orderNo"));
            if (l(o, "waveId") > 0) throw conflict("出库单已在波次中：" + s(o, "orderNo"));
            if (l(o, "warehouseId") != wh) throw bad("一个波次只能选择同一仓库的出库单");
        }
        JsonObject wave = insert("wave", obj("status", "draft", "warehouseId", wh, "orderIds", new JsonArray()));
        put(wave, "waveNo", "WV" + day().replace("-", "") + pad(l(wave, "id")));
        for (JsonObject o : orders) {
            a(wave, "orderIds").add(l(o, "id"));
            put(o, "waveId", l(wave, "id"));
        }
        return waveRow(wave);
    }

    private JsonArray reservations(JsonObject order) {
        JsonArray list = new JsonArray();
        if (!order.has("reservedAt")) return list;
        for (JsonElement e : a(order, "lines")) {
            for (JsonElement pe : a(e.getAsJsonObject(), "allocations")) {
                JsonObject p = pe.getAsJsonObject();
                JsonObject x = t("location").get(l(p, "locationId"));
                list.add(obj("status", "reserved".equals(s(order, "status")) || "in_progress".equals(s(order, "status"))
                                ? "processing" : "completed", "itemId", l(e.getAsJsonObject(), "itemId"),
                        "qty", d(p, "qty"), "locationCode", s(x, "code"), "batchNo", s(p, "batchNo")));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- stock moves and checks

    private JsonObject moveStock(JsonObject b, JsonObject user) {
        String idem = s(b, "idempotencyKey");
        if (!idem.isEmpty() && idempotent.containsKey("move|" + idem)) return idempotent.get("move|" + idem).deepCopy();
        boolean move = "MOVE".equalsIgnoreCase(s(b, "moveType"));
        JsonObject from = need("warehouse", l(b, "fromWarehouseId"), "来源仓库");
        JsonObject to = need("warehouse", l(b, "toWarehouseId"), "目标仓库");
        if (move != (l(from, "id") == l(to, "id"))) {
            throw bad(move ? "仓内移库的目标仓库必须与来源仓库一致" : "跨仓调拨必须选择不同的目标仓库");
        }
        long fromLoc = l(b, "fromLocationId");
        long toLoc = l(b, "toLocationId");
        if (fromLoc > 0 && l(need("location", fromLoc, "来源库位"), "warehouseId") != l(from, "id")) {
            throw bad("来源库位不属于来源仓库");
        }
        if (toLoc > 0 && l(need("location", toLoc, "目标库位"), "warehouseId") != l(to, "id")) {
            throw bad("目标库位不属于目标仓库");
        }
        if (l(from, "id") == l(to, "id") && fromLoc == toLoc) throw bad("目标库位不能与来源库位相同");
        if (a(b, "items").size() == 0) throw bad("移库明细不能为空");
        Map<String, Double> pending = new HashMap<>();
        List<JsonArray> plans = new ArrayList<>();
        for (JsonElement e : a(b, "items")) {
            JsonObject src = e.getAsJsonObject();
            need("item", l(src, "itemId"), "物料");
            if (d(src, "qty") <= EPS) throw bad("移动数量必须大于 0");
            plans.add(allocate(l(src, "itemId"), l(from, "id"), fromLoc, batchOf(src) == null ? "" : batchOf(src), d(src, "qty"), pending));
        }
        JsonObject rec = insert("move", obj("moveType", move ? "MOVE" : "TRANSFER", "fromWarehouseId", l(from, "id"),
                "fromLocationId", fromLoc, "toWarehouseId", l(to, "id"), "toLocationId", toLoc, "remark", s(b, "remark"),
                "items", a(b, "items"), "operator", s(user, "displayName")));
        put(rec, "moveNo", (move ? "YK" : "DB") + day().replace("-", "") + pad(l(rec, "id")));
        String bizType = move ? "仓内移库" : "跨仓调拨";
        String operator = s(user, "displayName");
        for (JsonArray plan : plans) {
            for (JsonElement pe : plan) {
                JsonObject p = pe.getAsJsonObject();
                JsonObject r = stock.get(s(p, "key"));
                addQty(r, "qty", -d(p, "qty"));
                addQty(row(l(r, "itemId"), l(to, "id"), toLoc, s(r, "batchNo")), "qty", d(p, "qty"));
                movement("MOVE", bizType, null, l(r, "itemId"), l(from, "id"), fromLoc, s(r, "batchNo"), -d(p, "qty"),
                        operator, s(rec, "moveNo"));
                movement("MOVE", bizType, null, l(r, "itemId"), l(to, "id"), toLoc, s(r, "batchNo"), d(p, "qty"),
                        operator, s(rec, "moveNo"));
            }
        }
        JsonObject result = obj("id", l(rec, "id"), "moveNo", s(rec, "moveNo"));
        if (!idem.isEmpty()) idempotent.put("move|" + idem, result.deepCopy());
        return result;
    }

    /** A new check: each counted line sets what is on hand to the counted quantity at once. */
    private JsonObject uploadCheck(JsonObject b, JsonObject user) {
        String idem = s(b, "idempotencyKey");
        if (!idem.isEmpty() && idempotent.containsKey("check|" + idem)) return idempotent.get("check|" + idem).deepCopy();
        JsonObject wh = warehouseBy(s(b, "warehouseCode"));
        if (wh == null) throw bad("仓库不存在：" + s(b, "warehouseCode"));
        if (a(b, "items").size() == 0) throw bad("盘点明细不能为空");
        long headLoc = locationOf(obj("locationCode", s(b, "locationCode")), wh);
        JsonArray lines = new JsonArray();
        for (JsonElement e : a(b, "items")) {
            JsonObject src = e.getAsJsonObject();
            JsonObject it = l(src, "itemId") > 0 ? t("item").get(l(src, "itemId")) : itemByCode(s(src, "code"));
            if (it == null) throw bad("物料不存在：" + s(src, "code"));
            long loc = s(src, "locationCode").isEmpty() ? headLoc : locationOf(src, wh);
            lines.add(obj("id", nextId("checkLine"), "itemId", l(it, "id"), "locationId", loc,
                    "qtySystem", round(onHand(l(it, "id"), l(wh, "id"), loc > 0 ? loc : -1))));
        }
        JsonObject check = insert("check", obj("status", "checking", "warehouseId", l(wh, "id"),
                "operator", s(b, "operator").isEmpty() ? s(user, "displayName") : s(b, "operator"), "items", lines));
        put(check, "orderNo", "PD" + day().replace("-", "") + pad(l(check, "id")));
        for (int i = 0; i < lines.size(); i++) {
            count(check, lines.get(i).getAsJsonObject(), d(a(b, "items").get(i).getAsJsonObject(), "countedQty"), user);
        }
        JsonObject result = obj("orderId", l(check, "id"), "id", l(check, "id"), "orderNo", s(check, "orderNo"), "status", s(check, "status"));
        if (!idem.isEmpty()) idempotent.put("check|" + idem, result.deepCopy());
        return result;
    }

    private JsonObject saveCheck(JsonObject check, JsonObject b, JsonObject user) {
        if (!"draft".equals(s(check, "status")) && !"checking".equals(s(check, "status"))) throw conflict("盘点单已结束");
        Map<Long, JsonObject> lines = new HashMap<>();
        for (JsonElement e : a(check, "items")) lines.put(l(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : a(b, "items")) {
            if (!lines.containsKey(l(e.getAsJsonObject(), "id"))) throw bad("盘点明细不存在：" + l(e.getAsJsonObject(), "id"));
        }
        for (JsonElement e : a(b, "items")) count(check, lines.get(l(e.getAsJsonObject(), "id")), d(e.getAsJsonObject(), "countedQty"), user);
        put(check, "status", "checking");
        touch(check);
        return obj("orderId", l(check, "id"), "id", l(check, "id"), "orderNo", s(check, "orderNo"), "status", s(check, "status"));
    }

    private void count(JsonObject check, JsonObject line, double counted, JsonObject user) {
        long loc = l(line, "locationId");
        double delta = setOnHand(l(line, "itemId"), l(check, "warehouseId"), loc > 0 ? loc : -1, Math.max(0, counted));
        put(line, "qtyChecked", round(Math.max(0, counted)));
        if (Math.abs(delta) > EPS) movement("CHECK", "盘点", null, l(line, "itemId"), l(check, "warehouseId"),
                loc, "", delta, s(user, "displayName"), s(check, "orderNo"));
    }

    private List<JsonObject> filterChecks(JsonObject b) {
        boolean open = "open".equalsIgnoreCase(s(b, "status"));
        List<JsonObject> list = rows("check", c -> !open || "draft".equals(s(c, "status")) || "checking".equals(s(c, "status")), c -> {
            int checked = 0, diff = 0;
            for (JsonElement e : a(c, "items")) {
                JsonObject line = e.getAsJsonObject();
                if (!line.has("qtyChecked")) continue;
                checked++;
                if (Math.abs(d(line, "qtyChecked") - d(line, "qtySystem")) > EPS) diff++;
            }
            return obj("id", l(c, "id"), "orderNo", s(c, "orderNo"), "status", s(c, "status"),
                    "warehouseName", s(t("warehouse").get(l(c, "warehouseId")), "name"), "createdAt", s(c, "createdAt"),
                    "itemCount", a(c, "items").size(), "checkedCount", checked, "diffCount", diff);
        });
        java.util.Collections.reverse(list);
        return list;
    }

    private JsonObject checkDetail(JsonObject check) {
        JsonObject wh = t("warehouse").get(l(check, "warehouseId"));
        JsonArray lines = new JsonArray();
        for (JsonElement e : a(check, "items")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject r = itemFields(new JsonObject(), t("item").get(l(line, "itemId")));
            put(r, "id", l(line, "id"));
            put(r, "itemId", l(line, "itemId"));
            put(r, "locationCode", s(t("location").get(l(line, "locationId")), "code"));
            put(r, "qtySystem", d(line, "qtySystem"));
            r.add("qtyChecked", line.has("qtyChecked") ? line.get("qtyChecked") : JsonNull.INSTANCE);
            lines.add(r);
        }
        return obj("id", l(check, "id"), "orderNo", s(check, "orderNo"), "status", s(check, "status"),
                "warehouseCode", s(wh, "code"), "warehouseName", s(wh, "name"), "operator", s(check, "operator"),
                "createdAt", s(check, "createdAt"), "items", lines);
    }

    // ---------------------------------------------------------------- packing

    /** With orderId the case is checked against what the outbound order still has to pack and closed. */
    private JsonObject saveCase(JsonObject b, JsonObject user) {
        String caseNo = s(b, "caseNo");
        if (caseNo.isEmpty()) throw bad("请输入箱号");
        if (a(b, "items").size() == 0) throw bad("装箱明细不能为空");
        JsonObject order = l(b, "orderId") > 0 ? order(l(b, "orderId"), false) : null;
        JsonObject wh = order != null ? t("warehouse").get(l(order, "warehouseId")) : warehouseBy(s(b, "warehouseCode"));
        JsonObject same = first("case", c -> s(c, "caseNo").equalsIgnoreCase(caseNo));
        if (same != null && (order != null || !"open".equals(s(same, "status")) || l(same, "orderId") > 0)) {
            throw conflict("箱号已存在：" + caseNo);
        }
        JsonObject remaining = order == null ? null : packing(order);
        JsonArray lines = new JsonArray();
        for (JsonElement e : a(b, "items")) {
            JsonObject src = e.getAsJsonObject();
            JsonObject it = need("item", l(src, "itemId"), "物料");
            double qty = round(d(src, "qty"));
            if (qty <= EPS) throw bad("装箱数量必须大于 0");
            long orderItemId = 0;
            if (order != null) {
                double left = -1;
                for (JsonElement pe : a(remaining, "items")) {
                    if (l(pe.getAsJsonObject(), "itemId") == l(it, "id")) left = d(pe.getAsJsonObject(), "remainingQty");
                }
                if (left < 0) throw bad("出库单没有该物料：" + s(it, "name"));
                if (qty - left > 1e-6) throw conflict("本箱数量不能超过出库单剩余待装数量：" + s(it, "name"));
                for (JsonElement le : a(order, "lines")) {
                    if (orderItemId == 0 && l(le.getAsJsonObject(), "itemId") == l(it, "id")) orderItemId = l(le.getAsJsonObject(), "id");
                }
            }
            lines.add(obj("orderItemId", orderItemId, "itemId", l(it, "id"), "qty", qty));
        }
        JsonObject rec = same != null ? same : insert("case", obj("caseNo", caseNo));
        put(rec, "orderId", l(order, "id"));
        put(rec, "warehouseId", l(wh, "id"));
        put(rec, "status", order != null ? "closed" : "open");
        if (order != null) put(rec, "closedAt", now());
        put(rec, "operator", s(user, "displayName"));
        rec.add("items", lines);
        return caseRow(touch(rec));
    }

    private JsonObject packing(JsonObject order) {
        Map<Long, Double> expected = new LinkedHashMap<>();
        for (JsonElement e : a(order, "lines")) expected.merge(l(e.getAsJsonObject(), "itemId"), d(e.getAsJsonObject(), "qty"), Double::sum);
        Map<Long, Double> packed = new HashMap<>();
        JsonArray cases = new JsonArray();
        for (JsonObject c : t("case").values()) {
            if (l(c, "orderId") != l(order, "id")) continue;
            cases.add(caseRow(c));
            for (JsonElement e : a(c, "items")) packed.merge(l(e.getAsJsonObject(), "itemId"), d(e.getAsJsonObject(), "qty"), Double::sum);
        }
        JsonArray items = new JsonArray();
        boolean complete = !expected.isEmpty();
        for (Map.Entry<Long, Double> x : expected.entrySet()) {
            double done = packed.getOrDefault(x.getKey(), 0D);
            double left = round(Math.max(0, x.getValue() - done));
            complete &= left <= EPS;
            items.add(obj("itemId", x.getKey(), "expectedQty", round(x.getValue()), "packedQty", round(done), "remainingQty", left));
        }
        return obj("isComplete", complete, "cases", cases, "items", items);
    }

    private List<JsonObject> filterCases(JsonObject b) {
        List<JsonObject> list = rows("case", c -> (l(b, "orderId") <= 0 || l(c, "orderId") == l(b, "orderId"))
                && (has(s(b, "keyword"), c, "caseNo") || has(s(b, "keyword"), t("order").get(l(c, "orderId")), "orderNo")), this::caseRow);
        java.util.Collections.reverse(list);
        return list;
    }

    private JsonObject caseDetail(JsonObject c) {
        JsonObject r = caseRow(c);
        r.add("items", a(c, "items").deepCopy());
        return r;
    }

    // ---------------------------------------------------------------- serial numbers

    private JsonObject serialByNo(String sn) {
        return first("serial", x -> s(x, "serialNo").equalsIgnoreCase(sn));
    }

    /** eligible: inbound = not in stock now; outbound = in stock (in the given warehouse/location if any). */
    private JsonObject resolveSerial(JsonObject b) {
        boolean out = "OUT".equalsIgnoreCase(s(b, "type"));
        JsonObject rec = serialByNo(s(b, "code"));
        if (rec == null) return obj("exists", false, "eligible", !out, "status", "", "serialNo", s(b, "code"));
        JsonObject w = t("warehouse").get(l(rec, "warehouseId"));
        JsonObject x = t("location").get(l(rec, "locationId"));
        boolean inStock = "in_stock".equals(s(rec, "status"));
        boolean eligible = out ? inStock && (s(b, "warehouseCode").isEmpty() || s(b, "warehouseCode").equalsIgnoreCase(s(w, "code")))
                && (s(b, "locationCode").isEmpty() || x != null && s(b, "locationCode").equalsIgnoreCase(s(x, "code"))) : !inStock;
        JsonObject r = itemRow(t("item").get(l(rec, "itemId")));
        put(r, "itemId", l(rec, "itemId"));
        put(r, "qty", inStock ? onHand(l(rec, "itemId"), l(rec, "warehouseId"), -1) : 0D);
        put(r, "serialTrackingEnabled", true);
        JsonObject serial = serialRow(rec);
        for (String k : new String[]{"serialRecordId", "serialNo", "status", "warehouseId", "warehouseCode", "warehouseName",
                "locationId", "locationCode", "locationName"}) r.add(k, serial.get(k));
        put(r, "exists", true);
        put(r, "eligible", eligible);
        return r;
    }

    private JsonObject serialDetails(JsonObject b) {
        String itemCode = s(b, "itemCode");
        JsonObject wh = warehouseBy(s(b, "warehouseCode"));
        List<JsonObject> list = rows("serial", x -> {
            JsonObject it = t("item").get(l(x, "itemId"));
            boolean inOrder = l(b, "orderId") <= 0;
            for (JsonElement e : a(x, "orderIds")) inOrder |= e.getAsLong() == l(b, "orderId");
            return (l(b, "itemId") <= 0 || l(x, "itemId") == l(b, "itemId")) && inOrder
                    && (itemCode.isEmpty() || itemCode.equalsIgnoreCase(s(it, "itemCode")))
                    && (s(b, "serialNo").isEmpty() || s(b, "serialNo").equalsIgnoreCase(s(x, "serialNo")))
                    && (s(b, "warehouseCode").isEmpty() || wh != null && l(x, "warehouseId") == l(wh, "id"));
        }, this::serialRow);
        return page(list, b);
    }

    /** Serial labels: by record ids (any of them), item, warehouse, status and keyword (serial, item code or name). */
    private JsonObject serialLabels(JsonObject b) {
        Set<Long> ids = new HashSet<>();
        for (JsonElement e : a(b, "serialRecordIds")) ids.add(e.getAsLong());
        String keyword = s(b, "keyword");
        List<JsonObject> list = rows("serial", x -> {
            JsonObject it = t("item").get(l(x, "itemId"));
            return (ids.isEmpty() || ids.contains(l(x, "id")))
                    && (l(b, "itemId") <= 0 || l(x, "itemId") == l(b, "itemId"))
                    && (l(b, "warehouseId") <= 0 || l(x, "warehouseId") == l(b, "warehouseId"))
                    && (s(b, "status").isEmpty() || s(b, "status").equalsIgnoreCase(s(x, "status")))
                    && (has(keyword, x, "serialNo") || has(keyword, it, "itemCode", "name"));
        }, x -> {
            JsonObject r = serialRow(x);
            put(r, "printCount", l(x, "printCount"));
            put(r, "lastPrintedAt", s(x, "lastPrintedAt"));
            put(r, "lastPrintStatus", s(x, "lastPrintStatus"));
            return r;
        });
        return page(list, b);
    }

    /** Print log: one entry per serial record printed; the serial's label row then shows the count and last print. */
    private JsonObject logLabelPrints(JsonObject b, JsonObject user) {
        JsonArray ids = a(b, "serialRecordIds");
        if (ids.size() == 0) throw bad("序列号不能为空");
        List<JsonObject> recs = new ArrayList<>();
        for (JsonElement e : ids) recs.add(need("serial", e.getAsLong(), "序列号"));
        String status = s(b, "status").isEmpty() ? "submitted" : s(b, "status");
        for (JsonObject rec : recs) {
            insert("labelPrint", obj("serialRecordId", l(rec, "id"), "serialNo", s(rec, "serialNo"),
                    "orderId", l(b, "orderId"), "templateCode", s(b, "templateCode"), "status", status,
                    "message", s(b, "message"), "printedBy", s(user, "username")));
            put(rec, "printCount", l(rec, "printCount") + 1);
            put(rec, "lastPrintedAt", now());
            put(rec, "lastPrintStatus", status);
        }
        return obj("count", recs.size());
    }

    // ---------------------------------------------------------------- rows as the app reads them

    private JsonObject warehouseRow(JsonObject w) {
        JsonObject r = w.deepCopy();
        put(r, "warehouseCode", s(w, "code"));
        put(r, "warehouseName", s(w, "name"));
        return r;
    }

    private JsonObject locationRow(JsonObject x) {
        JsonObject r = x.deepCopy();
        JsonObject w = t("warehouse").get(l(x, "warehouseId"));
        for (String k : new String[]{"qrCode", "locationCode"}) put(r, k, s(x, "code"));
        for (String k : new String[]{"name", "locationName"}) put(r, k, s(x, "shelf"));
        put(r, "warehouseCode", s(w, "code"));
        put(r, "warehouseName", s(w, "name"));
        return r;
    }

    private JsonObject categoryRow(JsonObject c) {
        JsonObject r = c.deepCopy();
        put(r, "value", l(c, "id"));
        put(r, "label", s(c, "name"));
        return r;
    }

    private JsonObject partnerRow(JsonObject p) {
        return p.deepCopy();
    }

    /** The item's own fields under both of the names the app reads (no id: callers set their own). */
    private JsonObject itemFields(JsonObject r, JsonObject it) {
        for (String k : new String[]{"itemCode", "code"}) put(r, k, s(it, "itemCode"));
        for (String k : new String[]{"itemName", "name"}) put(r, k, s(it, "name"));
        for (String k : new String[]{"barcode", "qrCode", "spec", "unit", "measureType", "weightUnit", "extJson"}) put(r, k, s(it, k));
        put(r, "weightPrecision", l(it, "weightPrecision"));
        put(r, "price", d(it, "price"));
        r.add("categoryId", it != null && it.has("categoryId") ? it.get("categoryId") : JsonNull.INSTANCE);
        put(r, "categoryName", s(t("category").get(l(it, "categoryId")), "name"));
        JsonObject cover = first("image", i -> "item".equals(s(i, "bizType")) && l(i, "bizId") == l(it, "id"));
        put(r, "coverImageUrl", s(cover, "fileUrl"));
        JsonObject ext = parse(s(it, "extJson"));
        for (String k : new String[]{"serialTrackingEnabled", "serialAutoGenerateEnabled", "serialPrefix"}) {
            if (ext.has(k)) r.add(k, ext.get(k));
        }
        return r;
    }

    private JsonObject itemRow(JsonObject it) {
        JsonObject r = itemFields(new JsonObject(), it);
        for (String k : new String[]{"id", "warehouseCode", "locationCode", "remark", "createdAt", "updatedAt"}) {
            r.add(k, it == null ? null : it.get(k));
        }
        put(r, "warehouseName", s(warehouseBy(s(it, "warehouseCode")), "name"));
        Map<Long, Double> byWarehouse = new LinkedHashMap<>();
        for (JsonObject row : stockRows(l(it, "id"), 0, -1, null)) byWarehouse.merge(l(row, "warehouseId"), d(row, "qty"), Double::sum);
        JsonArray warehouses = new JsonArray();
        double total = 0;
        for (Map.Entry<Long, Double> e : byWarehouse.entrySet()) {
            JsonObject w = t("warehouse").get(e.getKey());
            if (e.getValue() <= EPS || w == null) continue;
            total += e.getValue();
            warehouses.add(obj("warehouseId", e.getKey(), "warehouseCode", s(w, "code"), "warehouseName", s(w, "name"), "qty", round(e.getValue())));
        }
        put(r, "qty", round(total));
        r.add("stockWarehouses", warehouses);
        return r;
    }

    private JsonObject stockRow(JsonObject row) {
        JsonObject r = itemFields(new JsonObject(), t("item").get(l(row, "itemId")));
        JsonObject w = t("warehouse").get(l(row, "warehouseId"));
        JsonObject x = t("location").get(l(row, "locationId"));
        put(r, "id", l(row, "id"));
        put(r, "itemId", l(row, "itemId"));
        put(r, "warehouseId", l(w, "id"));
        put(r, "warehouseCode", s(w, "code"));
        put(r, "warehouseName", s(w, "name"));
        r.add("locationId", x == null ? JsonNull.INSTANCE : new JsonPrimitive(l(x, "id")));
        put(r, "locationCode", s(x, "code"));
        put(r, "locationName", s(x, "shelf"));
        put(r, "shelf", s(x, "shelf"));
        r.add("batchId", l(row, "batchId") > 0 ? new JsonPrimitive(l(row, "batchId")) : JsonNull.INSTANCE);
        put(r, "batchNo", s(row, "batchNo"));
        put(r, "qty", d(row, "qty"));
        put(r, "lockedQty", d(row, "lockedQty"));
        put(r, "availableQty", round(d(row, "qty") - d(row, "lockedQty")));
        put(r, "inboundAt", s(row, "inboundAt"));
        return r;
    }

    private JsonObject movementRow(JsonObject m) {
        JsonObject r = itemFields(new JsonObject(), t("item").get(l(m, "itemId")));
        r.remove("extJson");
        for (Map.Entry<String, JsonElement> e : m.entrySet()) r.add(e.getKey(), e.getValue());
        JsonObject w = t("warehouse").get(l(m, "warehouseId"));
        JsonObject x = t("location").get(l(m, "locationId"));
        put(r, "warehouseCode", s(w, "code"));
        put(r, "warehouseName", s(w, "name"));
        put(r, "locationCode", s(x, "code"));
        put(r, "locationName", s(x, "shelf"));
        put(r, "shelf", s(x, "shelf"));
        return r;
    }

    private JsonObject orderRow(JsonObject o) {
        JsonObject w = t("warehouse").get(l(o, "warehouseId"));
        JsonArray lines = a(o, "lines");
        JsonObject firstLine = lines.size() > 0 ? lines.get(0).getAsJsonObject() : null;
        JsonObject firstItem = t("item").get(l(firstLine, "itemId"));
        JsonObject x = t("location").get(l(firstLine, "locationId"));
        Set<Long> itemIds = new HashSet<>();
        for (JsonElement e : lines) itemIds.add(l(e.getAsJsonObject(), "itemId"));
        double qty = orderQty(o);
        boolean in = isIn(o);
        JsonObject r = obj("id", l(o, "id"), "orderId", l(o, "id"), "orderNo", s(o, "orderNo"), "type", s(o, "type"),
                "orderType", s(o, "type"), "status", s(o, "status"), "bizType", s(o, "bizType"), "sourceNo", s(o, "sourceNo"),
                "warehouseId", l(w, "id"), "warehouseCode", s(w, "code"), "warehouseName", s(w, "name"),
                "locationCode", s(x, "code"), "shelf", s(x, "shelf"), "partnerId", l(o, "partnerId"),
                "partnerCode", s(o, "partnerCode"), "partnerName", s(o, "partnerName"), "operatorName", s(o, "operatorName"),
                "createdBy", s(o, "createdBy"), "remark", s(o, "remark"), "batchNo", s(o, "batchNo"),
                "firstItemName", s(firstItem, "name"), "firstItemSpec", s(firstItem, "spec"),
                "itemSummary", s(firstItem, "itemCode") + "/" + s(firstItem, "name"), "qty", qty, "totalQty", qty,
                "totalInQty", in ? qty : 0D, "totalOutQty", in ? 0D : qty, "lineCount", lines.size(), "itemCount", itemIds.size(),
                "waveId", l(o, "waveId"), "orderDate", s(o, "orderDate"), "createdAt", s(o, "createdAt"),
                "updatedAt", s(o, "updatedAt"), "confirmedAt", s(o, "confirmedAt"));
        String status = s(o, "status");
        JsonObject task = currentTask(o);
        JsonArray actions = new JsonArray();
        if ("draft".equals(status)) {
            actions.add("start");
            if (!in) actions.add("reserve");
        } else if ("reserved".equals(status)) {
            actions.add("start");
            actions.add("release");
        } else if ("in_progress".equals(status)) {
            actions.add(task != null ? "task" : "confirm");
        }
        if (!in && !b(packing(o), "isComplete", false)) actions.add("pack");
        r.add("availableActions", actions);
        put(r, "currentStep", s(task, "taskType"));
        put(r, "currentTaskId", l(task, "id"));
        return r;
    }

    private JsonObject lineRow(JsonObject o, JsonObject line) {
        JsonObject r = itemFields(new JsonObject(), t("item").get(l(line, "itemId")));
        JsonObject w = t("warehouse").get(l(line, "warehouseId"));
        JsonObject x = t("location").get(l(line, "locationId"));
        boolean in = isIn(o);
        put(r, "id", l(line, "id"));
        put(r, "itemId", l(line, "itemId"));
        put(r, "warehouseCode", s(w, "code"));
        put(r, "warehouseName", s(w, "name"));
        put(r, "locationCode", s(x, "code"));
        put(r, "locationName", s(x, "shelf"));
        put(r, "shelf", s(x, "shelf"));
        put(r, "unitPrice", d(line, "unitPrice"));
        put(r, "batchNo", s(line, "batchNo"));
        put(r, "operatorName", s(o, "operatorName"));
        put(r, "remark", s(line, "remark"));
        put(r, "extJson", s(line, "extJson"));
        put(r, "qty", d(line, "qty"));
        put(r, "inQty", in ? d(line, "qty") : 0D);
        put(r, "outQty", in ? 0D : d(line, "qty"));
        r.add("serialNumbers", a(line, "serialNumbers").deepCopy());
        JsonArray fifo = new JsonArray();
        for (JsonElement pe : a(line, "allocations")) {
            JsonObject p = pe.getAsJsonObject();
            fifo.add(obj("batchNo", s(p, "batchNo"), "locationCode", s(t("location").get(l(p, "locationId")), "code"), "qty", d(p, "qty")));
        }
        if (fifo.size() > 0) r.add("fifoBatches", fifo);
        return r;
    }

    private JsonObject taskRow(JsonObject task) {
        JsonObject o = t("order").get(l(task, "orderId"));
        JsonObject w = t("warehouse").get(l(o, "warehouseId"));
        return obj("id", l(task, "id"), "orderId", l(o, "id"), "orderNo", s(o, "orderNo"), "warehouseId", l(w, "id"),
                "warehouseName", s(w, "name"), "taskType", s(task, "taskType"), "status", s(task, "status"),
                "qty", orderQty(o), "requirePhoto", false, "photoCount", l(task, "photoCount"),
                "qualityResult", s(task, "qualityResult"), "createdAt", s(task, "createdAt"), "completedAt", s(task, "completedAt"));
    }

    private JsonObject waveRow(JsonObject wave) {
        JsonObject r = wave.deepCopy();
        put(r, "warehouseName", s(t("warehouse").get(l(wave, "warehouseId")), "name"));
        put(r, "orderCount", a(wave, "orderIds").size());
        return r;
    }

    private JsonObject caseRow(JsonObject c) {
        JsonObject o = t("order").get(l(c, "orderId"));
        JsonObject w = t("warehouse").get(l(c, "warehouseId"));
        double total = 0;
        for (JsonElement e : a(c, "items")) total += d(e.getAsJsonObject(), "qty");
        return obj("id", l(c, "id"), "orderId", l(c, "orderId"), "caseNo", s(c, "caseNo"), "status", s(c, "status"),
                "orderNo", s(o, "orderNo"), "warehouseCode", s(w, "code"), "warehouseName", s(w, "name"),
                "itemCount", a(c, "items").size(), "totalQty", round(total), "createdAt", s(c, "createdAt"),
                "closedAt", s(c, "closedAt"));
    }

    private JsonObject serialRow(JsonObject rec) {
        JsonObject it = t("item").get(l(rec, "itemId"));
        JsonObject w = t("warehouse").get(l(rec, "warehouseId"));
        JsonObject x = t("location").get(l(rec, "locationId"));
        return obj("serialRecordId", l(rec, "id"), "id", l(rec, "id"), "serialNo", s(rec, "serialNo"), "status", s(rec, "status"),
                "generationMode", s(rec, "generationMode"), "itemId", l(rec, "itemId"), "itemCode", s(it, "itemCode"),
                "itemName", s(it, "name"), "spec", s(it, "spec"), "unit", s(it, "unit"), "warehouseId", l(w, "id"),
                "warehouseCode", s(w, "code"), "warehouseName", s(w, "name"), "locationId", l(x, "id"),
                "locationCode", s(x, "code"), "locationName", s(x, "shelf"), "orderId", l(rec, "orderId"),
                "orderNo", s(rec, "orderNo"), "sourceOrderNo", s(rec, "sourceOrderNo"), "updatedAt", s(rec, "updatedAt"));
    }

    // ---------------------------------------------------------------- lookups

    private JsonObject order(long id, Boolean inbound) {
        JsonObject o = need("order", id, "单据");
        if (inbound != null && isIn(o) != inbound) throw bad(inbound ? "不是入库单" : "不是出库单");
        return o;
    }

    private static boolean isIn(JsonObject order) {
        return "IN".equals(s(order, "type"));
    }

    private static double orderQty(JsonObject order) {
        double qty = 0;
        for (JsonElement e : a(order, "lines")) qty += d(e.getAsJsonObject(), "qty");
        return round(qty);
    }

    private JsonObject itemByCode(String code) {
        if (code.isEmpty()) return null;
        JsonObject it = first("item", x -> code.equalsIgnoreCase(s(x, "itemCode")));
        return it != null ? it : first("item", x -> code.equalsIgnoreCase(s(x, "barcode")) || code.equalsIgnoreCase(s(x, "qrCode")));
    }

    private JsonObject warehouseBy(String codeOrName) {
        if (codeOrName.isEmpty()) return null;
        JsonObject w = first("warehouse", x -> s(x, "code").equalsIgnoreCase(codeOrName));
        return w != null ? w : first("warehouse", x -> s(x, "name").equalsIgnoreCase(codeOrName));
    }

    private JsonObject warehouseOf(JsonObject src) {
        if (l(src, "warehouseId") > 0) return t("warehouse").get(l(src, "warehouseId"));
        return warehouseBy(s(src, "warehouseCode"));
    }

    /** 0 when no location is named (placeholders count as none); unknown locations are refused. */
    private long locationOf(JsonObject src, JsonObject wh) {
        if (l(src, "locationId") > 0) {
            JsonObject x = t("location").get(l(src, "locationId"));
            if (x == null || l(x, "warehouseId") != l(wh, "id")) throw bad("库位不存在：#" + l(src, "locationId"));
            return l(x, "id");
        }
        String code = s(src, "locationCode");
        if (code.isEmpty() || PLACEHOLDERS.contains(code) || "NONE".equalsIgnoreCase(code)) return 0;
        JsonObject x = first("location", y -> l(y, "warehouseId") == l(wh, "id") && s(y, "code").equalsIgnoreCase(code));
        if (x == null) x = first("location", y -> l(y, "warehouseId") == l(wh, "id") && s(y, "shelf").equalsIgnoreCase(code));
        if (x == null) throw bad("库位不存在：" + code);
        return l(x, "id");
    }

    /** The batch an outbound line names (batchId or batchNo), or null for any batch. */
    private String batchOf(JsonObject src) {
        if (l(src, "batchId") > 0) {
            for (Map.Entry<String, Long> e : batches.entrySet()) {
                if (e.getValue() == l(src, "batchId")) return e.getKey().substring(e.getKey().indexOf('|') + 1);
            }
            throw bad("批次不存在：#" + l(src, "batchId"));
        }
        return s(src, "batchNo").isEmpty() ? null : s(src, "batchNo");
    }

    // ---------------------------------------------------------------- table helpers

    private Map<Long, JsonObject> t(String table) {
        return tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    private long nextId(String name) {
        long id = sequences.getOrDefault(name, 0L) + 1;
        sequences.put(name, id);
        return id;
    }

    private JsonObject insert(String table, JsonObject rec) {
        long id = nextId(table);
        put(rec, "id", id);
        put(rec, "createdAt", now());
        t(table).put(id, rec);
        return touch(rec);
    }

    private static JsonObject touch(JsonObject rec) {
        put(rec, "updatedAt", now());
        return rec;
    }

    private JsonObject need(String table, long id, String label) {
        JsonObject rec = t(table).get(id);
        if (rec == null) throw new ApiError(404, label + "不存在：#" + id);
        return rec;
    }

    private JsonObject first(String table, Predicate<JsonObject> match) {
        for (JsonObject rec : t(table).values()) if (match.test(rec)) return rec;
        return null;
    }

    private List<JsonObject> rows(String table, Predicate<JsonObject> match, java.util.function.Function<JsonObject, JsonObject> view) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject rec : new ArrayList<>(t(table).values())) if (match.test(rec)) list.add(view.apply(rec));
        return list;
    }

    private static <T> List<T> slice(List<T> list, int page, int size) {
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    /** The paging shape the app reads: {items, total, page, pageSize}. */
    private static JsonObject page(List<JsonObject> list, JsonObject b) {
        int page = (int) Math.max(1, l(b, "page"));
        int size = (int) Math.max(1, b.has("pageSize") ? l(b, "pageSize") : 20);
        return obj("items", toArray(slice(list, page, size)), "total", list.size(), "page", page, "pageSize", size);
    }

    // ---------------------------------------------------------------- JSON helpers

    static String s(JsonObject o, String... keys) {
        if (o == null) return "";
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e == null || !e.isJsonPrimitive()) continue;
            String v = e.getAsString().trim();
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    static double d(JsonObject o, String k) {
        try {
            return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0D;
        } catch (RuntimeException e) {
            return 0D;
        }
    }

    static long l(JsonObject o, String k) {
        try {
            return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L;
        } catch (RuntimeException e) {
            return (long) d(o, k);
        }
    }

    static boolean b(JsonObject o, String k, boolean fallback) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return fallback;
        String v = e.getAsString();
        if ("true".equalsIgnoreCase(v) || "1".equals(v)) return true;
        if ("false".equalsIgnoreCase(v) || "0".equals(v)) return false;
        return fallback;
    }

    static JsonArray a(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static JsonObject obj(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(r, (String) kv[i], kv[i + 1]);
        return r;
    }

    static void put(JsonObject r, String k, Object v) {
        if (v == null) r.add(k, JsonNull.INSTANCE);
        else if (v instanceof JsonElement) r.add(k, (JsonElement) v);
        else if (v instanceof Number) r.addProperty(k, (Number) v);
        else if (v instanceof Boolean) r.addProperty(k, (Boolean) v);
        else if (v instanceof Collection) r.add(k, toArray((Collection<?>) v));
        else r.addProperty(k, v.toString());
    }

    static JsonArray toArray(Collection<?> values) {
        JsonArray array = new JsonArray();
        for (Object v : values) array.add(v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive(v.toString()));
        return array;
    }

    static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) if (e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) list.add(e.getAsString().trim());
        return list;
    }

    private static JsonObject parse(String json) {
        try {
            JsonElement e = com.google.gson.JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ex) {
            return new JsonObject();
        }
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) put(to, k, s(from, k));
    }

    /** True when keyword is empty or contained (ignoring case) in one of the fields. */
    private static boolean has(String keyword, JsonObject o, String... keys) {
        if (keyword.isEmpty()) return true;
        String needle = keyword.toLowerCase(Locale.ROOT);
        for (String k : keys) if (s(o, k).toLowerCase(Locale.ROOT).contains(needle)) return true;
        return false;
    }

    private static boolean inDays(String time, String start, String end) {
        String day = time.length() >= 10 ? time.substring(0, 10) : time;
        return (start.isEmpty() || day.compareTo(start) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0);
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? "" : p.text();
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private static double round(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    private static String fmt(double v) {
        return java.math.BigDecimal.valueOf(round(v)).stripTrailingZeros().toPlainString();
    }

    private static String pad(long id) {
        return String.format(Locale.ROOT, "%04d", id);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String day() {
        return now().substring(0, 10);
    }

    static ApiError bad(String message) {
        return new ApiError(400, message);
    }

    private static ApiError conflict(String message) {
        return new ApiError(409, message);
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
