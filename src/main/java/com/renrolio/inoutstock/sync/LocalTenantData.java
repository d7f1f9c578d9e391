/*
 * Wipes the current tenant's business records from the LitePal database and, when a Context is
 * supplied, the image folders in external files and cache as well. Both public entry points are
 * synchronized on the class, so two wipes never overlap.
 */
package com.renrolio.inoutstock.sync;

import android.content.Context;

import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.ImageRef;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.LabelTemplate;
import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.model.PendingOp;
import com.renrolio.inoutstock.data.model.TradingPartner;
import com.renrolio.inoutstock.data.model.Warehouse;

import java.io.File;

import org.litepal.LitePal;

/**
 * Clears tenant-scoped SQLite data when the mobile device changes enterprise.
 */
public final class LocalTenantData {

    private LocalTenantData() {
    }

    /**
     * Without a Context only database rows are removed, and image files stay on disk.
     */
    public static synchronized void clear() {
        clear(null);
    }

    public static synchronized void clear(Context context) {
        LitePal.deleteAll(PendingOp.class);
        LitePal.deleteAll(InventoryIO.class);
        LitePal.deleteAll(ImageRef.class);
        LitePal.deleteAll(Item.class);
        LitePal.deleteAll(Location.class);
        LitePal.deleteAll(Warehouse.class);
        LitePal.deleteAll(TradingPartner.class);
        LitePal.deleteAll(CustomField.class);
        LitePal.deleteAll(LabelTemplate.class);
        if (context != null) {
            deleteRecursively(new File(context.getExternalFilesDir(null), "images"));
            deleteRecursively(new File(context.getCacheDir(), "images"));
        }
    }

    /**
     * Children are removed before their directory because File.delete fails on a non-empty
     * directory. A null result from listFiles skips the children, and failed deletes are ignored.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }
}
