// Stand-in for the WMS server's fixed-asset endpoints (/api/pda/assets/...), for local runs and tests:
// an in-memory store of asset cards, masters (departments, categories, employees, places), documents
// and their workflow, card events, checks, maintenance plans and print jobs. Everything answered
// comes from what was posted here. Request and reply fields are the ones the app's asset client
// code writes and reads (sync/net/AssetCloudApi, ui/asset/AssetOnlineData, AssetCheckOnline,
// AssetMaintenanceActivity, ui/cloudasset/CloudAssetActivity, CloudAssetPrintActivity, ui/asset/AssetReportActivity,
// AssetExcelOnline).
// A repeated operationKey on the same path answers the first result.
package wmsstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static wmsstub.WmsData.a;
import static wmsstub.WmsData.b;
import static wmsstub.WmsData.bad;
import static wmsstub.WmsData.l;
import static wmsstub.WmsData.obj;
import static wmsstub.WmsData.put;
import static wmsstub.WmsData.s;
import static wmsstub.WmsData.toArray;

/**
 * Serves every asset request from per-table maps of JSON rows keyed by ids that a per-table
 * counter hands out, so ids rise from 1 and tables list rows in insert order. A request is matched
 * first against the fixed paths, then against "name/number[/tail]", with a 404 when neither fits.
 * Lists are built from deep copies of the rows, while the handlers that change data update the
 * stored rows in place and check and bump the version the caller sends. Some calls have to come in
 * order: an import preview hands out the token its commit needs, and a document goes from draft to
 * ready to posted. Executing a document saves each card's previous state in its event, and
 * reversing the document puts that state back.
 */
final class WmsAssets {

    /** Every asset permission the app checks; an admin without an explicit list holds all of them. */
    static final String[] ALL_PERMISSIONS = {"asset.view", "asset.register", "asset.apply", "asset.issue.apply",
            "asset.return.apply", "asset.borrow.apply", "asset.loan_return.apply", "asset.extend.apply",
            "asset.transfer.apply", "asset.repair_open.apply", "asset.repair_close.apply", "asset.retire.apply",
            "asset.lost.apply", "asset.check.view", "asset.check.manage", "asset.check.review", "asset.print",
            "asset.settings", "asset.export", "asset.master.manage", "asset.execute", "asset.repair_close.execute"};
    private static final Pattern ID = Pattern.compile("([a-z/-]+?)/(\\d+)(/[a-z]+)?");

    private final Map<String, Map<Long, JsonObject>> tables = new HashMap<>();
    private final Map<String, Long> sequences = new HashMap<>();
    private final Map<String, JsonElement> operations = new HashMap<>();

    /** path is relative to /pda/assets/; b holds body and query; users are the server's user rows. */
    synchronized JsonElement handle(String path, JsonObject b, JsonObject user, Collection<JsonObject> users, boolean write) {
        String key = s(b, "operationKey");
        if (write && !key.isEmpty() && operations.containsKey(path + "|" + key)) {
            return operations.get(path + "|" + key).deepCopy();
        }
        JsonElement reply = route(path, b, user, users, write);
        if (write && !key.isEmpty()) operations.put(path + "|" + key, reply.deepCopy());
        return reply;
    }

