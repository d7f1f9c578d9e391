/*
 * Refreshes the signed-in user's enterprise, role and permission list from the server on a
 * background thread and reports whether access rights changed. refresh first turns away calls
 * without a remote session, calls inside the throttle window, and calls made while another refresh
 * runs. The worker reads the session endpoint, or the bootstrap endpoint instead, and writes the
 * results into SyncPrefs. lastRefreshAt is set only after a successful or 403 response, so other
 * failures can be retried at once.
 */
package com.renrolio.inoutstock.sync;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.sync.net.WmsApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps local PDA permissions aligned with server-side role changes.
 *
 * <p>Servers that answer the session endpoint with 404 are handled through
 * a bootstrap fallback that only refreshes the permission list.</p>
 */
public final class PermissionSessionManager {

    /**
     * Minimum gap between non-forced refreshes: with lastRefreshAt at 100,000 ms, a call at
     * 105,000 ms is skipped, and one at 110,000 ms runs.
     */
    private static final long MIN_REFRESH_INTERVAL_MS = 10_000L;
    /**
     * Set while a worker thread runs and reset in its finally block, so at most one refresh is in
     * flight.
     */
    private static final AtomicBoolean REFRESHING = new AtomicBoolean(false);

    private static volatile long lastRefreshAt;

    public interface Callback {
        void onComplete(boolean permissionChanged);

        void onError(Exception error);
    }

    private PermissionSessionManager() {
    }

    /**
     * The three early exits call onComplete(false) on the caller's thread. A started refresh
     * reports on its worker thread, so callers that touch views must switch to the main thread.
     */
    public static void refresh(Context context, boolean force, Callback callback) {
        Context app = context.getApplicationContext();
        if (!SyncPrefs.hasRemoteSession(app)) {
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }

        long now = System.currentTimeMillis();
        if (!force && now - lastRefreshAt < MIN_REFRESH_INTERVAL_MS) {
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }
        if (!REFRESHING.compareAndSet(false, true)) {
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }

        new Thread(() -> {
            try {
                String body;
                boolean legacyFallback = false;
                try {
                    body = WmsApi.get(app).getRaw("/pda/auth/session");
                } catch (IOException e) {
                    // Only a message ending in WmsApi's "（HTTP 404）" switches to the bootstrap fallback.
                    // Other I/O errors go to onError.
                    if (!isNotFound(e)) {
                        throw e;
                    }
                    legacyFallback = true;
                    body = WmsApi.get(app).postRaw("/pda/bootstrap", "{}");
                }

                // A present non-zero code becomes an error carrying the server's msg, and a
                // response without a data object is also an error.
                JsonObject root = JsonParser.parseString(body).getAsJsonObject();
                if (root.has("code") && root.get("code").getAsInt() != 0) {
                    throw new IllegalStateException(text(root, "msg"));
                }
                JsonObject data = root.getAsJsonObject("data");
                if (data == null) {
                    throw new IllegalStateException("登录状态返回为空");
                }

                // The bootstrap reply is not read for an enterprise id, and a missing or
                // non-positive id keeps the stored one. Example: stored 5 and session reports 7,
                // so tenant data is cleared and 7 is stored; if it reports 0, 5 stays and nothing
                // is cleared.
                long newEnterpriseId = legacyFallback
                        ? SyncPrefs.getEnterpriseId(app)
                        : number(data, "enterpriseId");
                long oldEnterpriseId = SyncPrefs.getEnterpriseId(app);
                if (newEnterpriseId <= 0) {
                    newEnterpriseId = oldEnterpriseId;
                }
                if (newEnterpriseId > 0 && newEnterpriseId != oldEnterpriseId) {
                    // Called without a Context, so only database rows are wiped here.
                    LocalTenantData.clear();
                }

                Set<String> oldPermissions = SyncPrefs.getPermissions(app);
                String oldRole = SyncPrefs.getRole(app);
                List<String> newPermissions = new ArrayList<>();
                JsonArray permissions = data.getAsJsonArray("permissions");
                if (permissions != null) {
                    for (JsonElement element : permissions) {
                        // Null and empty entries are skipped and the rest are trimmed.
                        if (element != null && !element.isJsonNull()
                                && !TextUtils.isEmpty(element.getAsString())) {
                            newPermissions.add(element.getAsString().trim());
                        }
                    }
                }

                // The bootstrap fallback only replaces the permission list; enterprise, user names
                // and role keep their stored values.
                if (!legacyFallback) {
                    SyncPrefs.setEnterpriseId(app, newEnterpriseId);
                    SyncPrefs.setEnterpriseName(app, text(data, "enterpriseName"));
                    // Either key spelling is accepted, and when both are missing the stored login
                    // user stays unchanged. displayName and role are overwritten even with empty
                    // strings.
                    String username = firstText(data, "username", "userName");
                    if (!TextUtils.isEmpty(username)) {
                        SyncPrefs.setLoginUser(app, username);
                    }
                    SyncPrefs.setLoginDisplayName(app, text(data, "displayName"));
                    SyncPrefs.setRole(app, text(data, "role"));
                }
                SyncPrefs.setPermissions(app, newPermissions);
                lastRefreshAt = System.currentTimeMillis();

                // Role is compared ignoring case, and permissions are compared as read back from
                // SyncPrefs after saving.
                boolean permissionChanged = oldEnterpriseId != newEnterpriseId
                        || !oldRole.equalsIgnoreCase(SyncPrefs.getRole(app))
                        || !oldPermissions.equals(SyncPrefs.getPermissions(app));
                if (callback != null) {
                    callback.onComplete(permissionChanged);
                }
            } catch (Exception e) {
                // A 403 clears permissions and role and sets the throttle time. It reports a
                // change only if permissions were held before.
                if (isForbidden(e)) {
                    Set<String> oldPermissions = SyncPrefs.getPermissions(app);
                    SyncPrefs.setPermissions(app, Collections.emptyList());
                    SyncPrefs.setRole(app, "");
                    lastRefreshAt = System.currentTimeMillis();
                    if (callback != null) {
                        callback.onComplete(!oldPermissions.isEmpty());
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(e);
                }
            } finally {
                REFRESHING.set(false);
            }
        }, "wms-permission-refresh").start();
    }

    private static boolean isNotFound(IOException e) {
        String message = e.getMessage();
        return message != null && message.endsWith("（HTTP 404）");
    }

    /**
     * Like isNotFound, this looks only at the message suffix, so any exception whose message ends
     * this way counts.
     */
    private static boolean isForbidden(Exception e) {
        String message = e.getMessage();
        return message != null && message.endsWith("（HTTP 403）");
    }

    private static String firstText(JsonObject object, String... keys) {
        for (String key : keys) {
            String value = text(object, key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * Non-numeric values yield 0 instead of throwing, and the caller then keeps the stored
     * enterprise id.
     */
    private static long number(JsonObject object, String key) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? 0L : element.getAsLong();
        } catch (Exception ignored) {
            return 0L;
        }
    }
}
