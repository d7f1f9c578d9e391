/*
 * Decides whether the signed-in user may open a given screen, and closes the screen when not.
 * enforce is the entry point. It calls isAllowed, which matches the activity's class and, for
 * several screens, an Intent extra that selects a mode. The match leads to one or more permission
 * codes checked through SyncPrefs, or to a RolePermissions rule. Screens that no branch matches
 * are allowed. The two task-type helpers turn a warehouse task type into a single permission code,
 * or into an empty string that the caller treats as denied.
 */
package com.renrolio.inoutstock.sync;

import android.app.Activity;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.BatchIoOrderActivity;
import com.renrolio.inoutstock.ui.BluetoothScaleSettingsActivity;
import com.renrolio.inoutstock.ui.CategoryManageActivity;
import com.renrolio.inoutstock.ui.CustomFieldManagerActivity;
import com.renrolio.inoutstock.ui.HistoryDetailActivity;
import com.renrolio.inoutstock.ui.HistoryQueryActivity;
import com.renrolio.inoutstock.ui.InventoryCheckActivity;
import com.renrolio.inoutstock.ui.InventoryCheckOrdersActivity;
import com.renrolio.inoutstock.ui.IoManageActivity;
import com.renrolio.inoutstock.ui.ItemDetailActivity;
import com.renrolio.inoutstock.ui.ItemEditActivity;
import com.renrolio.inoutstock.ui.ItemPickActivity;
import com.renrolio.inoutstock.ui.LabelBatchPrintActivity;
import com.renrolio.inoutstock.ui.LocationManageActivity;
import com.renrolio.inoutstock.ui.LocationPickActivity;
import com.renrolio.inoutstock.ui.OrderDetailActivity;
import com.renrolio.inoutstock.ui.OrderQueryActivity;
import com.renrolio.inoutstock.ui.PackingActivity;
import com.renrolio.inoutstock.ui.PackingCaseListActivity;
import com.renrolio.inoutstock.ui.StockMoveActivity;
import com.renrolio.inoutstock.ui.SyncSettingsActivity;
import com.renrolio.inoutstock.ui.TradingPartnerManageActivity;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.inoutstock.ui.WarehouseOperationsActivity;
import com.renrolio.inoutstock.ui.WarehouseTaskActivity;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.Locale;

/**
 * Centralized Activity-level permission guard.
 */
public final class AppPermissionGuard {

    private AppPermissionGuard() {
    }

    /**
     * Returns true to let the screen run, and a null activity is let through. A denied screen gets
     * a toast and is finished unless it is already finishing, and false tells the caller the
     * screen is closing.
     */
    public static boolean enforce(Activity activity) {
        if (activity == null || isAllowed(activity)) {
            return true;
        }
        ToastUtils.toast(activity.getString(R.string.permission_denied));
        if (!activity.isFinishing()) {
            activity.finish();
        }
        return false;
    }