    private JsonElement route(String path, JsonObject b, JsonObject user, Collection<JsonObject> users, boolean write) {
        switch (path) {
            case "lookups": return lookups(user, users);
            case "summary": return summary();
            case "mobile/ledger": return page(ledger(b), b, 30, "references", references(ledger(b)));
            case "scan": {
                List<JsonObject> found = rows("card", c -> matches(c, s(b, "code")));
                return obj("items", toArray(found.subList(0, Math.min(20, found.size()))), "hasMore", found.size() > 20);
            }
            case "cards": return write ? register(b, user) : page(rows("card", c -> keyword(c, s(b, "keyword"))), b, 30);
            case "ui/masters": return page(masters(s(b, "kind"), b), b, 30);
            case "masters": return write ? saveMaster(s(b, "kind"), b) : page(masters(s(b, "kind"), b), b, 30);
            case "departments": return write ? saveMaster("department", b) : page(masters("department", b), b, 30);
            case "ui/masters/delete": return deleteMaster(b);
            case "documents": return write ? createDocument(b, user) : page(rows("document", d -> true), b, 30);
            case "mobile/checks":
            case "checks": return write ? createCheck(b, user) : page(checkRows(s(b, "status")), b, 30,
                    "allowedActions", toArray(Arrays.asList("create")));
            case "print-jobs": return write ? preparePrint(b) : page(rows("print", p -> true), b, 30);
            case "maintenance/plans": return write ? savePlan(b) : page(planRows(b), b, 30);
            case "maintenance/repairs": return page(repairRows(b), b, 30);
            case "maintenance/documents": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject d : rows("document", d -> s(d, "kind").startsWith("repair_"))) list.add(obj("document", view(d)));
                return page(list, b, 30);
            }
            case "mobile/reports/summary": return reportSummary(user, users);
            case "mobile/reports/groups": return reportGroups(b);
            case "mobile/import-template": return importTemplate(b);
            case "mobile/import-preview": return importPreview(b);
            case "mobile/import-commit": return importCommit(b, user);
            case "mobile/export": return export(b);
            default:
                break;
        }
        Matcher m = ID.matcher(path);
        if (!m.matches()) throw new WmsData.ApiError(404, "接口不存在：/pda/assets/" + path);
        long id = Long.parseLong(m.group(2));
        String tail = m.group(3) == null ? "" : m.group(3);
        switch (m.group(1) + tail) {
            case "cards": return write ? updateCard(need("card", id, "资产"), b, user) : cardDetail(need("card", id, "资产"));
            case "mobile/cards/events": return page(rows("event", e -> l(e, "assetId") == id), b, 30);
            case "documents": return documentDetail(need("document", id, "单据"));
            case "documents/actions": return documentAction(need("document", id, "单据"), b, user);
            case "mobile/checks":
            case "checks": return checkDetail(need("check", id, "盘点任务"), b);
            case "checks/scan": return checkScan(need("check", id, "盘点任务"), b, user);
            case "checks/actions": return checkAction(need("check", id, "盘点任务"), b, user);
            case "print-jobs/ack": return ackPrint(need("print", id, "打印任务"), b);
            case "maintenance/plans/complete": return completePlan(need("plan", id, "保养计划"), b, user);
            case "maintenance/plans/history": return page(rows("completion", c -> l(c, "planId") == id), b, 30);
            default:
                throw new WmsData.ApiError(404, "接口不存在：/pda/assets/" + path);
        }
    }

    // ---------------------------------------------------------------- lookups, masters

    private JsonObject lookups(JsonObject user, Collection<JsonObject> users) {
        JsonArray granted = new JsonArray();
        for (JsonElement p : a(user, "permissions")) if (p.getAsString().startsWith("asset.")) granted.add(p);
        if (a(user, "permissions").size() == 0 && "admin".equalsIgnoreCase(s(user, "role"))) {
            granted = toArray(Arrays.asList(ALL_PERMISSIONS));
        }
        JsonArray people = new JsonArray();
        for (JsonObject u : users) {
            people.add(obj("id", l(u, "id"), "username", s(u, "username"), "displayName", s(u, "displayName"),
                    "code", s(u, "username"), "enabled", true));
        }
        return obj("permissions", granted, "departments", toArray(masters("department", new JsonObject())), "users", people);
    }

    private List<JsonObject> masters(String kind, JsonObject b) {
        if (kind.isEmpty()) throw bad("kind 不能为空");
        boolean enabledOnly = b(b, "enabledOnly", false);
        long department = l(b, "departmentId");
        return rows(kind, r -> (!enabledOnly || b(r, "department".equals(kind) ? "status" : "enabled", true))
                && (department <= 0 || l(r, "departmentId") == department)
                && has(s(b, "keyword"), r, "code", "name"));
    }

    private JsonObject saveMaster(String kind, JsonObject b) {
        if (!Arrays.asList("department", "category", "employee", "place").contains(kind)) throw bad("不支持的类型：" + kind);
        if (s(b, "name").isEmpty()) throw bad("名称不能为空");
        JsonObject rec = t(kind).get(l(b, "id"));
        if (rec == null) rec = insert(kind, new JsonObject());
        put(rec, "kind", kind);
        put(rec, "code", s(b, "code").isEmpty() ? kind.substring(0, 1).toUpperCase(Locale.ROOT) + l(rec, "id") : s(b, "code"));
        put(rec, "name", s(b, "name"));
        put(rec, "parentId", l(b, "parentId"));
        put(rec, "departmentId", l(b, "departmentId"));
        put(rec, "userId", l(b, "userId"));
        put(rec, "sortOrder", l(b, "sortOrder"));
        put(rec, "remark", s(b, "remark"));
        put(rec, "enabled", b(b, "enabled", true));
        put(rec, "status", b(b, "department".equals(kind) ? "status" : "enabled", true));
        return rec;
    }

    private JsonObject deleteMaster(JsonObject b) {
        String kind = s(b, "kind");
        long id = l(b, "id");
        String column = "department".equals(kind) ? "departmentId" : "employee".equals(kind) ? "employeeId"
                : kind + "Id";
        if (!rows("card", c -> l(c, column) == id).isEmpty()) throw new WmsData.ApiError(409, "仍有资产引用，不能删除");
        need(kind, id, "主数据");
        t(kind).remove(id);
        return obj("id", id);
    }

    private String name(String kind, long id) {
        JsonObject rec = id > 0 ? t(kind).get(id) : null;
        return rec == null ? "" : s(rec, "name");
    }

    // ---------------------------------------------------------------- cards

    private JsonObject summary() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject c : t("card").values()) counts.merge(s(c, "status"), 1, Integer::sum);
        JsonArray states = new JsonArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) states.add(obj("status", e.getKey(), "count", e.getValue()));
        return obj("states", states);
    }

    private List<JsonObject> ledger(JsonObject b) {
        String status = s(b, "status");
        long category = l(b, "categoryId");
        String action = s(b, "action");
        String dimension = s(b, "dimension");
        String value = s(b, "value");
        return rows("card", c -> keyword(c, s(b, "keyword")) && (status.isEmpty() || status.equals(s(c, "status")))
                && (category <= 0 || l(c, "categoryId") == category)
                && (action.isEmpty() || actions(c).contains(action))
                && (dimension.isEmpty() || value.isEmpty() || value.equals(s(c, dimension + "Id"))));
    }

    private JsonArray references(List<JsonObject> cards) {
        JsonArray refs = new JsonArray();
        for (JsonObject c : cards) {
            JsonObject r = refs(c);
            put(r, "assetId", l(c, "id"));
            refs.add(r);
        }
        return refs;
    }

    private JsonObject refs(JsonObject c) {
        return obj("categoryName", name("category", l(c, "categoryId")),
                "departmentName", name("department", l(c, "departmentId")),
                "employeeName", name("employee", l(c, "employeeId")), "placeName", name("place", l(c, "placeId")));
    }

    private static boolean keyword(JsonObject c, String keyword) {
        return has(keyword, c, "assetNo", "name", "serialNo");
    }

    private static boolean matches(JsonObject c, String code) {
        return !code.isEmpty() && (code.equalsIgnoreCase(s(c, "assetNo")) || code.equals(s(c, "qrCode"))
                || code.equalsIgnoreCase(s(c, "serialNo")));
    }

    /** The document kinds a card's status allows, plus edit. */
    private static List<String> actions(JsonObject c) {
        switch (s(c, "status")) {
            case "in_stock": return Arrays.asList("issue", "borrow", "transfer", "repair_open", "retire", "lost", "edit");
            case "in_use": return Arrays.asList("return", "transfer", "repair_open", "retire", "lost", "edit");
            case "borrowed": return Arrays.asList("loan_return", "extend", "lost", "edit");
            case "in_repair": return Arrays.asList("repair_close", "edit");
            default: return Arrays.asList("edit");
        }
    }

    private JsonObject register(JsonObject b, JsonObject user) {
        String no = s(b, "assetNo");
        if (no.isEmpty() || s(b, "name").isEmpty()) throw bad("资产编号和名称不能为空");
        String noKey = no.toUpperCase(Locale.ROOT);
        if (!rows("card", c -> s(c, "assetNoKey").equals(noKey)).isEmpty()) throw new WmsData.ApiError(409, "资产编号已存在：" + no);
        boolean inUse = b(b, "openingInUse", false);
        if (inUse && (l(b, "departmentId") <= 0 || l(b, "employeeId") <= 0)) throw bad("在用资产需要部门和使用人");
        JsonObject c = insert("card", new JsonObject());
        put(c, "version", 1L);
        put(c, "assetNo", no);
        put(c, "assetNoKey", noKey);
        put(c, "name", s(b, "name"));
        put(c, "qrCode", "IDASSET:" + no);
        put(c, "serialNo", s(b, "serialNo"));
        put(c, "status", inUse ? "in_use" : "in_stock");
        for (String k : new String[]{"categoryId", "departmentId", "employeeId", "placeId", "brandId", "modelId"}) {
            put(c, k, inUse || !k.equals("departmentId") && !k.equals("employeeId") ? ref(b, k) : null);
        }
        put(c, "purchaseDate", s(b, "purchaseDate").isEmpty() ? null : s(b, "purchaseDate"));
        put(c, "extJson", s(b, "extJson").isEmpty() ? "{}" : s(b, "extJson"));
        event(c, "register", user);
        return c.deepCopy();
    }

    private JsonObject updateCard(JsonObject c, JsonObject b, JsonObject user) {
        version(c, b);
        if (s(b, "name").isEmpty()) throw bad("资产名称不能为空");
        put(c, "name", s(b, "name"));
        put(c, "serialNo", s(b, "serialNo"));
        for (String k : new String[]{"categoryId", "brandId", "modelId"}) put(c, k, ref(b, k));
        put(c, "purchaseDate", s(b, "purchaseDate").isEmpty() ? null : s(b, "purchaseDate"));
        if (b.has("extJson")) put(c, "extJson", s(b, "extJson").isEmpty() ? "{}" : s(b, "extJson"));
        bump(c);
        event(c, "edit", user);
        return c.deepCopy();
    }

    private JsonObject cardDetail(JsonObject c) {
        return obj("card", c.deepCopy(), "references", refs(c), "allowedActions", toArray(actions(c)));
    }

    private void event(JsonObject c, String action, JsonObject user) {
        JsonObject e = insert("event", new JsonObject());
        put(e, "assetId", l(c, "id"));
        put(e, "action", action);
        put(e, "afterJson", c.toString());
        put(e, "departmentName", name("department", l(c, "departmentId")));
        put(e, "personName", name("employee", l(c, "employeeId")));
        put(e, "placeName", name("place", l(c, "placeId")));
        put(e, "operatorName", s(user, "displayName"));
    }

    // ---------------------------------------------------------------- documents

    private JsonObject createDocument(JsonObject b, JsonObject user) {
        String kind = s(b, "kind");
        JsonArray lines = a(b, "lines");
        if (lines.size() == 0) throw bad("单据没有资产");
        List<JsonObject> stored = new ArrayList<>();
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            JsonObject c = need("card", l(line, "assetId"), "资产");
            if (l(line, "version") != l(c, "version")) throw new WmsData.ApiError(409, "资产已被修改：" + s(c, "assetNo"));
            if (!actions(c).contains(kind)) throw bad("资产当前状态不允许：" + kind);
            stored.add(obj("assetId", l(c, "id"), "assetNo", s(c, "assetNo"), "name", s(c, "name")));
        }
        if (("issue".equals(kind) || "borrow".equals(kind)) && (l(b, "targetDepartmentId") <= 0 || l(b, "targetEmployeeId") <= 0)) {
            throw bad("需要领用部门和人员");
        }
        JsonObject d = insert("document", new JsonObject());
        put(d, "version", 1L);
        put(d, "status", "draft");
        put(d, "documentNo", "AD" + String.format(Locale.ROOT, "%06d", l(d, "id")));
        put(d, "kind", kind);
        put(d, "remark", s(b, "remark"));
        put(d, "cancelReason", "");
        put(d, "dueAt", s(b, "dueAt").isEmpty() ? null : s(b, "dueAt"));
        for (String k : new String[]{"targetDepartmentId", "targetEmployeeId", "targetPlaceId"}) put(d, k, ref(b, k));
        put(d, "applicantId", l(user, "id"));
        put(d, "lines", toArray(stored));
        put(d, "repairs", a(b, "repairs").deepCopy());
        return view(d);
    }

    private static JsonObject view(JsonObject d) {
        JsonObject v = d.deepCopy();
        v.remove("lines");
        v.remove("repairs");
        return v;
    }

    private static List<String> documentActions(JsonObject d) {
        switch (s(d, "status")) {
            case "draft": return Arrays.asList("submit", "cancel");
            case "pending_approval": return Arrays.asList("approve", "reject", "withdraw");
            case "ready": return Arrays.asList("execute", "withdraw", "cancel");
            case "posted": return "reversal".equals(s(d, "kind")) ? new ArrayList<>() : Arrays.asList("reverse");
            case "rejected": return Arrays.asList("withdraw");
            default: return new ArrayList<>();
        }
    }

    private JsonObject documentDetail(JsonObject d) {
        return obj("document", view(d), "allowedActions", toArray(documentActions(d)), "lines", a(d, "lines").deepCopy(),
                "references", obj("departmentName", name("department", l(d, "targetDepartmentId")),
                        "employeeName", name("employee", l(d, "targetEmployeeId")),
                        "placeName", name("place", l(d, "targetPlaceId"))));
    }

    /** No approval steps are configured here: submit and approve make a document ready. */
    private JsonObject documentAction(JsonObject d, JsonObject b, JsonObject user) {
        String action = s(b, "action");
        if (!documentActions(d).contains(action)) throw new WmsData.ApiError(409, "单据当前状态不允许：" + action);
        version(d, b);
        switch (action) {
            case "submit":
            case "approve": put(d, "status", "ready"); break;
            case "withdraw": put(d, "status", "draft"); break;
            case "reject": put(d, "status", "rejected"); break;
            case "cancel":
                put(d, "status", "cancelled");
                put(d, "cancelReason", s(b, "cancelReason", "note"));
                break;
            case "execute":
                for (JsonElement e : a(d, "lines")) post(need("card", l(e.getAsJsonObject(), "assetId"), "资产"), d, user);
                put(d, "status", "posted");
                break;
            case "reverse":
                for (JsonElement e : a(d, "lines")) {
                    JsonObject c = need("card", l(e.getAsJsonObject(), "assetId"), "资产");
                    JsonObject before = first("event", ev -> l(ev, "assetId") == l(c, "id") && l(ev, "documentId") == l(d, "id"));
                    JsonObject old = before == null ? null : JsonParser.parseString(s(before, "beforeJson")).getAsJsonObject();
                    if (old != null) for (String k : new String[]{"status", "departmentId", "employeeId", "placeId"}) c.add(k, old.get(k));
                    bump(c);
                    event(c, "reversal", user);
                    JsonObject repair = first("repair", r -> l(r, "assetId") == l(c, "id") && l(r, "openDocumentId") == l(d, "id"));
                    if (repair != null) {
                        put(repair, "status", "voided");
                        put(repair, "voidedAt", now());
                    }
                }
                put(d, "status", "posted");
                put(d, "kind", "reversal");
                break;
            default:
                throw bad("不支持的操作：" + action);
        }
        bump(d);
        return view(d);
    }

    /** Applies an executed document to one card. */
    private void post(JsonObject c, JsonObject d, JsonObject user) {
        String before = c.toString();
        String kind = s(d, "kind");
        switch (kind) {
            case "issue":
            case "borrow":
            case "transfer":
                put(c, "status", "issue".equals(kind) ? "in_use" : "borrow".equals(kind) ? "borrowed"
                        : l(d, "targetEmployeeId") > 0 ? "in_use" : "in_stock");
                put(c, "departmentId", ref(d, "targetDepartmentId"));
                put(c, "employeeId", ref(d, "targetEmployeeId"));
                if (l(d, "targetPlaceId") > 0) put(c, "placeId", l(d, "targetPlaceId"));
                break;
            case "return":
            case "loan_return":
                put(c, "status", "in_stock");
                put(c, "departmentId", null);
                put(c, "employeeId", null);
                break;
            case "repair_open":
                put(c, "status", "in_repair");
                repair(c, d, insert("repair", obj("assetId", l(c, "id"), "status", "open", "openedAt", now(),
                        "openDocumentId", l(d, "id"), "closedAt", null, "voidedAt", null, "closeDocumentId", null)),
                        "faultDescription", "supplierName");
                break;
            case "repair_close":
                put(c, "status", l(c, "employeeId") > 0 ? "in_use" : "in_stock");
                JsonObject open = first("repair", r -> l(r, "assetId") == l(c, "id") && "open".equals(s(r, "status")));
                if (open != null) {
                    repair(c, d, open, "completionNotes", "cost");
                    put(open, "status", "closed");
                    put(open, "closedAt", now());
                    put(open, "closeDocumentId", l(d, "id"));
                }
                break;
            case "retire": put(c, "status", "retired"); break;
            case "lost": put(c, "status", "lost"); break;
            default: break;
        }
        bump(c);
        event(c, kind, user);
        JsonObject last = null;
        for (JsonObject e : t("event").values()) last = e;
        put(last, "documentId", l(d, "id"));
        put(last, "beforeJson", before);
    }

    /** Copies the named fields of the document's repair entry for the card (null where it has none). */
    private static void repair(JsonObject c, JsonObject d, JsonObject repair, String... fields) {
        JsonObject entry = null;
        for (JsonElement e : a(d, "repairs")) if (l(e.getAsJsonObject(), "assetId") == l(c, "id")) entry = e.getAsJsonObject();
        for (String k : fields) put(repair, k, entry == null ? null : entry.get(k));
    }

    /** Repairs with the status asked for (all when blank) whose fault, supplier or asset has the keyword. */
    private List<JsonObject> repairRows(JsonObject b) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : rows("repair", r -> s(b, "status").isEmpty() || s(b, "status").equals(s(r, "status")))) {
            JsonObject c = need("card", l(r, "assetId"), "资产");
            if (!has(s(b, "keyword"), r, "faultDescription", "supplierName") && !keyword(c, s(b, "keyword"))) continue;
            list.add(obj("repair", r, "assetNo", s(c, "assetNo"), "assetName", s(c, "name")));
        }
        return list;
    }

    // ---------------------------------------------------------------- reports, import, export

    private static final String[] IMPORT_KEYS = {"assetNo", "name", "category", "serialNo", "purchaseDate", "department",
            "person", "location"};
    private static final String[] IMPORT_LABELS = {"资产编号", "资产名称", "资产分类", "序列号", "购置日期", "使用部门", "使用人",
            "存放位置"};
    /** Previews not yet committed, by token: {mode, invalid, cards}. */
    private final Map<String, JsonObject> previews = new HashMap<>();

    /** Counts over the stored cards, checks of each state and the card events of the last 30 days. */
    private JsonObject reportSummary(JsonObject user, Collection<JsonObject> users) {
        long asOf = System.currentTimeMillis();
        long since = asOf - TimeUnit.DAYS.toMillis(30);
        List<JsonObject> cards = rows("card", c -> true);
        Map<String, long[]> activity = new TreeMap<>();
        Map<String, Set<Long>> assets = new HashMap<>();
        for (JsonObject e : rows("event", e -> within(e, since, asOf))) {
            activity.computeIfAbsent(s(e, "action"), k -> new long[1])[0]++;
            assets.computeIfAbsent(s(e, "action"), k -> new HashSet<>()).add(l(e, "assetId"));
        }
        JsonArray activities = new JsonArray();
        for (Map.Entry<String, long[]> e : activity.entrySet()) {
            activities.add(obj("action", e.getKey(), "operations", e.getValue()[0], "assets", assets.get(e.getKey()).size()));
        }
        return obj("total", cards.size(), "stocked", count(cards, c -> "in_stock".equals(s(c, "status"))),
                "inUse", count(cards, c -> "in_use".equals(s(c, "status"))),
                "uncategorized", count(cards, c -> l(c, "categoryId") <= 0),
                "noLocation", count(cards, c -> l(c, "placeId") <= 0),
                "noPurchaseDate", count(cards, c -> s(c, "purchaseDate").isEmpty()),
                "recentNew", count(cards, c -> within(c, since, asOf)), "asOf", asOf, "since", since,
                "openChecks", rows("check", k -> "checking".equals(s(k, "status"))).size(),
                "completedChecks", rows("check", k -> "completed".equals(s(k, "status"))).size(),
                "activities", activities,
                "canCheck", a(lookups(user, users), "permissions").contains(new JsonPrimitive("asset.check.view")));
    }

    private static long count(List<JsonObject> list, Predicate<JsonObject> match) {
        return list.stream().filter(match).count();
    }

    private static boolean within(JsonObject rec, long since, long until) {
        try {
            long at = Instant.parse(s(rec, "createdAt")).toEpochMilli();
            return at >= since && at <= until;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /** Cards grouped by one dimension, 20 groups a page (page from 1), the largest first, ties by key. */
    private JsonObject reportGroups(JsonObject b) {
        String dimension = s(b, "dimension");
        Map<String, JsonObject> groups = new HashMap<>();
        for (JsonObject c : rows("card", c -> true)) {
            String key;
            String name;
            switch (dimension) {
                case "category": key = String.valueOf(l(c, "categoryId")); name = name("category", l(c, "categoryId")); break;
                case "department": key = String.valueOf(l(c, "departmentId")); name = name("department", l(c, "departmentId")); break;
                case "person": key = String.valueOf(l(c, "employeeId")); name = name("employee", l(c, "employeeId")); break;
                case "location": key = String.valueOf(l(c, "placeId")); name = name("place", l(c, "placeId")); break;
                case "year": key = s(c, "purchaseDate").length() >= 4 ? s(c, "purchaseDate").substring(0, 4) : ""; name = key; break;
                default: throw bad("不支持的统计维度：" + dimension);
            }
            JsonObject g = groups.computeIfAbsent(key, k -> obj("key", k, "name", name, "total", 0L, "stocked", 0L, "inUse", 0L));
            put(g, "total", l(g, "total") + 1);
            if ("in_stock".equals(s(c, "status"))) put(g, "stocked", l(g, "stocked") + 1);
            if ("in_use".equals(s(c, "status"))) put(g, "inUse", l(g, "inUse") + 1);
        }
        List<JsonObject> list = new ArrayList<>(groups.values());
        list.sort(Comparator.comparingLong((JsonObject g) -> -l(g, "total")).thenComparing(g -> s(g, "key")));
        JsonObject pageSize = b.deepCopy();
        put(pageSize, "pageSize", 20);
        return page(list, pageSize, 20);
    }

    /** The import sheet: one header row of "label (key)" cells, the keys the preview maps back. */
    private JsonObject importTemplate(JsonObject b) {
        mode(b);
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Assets");
            Row header = sheet.createRow(0);
            for (int i = 0; i < IMPORT_KEYS.length; i++) {
                header.createCell(i).setCellValue(IMPORT_LABELS[i] + " (" + IMPORT_KEYS[i] + ")");
            }
            workbook.write(out);
            return obj("content", Base64.getEncoder().encodeToString(out.toByteArray()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mode(JsonObject b) {
        String mode = s(b, "mode");
        if (!"opening".equals(mode) && !"receipt".equals(mode)) throw bad("导入方式无效：" + mode);
        return mode;
    }

    /**
     * Checks every row of the uploaded sheet against the stored cards and masters. Opening rows name the
     * department and user the asset is in use with; receipt rows go into stock and leave both blank.
     */
    private JsonObject importPreview(JsonObject b) {
        String mode = mode(b);
        List<Map<String, String>> sheetRows = new ArrayList<>();
        List<Integer> numbers = new ArrayList<>();
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(Base64.getMimeDecoder().decode(s(b, "content"))))) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter(Locale.ROOT);
            Row first = sheet.getRow(0);
            Map<String, Integer> columns = new HashMap<>();
            for (int i = 0; first != null && i < first.getLastCellNum(); i++) {
                String text = formatter.formatCellValue(first.getCell(i)).trim();
                int open = text.lastIndexOf('(');
                String key = open >= 0 && text.endsWith(")") ? text.substring(open + 1, text.length() - 1) : text;
                if (Arrays.asList(IMPORT_KEYS).contains(key)) columns.put(key, i);
            }
            if (!columns.containsKey("assetNo") || !columns.containsKey("name")) throw bad("表头无效，请使用导入模板");
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) continue;
                Map<String, String> values = new HashMap<>();
                for (Map.Entry<String, Integer> e : columns.entrySet()) {
                    Cell cell = row.getCell(e.getValue());
                    String value = cell != null && cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)
                            ? new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(cell.getDateCellValue())
                            : formatter.formatCellValue(cell).trim();
                    values.put(e.getKey(), value);
                }
                if (values.values().stream().allMatch(String::isEmpty)) continue;
                sheetRows.add(values);
                numbers.add(r + 1);
            }
        } catch (IOException | RuntimeException e) {
            if (e instanceof WmsData.ApiError) throw (WmsData.ApiError) e;
            throw bad("无法读取表格：" + e.getMessage());
        }
        if (sheetRows.isEmpty()) throw bad("表格中没有资产");
        JsonArray report = new JsonArray();
        JsonArray cards = new JsonArray();
        StringBuilder csv = new StringBuilder("\ufeff行号,错误\r\n");
        Set<String> seen = new HashSet<>();
        int invalid = 0;
        for (int i = 0; i < sheetRows.size(); i++) {
            Map<String, String> v = sheetRows.get(i);
            List<String> errors = new ArrayList<>();
            JsonObject card = obj("assetNo", v.getOrDefault("assetNo", ""), "name", v.getOrDefault("name", ""),
                    "serialNo", v.getOrDefault("serialNo", ""), "purchaseDate", v.getOrDefault("purchaseDate", ""),
                    "openingInUse", "opening".equals(mode));
            String no = s(card, "assetNo");
            if (no.isEmpty()) errors.add("资产编号不能为空");
            else if (!seen.add(no.toUpperCase(Locale.ROOT))) errors.add("表格中资产编号重复：" + no);
            else if (!rows("card", c -> s(c, "assetNoKey").equals(no.toUpperCase(Locale.ROOT))).isEmpty()) {
                errors.add("资产编号已存在：" + no);
            }
            if (s(card, "name").isEmpty()) errors.add("资产名称不能为空");
            if (!s(card, "purchaseDate").isEmpty()) {
                try {
                    LocalDate.parse(s(card, "purchaseDate"));
                } catch (DateTimeParseException e) {
                    errors.add("购置日期无效：" + s(card, "purchaseDate"));
                }
            }
            reference(card, "categoryId", "category", v.getOrDefault("category", ""), 0, errors);
            reference(card, "placeId", "place", v.getOrDefault("location", ""), 0, errors);
            String department = v.getOrDefault("department", "");
            String person = v.getOrDefault("person", "");
            if ("receipt".equals(mode)) {
                if (!department.isEmpty() || !person.isEmpty()) errors.add("入库资产不能填写使用部门和使用人");
            } else if (department.isEmpty() || person.isEmpty()) {
                errors.add("在用资产需要使用部门和使用人");
            } else if (reference(card, "departmentId", "department", department, 0, errors)) {
                reference(card, "employeeId", "employee", person, l(card, "departmentId"), errors);
            }
            if (!errors.isEmpty()) {
                invalid++;
                csv.append(numbers.get(i)).append(",\"").append(String.join("；", errors).replace("\"", "\"\"")).append("\"\r\n");
            }
            report.add(obj("rowNumber", numbers.get(i), "errors", toArray(errors)));
            cards.add(card);
        }
        String token = UUID.randomUUID().toString();
        previews.put(token, obj("mode", mode, "invalid", invalid, "cards", cards));
        return obj("total", sheetRows.size(), "valid", sheetRows.size() - invalid, "invalid", invalid, "rows", report,
                "errorsCsv", csv.toString(), "token", token);
    }

    /** Sets idKey to the one master of this kind with the name (within the department when given); false on an error. */
    private boolean reference(JsonObject card, String idKey, String kind, String name, long department, List<String> errors) {
        if (name.isEmpty()) return true;
        List<JsonObject> found = rows(kind, r -> name.equals(s(r, "name")) && (department <= 0 || l(r, "departmentId") == department));
        if (found.size() != 1) {
            errors.add("找不到唯一的" + ("category".equals(kind) ? "资产分类" : "place".equals(kind) ? "存放位置"
                    : "department".equals(kind) ? "使用部门" : "使用人") + "：" + name);
            return false;
        }
        put(card, idKey, l(found.get(0), "id"));
        return true;
    }

    /** All or nothing: a preview with an invalid row, or a number taken since, imports no card. */
    private JsonObject importCommit(JsonObject b, JsonObject user) {
        JsonObject preview = previews.get(s(b, "token"));
        if (preview == null || !s(preview, "mode").equals(s(b, "mode"))) throw new WmsData.ApiError(404, "导入预览已失效，请重新选择文件");
        if (l(preview, "invalid") > 0) throw new WmsData.ApiError(409, "表格有 " + l(preview, "invalid") + " 行错误，未导入任何资产");
        for (JsonElement e : a(preview, "cards")) {
            String no = s(e.getAsJsonObject(), "assetNo").toUpperCase(Locale.ROOT);
            if (!rows("card", c -> s(c, "assetNoKey").equals(no)).isEmpty()) {
                throw new WmsData.ApiError(409, "资产编号已存在：" + s(e.getAsJsonObject(), "assetNo") + "，未导入任何资产");
            }
        }
        for (JsonElement e : a(preview, "cards")) register(e.getAsJsonObject(), user);
        previews.remove(s(b, "token"));
        return obj("imported", a(preview, "cards").size());
    }

    /**
     * One chunk of the ledger as CSV, 200 cards at most, by card id after the cursor and up to the ceiling the
     * first chunk fixes (cards added meanwhile wait for the next export). The first chunk starts with the header.
     */
    private JsonObject export(JsonObject b) {
        long after = l(b, "after");
        long ceiling = b.has("ceiling") ? l(b, "ceiling") : sequences.getOrDefault("card", 0L);
        List<JsonObject> cards = new ArrayList<>();
        for (JsonObject c : ledger(b)) {
            if (l(c, "id") > after && l(c, "id") <= ceiling
                    && (!b.has("departmentId") || l(c, "departmentId") == l(b, "departmentId"))
                    && (!b.has("employeeId") || l(c, "employeeId") == l(b, "employeeId"))
                    && (!b.has("placeId") || l(c, "placeId") == l(b, "placeId"))) {
                cards.add(c);
            }
        }
        List<JsonObject> chunk = cards.subList(0, Math.min(200, cards.size()));
        StringBuilder csv = new StringBuilder();
        if (after == 0) {
            csv.append('\ufeff');
            List<String> head = new ArrayList<>(Arrays.asList(IMPORT_LABELS));
            head.add("状态");
            head.add("二维码");
            csvRow(csv, head);
        }
        for (JsonObject c : chunk) {
            csvRow(csv, Arrays.asList(s(c, "assetNo"), s(c, "name"), name("category", l(c, "categoryId")), s(c, "serialNo"),
                    s(c, "purchaseDate"), name("department", l(c, "departmentId")), name("employee", l(c, "employeeId")),
                    name("place", l(c, "placeId")), s(c, "status"), s(c, "qrCode")));
        }
        long next = chunk.isEmpty() ? after : l(chunk.get(chunk.size() - 1), "id");
        return obj("content", Base64.getEncoder().encodeToString(csv.toString().getBytes(StandardCharsets.UTF_8)),
                "count", chunk.size(), "next", next, "ceiling", ceiling, "hasMore", cards.size() > chunk.size());
    }

    private static void csvRow(StringBuilder out, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            if (!value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0) value = "'" + value;
            out.append(i > 0 ? "," : "").append('"').append(value.replace("\"", "\"\"")).append('"');
        }
        out.append("\r\n");
    }

    // ---------------------------------------------------------------- checks

    private List<JsonObject> checkRows(String status) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject k : rows("check", x -> status.isEmpty() || status.equals(s(x, "status")))) {
            list.add(obj("id", l(k, "id"), "name", s(k, "name"), "status", s(k, "status"),
                    "totalCount", lines(k).size(), "foundCount", lines(k, x -> b(x, "found", false)).size(),
                    "createdAt", s(k, "createdAt")));
        }
        return list;
    }

    private List<JsonObject> lines(JsonObject check) {
        return lines(check, x -> true);
    }

    private List<JsonObject> lines(JsonObject check, Predicate<JsonObject> match) {
        return rows("checkLine", x -> l(x, "checkId") == l(check, "id") && match.test(x));
    }

    private JsonObject createCheck(JsonObject b, JsonObject user) {
        if (s(b, "name").isEmpty()) throw bad("盘点名称不能为空");
        long department = l(b, "departmentId");
        long category = l(b, "categoryId");
        long place = l(b, "placeId");
        JsonObject k = insert("check", new JsonObject());
        put(k, "name", s(b, "name"));
        put(k, "status", "checking");
        put(k, "assignedTo", l(b, "assignedTo"));
        put(k, "createdBy", l(user, "id"));
        for (JsonObject c : rows("card", c -> (department <= 0 || l(c, "departmentId") == department)
                && (category <= 0 || l(c, "categoryId") == category) && (place <= 0 || l(c, "placeId") == place)
                && !Arrays.asList("retired", "lost").contains(s(c, "status")))) {
            JsonObject line = insert("checkLine", new JsonObject());
            put(line, "checkId", l(k, "id"));
            put(line, "assetId", l(c, "id"));
            put(line, "assetNo", s(c, "assetNo"));
            put(line, "name", s(c, "name"));
            put(line, "found", false);
            put(line, "discrepancy", false);
            put(line, "reviewed", false);
            put(line, "reviewNote", "");
            put(line, "snapshotJson", c.toString());
            put(line, "observationJson", null);
        }
        return obj("id", l(k, "id"));
    }

    private List<String> checkActions(JsonObject k) {
        switch (s(k, "status")) {
            case "checking": return Arrays.asList("scan", "submit_review", "cancel");
            case "reviewing": return Arrays.asList("review", "complete", "cancel");
            default: return new ArrayList<>();
        }
    }

    private JsonObject checkDetail(JsonObject k, JsonObject b) {
        List<JsonObject> all = lines(k);
        List<JsonObject> findings = rows("finding", f -> l(f, "checkId") == l(k, "id"));
        int discrepancies = lines(k, x -> b(x, "discrepancy", false)).size() + findings.size();
        JsonObject reply = page(all, b, 30, "task", obj("id", l(k, "id"), "name", s(k, "name"), "status", s(k, "status"),
                "assignedTo", k.get("assignedTo"), "createdBy", l(k, "createdBy")));
        reply.add("lines", reply.remove("items"));
        put(reply, "found", lines(k, x -> b(x, "found", false)).size());
        put(reply, "discrepancies", discrepancies);
        put(reply, "findingsTotal", findings.size());
        put(reply, "findings", toArray(findings));
        put(reply, "allowedActions", toArray(checkActions(k)));
        return reply;
    }

    private JsonObject checkScan(JsonObject k, JsonObject b, JsonObject user) {
        if (!checkActions(k).contains("scan")) throw new WmsData.ApiError(409, "盘点任务不在盘点中");
        String code = s(b, "code");
        if (code.isEmpty()) throw bad("请扫描资产码");
        JsonObject observation = obj("note", s(b, "note"), "placeId", ref(b, "placeId"), "employeeId", ref(b, "employeeId"),
                "observedBy", l(user, "id"), "observedAt", now());
        List<JsonObject> hit = lines(k, x -> matches(need("card", l(x, "assetId"), "资产"), code));
        if (hit.isEmpty()) {
            JsonObject same = first("finding", f -> l(f, "checkId") == l(k, "id") && code.equals(s(f, "code")));
            if (same != null) return obj("duplicate", true, "outsideSnapshot", true, "finding", same.deepCopy());
            JsonObject f = insert("finding", new JsonObject());
            put(f, "checkId", l(k, "id"));
            put(f, "code", code);
            put(f, "note", s(b, "note"));
            put(f, "reviewed", false);
            put(f, "reviewNote", "");
            put(f, "observationJson", observation.toString());
            return obj("duplicate", false, "outsideSnapshot", true, "finding", f.deepCopy());
        }
        JsonObject line = t("checkLine").get(l(hit.get(0), "id"));
        if (b(line, "found", false)) return obj("duplicate", true, "outsideSnapshot", false, "line", line.deepCopy());
        JsonObject snapshot = JsonParser.parseString(s(line, "snapshotJson")).getAsJsonObject();
        boolean moved = l(b, "placeId") > 0 && l(b, "placeId") != l(snapshot, "placeId")
                || l(b, "employeeId") > 0 && l(b, "employeeId") != l(snapshot, "employeeId");
        put(line, "found", true);
        put(line, "discrepancy", moved);
        put(line, "observationJson", observation.toString());
        return obj("duplicate", false, "outsideSnapshot", false, "line", line.deepCopy());
    }

    private JsonObject checkAction(JsonObject k, JsonObject b, JsonObject user) {
        String action = s(b, "action");
        if (!checkActions(k).contains(action)) throw new WmsData.ApiError(409, "盘点任务当前状态不允许：" + action);
        switch (action) {
            case "submit_review": put(k, "status", "reviewing"); break;
            case "complete": put(k, "status", "completed"); break;
            case "cancel": put(k, "status", "cancelled"); break;
            case "review": {
                JsonObject target = l(b, "lineId") > 0 ? need("checkLine", l(b, "lineId"), "盘点行")
                        : need("finding", l(b, "findingId"), "盘点发现");
                if (l(target, "checkId") != l(k, "id")) throw bad("不属于该盘点任务");
                put(target, "reviewed", true);
                put(target, "reviewNote", s(b, "note"));
                put(target, "reviewedBy", l(user, "id"));
                return target.deepCopy();
            }
            default: throw bad("不支持的操作：" + action);
        }
        return obj("id", l(k, "id"), "status", s(k, "status"));
    }

    // ---------------------------------------------------------------- print jobs

    private JsonObject preparePrint(JsonObject b) {
        long copies = l(b, "copies");
        JsonArray ids = a(b, "assetIds");
        if (copies < 1 || copies > 20 || ids.size() < 1 || ids.size() > 100) throw bad("打印数量无效");
        JsonArray data = new JsonArray();
        for (JsonElement e : ids) {
            JsonObject c = need("card", e.getAsLong(), "资产");
            data.add(obj("assetId", l(c, "id"), "qrCode", s(c, "qrCode"), "barcode", s(c, "qrCode"),
                    "assetNo", s(c, "assetNo"), "assetName", s(c, "name"), "assetCompany", "",
                    "assetDepartment", name("department", l(c, "departmentId")),
                    "assetUser", name("employee", l(c, "employeeId")), "assetLocation", name("place", l(c, "placeId")),
                    "assetPurchaseDate", s(c, "purchaseDate"), "assetModel", name("model", l(c, "modelId")),
                    "extJson", s(c, "extJson")));
        }
        JsonObject job = insert("print", new JsonObject());
        put(job, "status", "prepared");
        put(job, "message", "");
        put(job, "copies", copies);
        put(job, "templateCode", s(b, "templateCode"));
        put(job, "assetIdsJson", ids.toString());
        return obj("jobId", l(job, "id"), "status", "prepared", "copies", copies, "data", data);
    }

    private JsonObject ackPrint(JsonObject job, JsonObject b) {
        if (!"prepared".equals(s(job, "status"))) throw new WmsData.ApiError(409, "打印任务已确认");
        String status = s(b, "status");
        if (!Arrays.asList("unknown", "failed", "cancelled", "printed").contains(status)) throw bad("状态无效：" + status);
        put(job, "status", status);
        put(job, "message", s(b, "message"));
        return obj("id", l(job, "id"), "status", status);
    }

    // ---------------------------------------------------------------- maintenance

    private List<JsonObject> planRows(JsonObject b) {
        boolean dueOnly = b(b, "dueOnly", false);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : t("plan").values()) {
            JsonObject c = need("card", l(p, "assetId"), "资产");
            boolean due = b(p, "enabled", true) && !Instant.parse(s(p, "nextDueAt")).isAfter(Instant.now());
            if (dueOnly && !due || !has(s(b, "keyword"), p, "title") && !keyword(c, s(b, "keyword"))) continue;
            list.add(obj("plan", p.deepCopy(), "assetNo", s(c, "assetNo"), "assetName", s(c, "name"),
                    "assetStatus", s(c, "status"), "due", due));
        }
        return list;
    }

    private JsonObject savePlan(JsonObject b) {
        JsonObject p = l(b, "id") > 0 ? need("plan", l(b, "id"), "保养计划") : null;
        need("card", l(b, "assetId"), "资产");
        if (s(b, "title").isEmpty() || l(b, "intervalDays") < 1) throw bad("保养计划无效");
        Instant due = Instant.parse(s(b, "nextDueAt"));
        if (p == null) {
            p = insert("plan", new JsonObject());
            put(p, "version", 1L);
        } else {
            if (l(p, "assetId") != l(b, "assetId")) throw bad("不能修改计划的资产");
            version(p, b);
            bump(p);
        }
        put(p, "assetId", l(b, "assetId"));
        put(p, "title", s(b, "title"));
        put(p, "instructions", s(b, "instructions"));
        put(p, "intervalDays", l(b, "intervalDays"));
        put(p, "nextDueAt", due.toString());
        put(p, "enabled", b(b, "enabled", true));
        return p.deepCopy();
    }

    private JsonObject completePlan(JsonObject p, JsonObject b, JsonObject user) {
        version(p, b);
        if (s(b, "notes").isEmpty()) throw bad("请填写保养记录");
        if (!b(p, "enabled", true)) throw new WmsData.ApiError(409, "保养计划已停用");
        Instant now = Instant.now();
        JsonObject done = insert("completion", new JsonObject());
        put(done, "planId", l(p, "id"));
        put(done, "dueAt", s(p, "nextDueAt"));
        put(done, "completedAt", now.toString());
        put(done, "completedBy", s(user, "displayName"));
        put(done, "notes", s(b, "notes"));
        put(p, "nextDueAt", now.plus(l(p, "intervalDays"), ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        bump(p);
        return obj("plan", p.deepCopy(), "completion", done.deepCopy());
    }

    // ---------------------------------------------------------------- helpers

    /** A write on a versioned row must name its current version. */
    private static void version(JsonObject rec, JsonObject b) {
        if (l(b, "version") != l(rec, "version")) throw new WmsData.ApiError(409, "数据已被修改，请刷新后重试");
    }

    /** Times are ISO-8601 instants, the form the asset screens read. */
    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static void bump(JsonObject rec) {
        put(rec, "version", l(rec, "version") + 1);
        put(rec, "updatedAt", now());
    }

    /** A positive id from the body, else null. */
    private static Long ref(JsonObject b, String key) {
        long id = l(b, key);
        return id > 0 ? id : null;
    }

    private Map<Long, JsonObject> t(String table) {
        return tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    private JsonObject insert(String table, JsonObject rec) {
        long id = sequences.getOrDefault(table, 0L) + 1;
        sequences.put(table, id);
        put(rec, "id", id);
        put(rec, "createdAt", now());
        put(rec, "updatedAt", now());
        t(table).put(id, rec);
        return rec;
    }

    private JsonObject need(String table, long id, String label) {
        JsonObject rec = t(table).get(id);
        if (rec == null) throw new WmsData.ApiError(404, label + "不存在：#" + id);
        return rec;
    }

    private JsonObject first(String table, Predicate<JsonObject> match) {
        for (JsonObject rec : t(table).values()) if (match.test(rec)) return rec;
        return null;
    }

    private List<JsonObject> rows(String table, Predicate<JsonObject> match) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject rec : t(table).values()) if (match.test(rec)) list.add(rec.deepCopy());
        return list;
    }

    /** {items, total} of one page (page from 1, pageSize default given), plus extra members. */
    private static JsonObject page(List<JsonObject> list, JsonObject b, int defaultSize, Object... extra) {
        int page = (int) Math.max(1, l(b, "page"));
        int size = (int) Math.max(1, b.has("pageSize") ? l(b, "pageSize") : defaultSize);
        int from = Math.min(list.size(), (page - 1) * size);
        JsonObject reply = obj("items", toArray(list.subList(from, Math.min(list.size(), from + size))), "total", list.size());
        for (int i = 0; i < extra.length; i += 2) put(reply, (String) extra[i], extra[i + 1]);
        return reply;
    }

    private static boolean has(String keyword, JsonObject o, String... keys) {
        if (keyword.isEmpty()) return true;
        String needle = keyword.toLowerCase(Locale.ROOT);
        for (String k : keys) if (s(o, k).toLowerCase(Locale.ROOT).contains(needle)) return true;
        return false;
    }
}
