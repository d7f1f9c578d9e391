/*
 * Wraps one shared OkHttp client for the sync server: it builds URLs, sends JSON GET/POST/PUT
 * calls and multipart image uploads, and downloads binary assets. Every request gets its headers
 * from appendAuthHeader, which adds the stored bearer token plus language and device-serial
 * headers, and then runs through executeText or executeBytes. When a non-auth endpoint answers
 * 401, those executors call refreshAccessToken under a shared lock, rebuild the request with
 * whatever token is now stored, and retry once with refresh disabled. If the call still fails, a
 * 401 notifies AuthExpiredHandler and the caller gets an IOException with a readable message. A
 * logging interceptor records every call and masks sensitive JSON keys.
 */
package com.renrolio.inoutstock.sync.net;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.library.util.LicenseUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class WmsApi {

    private static final String TAG = "WmsApi";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Serializes token refreshes across threads, so a burst of concurrent 401s sends the refresh
     * call one at a time and later waiters can see that the token has already changed.
     */
    private static final Object REFRESH_LOCK = new Object();
    /**
     * volatile so the double-checked locking in get() never hands out a partly built instance.
     */
    private static volatile WmsApi inst;

    private final Context app;
    private final OkHttpClient client;
    private final Gson gson = new Gson();

    /**
     * Lazily creates the single instance; only the first caller's context is used, and later ctx
     * arguments are ignored.
     */
    public static WmsApi get(Context ctx) {
        if (inst == null) {
            synchronized (WmsApi.class) {
                if (inst == null) inst = new WmsApi(ctx);
            }
        }
        return inst;
    }

    private WmsApi(Context ctx) {
        // Keeps the application context, so the singleton does not hold on to an Activity.
        this.app = ctx.getApplicationContext();
        this.client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor())
                .build();
    }

    /** 拼接完整 URL：baseUrl + "/api" + path（例如 /pda/auth/login -> http://host:8080/api/pda/auth/login） */
    public String buildUrl(String path) {
        return buildUrl(SyncPrefs.getBaseUrl(app), path);
    }

    /** 使用指定 baseUrl 拼接完整 URL。 */
    public String buildUrl(String baseUrl, String path) {
        String b = (baseUrl == null ? "" : baseUrl).trim();
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        String p = path == null ? "" : path;
        if (!p.startsWith("/")) p = "/" + p;
        if (!p.startsWith("/api/")) p = "/api" + p;
        return b + p;
    }

    public String postRaw(String path, String jsonBody) throws IOException {
        return postRawUrl(buildUrl(path), jsonBody);
    }

    public String postRaw(String baseUrl, String path, String jsonBody) throws IOException {
        return postRawUrl(buildUrl(baseUrl, path), jsonBody);
    }

    private String postRawUrl(String url, String jsonBody) throws IOException {
        // A null body is sent as an empty JSON object rather than an empty payload.
        RequestBody body = RequestBody.create(jsonBody == null ? "{}" : jsonBody, JSON);
        Request.Builder rb = new Request.Builder()
                .url(url)
                .post(body);
        appendAuthHeader(rb);
        // allowRefresh is true on the first attempt, so one 401 may trigger a token refresh and a
        // single retry.
        return executeText(rb.build(), true);
    }

    /** PUT 版本的 postRaw：null 请求体同样按 "{}" 发送。 */
    public String putRaw(String path, String jsonBody) throws IOException {
        RequestBody body = RequestBody.create(jsonBody == null ? "{}" : jsonBody, JSON);
        Request.Builder rb = new Request.Builder()
                .url(buildUrl(path))
                .put(body);
        appendAuthHeader(rb);
        return executeText(rb.build(), true);
    }

    /** 本设备（按 X-Device-SN 识别）的企业绑定状态与业务模式。 */
    public String getDeviceProfileRaw() throws IOException {
        return getRaw("/pda/device/profile");
    }

    /** 上传图片到 /pda/images/upload。 */
    public String uploadImage(File file, String bizType, long bizId) throws IOException {
        // Checked up front because RequestBody.create(File) only reads the file when the body is
        // written, which would otherwise fail mid-request.
        if (file == null || !file.exists()) {
            throw new IOException("图片文件不存在");
        }
        String url = buildUrl("/pda/images/upload");
        RequestBody fileBody = RequestBody.create(file, MediaType.parse("image/*"));
        RequestBody multipart = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody)
                .addFormDataPart("bizType", bizType == null ? "" : bizType)
                .addFormDataPart("bizId", String.valueOf(bizId))
                .build();
        Request.Builder rb = new Request.Builder().url(url).post(multipart);
        appendAuthHeader(rb);
        return executeText(rb.build(), true);
    }

    /** 上传作业任务图片到入库或出库作业流接口。 */
    public String uploadWorkflowTaskImage(File file, boolean inbound, long taskId) throws IOException {
        if (file == null || !file.exists()) {
            throw new IOException("作业图片文件不存在");
        }
        // A non-positive task id is rejected before any network traffic.
        if (taskId <= 0L) {
            throw new IOException("作业任务参数无效");
        }
        // The boolean picks between the inbound and outbound workflow endpoints; both receive the
        // same form fields.
        String url = buildUrl(inbound ? "/pda/inbound-workflow/task-image" : "/pda/outbound-workflow/task-image");
        RequestBody fileBody = RequestBody.create(file, MediaType.parse("image/jpeg"));
        RequestBody multipart = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody)
                .addFormDataPart("taskId", String.valueOf(taskId))
                .build();
        Request.Builder rb = new Request.Builder().url(url).post(multipart);
        appendAuthHeader(rb);
        return executeText(rb.build(), true);
    }

    public String getRaw(String path) throws IOException {
        return getRawUrl(buildUrl(path));
    }

    public String getRaw(String baseUrl, String path) throws IOException {
        return getRawUrl(buildUrl(baseUrl, path));
    }

    public byte[] getBytes(String baseUrl, String assetUrl) throws IOException {
        // Unlike buildUrl, asset URLs get no "/api" prefix and may be absolute.
        String url = buildAssetUrl(baseUrl, assetUrl);
        Request.Builder rb = new Request.Builder().url(url).get();
        // The token goes only to the configured server, not to an absolute URL on another host.
        HttpUrl target = HttpUrl.parse(url);
        // The base is compared by host and port only, so http and https on the same host and port
        // count as the same server.
        HttpUrl base = HttpUrl.parse(buildAssetUrl(baseUrl, ""));
        boolean sameServer = target != null && base != null
                && target.host().equals(base.host()) && target.port() == base.port();
        if (sameServer) appendAuthHeader(rb);
        // The refresh retry is allowed only for the configured server; an asset on another host
        // gets neither a token nor a refresh attempt.
        return executeBytes(rb.build(), sameServer);
    }

    public String buildAssetUrl(String baseUrl, String assetUrl) {
        String value = (assetUrl == null ? "" : assetUrl).trim();
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        String b = (baseUrl == null ? "" : baseUrl).trim();
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (!value.startsWith("/")) value = "/" + value;
        return b + value;
    }

    private String getRawUrl(String url) throws IOException {
        Request.Builder rb = new Request.Builder()
                .url(url)
                .get();
        appendAuthHeader(rb);
        return executeText(rb.build(), true);
    }

    public boolean refreshSession() {
        // Passing null skips the stale-token shortcut, so a refresh is always attempted whenever a
        // refresh token is stored.
        return refreshAccessToken(null);
    }

    private String executeText(Request request, boolean allowRefresh) throws IOException {
        int code;
        String body;
        // Status and body are copied out inside try-with-resources, so the first response is
        // closed before any retry opens a new call.
        try (Response resp = client.newCall(request).execute()) {
            code = resp.code();
            body = resp.body() == null ? "" : resp.body().string();
            if (resp.isSuccessful()) return body;
        }
        // The retry passes allowRefresh=false, so recursion goes at most one level deep.
        if (shouldRetryAfterRefresh(request, code, allowRefresh)) {
            return executeText(withCurrentAuthorization(request), false);
        }
        // Login and refresh endpoints are excluded, so a wrong password at login does not trigger
        // session-expired handling.
        if (code == 401 && !isAuthRequest(request.url().toString())) {
            AuthExpiredHandler.onUnauthorized(app);
        }
        throw new IOException(buildHttpErrorMessage(code, body));
    }

    private byte[] executeBytes(Request request, boolean allowRefresh) throws IOException {
        int code;
        String message;
        byte[] body;
        try (Response resp = client.newCall(request).execute()) {
            code = resp.code();
            message = resp.message();
            // A missing body becomes an empty array, so a successful response never returns null.
            body = resp.body() == null ? new byte[0] : resp.body().bytes();
            if (resp.isSuccessful()) return body;
        }
        if (shouldRetryAfterRefresh(request, code, allowRefresh)) {
            return executeBytes(withCurrentAuthorization(request), false);
        }
        if (code == 401 && !isAuthRequest(request.url().toString())) {
            AuthExpiredHandler.onUnauthorized(app);
        }
        // Binary failures report the HTTP status line instead of parsing a server message from the
        // body.
        throw new IOException("HTTP " + code + " " + message);
    }

    private boolean shouldRetryAfterRefresh(Request request, int code, boolean allowRefresh) {
        // The refresh call is the last operand, so the && short-circuit avoids any network traffic
        // unless every cheaper condition already holds.
        return allowRefresh
                && code == 401
                && !isAuthRequest(request.url().toString())
                && refreshAccessToken(accessTokenOf(request));
    }

    private Request withCurrentAuthorization(Request request) {
        // The old header is removed first, so if the stored token is now empty the stale token is
        // not sent again.
        Request.Builder builder = request.newBuilder().removeHeader("Authorization");
        appendAuthHeader(builder);
        return builder.build();
    }

    /**
     * With no stored token the request goes out without Authorization but still carries the
     * language and device headers.
     */
    private void appendAuthHeader(Request.Builder rb) {
        String token = SyncPrefs.getToken(app);
        if (!TextUtils.isEmpty(token)) {
            rb.header("Authorization", "Bearer " + token);
        }
        appendClientHeaders(rb);
    }

    private void appendClientHeaders(Request.Builder builder) {
        String lang = Locale.getDefault().toLanguageTag();
        // The first locale of the app's resource configuration overrides the JVM default when
        // present.
        Locale current = app.getResources().getConfiguration().getLocales().get(0);
        if (current != null) lang = current.toLanguageTag();
        if (!TextUtils.isEmpty(lang)) builder.header("Accept-Language", lang);
        String sn = "";
        // Any failure while reading the serial is swallowed, so the request is sent without
        // X-Device-SN instead of failing.
        try {
            sn = LicenseUtils.getSN();
        } catch (Throwable ignored) {
        }
        if (!TextUtils.isEmpty(sn)) builder.header("X-Device-SN", sn);
    }

    /**
     * Returns true when the caller should retry with the stored token. Example: threads A and B
     * both fail with token T1; A refreshes to T2; B then enters, sees T2 differs from T1, and
     * returns true without calling the server.
     */
    private boolean refreshAccessToken(String failedAccessToken) {
        synchronized (REFRESH_LOCK) {
            String currentAccessToken = SyncPrefs.getToken(app);
            if (!TextUtils.isEmpty(failedAccessToken) && !TextUtils.equals(failedAccessToken, currentAccessToken)) {
                return true;
            }
            String refreshToken = SyncPrefs.getRefreshToken(app);
            // Without a refresh token nothing can be renewed, so the caller falls through to the
            // 401 handling.
            if (TextUtils.isEmpty(refreshToken)) return false;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("refreshToken", refreshToken);
                String sn = LicenseUtils.getSN();
                if (!TextUtils.isEmpty(sn)) body.addProperty("deviceSn", sn);
                Request.Builder rb = new Request.Builder()
                        .url(buildUrl("/pda/auth/refresh"))
                        .post(RequestBody.create(body.toString(), JSON));
                // Only client headers are added here: the refresh call carries no bearer token and
                // bypasses executeText, so it can never recurse into another refresh.
                appendClientHeaders(rb);
                try (Response resp = client.newCall(rb.build()).execute()) {
                    String text = resp.body() == null ? "" : resp.body().string();
                    // The body is read before the success check, but any non-2xx status returns
                    // false without parsing it.
                    if (!resp.isSuccessful()) return false;
                    JsonElement parsed = JsonParser.parseString(text);
                    if (!parsed.isJsonObject()) return false;
                    JsonObject root = parsed.getAsJsonObject();
                    // The server envelope must have code 0 and an object-valued data field;
                    // anything else counts as a failed refresh.
                    if (!root.has("code") || root.get("code").getAsInt() != 0 || !root.has("data") || !root.get("data").isJsonObject()) {
                        return false;
                    }
                    JsonObject data = root.getAsJsonObject("data");
                    String accessToken = getJsonString(data, "token");
                    String newRefreshToken = getJsonString(data, "refreshToken");
                    // Neither token is stored unless both are present, which keeps the saved
                    // access/refresh pair from getting out of step.
                    if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(newRefreshToken)) return false;
                    SyncPrefs.setToken(app, accessToken);
                    SyncPrefs.setRefreshToken(app, newRefreshToken);
                    updateSessionProfile(data);
                    return true;
                }
            } catch (Exception e) {
                // Network errors, malformed JSON, or a non-numeric code all end up here and report
                // failure.
                return false;
            }
        }
    }

    /**
     * Overwrites only the fields that are present and non-empty; absent keys keep their previously
     * stored values.
     */
    private void updateSessionProfile(JsonObject data) {
        String username = getJsonString(data, "username");
        String displayName = getJsonString(data, "displayName");
        String role = getJsonString(data, "role");
        String enterpriseName = getJsonString(data, "enterpriseName");
        if (!TextUtils.isEmpty(username)) SyncPrefs.setLoginUser(app, username);
        if (!TextUtils.isEmpty(displayName)) SyncPrefs.setLoginDisplayName(app, displayName);
        if (!TextUtils.isEmpty(role)) SyncPrefs.setRole(app, role);
        if (!TextUtils.isEmpty(enterpriseName)) SyncPrefs.setEnterpriseName(app, enterpriseName);
        if (data.has("enterpriseId") && !data.get("enterpriseId").isJsonNull()) {
            try {
                // A non-numeric enterpriseId is ignored, and the old value stays.
                SyncPrefs.setEnterpriseId(app, data.get("enterpriseId").getAsLong());
            } catch (Exception ignored) {
            }
        }
        // A present permissions array replaces the stored list wholesale, so an empty array clears
        // all permissions.
        if (data.has("permissions") && data.get("permissions").isJsonArray()) {
            List<String> permissions = new ArrayList<>();
            for (JsonElement item : data.getAsJsonArray("permissions")) {
                if (item != null && !item.isJsonNull()) permissions.add(item.getAsString());
            }
            SyncPrefs.setPermissions(app, permissions);
        }
    }

    private static String getJsonString(JsonObject obj, String key) {
        // Missing, JSON-null, or unreadable values all map to "", which callers treat as absent
        // through TextUtils.isEmpty.
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return "";
        try {
            return obj.get(key).getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String accessTokenOf(Request request) {
        // Recovers the token the failed request was sent with; "" when there was no bearer header,
        // which makes refreshAccessToken skip its staleness check.
        String auth = request.header("Authorization");
        if (!TextUtils.isEmpty(auth) && auth.startsWith("Bearer ")) {
            return auth.substring("Bearer ".length());
        }
        return "";
    }

    private static boolean isAuthRequest(String url) {
        if (url == null) return false;
        // Case-insensitive substring match on the full URL, so query strings do not affect the
        // result.
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.contains("/api/pda/auth/login") || lower.contains("/api/pda/auth/refresh");
    }

    /** 文本预览：替换换行为空格，并限制总长度 */
    private static String safeSnippet(String s) {
        if (s == null) return "";
        String t = s.replace("\n", " ").replace("\r", " ");
        final int limit = 600;
        // Example: a 700-character message becomes its first 600 characters followed by "...".
        return t.length() > limit ? t.substring(0, limit) + "..." : t;
    }

    /** 优先使用服务端错误文案，否则按 HTTP 状态码给出提示。 */
    private static String buildHttpErrorMessage(int code, String body) {
        // A server-supplied reason wins over the generic per-status text and keeps the code
        // appended.
        String serverMessage = extractServerMessage(body);
        if (!TextUtils.isEmpty(serverMessage)) {
            return serverMessage + "（HTTP " + code + "）";
        }
        switch (code) {
            case 400:
                return "请求数据不正确，请检查填写内容（HTTP 400）";
            case 401:
                return "登录已失效，请重新登录（HTTP 401）";
            case 403:
                return "当前账号没有执行此操作的权限（HTTP 403）";
            case 404:
                return "服务器接口不存在或尚未部署（HTTP 404）";
            case 409:
                return "当前数据状态不允许执行此操作（HTTP 409）";
            case 429:
                return "操作过于频繁，请稍后重试（HTTP 429）";
            default:
                // All unlisted codes of 500 and above share one message; other unlisted codes get
                // the generic fallback.
                if (code >= 500) {
                    return "服务器处理异常，请稍后重试（HTTP " + code + "）";
                }
                return "接口请求失败（HTTP " + code + "）";
        }
    }

    /** 兼容常见 msg/message/detail/title 字段，拿到服务端真实原因。 */
    private static String extractServerMessage(String body) {
        if (TextUtils.isEmpty(body)) return "";
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) return "";
            JsonObject obj = parsed.getAsJsonObject();
            // Keys are tried in this order, and the first non-empty primitive value wins.
            String[] keys = new String[]{"msg", "message", "detail", "title"};
            for (String key : keys) {
                if (obj.has(key) && !obj.get(key).isJsonNull() && obj.get(key).isJsonPrimitive()) {
                    String text = obj.get(key).getAsString();
                    if (!TextUtils.isEmpty(text)) return safeSnippet(text);
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** 按 3000 字符分段打印长文本 */
    private static void logLong(String prefix, String s) {
        if (s == null) return;
        final int chunk = 3000;
        // Example: a 7000-character body logs three lines of 3000, 3000 and 1000 characters, each
        // carrying the prefix.
        for (int i = 0; i < s.length(); i += chunk) {
            LogUtils.i(TAG, prefix + s.substring(i, Math.min(s.length(), i + chunk)));
        }
    }

    private static String sanitizeLogBody(String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        // The body is logged only as re-serialized JSON after masking; input that fails to parse
        // is replaced by a placeholder.
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            redactSensitiveValues(parsed);
            return parsed.toString();
        } catch (Exception e) {
            return "[非 JSON 请求体已省略]";
        }
    }

    /**
     * Walks arrays and objects recursively and mutates the parsed tree in place through
     * entry.setValue.
     */
    private static void redactSensitiveValues(JsonElement element) {
        if (element == null || element.isJsonNull()) return;
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) redactSensitiveValues(child);
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject obj = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (isSensitiveLogKey(entry.getKey())) {
                // Masking a sensitive key replaces its whole value, including any nested object,
                // so nothing under it is visited.
                entry.setValue(new JsonPrimitive("***"));
            } else {
                redactSensitiveValues(entry.getValue());
            }
        }
    }

    private static boolean isSensitiveLogKey(String key) {
        if (key == null) return false;
        // Underscores and hyphens are dropped before matching, so "access_token" becomes
        // "accesstoken" and "API-Key" becomes "apikey"; both are then masked.
        String k = key.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
        return k.contains("password")
                || k.contains("token")
                || k.contains("secret")
                || k.contains("apikey")
                || k.contains("accesskey");
    }

    private static boolean isTextResponse(ResponseBody body) {
        if (body == null) return false;
        MediaType contentType = body.contentType();
        // A body without a content type is treated as text, so it is read, logged and re-wrapped.
        if (contentType == null) return true;
        String mime = contentType.toString().toLowerCase();
        return mime.startsWith("text/")
                || mime.contains("json")
                || mime.contains("xml")
                || mime.contains("html")
                || mime.contains("javascript")
                || mime.contains("x-www-form-urlencoded");
    }

    /**
     * Exposes the shared Gson instance so callers can parse the raw strings this class returns.
     */
    public Gson gson() { return gson; }

    /** 打印：method + url + 脱敏后的请求体 + 状态码与耗时 + 脱敏后的文本响应体 */
    private final class LoggingInterceptor implements Interceptor {
        /**
         * Registered with addInterceptor, so it sees each application-level call once, including
         * the retry and the refresh request.
         */
        @Override public Response intercept(Chain chain) throws IOException {
            Request req = chain.request();
            long t0 = System.currentTimeMillis();

            // 读取请求体（失败时记录原因）
            String reqBodyPreview = "";
            try {
                if (req.body() != null) {
                    Buffer buffer = new Buffer();
                    // Writing the body into a buffer only makes a preview; for multipart uploads
                    // this copies the whole file into memory.
                    req.body().writeTo(buffer);
                    reqBodyPreview = buffer.readString(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                reqBodyPreview = "[request body unreadable: " + e.getMessage() + "]";
            }
            LogUtils.i(TAG, ">>> " + req.method() + " " + req.url());
            if (!TextUtils.isEmpty(reqBodyPreview)) {
                logLong(">>> body=", sanitizeLogBody(reqBodyPreview));
            }

            try {
                Response resp = chain.proceed(req);
                long cost = System.currentTimeMillis() - t0;
                ResponseBody body = resp.body();
                LogUtils.i(TAG, "<<< HTTP " + resp.code() + " " + req.url() + " costMs=" + cost);

                // 文本响应体读出后重新包装，供后续调用方继续读取
                if (isTextResponse(body)) {
                    // string() consumes and closes the body, so the response is rebuilt around a
                    // copy; otherwise executeText and executeBytes would read a closed stream.
                    String text = body.string();
                    if (!TextUtils.isEmpty(text)) {
                        logLong("<<< body=", sanitizeLogBody(text));
                    }
                    // The copy keeps the original content type, so later decoding sees the same
                    // charset information.
                    ResponseBody copy = ResponseBody.create(text, body.contentType());
                    resp = resp.newBuilder().body(copy).build();
                }
                return resp;
            } catch (IOException e) {
                // Transport failures are logged with elapsed time and rethrown unchanged, so
                // callers still get the original exception.
                LogUtils.e(TAG, "xxx " + req.method() + " " + req.url() + " costMs=" +
                        (System.currentTimeMillis() - t0) + " error=" + e.getMessage(), e);
                throw e;
            }
        }
    }
}
