/*
 * Carries a validated business mode and the two feature flags read from a device profile payload.
 * parse requires all three keys and a mode of "warehouse" or "asset" whose own flag is true; e.g.
 * mode "asset" with assetEnabled false is rejected.
 */
package com.renrolio.inoutstock.sync;

import com.google.gson.JsonObject;

public final class EnterpriseBusinessProfile {
    public final String mode;
    public final boolean warehouseEnabled;
    public final boolean assetEnabled;

    private EnterpriseBusinessProfile(String mode, boolean warehouseEnabled,
                                      boolean assetEnabled) {
        this.mode = mode;
        this.warehouseEnabled = warehouseEnabled;
        this.assetEnabled = assetEnabled;
    }

    public static EnterpriseBusinessProfile parse(JsonObject data) {
        if (data == null || !data.has("businessMode") || !data.has("warehouseEnabled")
                || !data.has("assetEnabled")) {
            throw new IllegalArgumentException("business_profile_missing");
        }
        String mode = data.get("businessMode").getAsString();
        boolean warehouse = data.get("warehouseEnabled").getAsBoolean();
        boolean asset = data.get("assetEnabled").getAsBoolean();
        // && binds tighter than ||, so this rejects an unknown mode, warehouse mode with warehouse
        // disabled, or asset mode with assets disabled.
        if (!"warehouse".equals(mode)
                && !"asset".equals(mode)
                || "warehouse".equals(mode) && !warehouse
                || "asset".equals(mode) && !asset) {
            throw new IllegalArgumentException("business_profile_invalid");
        }
        return new EnterpriseBusinessProfile(mode, warehouse, asset);
    }
}
