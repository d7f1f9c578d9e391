/*
 * Background job that pushes queued offline operations to the server and then refreshes local
 * reference caches. doWork checks the saved session settings first. uploadPendingOps reads up to
 * 100 pending ops and rewrites legacy inventory payloads into the current in/out request shape. It
 * strips placeholder location codes, saves any rewrite, then posts each op. A response with code 0
 * marks the op done and, for in/out ops, uploads its images; any other outcome marks it failed and
 * leads to a retry. The cache refresh runs after every upload pass, and its errors never change
 * the returned result.
 */
package com.renrolio.inoutstock.sync;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.data.model.PendingOp;
import com.renrolio.inoutstock.sync.net.ApiResult;
import com.renrolio.inoutstock.sync.net.WmsApi;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;

import java.util.ArrayList;
import java.util.List;

public class SyncWorker extends Worker {

    private static final String TAG = "SyncWorker";
    public static final String UNIQUE_NAME = "wms_sync_worker";
    /**
     * One shared static instance, used only to turn each response body into an ApiResult.
     */
    private static final Gson gson = new Gson();

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // The checks run in this order. A standalone or missing remote session returns success so
        // the job is not rescheduled, while a missing base URL asks for a retry.
        if (SyncPrefs.isLocalStandaloneSession(ctx)) {
            LogUtils.i(TAG, "skip sync: local standalone session");
            return Result.success();
        }
        if (!SyncPrefs.hasRemoteSession(ctx)) {
            LogUtils.i(TAG, "skip sync: no remote session");
            return Result.success();
        }
        if (TextUtils.isEmpty(SyncPrefs.getBaseUrl(ctx))) {
            return Result.retry();
        }
        if (TextUtils.isEmpty(SyncPrefs.getToken(ctx))) {
            // 有远程会话但无 token：无需重试
            return Result.success();
        }

