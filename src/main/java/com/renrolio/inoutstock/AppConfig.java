/*
 * Holds constants for build channel, file provider, and update endpoint, and applies the update
 * server as the shared base URL.
 */
package com.renrolio.inoutstock;

import com.renrolio.library.common.Config;

public final class AppConfig {

    public static final String CHANNEL = "";

    public static final String FILE_PROVIDER_AUTHORITY = "com.renrolio.inoutstock.fileprovider";

    public static final String UPDATE_SERVER_URL = "https://app.vendor.example";

    public static final String UPDATE_CHECK_PATH = "api/app/check-update";

    private AppConfig() {
    }

    /**
     * Overwrites the global Config.BASE_URL, so every later reader uses the update server.
     */
    public static void applyDeviceAuthServer() {
        Config.BASE_URL = UPDATE_SERVER_URL;
    }
}
