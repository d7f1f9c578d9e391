/*
 * Immutable update-server settings, built through Builder. The constructor normalizes them: a
 * blank URL or path becomes the default, slashes are trimmed, and null strings become empty.
 * buildCheckUrl joins URL and path with one slash and adds the query parameters. The static
 * helpers read the installed version code and the device id for filling the Builder.
 */
package com.renrolio.inoutstock.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.pm.PackageInfoCompat;

import com.renrolio.library.util.LicenseUtils;

/** Update server configuration and helpers for building the request URL. */
public class AppUpdateConfig {

    private static final String DEFAULT_SERVER_URL = "https://app.update-server.example";
    private static final String DEFAULT_CHECK_PATH = "api/app/check-update";

    public final String serverUrl;
    public final String checkPath;
    public final String packageName;
    public final long versionCode;
    public final String channel;
    public final String appKey;
    public final String deviceId;

    private AppUpdateConfig(Builder builder) {
        this.serverUrl = trimTrailingSlash(builder.serverUrl);
        // Example: "//api/x" becomes "api/x", so the join in buildCheckUrl yields exactly one
        // slash between host and path.
        this.checkPath = trimLeadingSlash(builder.checkPath);
        // packageName is the only string that gets no default here and may stay null.
        this.packageName = builder.packageName;
        this.versionCode = builder.versionCode;
        this.channel = builder.channel != null ? builder.channel : "";
        this.appKey = builder.appKey != null ? builder.appKey : "";
        this.deviceId = builder.deviceId != null ? builder.deviceId : "";
    }

    public String buildCheckUrl() {
        Uri.Builder uri = Uri.parse(serverUrl + "/" + checkPath).buildUpon()
                .appendQueryParameter("packageName", packageName)
                .appendQueryParameter("versionCode", String.valueOf(versionCode))
                .appendQueryParameter("channel", channel)
                .appendQueryParameter("appKey", appKey)
                .appendQueryParameter("deviceId", deviceId);
        return uri.build().toString();
    }

    /**
     * Returns 0 when the lookup fails. With 0, AppUpdateClient.check treats any positive server
     * versionCode as newer.
     */
    public static long resolveVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // PackageInfoCompat returns the long version code, which on newer Android also
            // includes the major part.
            return PackageInfoCompat.getLongVersionCode(info);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Any exception from LicenseUtils gives an empty id, which is still sent as an empty deviceId
     * parameter.
     */
    public static String resolveDeviceId(Context context) {
        try {
            return LicenseUtils.getSN();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String trimTrailingSlash(String value) {
        if (value == null || value.trim().isEmpty()) return DEFAULT_SERVER_URL;
        String result = value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    private static String trimLeadingSlash(String value) {
        if (value == null || value.trim().isEmpty()) return DEFAULT_CHECK_PATH;
        String result = value.trim();
        while (result.startsWith("/")) result = result.substring(1);
        return result;
    }

    /**
     * Only serverUrl is required up front; every other field starts at a default, and blank values
     * are replaced again by the AppUpdateConfig constructor.
     */
    public static class Builder {
        private final String serverUrl;
        private String checkPath = DEFAULT_CHECK_PATH;
        private String packageName;
        private long versionCode;
        private String channel = "";
        private String appKey = "";
        private String deviceId = "";

        public Builder(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        public Builder setCheckPath(String checkPath) {
            this.checkPath = checkPath;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setVersionCode(long versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * No validation happens here; all normalization is done by the private constructor.
         */
        public AppUpdateConfig build() {
            return new AppUpdateConfig(this);
        }
    }
}
