/*
 * Tracks whether this device is bound to an enterprise on the configured server, caching the last
 * fetched profile together with the server URL it came from. status reports the cached value only
 * while that URL still matches the current base URL, and blocksLocal and businessMode derive from
 * it. refresh fetches and validates the profile, stores it, then adjusts sessions: bound or
 * blocked devices lose standalone use and scheduled sync, and any remote session that doesn't
 * match the bound enterprise, or exists while unbound, is cleared.
 */
package com.renrolio.inoutstock.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.sync.net.WmsApi;

import java.io.IOException;

public final class DeviceBindingManager {
    private static final String PREFS = "device_business_profile";

    private DeviceBindingManager() {
    }

    public static String status(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String server = SyncPrefs.getBaseUrl(context);
        // A cache written for another server reads as "unknown".
        return server.equals(prefs.getString("server", "")) ? prefs.getString("status", "unknown")
                : "unknown";
    }

    /**
     * Bound and blocked devices may not run in local mode; "unbound" and "unknown" do not block
     * it.
     */
    public static boolean blocksLocal(Context context) {
        String status = status(context);
        return "bound".equals(status) || "blocked".equals(status);
    }

    public static String businessMode(Context context) {
        // The stored mode is exposed only while the status is "bound"; other states give an empty
        // string.
        if (!"bound".equals(status(context))) return "";
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("mode", "");
    }

    public static String refresh(Context context) throws IOException {
        Context appContext = context.getApplicationContext();
        // Captured before the request and compared again below, so a profile fetched while the
        // user switched servers is rejected rather than stored under the new URL.
        String refreshServer = SyncPrefs.getBaseUrl(appContext);
        try {
            JsonObject response = JsonParser.parseString(
                    WmsApi.get(appContext).getDeviceProfileRaw()).getAsJsonObject();
            if (!response.has("code") || response.get("code").getAsInt() != 0) {
                throw new IOException("device_profile_unavailable");
            }
            JsonObject data = response.getAsJsonObject("data");
            if (data == null) throw new IOException("device_profile_invalid");
            String status = data.get("bindingStatus").getAsString();
            if (!"bound".equals(status) && !"unbound".equals(status) && !"blocked".equals(status)) {
                throw new IOException("device_profile_invalid");
            }
            // A missing or JSON-null enterprise id is stored as 0, which is only accepted when the
            // device is not bound.
            long enterpriseId = data.has("enterpriseId") && !data.get("enterpriseId").isJsonNull()
                    ? data.get("enterpriseId").getAsLong() : 0L;
            EnterpriseBusinessProfile businessProfile = "bound".equals(status)
                    ? EnterpriseBusinessProfile.parse(data) : null;
            if (businessProfile != null && enterpriseId <= 0L) {
                throw new IOException("device_profile_invalid");
            }
            String server = refreshServer;
            if (!server.equals(SyncPrefs.getBaseUrl(appContext))) {
                throw new IOException("device_profile_server_changed");
            }
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("server", server)
                    .putString("status", status)
                    .putLong("enterpriseId", enterpriseId)
                    .putString("mode", businessProfile == null ? "" : businessProfile.mode)
                    .apply();
            if (!"unbound".equals(status)) {
                SyncScheduler.cancel(appContext);
                SyncPrefs.deactivateLocalStandaloneSession(appContext);
                // A remote session survives only if the device is bound, not blocked, to the same
                // enterprise id as the session.
                if (SyncPrefs.hasRemoteSession(appContext)
                        && ("blocked".equals(status)
                        || enterpriseId != SyncPrefs.getEnterpriseId(appContext))) {
                    SyncPrefs.clearSession(appContext);
                }
                if (businessProfile != null && SyncPrefs.hasRemoteSession(appContext)) {
                    // Applied only if the session survived the check above.
                    SyncPrefs.applyBusinessProfile(appContext, businessProfile);
                }
            } else if (SyncPrefs.hasRemoteSession(appContext)) {
                SyncScheduler.cancel(appContext);
                SyncPrefs.clearSession(appContext);
            }
            return status;
        } catch (RuntimeException e) {
            throw new IOException("device_profile_invalid", e);
        }
    }

}
