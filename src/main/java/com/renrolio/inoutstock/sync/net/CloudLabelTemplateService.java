/*
 * Fetches label template payloads from a fixed cloud base address in four ways: one template from
 * a scanned code, the list assigned to this device's SN, the current user's list, and the full
 * detail for a list summary that lacks template JSON. Each response body goes through extractData,
 * which throws on an error envelope and unwraps data. parseSingle or parseList then maps each
 * object with parsePayload, which accepts several alternate key names for each field. Download
 * paths are normalized by parseDownloadPath before they are requested.
 */
package com.renrolio.inoutstock.sync.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.data.repo.LabelTemplateRepo;
import com.renrolio.library.util.LicenseUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 云标签模板服务：
 * 1) 扫码下载模板
 * 2) 拉取分发模板
 * 3) 拉取我的模板
 */
public final class CloudLabelTemplateService {

    /**
     * This is the prefix of every request path here. parseDownloadPath also looks for it, and
     * ensureDownloaded builds token-only download paths from it.
     */
    private static final String CLOUD_API_PATH = "/api/mobile/label-templates";

    private CloudLabelTemplateService() {
    }

    /**
     * The scan may be a full URL or a bare path; parseDownloadPath reduces it to a download path,
     * and an empty result means the code is not a template download. The result must carry
     * template JSON, otherwise the caller gets IllegalArgumentException.
     */
    public static LabelTemplateRepo.CloudTemplatePayload downloadByQr(Context context, String rawScan) throws Exception {
        String path = parseDownloadPath(rawScan);
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("二维码无效");
        }
        String body = WmsApi.get(context).getRaw(cloudBase(context), path);
        LabelTemplateRepo.CloudTemplatePayload payload = parseSingle(body);
        if (TextUtils.isEmpty(payload.rawTemplateJson)) {
            throw new IllegalArgumentException("模板解析失败：缺少 templateJson");
        }
        return payload;
    }

    /**
     * getDeviceSn yields empty on any failure, so an unreadable SN ends here as
     * IllegalStateException before any request is made. The SN is URL-encoded into the query.
     */
    public static List<LabelTemplateRepo.CloudTemplatePayload> fetchAssigned(Context context) throws Exception {
        String deviceSn = getDeviceSn();
        if (TextUtils.isEmpty(deviceSn)) {
            throw new IllegalStateException("无法读取设备SN");
        }
        String path = CLOUD_API_PATH + "/assigned?deviceSn=" + Uri.encode(deviceSn);
        String body = WmsApi.get(context).getRaw(cloudBase(context), path);
        return parseList(body);
    }

    /**
     * An empty body gives an empty list, because extractData returns null and asArray turns that
     * into no items.
     */
    public static List<LabelTemplateRepo.CloudTemplatePayload> fetchMine(Context context) throws Exception {
        String body = WmsApi.get(context).getRaw(cloudBase(context), CLOUD_API_PATH + "/mine");
        return parseList(body);
    }

    /**
     * Returns the summary unchanged when it already has template JSON. Otherwise it picks
     * downloadPath, then downloadUrl, then a path built from token, normalizes it, downloads the
     * detail and fills the detail's blank fields from the summary. Example: a summary with only
     * token abc is fetched from CLOUD_API_PATH plus /download/abc.
     */
    public static LabelTemplateRepo.CloudTemplatePayload ensureDownloaded(
            Context context,
            LabelTemplateRepo.CloudTemplatePayload summary
    ) throws Exception {
        if (summary == null) {
            throw new IllegalArgumentException("模板为空");
        }
        if (!TextUtils.isEmpty(summary.rawTemplateJson)) {
            return summary;
        }
        String path = firstNonEmpty(summary.downloadPath, summary.downloadUrl);
        if (TextUtils.isEmpty(path) && !TextUtils.isEmpty(summary.token)) {
            path = CLOUD_API_PATH + "/download/" + summary.token;
        }
        // This also runs on server-given paths, so a full URL is cut down to its download path and
        // anything without /label-templates/download/ is rejected.
        path = parseDownloadPath(path);
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("模板解析失败：缺少下载地址");
        }

        String body = WmsApi.get(context).getRaw(cloudBase(context), path);
        LabelTemplateRepo.CloudTemplatePayload detail = parseSingle(body);
        // Detail values win and the summary only fills gaps, so list metadata such as the name
        // survives if the detail response omits it.
        mergeIfEmpty(detail, summary);
        if (TextUtils.isEmpty(detail.rawTemplateJson)) {
            throw new IllegalArgumentException("模板解析失败：缺少 templateJson");
        }
        return detail;
    }

    /**
     * Any Throwable from LicenseUtils, errors included, becomes an empty string.
     */
    public static String getDeviceSn() {
        try {
            return LicenseUtils.getSN();
        } catch (Throwable ignore) {
            return "";
        }
    }

    private static String parseDownloadPath(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        String path = value;
        String query;
        try {
            Uri uri = Uri.parse(value);
            // 完整 URL 只取路径和查询串
            if (!TextUtils.isEmpty(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost())) {
                path = safe(uri.getEncodedPath());
                query = safe(uri.getEncodedQuery());
            } else {
                query = "";
            }
        } catch (Throwable ignore) {
            query = "";
        }
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        // The first marker found drops any leading segments before it. A path matching neither
        // marker is kept as is and still has to pass the contains check below.
        String[] markers = new String[]{
                CLOUD_API_PATH + "/download/",
                "/mobile/label-templates/download/"
        };
        for (String marker : markers) {
            int index = path.indexOf(marker);
            if (index >= 0) {
                path = path.substring(index);
                break;
            }
        }
        if (path.startsWith("/mobile/label-templates/")) {
            path = "/api" + path;
        }
        // A path that is not a template download, such as /api/mobile/label-templates/mine, yields
        // empty, and every caller turns empty into an exception.
        if (!path.contains("/label-templates/download/")) {
            return "";
        }
        if (!TextUtils.isEmpty(query)) {
            return path + "?" + query;
        }
        return path;
    }

    /**
     * data may be an object or an array, in which case its first element is used. A null data, an
     * empty array or a non-object item throws IllegalStateException.
     */
    private static LabelTemplateRepo.CloudTemplatePayload parseSingle(String body) {
        JsonElement dataElement = extractData(body);
        if (dataElement == null || dataElement.isJsonNull()) {
            throw new IllegalStateException("模板数据为空");
        }
        if (dataElement.isJsonArray()) {
            JsonArray arr = dataElement.getAsJsonArray();
            if (arr.size() == 0) {
                throw new IllegalStateException("模板数据为空");
            }
            dataElement = arr.get(0);
        }
        if (!dataElement.isJsonObject()) {
            throw new IllegalStateException("模板数据格式错误");
        }
        return parsePayload(dataElement.getAsJsonObject());
    }

    /**
     * Entries that are not objects are skipped silently, so the result can be shorter than the
     * server array.
     */
    private static List<LabelTemplateRepo.CloudTemplatePayload> parseList(String body) {
        JsonArray arr = asArray(extractData(body));
        List<LabelTemplateRepo.CloudTemplatePayload> out = new ArrayList<>();
        if (arr == null) {
            return out;
        }
        for (JsonElement item : arr) {
            if (item == null || !item.isJsonObject()) continue;
            out.add(parsePayload(item.getAsJsonObject()));
        }
        return out;
    }

    /**
     * Each field takes the value of the first listed key that is present and not null, trimmed, or
     * empty if there is none. isDefault is false unless a found value reads as true.
     */
    private static LabelTemplateRepo.CloudTemplatePayload parsePayload(JsonObject obj) {
        LabelTemplateRepo.CloudTemplatePayload payload = new LabelTemplateRepo.CloudTemplatePayload();
        payload.cloudTemplateId = firstString(obj, "cloudTemplateId", "templateId", "id");
        payload.templateCode = firstString(obj, "templateCode", "code");
        payload.templateName = firstString(obj, "templateName", "name", "title");
        payload.version = firstString(obj, "version", "templateVersion");
        payload.source = firstString(obj, "source", "origin");
        payload.remark = firstString(obj, "remark", "description", "memo");
        payload.previewImage = firstString(
                obj,
                "previewImage",
                "preview_image",
                "previewImageUrl",
                "preview_image_url",
                "preview",
                "previewUrl",
                "preview_url",
                "thumbnail",
                "thumbnailUrl",
                "thumbnail_url",
                "coverImage",
                "coverImageUrl",
                "image",
                "imageUrl",
                "image_url",
                "previewBase64"
        );
        payload.updatedAtText = firstString(obj, "updatedAt", "updateTime", "modifiedAt", "modifiedTime");
        // Yields 0 when the text is empty or in no known format.
        payload.updatedAt = parseTime(payload.updatedAtText);
        payload.downloadUrl = firstString(obj, "downloadUrl", "url");
        payload.downloadPath = firstString(obj, "downloadPath", "path");
        payload.token = firstString(obj, "token", "downloadToken");
        payload.isDefault = firstBoolean(obj, "isDefault", "defaultTemplate", "is_default");

        // templateJson may arrive as a JSON string, kept as is, or as a nested object or array,
        // kept as its serialized text. Without it, an object that itself has template-like keys is
        // stored whole as the template.
        JsonElement templateElement = findElement(obj, "templateJson", "json", "content");
        if (templateElement != null && !templateElement.isJsonNull()) {
            if (templateElement.isJsonPrimitive() && templateElement.getAsJsonPrimitive().isString()) {
                payload.rawTemplateJson = templateElement.getAsString();
            } else {
                payload.rawTemplateJson = templateElement.toString();
            }
        } else if (looksLikeTemplate(obj)) {
            payload.rawTemplateJson = obj.toString();
        }
        return payload;
    }

    /**
     * An empty body gives null. The parsed body is rejected in two cases: success is explicitly
     * false, or code is non-zero. The message then comes from the first of message, msg or error,
     * with msg checked first in the code case. Otherwise the method returns data when present, or
     * else the whole root, so bodies without an envelope also pass; a root that is not an object,
     * such as a bare array, is returned directly.
     */
    private static JsonElement extractData(String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        JsonElement root = JsonParser.parseString(body);
        if (!root.isJsonObject()) {
            return root;
        }
        JsonObject obj = root.getAsJsonObject();
        if (obj.has("success")
                && !obj.get("success").isJsonNull()
                && !obj.get("success").getAsBoolean()) {
            String msg = firstString(obj, "message", "msg", "error");
            throw new IllegalStateException(TextUtils.isEmpty(msg) ? "接口调用失败" : msg);
        }
        if (obj.has("code")
                && !obj.get("code").isJsonNull()
                && obj.get("code").getAsInt() != 0) {
            String msg = firstString(obj, "msg", "message", "error");
            throw new IllegalStateException(TextUtils.isEmpty(msg) ? "接口调用失败" : msg);
        }
        if (obj.has("data") && obj.get("data") != null) {
            return obj.get("data");
        }
        return root;
    }

    /**
     * Returns the element itself if it is an array. Otherwise it returns the first array found
     * under list, rows, items, records, templates or data, or else looks recursively inside a page
     * object. An object with none of these is treated as a single item. Example:
     * {page:{rows:[a,b]}} yields [a,b].
     */
    private static JsonArray asArray(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject obj = element.getAsJsonObject();
        String[] keys = new String[]{"list", "rows", "items", "records", "templates", "data"};
        for (String key : keys) {
            JsonElement item = obj.get(key);
            if (item != null && item.isJsonArray()) {
                return item.getAsJsonArray();
            }
        }
        JsonElement page = obj.get("page");
        if (page != null && page.isJsonObject()) {
            return asArray(page);
        }
        JsonArray fallback = new JsonArray();
        fallback.add(obj);
        return fallback;
    }

    private static JsonElement findElement(JsonObject obj, String... keys) {
        if (obj == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            JsonElement item = obj.get(key);
            if (item != null && !item.isJsonNull()) {
                return item;
            }
        }
        return null;
    }

    /**
     * A found value that cannot be read as a boolean gives false instead of throwing.
     */
    private static boolean firstBoolean(JsonObject obj, String... keys) {
        JsonElement item = findElement(obj, keys);
        if (item == null || item.isJsonNull()) {
            return false;
        }
        try {
            return item.getAsBoolean();
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * A value with no single string form, such as an object, makes getAsString throw, and the
     * method returns empty.
     */
    private static String firstString(JsonObject obj, String... keys) {
        JsonElement item = findElement(obj, keys);
        if (item == null || item.isJsonNull()) {
            return "";
        }
        try {
            return item.getAsString().trim();
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * A value of only spaces counts as non-empty, so it wins and comes back as an empty string
     * after trimming.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * These keys mark an object whose own body is a template layout rather than a wrapper.
     */
    private static boolean looksLikeTemplate(JsonObject obj) {
        return obj != null
                && (obj.has("elements") || obj.has("fields") || obj.has("canvas") || obj.has("labelWidth"));
    }

    /**
     * updatedAt is copied from the summary when it is zero or less, and isDefault becomes true if
     * either side is. Download fields and rawTemplateJson are never copied.
     */
    private static void mergeIfEmpty(LabelTemplateRepo.CloudTemplatePayload target,
                                     LabelTemplateRepo.CloudTemplatePayload summary) {
        if (target == null || summary == null) return;
        if (TextUtils.isEmpty(target.cloudTemplateId)) target.cloudTemplateId = summary.cloudTemplateId;
        if (TextUtils.isEmpty(target.templateCode)) target.templateCode = summary.templateCode;
        if (TextUtils.isEmpty(target.templateName)) target.templateName = summary.templateName;
        if (TextUtils.isEmpty(target.version)) target.version = summary.version;
        if (TextUtils.isEmpty(target.source)) target.source = summary.source;
        if (TextUtils.isEmpty(target.remark)) target.remark = summary.remark;
        if (TextUtils.isEmpty(target.previewImage)) target.previewImage = summary.previewImage;
        if (TextUtils.isEmpty(target.updatedAtText)) target.updatedAtText = summary.updatedAtText;
        if (target.updatedAt <= 0L) target.updatedAt = summary.updatedAt;
        target.isDefault = target.isDefault || summary.isDefault;
    }

    /**
     * A value of 10 to 12 digits is read as seconds and scaled to milliseconds, while 13 digits is
     * read as milliseconds; for example, 1700000000 becomes 1700000000000. Other text is tried
     * against the patterns in order, using the device locale and default time zone. The first
     * pattern that parses wins, and if none does the result is 0.
     */
    private static long parseTime(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        String v = value.trim();
        try {
            if (v.matches("^\\d{10,13}$")) {
                long n = Long.parseLong(v);
                return n < 1000000000000L ? n * 1000L : n;
            }
        } catch (Throwable ignore) {
        }
        String[] patterns = new String[]{
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                Date date = sdf.parse(v);
                if (date != null) {
                    return date.getTime();
                }
            } catch (Throwable ignore) {
            }
        }
        return 0L;
    }

    /**
     * Returns one fixed base address whatever the context, and every request in this class goes
     * through it.
     */
    private static String cloudBase(Context context) {
        // 云模板使用固定地址
        return "https://cloud.example";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
