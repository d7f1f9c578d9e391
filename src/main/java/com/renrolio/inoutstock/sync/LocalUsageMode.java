/*
 * Records which local standalone mode, warehouse or asset, this install uses, in its own
 * preferences file. needsSelection decides whether a chooser must be shown, treating signs of
 * earlier use as an existing install that silently keeps warehouse. confirm writes the choice only
 * once; after that the stored mode stays fixed through this class. isAsset is true only in a local
 * standalone session with "asset" stored.
 */
package com.renrolio.inoutstock.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetCheck;
import com.renrolio.inoutstock.data.model.AssetEvent;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.ItemCategory;
import com.renrolio.inoutstock.data.model.LabelTemplate;
import com.renrolio.inoutstock.data.model.LocalWarehouseDocument;
import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.model.TradingPartner;
import com.renrolio.inoutstock.data.model.Warehouse;

import org.litepal.LitePal;

public final class LocalUsageMode {
    public static final String WAREHOUSE = "warehouse";
    public static final String ASSET = "asset";

    public static final String PREFS = "local_usage_mode";

    private LocalUsageMode() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isAsset(Context context) {
        return context != null
                && SyncPrefs.isLocalStandaloneSession(context)
                && ASSET.equals(prefs(context).getString("mode", ""));
    }

    /**
     * Any row in any of these tables counts as an earlier install.
     */
    public static boolean hasBusinessData() {
        return LitePal.count(Item.class) > 0
                || LitePal.count(InventoryIO.class) > 0
                || LitePal.count(Warehouse.class) > 0
                || LitePal.count(Location.class) > 0
                || LitePal.count(TradingPartner.class) > 0
                || LitePal.count(CustomField.class) > 0
                || LitePal.count(LabelTemplate.class) > 0
                || LitePal.count(ItemCategory.class) > 0
                || LitePal.count(LocalWarehouseDocument.class) > 0
                || LitePal.count(AssetCard.class) > 0
                || LitePal.count(AssetEvent.class) > 0
                || LitePal.count(AssetParty.class) > 0
                || LitePal.count(AssetCheck.class) > 0;
    }

    /**
     * False whenever standalone use is unavailable or a mode is already stored.
     */
    public static boolean needsSelection(Context context) {
        if (!SyncPrefs.canUseLocalStandalone(context)) return false;
        String mode = prefs(context).getString("mode", "");
        if (WAREHOUSE.equals(mode) || ASSET.equals(mode)) return false;
        // Without a stored mode, a fresh install must choose; an existing install keeps warehouse.
        if (prefs(context).getBoolean("force_selection", false)) return true;
        boolean upgraded = false;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // A later update time means the app was updated in place; if the package lookup fails
            // this stays false.
            upgraded = info.lastUpdateTime > info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("LocalUsageMode", "Could not inspect installation history", e);
        }
        boolean existingLocalInstall = !context.getSharedPreferences(
                "local_admin", Context.MODE_PRIVATE).getAll().isEmpty()
                || upgraded
                || SyncPrefs.hasLoggedInBefore(context)
                || hasBusinessData()
                || !context.getSharedPreferences(
                "asset_field_registration", Context.MODE_PRIVATE)
                .getAll().isEmpty();
        if (!existingLocalInstall) return true;
        // Existing installs get warehouse stored here, so the chooser appears only if that write
        // fails or a different mode was stored first.
        return !confirm(context, WAREHOUSE);
    }

    /**
     * Synchronized, with a synchronous commit, so concurrent callers cannot both store a mode and
     * the return value reflects the write. Unknown modes throw even when standalone use is
     * unavailable.
     */
    public static synchronized boolean confirm(Context context, String mode) {
        if (!WAREHOUSE.equals(mode) && !ASSET.equals(mode)) {
            throw new IllegalArgumentException("mode");
        }
        if (!SyncPrefs.canUseLocalStandalone(context)) return false;
        String current = prefs(context).getString("mode", "");
        // An existing choice is never overwritten; the result only says whether it matches the
        // requested mode.
        if (WAREHOUSE.equals(current) || ASSET.equals(current)) return current.equals(mode);
        return prefs(context).edit().putString("mode", mode)
                .remove("force_selection").commit();
    }
}
