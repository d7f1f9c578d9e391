package com.renrolio.inoutstock.sync;

import android.content.Context;

/**
 * Role checks for stock in/out built on the session permissions in SyncPrefs. An administrator
 * (admin, or super in standalone) and a local standalone session pass every check there.
 */
public final class RolePermissions {

    private RolePermissions() {
    }

    /** Saving an inbound movement posts stock at once, so it needs the inbound confirm right. */
    public static boolean canCommitInbound(Context context) {
        return context != null && SyncPrefs.hasAllPermissions(context, "inbound.confirm");
    }

    public static boolean canCommitOutbound(Context context) {
        return context != null && SyncPrefs.hasAllPermissions(context, "outbound.confirm");
    }

    /** Either direction may be committed. */
    public static boolean canUseIo(Context context) {
        return canCommitInbound(context) || canCommitOutbound(context);
    }

    /** Either direction's history may be viewed. */
    public static boolean canViewIoHistory(Context context) {
        return context != null && SyncPrefs.hasAnyPermission(context, "inbound.view", "outbound.view");
    }
}
