/*
 * Keeps login session state, the backend base address and a few user settings in one private
 * SharedPreferences file, through static helpers that each take a Context. Tokens are stored
 * through SecurePreferenceCipher under their own keys. A plaintext token left under the older key
 * is moved across the first time getToken reads it. Two kinds of session share the file: a remote
 * one, which needs a token, a login user and a base URL, and a local standalone one, which needs
 * its flag, no bound enterprise and a configured LocalAdminPrefs. The permission checks and
 * isLoggedIn test the local kind first, and some getters write to the file as a side effect.
 */
package com.renrolio.inoutstock.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 基址（后台地址）+ TOKEN（登录凭据）等会话信息的本地存储。
 * - Base URL：调试包默认为 DEBUG_BASE_URL，否则为 RELEASE_BASE_URL；旧地址会被替换为默认值。
 * - TOKEN：加密保存；无 Token 时不视为已登录。
 */
public class SyncPrefs {
    private static final String SP = "wms_sync";
    private static final String KEY_BASE_URL = "base_url";
    /**
     * Plaintext token key; getToken reads it only to migrate it, and setToken, clearToken and the
     * session resets remove it, so new tokens never land here.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOKEN_SECURE = "token_secure";
    private static final String KEY_REFRESH_TOKEN_SECURE = "refresh_token_secure";
    private static final String KEY_MODE = "mode";
    private static final String KEY_LOGIN_USER = "login_user";
    private static final String KEY_LOGIN_DISPLAY_NAME = "login_display_name";
    private static final String KEY_ROLE = "role";
    private static final String KEY_ENTERPRISE_NAME = "enterprise_name";
    private static final String KEY_ENTERPRISE_ID = "enterprise_id";
    /**
     * setBoundEnterpriseId ignores non-positive ids, and neither clearSession nor clearAll removes
     * this key, so once a positive id is stored here, local standalone sessions stay unavailable
     * for the code shown.
     */
    private static final String KEY_BOUND_ENTERPRISE_ID = "bound_enterprise_id";
    private static final String KEY_DEPLOY_MODE = "deploy_mode";
    private static final String KEY_LOCAL_STANDALONE_ACTIVE = "local_standalone_active";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_VOICE_FEEDBACK_ENABLED = "voice_feedback_enabled";
    private static final String RELEASE_BASE_URL = "http://release-api.example";
    private static final String LEGACY_HTTP_BASE_URL = "http://legacy-api.example";
    private static final String LEGACY_HTTPS_BASE_URL = "https://legacy-api.example";
    private static final String DEBUG_BASE_URL = "http://192.168.0.111:8090";
    /**
     * Not removed by clearSession or clearAll, so it survives logout.
     */
    private static final String KEY_HAS_LOGGED_IN_BEFORE = "has_logged_in_before";
    private static final String KEY_BUSINESS_MODE = "business_mode";
    private static final String KEY_BUSINESS_ENTERPRISE_ID = "business_enterprise_id";

    /**
     * Every helper reopens the same private file by name; Android hands back one cached instance
     * per name, so edits saved with apply are visible to the next read at once, before they reach
     * disk.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /**
     * Voice feedback counts as on until a value has been stored.
     */
    public static boolean isVoiceFeedbackEnabled(Context ctx) {
        return sp(ctx).getBoolean(KEY_VOICE_FEEDBACK_ENABLED, true);
    }

    public static void setVoiceFeedbackEnabled(Context ctx, boolean enabled) {
        sp(ctx).edit().putBoolean(KEY_VOICE_FEEDBACK_ENABLED, enabled).apply();
    }


    /**
     * Only a missing key falls back to the build default; a stored value that normalizes to "" is
     * returned as "". Either legacy address is swapped for the default and written back, so the
     * rewrite happens once and later reads skip it.
     */
    public static String getBaseUrl(Context ctx) {
        String def = defaultBaseUrl(ctx);
        String current = normalizeBaseUrl(sp(ctx).getString(KEY_BASE_URL, def));
        if (LEGACY_HTTP_BASE_URL.equals(current) || LEGACY_HTTPS_BASE_URL.equals(current)) {
            current = def;
            setBaseUrl(ctx, current);
        }
        return current;
    }

