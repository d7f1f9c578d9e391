/*
 * Stores queued sync operations in LitePal and moves them between states. add queues an operation,
 * listPending hands out the oldest ones, and markDone, markFailed or backToPending record the
 * outcome by id; an unknown id is ignored.
 */
package com.renrolio.inoutstock.sync;

import com.blankj.utilcode.util.LogUtils;
import com.renrolio.inoutstock.data.model.PendingOp;

import java.util.List;

import org.litepal.LitePal;

/**
 * LitePal 版 PendingOp 仓库。
 * status: 0 = 待同步, 1 = 已完成, 2 = 失败。
 */
public class PendingOpRepo {

    /**
     * Failed operations (status 2) count as pending alongside new ones, so they stay eligible for
     * retry. Any query error is reported as 0.
     */
    public static long countPending() {
        try {
            long c = LitePal.where("status = ? or status = ?",
                    "0", "2")
                    .count(PendingOp.class);
            LogUtils.d("Sync", "pending = " + c);
            return c;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Oldest first by createdAt; a limit of 0 or less is raised to 1.
     */
    public static List<PendingOp> listPending(int limit) {
        return LitePal.where("status = ? or status = ?",
                "0", "2")
                .order("createdAt asc")
                .limit(Math.max(1, limit))
                .find(PendingOp.class);
    }

    public static boolean add(PendingOp op) {
        if (op == null) return false;
        // A positive createdAt from the caller is kept, which fixes its place in the queue order.
        // Otherwise the current time is used, and updatedAt is always refreshed.
        if (op.getCreatedAt() <= 0) op.setCreatedAt(System.currentTimeMillis());
        op.setUpdatedAt(System.currentTimeMillis());
        return op.save();
    }

    public static void clearAll() {
        LitePal.deleteAll(PendingOp.class);
    }

    public static void markDone(long id) {
        PendingOp op = LitePal.find(PendingOp.class, id);
        if (op != null) {
            op.setStatus(1);
            op.setLastError("");
            op.setUpdatedAt(System.currentTimeMillis());
            op.save();
        }
    }

    /**
     * Each failure adds one to retryCount (2 becomes 3) and stores the error text.
     */
    public static void markFailed(long id, String err) {
        PendingOp op = LitePal.find(PendingOp.class, id);
        if (op != null) {
            op.setStatus(2);
            op.setRetryCount(op.getRetryCount() + 1);
            op.setLastError(err);
            op.setUpdatedAt(System.currentTimeMillis());
            op.save();
        }
    }

    /**
     * Leaves retryCount and lastError as they were.
     */
    public static void backToPending(long id) {
        PendingOp op = LitePal.find(PendingOp.class, id);
        if (op != null) {
            op.setStatus(0);
            op.setUpdatedAt(System.currentTimeMillis());
            op.save();
        }
    }
}