        WmsApi api = WmsApi.get(ctx);
        // Uploads go first, so the caches refreshed afterwards reflect the ops the server just
        // accepted.
        int failedCount = uploadPendingOps(api);
        try {
            refreshEssentialCaches(ctx);
        } catch (Exception e) {
            LogUtils.e(TAG, "refreshEssentialCaches failed: " + e.getMessage(), e);
        }
        // Any single failed op makes the whole run retry, even when the cache refresh succeeded.
        return failedCount == 0 ? Result.success() : Result.retry();
    }

    /**
     * 上传成功后，若为出入库任务且本地有图片路径，则上传到服务器
     */
    private void handleSuccessSideEffects(Context ctx, PendingOp op, String payloadJson, String respBody) {
        try {
            if (op == null) return;
            // Only the current in/out endpoint has images, and the payload checked here is the one
            // actually sent, after any migration.
            if (!"/pda/wms/inout".equals(op.getApiPath())) return;

            JsonObject payload = JsonParser.parseString(payloadJson).getAsJsonObject();
            // The images need the server-side order id, so a missing or non-positive id skips the
            // image upload entirely.
            Long orderId = SyncImageHelper.extractOrderIdFromResponse(respBody);
            if (orderId == null || orderId <= 0) return;

            if (payload.has("imagePaths") && payload.get("imagePaths").isJsonArray()) {
                List<String> paths = new ArrayList<>();
                JsonArray arr = payload.getAsJsonArray("imagePaths");
                for (JsonElement e : arr) {
                    if (e != null && !e.isJsonNull()) {
                        // A non-string element throws here and is caught below as a warning, so
                        // the caller still marks the op done.
                        paths.add(e.getAsString());
                    }
                }
                SyncImageHelper.uploadIoImagesByPaths(ctx, orderId, paths);
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "handleSuccessSideEffects failed: " + e.getMessage());
        }
    }

    /**
     * 上传待处理的同步任务，返回失败数
     */
    private int uploadPendingOps(WmsApi api) {
        Context ctx = getApplicationContext();
        // At most 100 ops are handled per run, and the rest wait for a later run.
        List<PendingOp> ops = PendingOpRepo.listPending(100);
        if (ops == null || ops.isEmpty()) {
            LogUtils.i(TAG, "no pending ops");
            return 0;
        }
        int failedCount = 0;
        for (PendingOp op : ops) {
            String apiPath = op.getApiPath();
            String payload = op.getPayloadJson();
            try {
                // If the legacy migration throws because quantity or item code is missing, the
                // catch below marks the op failed with that message.
                if ("/pda/inventory-io/upload".equals(apiPath)) {
                    payload = migrateLegacyInventoryPayload(payload);
                    apiPath = "/pda/wms/inout";
                }
                payload = normalizeCurrentInOutPayload(apiPath, payload);
                // The op is saved only when the path or payload really changed. A later run then
                // sends the stored new-format request as is and never migrates it again.
                if (!TextUtils.equals(payload, op.getPayloadJson()) || !TextUtils.equals(apiPath, op.getApiPath())) {
                    op.setApiPath(apiPath);
                    op.setPayloadJson(payload);
                    op.setUpdatedAt(System.currentTimeMillis());
                    op.save();
                }
                LogUtils.i(TAG, "upload opId=" + op.getOpId()
                        + ", opType=" + op.getOpType()
                        + ", localRef=" + op.getLocalRef()
                        + ", apiPath=" + apiPath);
                String respBody = api.postRaw(apiPath, payload);
                ApiResult res = gson.fromJson(respBody, ApiResult.class);
                // Only code 0 counts as success. Side effects run before markDone, and
                // handleSuccessSideEffects catches its own errors, so markDone is still reached.
                if (res != null && res.code == 0) {                    
                    // 上传成功后，若本地还有图片则补传图片
                    handleSuccessSideEffects(ctx, op, payload, respBody);
                    PendingOpRepo.markDone(op.getId());
                } else {
                    failedCount++;
                    // Gson returns null for an empty body, and that case gets a fixed message
                    // instead of the server's msg.
                    String msg = res != null ? res.msg : "服务器未返回有效结果";
                    PendingOpRepo.markFailed(op.getId(), msg);
                }
            } catch (Exception e) {
                failedCount++;
                PendingOpRepo.markFailed(op.getId(), e.getMessage());
                LogUtils.e(TAG, "sync op failed: opId=" + op.getOpId()
                        + ", apiPath=" + apiPath
                        + ", error=" + e.getMessage(), e);
            }
        }
        return failedCount;
    }

    /**
     * Removes placeholder locationCode values from each object in the in/out lines array. The
     * original string is returned when nothing changed, so the equality check in uploadPendingOps
     * skips a needless save. For example, a line with locationCode "NONE" loses that field, and
     * the request is re-serialized.
     */
    private String normalizeCurrentInOutPayload(String apiPath, String payload) {
        if (!"/pda/wms/inout".equals(apiPath) || TextUtils.isEmpty(payload)) {
            return payload;
        }
        JsonObject request = JsonParser.parseString(payload).getAsJsonObject();
        if (!request.has("lines") || !request.get("lines").isJsonArray()) {
            return payload;
        }
        boolean changed = false;
        JsonArray lines = request.getAsJsonArray("lines");
        for (JsonElement element : lines) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject line = element.getAsJsonObject();
            if (line.has("locationCode") && !line.get("locationCode").isJsonNull()
                    && isLocationPlaceholder(line.get("locationCode").getAsString())) {
                line.remove("locationCode");
                changed = true;
            }
        }
        return changed ? request.toString() : payload;
    }

    /**
     * Builds a one-line in/out request from a legacy flat payload. A positive inQty always means
     * IN, whatever outQty holds: inQty 0 with outQty 3 gives OUT qty 3, and both at zero throws.
     */
    private String migrateLegacyInventoryPayload(String payloadJson) {
        if (TextUtils.isEmpty(payloadJson)) {
            throw new IllegalStateException("旧离线出入库任务缺少请求数据，无法自动迁移");
        }
        JsonObject old = JsonParser.parseString(payloadJson).getAsJsonObject();
        double inQty = jsonDouble(old, "inQty");
        double outQty = jsonDouble(old, "outQty");
        boolean inbound = inQty > 0;
        double qty = inbound ? inQty : outQty;
        if (qty <= 0) {
            throw new IllegalStateException("旧离线出入库任务数量无效，请重新操作");
        }

        String code = firstString(old, "itemCode", "code", "barcode", "qrCode");
        // itemId is the fallback identity, used only when every code field is empty.
        long itemId = old.has("itemId") && !old.get("itemId").isJsonNull() ? old.get("itemId").getAsLong() : 0L;
        if (TextUtils.isEmpty(code) && itemId <= 0) {
            throw new IllegalStateException("旧离线出入库任务缺少物料编码，请重新操作");
        }

        JsonObject request = new JsonObject();
        request.addProperty("type", inbound ? "IN" : "OUT");
        copyField(old, request, "warehouseCode");
        copyField(old, request, "operator");
        copyField(old, request, "orderNo");
        copyField(old, request, "partnerCode");
        copyField(old, request, "partnerName");
        copyField(old, request, "remark");
        copyField(old, request, "extJson");
        copyField(old, request, "createdAt");
        copyField(old, request, "idempotencyKey");
        copyField(old, request, "imagePaths");
        copyField(old, request, "localId");
        // The single legacy localId is also sent as a one-element localRefIds array.
        if (old.has("localId") && !old.get("localId").isJsonNull()) {
            JsonArray localRefIds = new JsonArray();
            localRefIds.add(old.get("localId").getAsLong());
            request.add("localRefIds", localRefIds);
        }

        JsonObject line = new JsonObject();
        // When a code exists, itemId is sent as 0, and the same code fills barcode, itemCode and
        // code.
        line.addProperty("itemId", TextUtils.isEmpty(code) ? itemId : 0L);
        line.addProperty("barcode", code);
        line.addProperty("itemCode", code);
        line.addProperty("code", code);
        line.addProperty("qty", qty);
        if (old.has("price") && !old.get("price").isJsonNull()) {
            // The legacy price is copied unchanged under the new name unitPrice.
            line.add("unitPrice", old.get("price"));
        }
        copyField(old, line, "warehouseCode");
        // locationCode wins over shelf, and a placeholder value leaves the line without a
        // location.
        String locationCode = firstString(old, "locationCode", "shelf");
        if (!TextUtils.isEmpty(locationCode) && !isLocationPlaceholder(locationCode)) {
            line.addProperty("locationCode", locationCode);
        }
        String batchNo = firstString(old, "batchNo");
        if (!TextUtils.isEmpty(batchNo)) {
            line.addProperty("batchNo", batchNo);
        }
        copyField(old, line, "operator");
        copyField(old, line, "remark");
        copyField(old, line, "extJson");

        JsonArray lines = new JsonArray();
        lines.add(line);
        request.add("lines", lines);
        return request.toString();
    }

    /**
     * Missing and JSON-null fields are both skipped, so the target never receives an explicit
     * null.
     */
    private static void copyField(JsonObject from, JsonObject to, String fieldName) {
        if (from.has(fieldName) && !from.get(fieldName).isJsonNull()) {
            to.add(fieldName, from.get(fieldName));
        }
    }

    /**
     * The emptiness check runs before trimming. A whitespace-only value is therefore returned as
     * "" and stops the search, and "" is also returned when no field matches.
     */
    private static String firstString(JsonObject object, String... fieldNames) {
        for (String fieldName : fieldNames) {
            if (object.has(fieldName) && !object.get(fieldName).isJsonNull()) {
                String value = object.get(fieldName).getAsString();
                if (!TextUtils.isEmpty(value)) {
                    return value.trim();
                }
            }
        }
        return "";
    }

    /**
     * A missing, null or unparseable value all become 0, which the callers treat as no quantity.
     */
    private static double jsonDouble(JsonObject object, String fieldName) {
        try {
            return object.has(fieldName) && !object.get(fieldName).isJsonNull()
                    ? object.get(fieldName).getAsDouble()
                    : 0d;
        } catch (Exception ignored) {
            return 0d;
        }
    }

    /**
     * Input is trimmed first. NONE matches in any case, and the other markers must match exactly.
     */
    private static boolean isLocationPlaceholder(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        return "无库位".equals(text)
                || "无货位".equals(text)
                || "未设置".equals(text)
                || "多库位".equals(text)
                || "-".equals(text)
                || "NONE".equalsIgnoreCase(text);
    }

    /**
     * 刷新同步基础缓存（仓库/库位/往来单位/自定义字段）
     */
    private void refreshEssentialCaches(Context ctx) throws Exception {
        LogUtils.i(TAG, "refresh essential caches start");
        // The aggregated refresh is tried first, and the separate endpoints are called only if it
        // throws.
        try {
            // 首选：一次性刷新基础缓存
            WmsOnlineService.refreshBootstrapCaches(ctx);
        } catch (Exception e) {
            // 聚合接口失败时回退到基础刷新
            LogUtils.w(TAG, "refresh bootstrap failed, fallback to basic endpoints: " + e.getMessage());
            // This call has no catch of its own. Its failure escapes to doWork and skips the
            // partner and custom field refreshes below.
            WmsOnlineService.fetchWarehouses(ctx);
            try {
                // A location failure is tolerated, and the existing local location cache stays in
                // use.
                WmsOnlineService.fetchLocations(ctx, 0L);
            } catch (Exception e1) {
                // 库位刷新失败时保留本地缓存
                LogUtils.w(TAG, "fetch all locations failed, will keep local cache: " + e1.getMessage());
            }
        }

        // Partners are refreshed in every case, and their failure does not stop the custom field
        // refresh.
        try {
            // 单独刷新往来单位
            WmsOnlineService.fetchTradingPartners(ctx);
        } catch (Exception e) {
            LogUtils.w(TAG, "refresh trading partners failed: " + e.getMessage());
        }

        try {
            // 自定义字段（类型 1、2）
            WmsOnlineService.fetchCustomFields(ctx, 1, 1, 200);
            WmsOnlineService.fetchCustomFields(ctx, 2, 1, 200);
        } catch (Exception e) {
            LogUtils.w(TAG, "refresh custom fields failed: " + e.getMessage());
        }
        LogUtils.i(TAG, "refresh essential caches end");
    }
}
