/*
 * Wraps the raw WMS HTTP client for the /pda/assets/ endpoints and the asset custom-field list,
 * returning only the data member of each JSON envelope. The constructor captures an identity
 * string built from the stored base URL, enterprise id, login user and the token's user_id claim.
 * Every request, and every envelope read, recomputes that string through isCurrent and stops once
 * it differs or the online asset session flag is off, so an instance made before an account switch
 * cannot act for the new session. get, post and put differ only in the WmsApi verb, and all route
 * responses through readData, which turns business errors into Rejected and malformed payloads
 * into IOException.
 */
package com.renrolio.inoutstock.sync.net;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.cloudasset.AssetWireContract;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** PDA client for the asset endpoints, bound to the session it was created in. */
public final class AssetCloudApi {
    /** Thrown when the server answers with a non-zero business code. */
    public static final class Rejected extends IOException {
        /**
         * Because Rejected subclasses IOException, callers can tell a server refusal, carrying the
         * server's own text when present, apart from transport or parsing failures.
         */
        public Rejected(String message) { super(message); }
    }

    /**
     * The application context is kept, so the instance holds no activity.
     */
    private final Context app;
    /**
     * This is the identity snapshot from construction, and isCurrent compares the live identity
     * against it.
     */
    private final String account;

    public AssetCloudApi(Context context) {
        app = context.getApplicationContext();
        account = identity(app);
    }

    /**
     * Joins base URL, enterprise id, login user and the user_id claim with newlines. The claim
     * comes from base64url-decoding the middle segment of a token that splits into exactly three
     * dot-separated parts; any other token, or a payload without user_id, leaves the last line
     * empty rather than failing.
     */
    public static String identity(Context context) {
        String user = "";
        try {
            String[] parts = SyncPrefs.getToken(context).split("\\.");
            if (parts.length == 3) {
                JsonObject payload = JsonParser.parseString(new String(Base64.decode(parts[1],
                        Base64.URL_SAFE | Base64.NO_WRAP),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                if (payload.has("user_id")) user = payload.get("user_id").getAsString();
            }
        } catch (RuntimeException error) {
            // Catching RuntimeException covers bad base64 as well as Gson parse or cast errors, so
            // identity still returns a key.
            Log.w("CloudAsset", "Session has no readable account identifier");
        }
        return SyncPrefs.getBaseUrl(context) + "\n"
                + SyncPrefs.getEnterpriseId(context) + "\n"
                + SyncPrefs.getLoginUser(context) + "\n" + user;
    }

    /**
     * This is true only while the asset session flag is set and the recomputed identity matches
     * the snapshot. For example, logging in as another user changes the third line and makes it
     * false.
     */
    public boolean isCurrent() {
        return SyncPrefs.isOnlineAssetSession(app)
                && account.equals(identity(app));
    }

    public JsonObject get(String path) throws IOException { return request(path, null); }

    public JsonObject post(String path, JsonObject body) throws IOException { return request(path, body); }

    /**
     * put follows the same flow as request but uses putRaw, so it checks the session itself.
     */
    public JsonObject put(String path, JsonObject body) throws IOException {
        if (!isCurrent()) throw new IOException(app.getString(R.string.ac_session_changed));
        JsonElement data = readData(WmsApi.get(app).putRaw("/pda/assets/" + path, body.toString()));
        if (!data.isJsonObject()) throw new IOException(app.getString(R.string.ac_invalid_response));
        return data.getAsJsonObject();
    }

    /** Reads the asset custom fields page by page, at most 10 pages of 200. */
    public JsonArray fields() throws IOException {
        JsonArray result = new JsonArray();
        // Pages start at 1, and a page shorter than 200 ends the list. So 450 fields take three
        // requests (200, 200, 50), and exactly 200 fields need a second, empty page to finish.
        for (int page = 1; page <= 10; page++) {
            if (!isCurrent()) throw new IOException(app.getString(R.string.ac_session_changed));
            JsonElement data = readData(WmsApi.get(app).getRaw("/pda/custom-fields?target=3&pageSize=200&page=" + page));
            if (!data.isJsonArray()) throw new IOException(app.getString(R.string.ac_invalid_response));
            JsonArray items = data.getAsJsonArray();
            result.addAll(items);
            if (items.size() < 200) return result;
        }
        // Ten full pages (2000 items) with no short page means more may exist, so the collected
        // items are discarded and an error is raised instead.
        throw new IOException(app.getString(R.string.ac_fields_limit));
    }

    /**
     * A null body selects GET; otherwise the body is serialized and POSTed. The session is checked
     * here before the network call and again in readData after it.
     */
    private JsonObject request(String path, JsonObject body) throws IOException {
        if (!isCurrent()) throw new IOException(app.getString(R.string.ac_session_changed));
        JsonElement data = readData(body == null
                ? WmsApi.get(app).getRaw("/pda/assets/" + path)
                : WmsApi.get(app).postRaw("/pda/assets/" + path, body.toString()));
        if (!data.isJsonObject()) throw new IOException(app.getString(R.string.ac_invalid_response));
        return data.getAsJsonObject();
    }

    /**
     * Unwraps the standard envelope. A non-zero code throws Rejected with "message", then "msg",
     * then a generic text; a null one counts as missing. A missing or null code, or missing or null
     * data, is an invalid response. Parse and type errors are rethrown as IOException.
     */
    private JsonElement readData(String response) throws IOException {
        // The check runs again after the response arrives, so a reply to a request started under
        // the old session is dropped if the account changed meanwhile.
        if (!isCurrent()) throw new IOException(app.getString(R.string.ac_session_changed));
        try {
            JsonObject root = AssetWireContract.normalize(JsonParser.parseString(response)).getAsJsonObject();
            if (!root.has("code")) throw new IOException(app.getString(R.string.ac_invalid_response));
            // getAsInt throws on a JSON null or non-numeric code, and the catch below turns that
            // into the invalid-response IOException.
            if (root.get("code").getAsInt() != 0) {
                String msg = root.has("message") && !root.get("message").isJsonNull() ? root.get("message").getAsString()
                        : root.has("msg") && !root.get("msg").isJsonNull() ? root.get("msg").getAsString()
                        : app.getString(R.string.ac_failed);
                throw new Rejected(msg);
            }
            if (!root.has("data") || root.get("data").isJsonNull()) {
                throw new IOException(app.getString(R.string.ac_invalid_response));
            }
            return root.get("data");
        } catch (IllegalStateException | IllegalArgumentException | JsonParseException | NullPointerException
                | UnsupportedOperationException error) {
            // Rejected and the explicit IOExceptions are not in this catch list, so they pass
            // through unchanged; the underlying parse error is kept as the cause.
            throw new IOException(app.getString(R.string.ac_invalid_response), error);
        }
    }

    /**
     * URL-encodes a value as UTF-8 form encoding, so spaces become plus signs, and treats null as
     * empty. UTF-8 support is required by the platform, so the checked exception is treated as
     * impossible.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new AssertionError(error);
        }
    }
}