    /**
     * Branches are tested in order and the first instanceof match decides; anything unmatched
     * falls through to the final return true. Missing extras come back null or as the given
     * default, and each branch below handles that case.
     */
    private static boolean isAllowed(Activity activity) {
        if (activity instanceof ItemPickActivity) {
            // Mode 2 manages items; any other mode only browses them.
            String permission = activity.getIntent().getIntExtra("extra_mode", 1) == 2
                    ? "master.manage" : "master.view";
            return has(activity, permission);
        }
        // Only the "pick" mode needs master.view; any other mode, including a missing extra, needs
        // master.manage.
        if (activity instanceof WarehouseManageActivity) {
            return has(activity, "pick".equals(activity.getIntent().getStringExtra("mode"))
                    ? "master.view" : "master.manage");
        }
        // Mode is compared ignoring case, so "IN" and "in" both require inbound.view; a missing or
        // other mode accepts either view permission.
        if (activity instanceof OrderQueryActivity) {
            String mode = activity.getIntent().getStringExtra("extra_preset_mode");
            if ("in".equalsIgnoreCase(mode)) {
                return has(activity, "inbound.view");
            }
            if ("out".equalsIgnoreCase(mode)) {
                return has(activity, "outbound.view");
            }
            return hasAny(activity, "inbound.view", "outbound.view");
        }
        if (activity instanceof OrderDetailActivity) {
            // The label is searched for the inbound text before the outbound text, so a label
            // containing both is checked against inbound.view; null or neither falls back to
            // either view permission.
            String typeLabel = activity.getIntent().getStringExtra("extra_order_type_label");
            if (typeLabel != null && typeLabel.contains("入库")) {
                return has(activity, "inbound.view");
            }
            if (typeLabel != null && typeLabel.contains("出库")) {
                return has(activity, "outbound.view");
            }
            return hasAny(activity, "inbound.view", "outbound.view");
        }
        // In and out modes defer to the commit rules in RolePermissions; any other mode only needs
        // canUseIo.
        if (activity instanceof IoManageActivity) {
            String mode = activity.getIntent().getStringExtra("extra_mode");
            if ("in".equalsIgnoreCase(mode)) {
                return RolePermissions.canCommitInbound(activity);
            }
            if ("out".equalsIgnoreCase(mode)) {
                return RolePermissions.canCommitOutbound(activity);
            }
            return RolePermissions.canUseIo(activity);
        }
        if (activity instanceof ItemDetailActivity || activity instanceof LocationPickActivity) {
            return has(activity, "master.view");
        }
        if (activity instanceof ItemEditActivity || activity instanceof CategoryManageActivity
                || activity instanceof CustomFieldManagerActivity
                || activity instanceof LocationManageActivity
                || activity instanceof TradingPartnerManageActivity) {
            return has(activity, "master.manage");
        }
        // Only "out" selects the outbound commit rule; null or any other value is treated as
        // inbound.
        if (activity instanceof BatchIoOrderActivity) {
            String mode = activity.getIntent().getStringExtra("extra_initial_mode");
            return "out".equalsIgnoreCase(mode)
                    ? RolePermissions.canCommitOutbound(activity)
                    : RolePermissions.canCommitInbound(activity);
        }
        if (activity instanceof HistoryQueryActivity || activity instanceof HistoryDetailActivity) {
            return RolePermissions.canViewIoHistory(activity);
        }
        // The order list needs only stockcheck.view, while the check screen itself needs both
        // stockcheck.view and stockcheck.manage.
        if (activity instanceof InventoryCheckActivity
                || activity instanceof InventoryCheckOrdersActivity) {
            return activity instanceof InventoryCheckOrdersActivity
                    ? has(activity, "stockcheck.view")
                    : hasAll(activity, "stockcheck.view",
                    "stockcheck.manage");
        }
        if (activity instanceof PackingActivity) {
            return has(activity, "packing.manage");
        }
        if (activity instanceof PackingCaseListActivity) {
            return has(activity, "packing.view");
        }
        if (activity instanceof StockMoveActivity) {
            return has(activity, "stock.move");
        }
        if (activity instanceof LabelBatchPrintActivity) {
            return has(activity, "serial.label.print");
        }
        if (activity instanceof BluetoothScaleSettingsActivity
                || activity instanceof SyncSettingsActivity) {
            return has(activity, "master.manage");
        }
        if (activity instanceof WarehouseTaskActivity) {
            // The direction comes from extra_inbound, which is false when absent. Example: inbound
            // true with " qc " becomes "QC" and needs inbound.qc. "RECEIVE" with inbound false
            // maps to "" and is denied without checking permissions.
            String taskType = activity.getIntent().getStringExtra("extra_task_type");
            boolean inbound = activity.getIntent().getBooleanExtra("extra_inbound", false);
            String permission = inbound ? inboundTaskPermission(taskType) : outboundTaskPermission(taskType);
            return !permission.isEmpty() && has(activity, permission);
        }
        // Opens if the user holds at least one of these codes, including outbound.wave, which no
        // task type maps to.
        if (activity instanceof WarehouseOperationsActivity) {
            return hasAny(activity,
                    "inbound.receive",
                    "inbound.qc",
                    "inbound.putaway",
                    "outbound.pick",
                    "outbound.review",
                    "outbound.ship",
                    "outbound.wave");
        }
        return true;
    }

    /**
     * A single code is checked through hasAllPermissions, so has(x) behaves like hasAll with one
     * element.
     */
    private static boolean has(Activity activity, String permission) {
        return SyncPrefs.hasAllPermissions(activity, permission);
    }

    private static boolean hasAny(Activity activity, String... permissions) {
        return SyncPrefs.hasAnyPermission(activity, permissions);
    }

    private static boolean hasAll(Activity activity, String... permissions) {
        return SyncPrefs.hasAllPermissions(activity, permissions);
    }

    private static String inboundTaskPermission(String taskType) {
        // Null becomes an empty string, and the input is trimmed and upper-cased with Locale.ROOT
        // so the device locale cannot change the letters compared. Unknown types return "", which
        // the caller treats as denied.
        String type = taskType == null ? "" : taskType.trim().toUpperCase(Locale.ROOT);
        switch (type) {
            case "RECEIVE":
                return "inbound.receive";
            case "QC":
                return "inbound.qc";
            case "PUTAWAY":
                return "inbound.putaway";
            default:
                return "";
        }
    }

    private static String outboundTaskPermission(String taskType) {
        // Same normalization as the inbound mapping; only PICK, REVIEW and SHIP map to a code.
        String type = taskType == null ? "" : taskType.trim().toUpperCase(Locale.ROOT);
        switch (type) {
            case "PICK":
                return "outbound.pick";
            case "REVIEW":
                return "outbound.review";
            case "SHIP":
                return "outbound.ship";
            default:
                return "";
        }
    }
}
