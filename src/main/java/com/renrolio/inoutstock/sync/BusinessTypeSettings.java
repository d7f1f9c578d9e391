/*
 * Holds the inbound and outbound business-type labels offered for documents, caching them as JSON
 * in SharedPreferences under a key for the current session scope. The constructor normalizes both
 * lists, so every instance has one to thirty distinct entries per direction. load reads the cache
 * for the current scope and falls back to the defaults. refresh pulls from the server and caches
 * the result, and save (administrators only) either stores a local edit or posts it and caches
 * what the server returns. json and parse use the same two keys, so cached and server data
 * round-trip.
 */
package com.renrolio.inoutstock.sync;

import android.content.Context;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.net.WmsApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusinessTypeSettings {
    /**
     * Defaults used by load when the current scope has no cached entry or the entry fails to parse
     * or validate.
     */
    public static final String[] DEFAULT_IN = {"采购入库", "退货入库", "盘盈入库", "其他入库"};
    public static final String[] DEFAULT_OUT = {"销售出库", "退供应商出库", "领用出库", "其他出库"};
    private static final String PREF = "business_type_settings";
    /**
     * Base endpoint: refresh reads it directly and save posts to it with "/save" appended.
     */
    private static final String API = "/admin/enterprise-settings/business-types";

    public final List<String> inbound;
    public final List<String> outbound;

    /**
     * Throws if either list is empty after normalizing, so a cached or server payload with no
     * usable labels on one side is rejected as a whole.
     */
    public BusinessTypeSettings(List<String> inbound, List<String> outbound) {
        this.inbound = normalize(inbound);
        this.outbound = normalize(outbound);
        if (this.inbound.isEmpty() || this.outbound.isEmpty()) {
            throw new IllegalArgumentException("类型不能为空");
        }
    }

    /**
     * Trims each value, drops null or blank ones and skips later case-insensitive duplicates while
     * keeping the first spelling and the order; e.g. [" Ab ", "ab", null, "C"] becomes ["Ab",
     * "C"]. A null input gives an empty list.
     */
    public static List<String> normalize(List<String> input) {
        List<String> result = new ArrayList<>();
        if (input == null) {
            return result;
        }
        for (String value : input) {
            if (value == null || value.trim().isEmpty()) {
                continue;
            }
            String trimmed = value.trim();
            boolean exists = false;
            for (String existing : result) {
                if (existing.equalsIgnoreCase(trimmed)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                result.add(trimmed);
            }
        }
        // The limit is checked after de-duplication, so 40 inputs that collapse to 30 distinct
        // labels pass.
        if (result.size() > 30) {
            throw new IllegalArgumentException("每类最多30项");
        }
        return result;
    }

    public List<String> types(boolean inboundDocument) {
        return inboundDocument ? inbound : outbound;
    }

    public static boolean canManage(Context context) {
        return SyncPrefs.isLoggedIn(context) && SyncPrefs.isAdministrator(context);
    }

    /**
     * Standalone sessions share the single key "local", while remote ones use enterprise id, "@"
     * and base URL, so switching enterprise or server never reads another cache.
     */
    private static String scope(Context context) {
        return SyncPrefs.isLocalStandaloneSession(context)
                ? "local"
                : SyncPrefs.getEnterpriseId(context) + "@" + SyncPrefs.getBaseUrl(context);
    }

    public static BusinessTypeSettings load(Context context) {
        // With no stored entry the empty string is not valid JSON, so the catch below returns the
        // defaults, as it does for any malformed or invalid entry.
        String raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(scope(context), "");
        try {
            return parse(new JSONObject(raw));
        } catch (Exception ignored) {
            return new BusinessTypeSettings(Arrays.asList(DEFAULT_IN), Arrays.asList(DEFAULT_OUT));
        }
    }

    /**
     * A local session only re-reads the cache, and a remote call without a session throws before
     * any request. The server payload must pass parse, including the non-empty rule, before it is
     * cached.
     */
    public static BusinessTypeSettings refresh(Context context) throws Exception {
        if (SyncPrefs.isLocalStandaloneSession(context)) {
            return load(context);
        }
        if (!SyncPrefs.hasRemoteSession(context)) {
            throw new SecurityException(context.getString(R.string.login));
        }
        // The scope is read before the network call, so the result is filed under the session that
        // started the request.
        String scope = scope(context);
        BusinessTypeSettings loaded = parse(response(WmsApi.get(context).getRaw(API)));
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(scope, loaded.json().toString()).apply();
        return loaded;
    }

    /**
     * In a remote session the server's answer replaces the passed value before caching, so the
     * returned object reflects what the server accepted.
     */
    public static BusinessTypeSettings save(Context context, BusinessTypeSettings value)
            throws Exception {
        if (!canManage(context)) {
            throw new SecurityException(context.getString(R.string.permission_denied));
        }
        String scope = scope(context);
        if (SyncPrefs.isLocalStandaloneSession(context)) {
            // Local administrators edit the device-only configuration.
        } else if (SyncPrefs.hasRemoteSession(context)) {
            value = parse(response(WmsApi.get(context).postRaw(
                    API + "/save", value.json().toString())));
        } else {
            throw new SecurityException(context.getString(R.string.login));
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(scope, value.json().toString()).apply();
        return value;
    }

    /**
     * Removes the entries for every scope, not only the current one.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private JSONObject json() throws JSONException {
        return new JSONObject()
                .put("inboundTypes", new JSONArray(inbound))
                .put("outboundTypes", new JSONArray(outbound));
    }

    /**
     * Unwraps the server envelope: anything other than code 0 with a data object becomes an
     * IOException carrying the server message, or a fixed fallback message.
     */
    private static JSONObject response(String raw) throws Exception {
        JSONObject body = new JSONObject(raw);
        if (body.optInt("code", -1) != 0 || body.optJSONObject("data") == null) {
            throw new IOException(body.optString("msg", "服务器响应异常"));
        }
        return body.getJSONObject("data");
    }

    private static BusinessTypeSettings parse(JSONObject object) throws Exception {
        return new BusinessTypeSettings(
                list(object.getJSONArray("inboundTypes")),
                list(object.getJSONArray("outboundTypes")));
    }

    /**
     * Keeps only string elements, so numbers or nulls in the array are silently dropped.
     */
    private static List<String> list(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            if (array.opt(index) instanceof String) values.add(array.optString(index));
        }
        return values;
    }
}