    private static String defaultBaseUrl(Context ctx) {
        // The debuggable flag comes from the installed app, so debug builds default to
        // DEBUG_BASE_URL and all other builds to RELEASE_BASE_URL.
        boolean debuggable = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? DEBUG_BASE_URL : RELEASE_BASE_URL;
    }

    public static void setBaseUrl(Context ctx, String url) {
        sp(ctx).edit().putString(KEY_BASE_URL, normalizeBaseUrl(url)).apply();
    }

    private static String normalizeBaseUrl(String url) {
        if (url == null) return "";
        String normalized = url.trim();
        if (normalized.isEmpty()) return "";
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            normalized = "http://" + normalized;
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Returns the encrypted token when one exists; otherwise it migrates a plaintext token, so
     * calling this getter can write to the file.
     */
    public static String getToken(Context ctx) {
        SharedPreferences p = sp(ctx);
        String secureToken = SecurePreferenceCipher.get(p, KEY_TOKEN_SECURE);
        if (!secureToken.isEmpty()) return secureToken;
        String legacyToken = p.getString(KEY_TOKEN, "");
        if (legacyToken == null || legacyToken.isEmpty()) return "";
        boolean migrated = SecurePreferenceCipher.put(p, KEY_TOKEN_SECURE, legacyToken);
        // The plaintext copy is removed whether or not the encrypted put succeeded.
        p.edit().remove(KEY_TOKEN).apply();
        // When put reports failure the caller gets "", so the session reads as logged out.
        return migrated ? legacyToken : "";
    }

    public static void setToken(Context ctx, String token) {
        SharedPreferences p = sp(ctx);
        // The plaintext key is dropped first; otherwise storing an empty token would let a later
        // getToken migrate an old plaintext token back in. A null token is stored as "".
        p.edit().remove(KEY_TOKEN).apply();
        SecurePreferenceCipher.put(p, KEY_TOKEN_SECURE, token == null ? "" : token);
    }

    public static void clearToken(Context ctx) {
        sp(ctx).edit().remove(KEY_TOKEN).remove(KEY_TOKEN_SECURE).apply();
    }

    public static String getRefreshToken(Context ctx) {
        return SecurePreferenceCipher.get(sp(ctx), KEY_REFRESH_TOKEN_SECURE);
    }

    public static void setRefreshToken(Context ctx, String refreshToken) {
        SecurePreferenceCipher.put(sp(ctx), KEY_REFRESH_TOKEN_SECURE, refreshToken == null ? "" : refreshToken);
    }

    /**
     * A null Context or a refresh token of only spaces counts as no refresh token.
     */
    public static boolean hasRefreshToken(Context ctx) {
        return ctx != null && !getRefreshToken(ctx).trim().isEmpty();
    }

    /**
     * A missing key or a name that is not a SyncMode constant gives OFFLINE, since valueOf throws
     * and the catch turns that into the default.
     */
    public static SyncMode getMode(Context ctx) {
        String v = sp(ctx).getString(KEY_MODE, SyncMode.OFFLINE.name());
        try {
            return SyncMode.valueOf(v);
        } catch (Exception e) {
            return SyncMode.OFFLINE;
        }
    }

    public static void setMode(Context ctx, SyncMode mode) {
        sp(ctx).edit().putString(KEY_MODE, (mode == null ? SyncMode.OFFLINE : mode).name()).apply();
    }

    public static void clearMode(Context ctx) {
        sp(ctx).edit().remove(KEY_MODE).apply();
    }

    public static void setLoginUser(Context ctx, String username) {
        sp(ctx).edit().putString(KEY_LOGIN_USER, username == null ? "" : username.trim()).apply();
    }

    public static String getLoginUser(Context ctx) {
        return sp(ctx).getString(KEY_LOGIN_USER, "");
    }

    public static void clearLoginUser(Context ctx) {
        sp(ctx).edit().remove(KEY_LOGIN_USER).apply();
    }

    public static void setLoginDisplayName(Context ctx, String displayName) {
        sp(ctx).edit().putString(KEY_LOGIN_DISPLAY_NAME, displayName == null ? "" : displayName.trim()).apply();
    }

    /**
     * A blank stored display name falls back to the login user name, which may itself be "".
     */
    public static String getLoginDisplayName(Context ctx) {
        String displayName = sp(ctx).getString(KEY_LOGIN_DISPLAY_NAME, "");
        if (displayName == null || displayName.trim().isEmpty()) {
            return getLoginUser(ctx);
        }
        return displayName.trim();
    }

    public static void clearLoginDisplayName(Context ctx) {
        sp(ctx).edit().remove(KEY_LOGIN_DISPLAY_NAME).apply();
    }

    public static void setRole(Context ctx, String role) {
        sp(ctx).edit().putString(KEY_ROLE, role == null ? "" : role.trim()).apply();
    }

    public static String getRole(Context ctx) {
        return sp(ctx).getString(KEY_ROLE, "");
    }

    /**
     * "admin" in any letter case always counts; "super" counts only while isStandalone holds.
     */
    public static boolean isAdministrator(Context ctx) {
        String role = getRole(ctx);
        return "admin".equalsIgnoreCase(role)
                || (isStandalone(ctx) && "super".equalsIgnoreCase(role));
    }

    public static void setEnterpriseName(Context ctx, String enterpriseName) {
        sp(ctx).edit().putString(KEY_ENTERPRISE_NAME, enterpriseName == null ? "" : enterpriseName.trim()).apply();
    }

    public static String getEnterpriseName(Context ctx) {
        return sp(ctx).getString(KEY_ENTERPRISE_NAME, "");
    }

    public static void setEnterpriseId(Context ctx, long enterpriseId) {
        // Negative ids are stored as 0 (for example -5 becomes 0), so 0 means no enterprise.
        sp(ctx).edit().putLong(KEY_ENTERPRISE_ID, Math.max(0, enterpriseId)).apply();
    }

    public static long getEnterpriseId(Context ctx) {
        return sp(ctx).getLong(KEY_ENTERPRISE_ID, 0);
    }

    public static void setBoundEnterpriseId(Context ctx, long enterpriseId) {
        // Zero or negative ids are ignored, so this setter can never clear a bound id.
        if (enterpriseId > 0) sp(ctx).edit().putLong(KEY_BOUND_ENTERPRISE_ID, enterpriseId).apply();
    }

    public static long getBoundEnterpriseId(Context ctx) {
        return sp(ctx).getLong(KEY_BOUND_ENTERPRISE_ID, 0);
    }

    public static void setDeployMode(Context ctx, String deployMode) {
        // null becomes "saas", the same value getDeployMode returns when nothing is stored.
        sp(ctx).edit().putString(KEY_DEPLOY_MODE, deployMode == null ? "saas" : deployMode.trim()).apply();
    }

    public static String getDeployMode(Context ctx) {
        return sp(ctx).getString(KEY_DEPLOY_MODE, "saas");
    }

    /**
     * A local session counts as standalone even though activateLocalStandaloneSession stores the
     * deploy mode "local".
     */
    public static boolean isStandalone(Context ctx) {
        return isLocalStandaloneSession(ctx) || "standalone".equalsIgnoreCase(getDeployMode(ctx));
    }

    public static boolean canUseLocalStandalone(Context ctx) {
        return ctx != null && getBoundEnterpriseId(ctx) <= 0 && !hasRemoteSession(ctx);
    }

    /**
     * All three must hold; the stored flag alone does not make an active local session.
     */
    public static boolean isLocalStandaloneSession(Context ctx) {
        return ctx != null
                && sp(ctx).getBoolean(KEY_LOCAL_STANDALONE_ACTIVE, false)
                && getBoundEnterpriseId(ctx) <= 0
                && LocalAdminPrefs.isConfigured(ctx);
    }

    /**
     * One edit drops all tokens and permissions, sets role "admin" (so isAdministrator is true)
     * and enterprise id 0, and leaves the base URL and bound id as they are; with a positive bound
     * id the session still will not count as active.
     */
    public static void activateLocalStandaloneSession(Context ctx, String username) {
        sp(ctx).edit()
                .remove(KEY_TOKEN)
                .remove(KEY_TOKEN_SECURE)
                .remove(KEY_REFRESH_TOKEN_SECURE)
                .putBoolean(KEY_LOCAL_STANDALONE_ACTIVE, true)
                .putString(KEY_MODE, SyncMode.OFFLINE.name())
                .putString(KEY_LOGIN_USER, username == null ? "" : username.trim())
                .putString(KEY_LOGIN_DISPLAY_NAME, username == null ? "" : username.trim())
                .putString(KEY_ROLE, "admin")
                .putString(KEY_ENTERPRISE_NAME, "")
                .putLong(KEY_ENTERPRISE_ID, 0)
                .putString(KEY_DEPLOY_MODE, "local")
                .remove(KEY_PERMISSIONS)
                .apply();
        // Recorded in a second edit, after the session fields are written.
        markLoginSuccess(ctx);
    }

    /**
     * Only the flag is removed; user, role and deploy mode "local" stay until clearSession.
     */
    public static void deactivateLocalStandaloneSession(Context ctx) {
        sp(ctx).edit().remove(KEY_LOCAL_STANDALONE_ACTIVE).apply();
    }

    /**
     * Entries are trimmed, null and blank ones dropped and duplicates merged; a null list stores
     * an empty set, which replaces any earlier grants.
     */
    public static void setPermissions(Context ctx, List<String> permissions) {
        Set<String> values = new HashSet<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (permission != null && !permission.trim().isEmpty()) {
                    values.add(permission.trim());
                }
            }
        }
        sp(ctx).edit().putStringSet(KEY_PERMISSIONS, values).apply();
    }

    public static Set<String> getPermissions(Context ctx) {
        Set<String> values = sp(ctx).getStringSet(KEY_PERMISSIONS, Collections.emptySet());
        // Android forbids changing the set getStringSet returns, so callers get a copy they may
        // edit.
        return values == null ? Collections.emptySet() : new HashSet<>(values);
    }

    /**
     * Order decides the result: a local session grants anything, even an empty request; a missing
     * or expired remote session denies before the admin check; an administrator is granted any
     * request. Example: granted {a}, asked (b, a) gives true.
     */
    public static boolean hasAnyPermission(Context ctx, String... permissions) {
        if (isLocalStandaloneSession(ctx)) return true;
        if (!hasValidRemoteSession(ctx)) return false;
        if (isAdministrator(ctx)) return true;
        Set<String> granted = sp(ctx).getStringSet(KEY_PERMISSIONS, Collections.emptySet());
        if (granted == null || permissions == null) return false;
        for (String permission : permissions) {
            if (permission != null && granted.contains(permission)) return true;
        }
        return false;
    }

    public static boolean hasAllPermissions(Context ctx, String... permissions) {
        // Unlike hasAnyPermission, a null or empty request is false in every branch, and any null
        // or ungranted name fails the whole check.
        if (isLocalStandaloneSession(ctx)) return permissions != null && permissions.length > 0;
        if (!hasValidRemoteSession(ctx)) return false;
        if (isAdministrator(ctx)) return permissions != null && permissions.length > 0;
        Set<String> granted = sp(ctx).getStringSet(KEY_PERMISSIONS, Collections.emptySet());
        if (granted == null || permissions == null || permissions.length == 0) return false;
        for (String permission : permissions) {
            if (permission == null || !granted.contains(permission)) return false;
        }
        return true;
    }

    /**
     * getLoginDisplayName already falls back to the login user, so the result is "" only when both
     * are blank; the value is returned trimmed.
     */
    public static String getOperator(Context ctx) {
        String displayName = getLoginDisplayName(ctx);
        if (displayName != null && !displayName.trim().isEmpty()) {
            return displayName.trim();
        }
        String username = getLoginUser(ctx);
        if (username == null) {
            return "";
        }
        return username.trim();
    }

    /**
     * Unlike hasRemoteSession, this ignores token expiry and the base URL; a token and a non-blank
     * user are enough.
     */
    public static boolean isLoggedIn(Context ctx) {
        if (isLocalStandaloneSession(ctx)) return true;
        String token = getToken(ctx);
        String user = getLoginUser(ctx);
        return token != null && !token.trim().isEmpty()
                && user != null && !user.trim().isEmpty();
    }

    /**
     * The getToken and getBaseUrl calls here can migrate a token or rewrite a legacy address;
     * getBaseUrl is read twice.
     */
    public static boolean hasRemoteSession(Context ctx) {
        return ctx != null
                && !isLocalStandaloneSession(ctx)
                && !getToken(ctx).trim().isEmpty()
                && !getLoginUser(ctx).trim().isEmpty()
                && getBaseUrl(ctx) != null
                && !getBaseUrl(ctx).trim().isEmpty();
    }

    /**
     * Reads the token as dot-separated parts, URL-safe Base64 decodes the second one and reads its
     * JSON "exp" in epoch seconds; a missing or blank token counts as expired.
     */
    public static boolean isTokenExpired(Context ctx) {
        String token = getToken(ctx);
        if (token == null || token.trim().isEmpty()) return true;
        String[] parts = token.trim().split("\\.");
        // A token without a second part is treated as not expired, as are decode or JSON failures
        // below and a missing or zero exp.
        if (parts.length < 2) return false;
        try {
            byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject payload = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            long exp = payload.optLong("exp", 0L);
            // Expiry is moved 30 seconds earlier: with exp 1000, at 970 seconds 970 >= 970 holds,
            // so the token already counts as expired.
            return exp > 0L && (System.currentTimeMillis() / 1000L) >= exp - 30L;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean hasValidRemoteSession(Context ctx) {
        return hasRemoteSession(ctx) && !isTokenExpired(ctx);
    }

    /** Stores the enterprise's business mode for the enterprise of the current session. */
    public static void applyBusinessProfile(Context ctx, EnterpriseBusinessProfile profile) {
        // The mode is tied to the enterprise id stored when this runs, so setEnterpriseId must
        // come first or isOnlineAssetSession will not match.
        if (ctx == null || profile == null) return;
        sp(ctx).edit()
                .putString(KEY_BUSINESS_MODE, profile.mode)
                .putLong(KEY_BUSINESS_ENTERPRISE_ID, getEnterpriseId(ctx))
                .apply();
    }

    /**
     * A valid remote session whose enterprise was last reported in asset mode. A profile stored
     * for another enterprise does not count.
     */
    public static boolean isOnlineAssetSession(Context ctx) {
        if (!hasValidRemoteSession(ctx)) return false;
        long enterpriseId = getEnterpriseId(ctx);
        // Id 0 never matches, so a session without an enterprise is never an asset session.
        return enterpriseId > 0
                && enterpriseId == sp(ctx).getLong(KEY_BUSINESS_ENTERPRISE_ID, 0)
                && "asset".equals(sp(ctx).getString(KEY_BUSINESS_MODE, ""));
    }

    public static void markLoginSuccess(Context ctx) {
        sp(ctx).edit().putBoolean(KEY_HAS_LOGGED_IN_BEFORE, true).apply();
    }

    public static boolean hasLoggedInBefore(Context ctx) {
        return sp(ctx).getBoolean(KEY_HAS_LOGGED_IN_BEFORE, false);
    }

    /**
     * Leaves the base URL, the bound enterprise id, the logged-in-before flag, voice feedback and
     * the business profile keys.
     */
    public static void clearSession(Context ctx) {
        sp(ctx).edit()
                .remove(KEY_TOKEN)
                .remove(KEY_TOKEN_SECURE)
                .remove(KEY_REFRESH_TOKEN_SECURE)
                .remove(KEY_MODE)
                .remove(KEY_LOGIN_USER)
                .remove(KEY_LOGIN_DISPLAY_NAME)
                .remove(KEY_ROLE)
                .remove(KEY_ENTERPRISE_NAME)
                .remove(KEY_ENTERPRISE_ID)
                .remove(KEY_DEPLOY_MODE)
                .remove(KEY_LOCAL_STANDALONE_ACTIVE)
                .remove(KEY_PERMISSIONS)
                .apply();
    }

    /**
     * Also removes the base URL, so the next getBaseUrl returns the build default; the keys
     * clearSession keeps, other than the base URL, remain.
     */
    public static void clearAll(Context ctx) {
        sp(ctx).edit()
                .remove(KEY_BASE_URL)
                .remove(KEY_TOKEN)
                .remove(KEY_TOKEN_SECURE)
                .remove(KEY_REFRESH_TOKEN_SECURE)
                .remove(KEY_MODE)
                .remove(KEY_LOGIN_USER)
                .remove(KEY_LOGIN_DISPLAY_NAME)
                .remove(KEY_ROLE)
                .remove(KEY_ENTERPRISE_NAME)
                .remove(KEY_ENTERPRISE_ID)
                .remove(KEY_DEPLOY_MODE)
                .remove(KEY_LOCAL_STANDALONE_ACTIVE)
                .remove(KEY_PERMISSIONS)
                .apply();
    }
}
