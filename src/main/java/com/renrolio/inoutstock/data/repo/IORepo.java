/*
 * Records stock in/out history rows through LitePal and reads them back as lists, paged slices,
 * per-order summaries and today's totals. A save runs in one SQLite transaction that writes the
 * row, shifts the item's cached quantity by inQty minus outQty through ItemRepo, and may queue a
 * sync operation; sync is triggered only after the commit. Deletion can apply the opposite delta
 * before removing the row, inside its own transaction. Summaries group rows by order number, or by
 * record id when the order number is empty, and collapse disagreeing text fields into a fixed
 * "mixed" label. Batch suggestions look up the newest inbound batch and widen the location match
 * step by step.
 */
package com.renrolio.inoutstock.data.repo;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.renrolio.inoutstock.App;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.InventoryOrderSummary;
import com.renrolio.inoutstock.sync.PendingOpRepo;
import com.renrolio.inoutstock.sync.SyncOps;
import com.renrolio.inoutstock.sync.SyncPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.litepal.LitePal;

/**
 * All members are static and the class keeps no state of its own, so callers share only the
 * database and the pending sync queue.
 */
public class IORepo {
    private static final String TAG = "IORepo";

    /**
     * 单条保存（非本地单机会话时自动入队）
     */
    public static boolean save(InventoryIO io) {
        // Queueing is requested here, but shouldEnqueueSync still turns it off in a local
        // standalone session.
        return saveInternal(io, shouldEnqueueSync(true), true);
    }

    /**
     * Passing true is still subject to the standalone-session check; passing false never queues.
     */
    public static boolean save(InventoryIO io, boolean enqueueSync) {
        return saveInternal(io, shouldEnqueueSync(enqueueSync), true);
    }

    /**
     * 保存服务器已确认成功的历史回执。
     * 这里不主动向服务器发请求，也不额外入队。
     */
    public static boolean saveServerConfirmed(InventoryIO io) {
        // Passes false for requireLocalStockUpdate, so a failed stock adjustment only logs a
        // warning and the history row is still committed.
        return saveInternal(io, false, false);
    }

    private static boolean shouldEnqueueSync(boolean requestedEnqueue) {
        // When App.get() returns null the session check cannot run, so a requested enqueue goes
        // ahead.
        return requestedEnqueue
                && (App.get() == null || !SyncPrefs.isLocalStandaloneSession(App.get()));
    }

    /**
     * Fills missing fields on io before writing, then returns true only if the row, the stock
     * change and any queued operation all succeed; every false return inside the transaction skips
     * setTransactionSuccessful, so all three are rolled back together.
     */
    private static boolean saveInternal(InventoryIO io, boolean enqueueSync,
                                        boolean requireLocalStockUpdate) {
        if (io == null) return false;
        long now = System.currentTimeMillis();
        // A createdAt of 0 means the row was never saved, so a resaved row keeps its original
        // creation time while updatedAt always moves to now.
        if (io.getCreatedAt() == 0) {
            io.setCreatedAt(now);
        }
        io.setUpdatedAt(now);
        // The prefix depends on quantities, e.g. inQty 5 and outQty 0 gives "IN" plus a timestamp,
        // outQty 3 and inQty 0 gives "OUT".
        if (TextUtils.isEmpty(io.getOrderNo())) {
            io.setOrderNo(buildAutoOrderNo(io, now));
        }
        if (TextUtils.isEmpty(io.getQrCode())) {
            io.setQrCode("IO-" + now);
        }
        try {
            SQLiteDatabase db = LitePal.getDatabase();
            // One transaction covers the history insert, the stock cache change and the pending
            // operation, so none of them is left without the others.
            db.beginTransaction();
            boolean success;
            try {
                success = io.save();
                if (!success) {
                    Log.e(TAG, "local history row save returned false, orderNo=" + io.getOrderNo());
                    // Returning from inside the try still runs the finally block, which ends the
                    // transaction without marking it successful and so rolls it back.
                    return false;
                }

                // Positive delta raises stock and negative lowers it, e.g. inQty 0 and outQty 3
                // gives -3; inQty 10 and outQty 0 gives +10.
                double delta = io.getInQty() - io.getOutQty();
                boolean stockUpdated = ItemRepo.adjustQty(io.getItemId(), delta);
                if (!stockUpdated) {
                    // Ordinary saves treat a failed stock update as a failure and undo the row;
                    // server-confirmed saves pass false here and keep it.
                    if (requireLocalStockUpdate) {
                        Log.e(TAG, "local stock cache update failed, itemId=" + io.getItemId()
                                + ", delta=" + delta
                                + ", orderNo=" + io.getOrderNo());
                        return false;
                    }
                    Log.w(TAG, "server-confirmed history cached without local stock snapshot update"
                            + ", itemId=" + io.getItemId()
                            + ", delta=" + delta
                            + ", orderNo=" + io.getOrderNo());
                }

                if (enqueueSync) {
                    // Queued inside the same transaction, so a failed queue insert also undoes the
                    // history row and the stock change.
                    boolean queued = PendingOpRepo.add(SyncOps.buildInventoryIOPendingOp(io));
                    if (!queued) {
                        Log.e(TAG, "pending sync task save failed, orderNo=" + io.getOrderNo());
                        return false;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Sync is started after endTransaction, so the queued operation is already committed
            // when the sync reads the queue.
            if (success && enqueueSync) {
                SyncOps.triggerSyncIfOnline();
            }
            return success;
        } catch (Exception e) {
            Log.e(TAG, "save error, orderNo=" + io.getOrderNo(), e);
            return false;
        }
    }

    /**
     * 最近记录
     */
    public static List<InventoryIO> listRecent(int limit) {
        try {
            // Newest rows first; limit is passed through without clamping.
            return LitePal.order("createdAt desc").limit(limit).find(InventoryIO.class);
        } catch (Exception e) {
            Log.e(TAG, "listRecent error", e);
            return new ArrayList<>();
        }
    }

    public static List<InventoryIO> listRecentPaged(int page, int pageSize) {
        try {
            // Pages are 1-based and values below 1 clamp to 1, e.g. page 3 with pageSize 20 gives
            // offset 40.
            int safePage = Math.max(1, page);
            int safePageSize = Math.max(1, pageSize);
            int offset = (safePage - 1) * safePageSize;
            return LitePal.order("createdAt desc")
                    .limit(safePageSize)
                    .offset(offset)
                    .find(InventoryIO.class);
        } catch (Exception e) {
            Log.e(TAG, "listRecentPaged error", e);
            return new ArrayList<>();
        }
    }

    public static List<InventoryIO> listByOrderNo(String orderNo) {
        try {
            // Oldest first, so the lines of one order come back in the order they were saved.
            return LitePal.where("orderNo = ?", orderNo)
                    .order("createdAt asc")
                    .find(InventoryIO.class);
        } catch (Exception e) {
            Log.e(TAG, "listByOrderNo error", e);
            return new ArrayList<>();
        }
    }

    /**
     * A non-empty orderNo takes priority; otherwise a positive recordId returns at most the single
     * row with that id, and with neither the result is empty.
     */
    public static List<InventoryIO> listByOrderRef(String orderNo, long recordId) {
        try {
            if (!TextUtils.isEmpty(orderNo)) {
                return listByOrderNo(orderNo);
            }
            if (recordId > 0) {
                return LitePal.where("id = ?", String.valueOf(recordId))
                        .order("createdAt asc")
                        .find(InventoryIO.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "listByOrderRef error", e);
        }
        return new ArrayList<>();
    }

    /**
     * 按订单号归并历史单据。
     */
    public static List<InventoryOrderSummary> queryOrderSummaries(String keyword, Integer typeFilter,
                                                                 String warehouse, String shelf,
                                                                 Date startDate, Date endDate) {
        // queryList sorts newest first and LinkedHashMap keeps first-seen order, so groups come
        // out ordered by each group's newest row.
        List<InventoryIO> rows = queryList(keyword, typeFilter, warehouse, shelf, startDate, endDate);
        Map<String, InventoryOrderSummary> ordered = new LinkedHashMap<>();
        // Distinct positive item ids per group, used to count items rather than lines.
        Map<String, Set<Long>> itemCountMap = new LinkedHashMap<>();
        for (InventoryIO io : rows) {
            String groupKey = buildGroupKey(io);
            InventoryOrderSummary summary = ordered.get(groupKey);
            if (summary == null) {
                summary = createSummarySeed(io);
                ordered.put(groupKey, summary);
                itemCountMap.put(groupKey, new HashSet<Long>());
            }
            mergeSummary(summary, io);
            // Rows with itemId 0 or less are not counted as items.
            if (io.getItemId() > 0) {
                itemCountMap.get(groupKey).add(io.getItemId());
            }
        }

        for (Map.Entry<String, InventoryOrderSummary> entry : ordered.entrySet()) {
            Set<Long> itemIds = itemCountMap.get(entry.getKey());
            InventoryOrderSummary summary = entry.getValue();
            // Lines for items 7, 7 and 9 give itemCount 2; two lines that both have itemId 0 fall
            // back to the line count, 2.
            summary.setItemCount(itemIds == null || itemIds.isEmpty() ? summary.getLineCount() : itemIds.size());
            summary.setTypeLabel(resolveTypeLabel(summary.getTotalInQty(), summary.getTotalOutQty()));
        }
        return new ArrayList<>(ordered.values());
    }

    public static List<InventoryOrderSummary> queryOrderSummariesPaged(String keyword, Integer typeFilter,
                                                                      String warehouse, String shelf,
                                                                      Date startDate, Date endDate,
                                                                      int page, int pageSize) {
        // Grouping needs every matching row, so the full result is built first and the page is cut
        // in memory.
        return subListPage(queryOrderSummaries(keyword, typeFilter, warehouse, shelf, startDate, endDate), page, pageSize);
    }

    public static List<InventoryIO> queryHistoryPaged(String keyword, Integer typeFilter, String warehouse,
                                                      String shelf, Date startDate, Date endDate,
                                                      int page, int pageSize) {
        // Paging is done in memory over the full filtered list rather than in SQL.
        return subListPage(queryList(keyword, typeFilter, warehouse, shelf, startDate, endDate), page, pageSize);
    }

    /**
     * Builds one summary from rows such as those returned by listByOrderRef; a non-empty orderNo
     * overrides the seed's order numbers, otherwise a positive recordId replaces the fallback id.
     * Empty or null input gives a blank summary.
     */
    public static InventoryOrderSummary summarizeOrder(List<InventoryIO> rows, String orderNo, long recordId) {
        if (rows == null || rows.isEmpty()) return new InventoryOrderSummary();
        InventoryOrderSummary summary = null;
        Set<Long> itemIds = new HashSet<>();
        for (InventoryIO row : rows) {
            if (summary == null) {
                summary = createSummarySeed(row);
                if (!TextUtils.isEmpty(orderNo)) {
                    summary.setOrderNo(orderNo);
                    summary.setDisplayOrderNo(orderNo);
                } else if (recordId > 0) {
                    summary.setFallbackRecordId(recordId);
                }
            }
            mergeSummary(summary, row);
            if (row.getItemId() > 0) {
                itemIds.add(row.getItemId());
            }
        }
        if (summary == null) summary = new InventoryOrderSummary();
        summary.setItemCount(itemIds.isEmpty() ? summary.getLineCount() : itemIds.size());
        summary.setTypeLabel(resolveTypeLabel(summary.getTotalInQty(), summary.getTotalOutQty()));
        return summary;
    }

    public static double sumInToday() {
        try {
            long start = getTodayStart();
            // Only a lower bound is used, so rows whose createdAt lies later than now are also
            // counted.
            List<InventoryIO> rows = LitePal.where("createdAt >= ?", String.valueOf(start)).find(InventoryIO.class);
            double total = 0;
            for (InventoryIO r : rows) total += r.getInQty();
            return total;
        } catch (Exception e) {
            Log.e(TAG, "sumInToday error", e);
            return 0;
        }
    }

    public static double sumOutToday() {
        try {
            long start = getTodayStart();
            List<InventoryIO> rows = LitePal.where("createdAt >= ?", String.valueOf(start)).find(InventoryIO.class);
            double total = 0;
            for (InventoryIO r : rows) total += r.getOutQty();
            return total;
        } catch (Exception e) {
            Log.e(TAG, "sumOutToday error", e);
            return 0;
        }
    }

    public static double sumInToday(String operator) {
        return sumTodayForOperator(operator, true);
    }

    public static double sumOutToday(String operator) {
        return sumTodayForOperator(operator, false);
    }

    /**
     * Counts distinct orders, keying rows without an order number by their id, e.g. rows with
     * orderNo A, A and an empty one with id 12 give 2.
     */
    public static long countTodayOrders(String operator) {
        try {
            List<InventoryIO> rows = queryTodayForOperator(operator);
            Set<String> orderKeys = new HashSet<>();
            for (InventoryIO row : rows) {
                String orderNo = row.getOrderNo();
                if (TextUtils.isEmpty(orderNo)) {
                    orderNo = "LOCAL-" + row.getId();
                }
                orderKeys.add(orderNo);
            }
            return orderKeys.size();
        } catch (Exception e) {
            Log.e(TAG, "countTodayOrders error", e);
            return 0;
        }
    }

    /**
     * sumIn picks the inQty column, otherwise outQty; any query failure yields 0.
     */
    private static double sumTodayForOperator(String operator, boolean sumIn) {
        try {
            List<InventoryIO> rows = queryTodayForOperator(operator);
            double total = 0;
            for (InventoryIO row : rows) {
                total += sumIn ? row.getInQty() : row.getOutQty();
            }
            return total;
        } catch (Exception e) {
            Log.e(TAG, "sumTodayForOperator error", e);
            return 0;
        }
    }

    private static List<InventoryIO> queryTodayForOperator(String operator) {
        long start = getTodayStart();
        // An empty operator means rows from all operators are included.
        if (TextUtils.isEmpty(operator)) {
            return LitePal.where("createdAt >= ?", String.valueOf(start)).find(InventoryIO.class);
        }
        return LitePal.where("createdAt >= ? and operator = ?", String.valueOf(start), operator)
                .find(InventoryIO.class);
    }

    /**
     * restoreStock reverses the delta applied at save time, e.g. a row with inQty 10 and outQty 0
     * gives delta -10; returns false if the row is missing or any step fails.
     */
    public static boolean deleteRecord(long id, boolean restoreStock) {
        try {
            InventoryIO io = LitePal.find(InventoryIO.class, id);
            if (io == null) {
                return false;
            }
            SQLiteDatabase db = LitePal.getDatabase();
            db.beginTransaction();
            try {
                if (restoreStock) {
                    double delta = io.getOutQty() - io.getInQty();
                    // If the stock cannot be adjusted, nothing is deleted; the return inside the
                    // try ends the transaction unsuccessfully.
                    if (!ItemRepo.adjustQty(io.getItemId(), delta)) {
                        return false;
                    }
                }
                int deleted = io.delete();
                // Commits only when a row was actually removed; otherwise the stock adjustment is
                // rolled back as well.
                if (deleted > 0) {
                    db.setTransactionSuccessful();
                    return true;
                }
                return false;
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteRecord error", e);
            return false;
        }
    }

    private static long getTodayStart() {
        // Local midnight in the device's default time zone, as epoch milliseconds.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Joins optional clauses with AND using ? placeholders; null or empty filters add nothing, and
     * with no filters all rows are returned.
     */
    private static List<InventoryIO> queryList(String keyword, Integer typeFilter, String warehouse, String shelf,
                                               Date startDate, Date endDate) {
        List<String> clauses = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            // The keyword goes into a LIKE pattern unescaped, so % or _ in it act as wildcards.
            String like = "%" + keyword + "%";
            clauses.add("(itemName LIKE ? OR qrCode LIKE ? OR orderNo LIKE ? OR batchNo LIKE ? OR partnerName LIKE ? OR partnerCode LIKE ? OR remark LIKE ?)");
            args.add(like);
            args.add(like);
            args.add(like);
            args.add(like);
            args.add(like);
            args.add(like);
            args.add(like);
        }
        if (typeFilter != null) {
            // 1 keeps rows with inbound quantity and -1 rows with outbound quantity; any other
            // value adds no clause, and a row with both quantities matches either filter.
            if (typeFilter == 1) {
                clauses.add("inQty > ?");
                args.add("0");
            } else if (typeFilter == -1) {
                clauses.add("outQty > ?");
                args.add("0");
            }
        }
        if (!TextUtils.isEmpty(warehouse)) {
            clauses.add("warehouse LIKE ?");
            args.add("%" + warehouse + "%");
        }
        if (!TextUtils.isEmpty(shelf)) {
            clauses.add("shelf LIKE ?");
            args.add("%" + shelf + "%");
        }
        if (startDate != null) {
            clauses.add("createdAt >= ?");
            args.add(String.valueOf(startDate.getTime()));
        }
        if (endDate != null) {
            // Compared by exact milliseconds, so an endDate set to midnight excludes anything
            // later that day.
            clauses.add("createdAt <= ?");
            args.add(String.valueOf(endDate.getTime()));
        }
        try {
            if (clauses.isEmpty()) {
                // id desc breaks ties between rows saved in the same millisecond.
                return LitePal.order("createdAt desc, id desc").find(InventoryIO.class);
            }
            StringBuilder whereBuilder = new StringBuilder();
            for (int i = 0; i < clauses.size(); i++) {
                if (i > 0) whereBuilder.append(" AND ");
                whereBuilder.append(clauses.get(i));
            }
            // LitePal.where takes the condition string first and the bound values after it, e.g.
            // two clauses give ["a AND b", value1, value2].
            String[] whereArgs = new String[args.size() + 1];
            whereArgs[0] = whereBuilder.toString();
            for (int i = 0; i < args.size(); i++) {
                whereArgs[i + 1] = args.get(i);
            }
            return LitePal.where(whereArgs)
                    .order("createdAt desc, id desc")
                    .find(InventoryIO.class);
        } catch (Exception e) {
            Log.e(TAG, "queryList error", e);
            return new ArrayList<>();
        }
    }

    /**
     * Sets only the identifying fields; quantities and counts are added by mergeSummary, so the
     * seeding row is counted once.
     */
    private static InventoryOrderSummary createSummarySeed(InventoryIO row) {
        InventoryOrderSummary summary = new InventoryOrderSummary();
        summary.setGroupKey(buildGroupKey(row));
        summary.setOrderNo(row.getOrderNo());
        summary.setDisplayOrderNo(resolveDisplayOrderNo(row));
        summary.setFallbackRecordId(row.getId());
        summary.setFirstItemName(row.getItemName());
        summary.setFirstItemSpec(row.getSpec());
        return summary;
    }

    private static void mergeSummary(InventoryOrderSummary summary, InventoryIO row) {
        if (summary == null || row == null) return;
        summary.setLineCount(summary.getLineCount() + 1);
        summary.setTotalInQty(summary.getTotalInQty() + row.getInQty());
        summary.setTotalOutQty(summary.getTotalOutQty() + row.getOutQty());
        // createdAt tracks the latest row in the group, not the earliest.
        if (summary.getCreatedAt() == 0 || row.getCreatedAt() > summary.getCreatedAt()) {
            summary.setCreatedAt(row.getCreatedAt());
        }
        if (summary.getUpdatedAt() == 0 || row.getUpdatedAt() > summary.getUpdatedAt()) {
            summary.setUpdatedAt(row.getUpdatedAt());
        }
        // Each field keeps its value while rows agree and switches to the given mixed label once
        // two non-empty values differ.
        summary.setBatchNo(mergeText(summary.getBatchNo(), row.getBatchNo(), "多批次"));
        summary.setWarehouse(mergeText(summary.getWarehouse(), row.getWarehouse(), "多仓库"));
        summary.setShelf(mergeText(summary.getShelf(), row.getShelf(), "多库位"));
        summary.setPartnerCode(mergeText(summary.getPartnerCode(), row.getPartnerCode(), "多单位"));
        summary.setPartnerName(mergeText(summary.getPartnerName(), row.getPartnerName(), "多单位"));
        summary.setOperator(mergeText(summary.getOperator(), row.getOperator(), "多人操作"));
        summary.setRemark(mergeText(summary.getRemark(), row.getRemark(), "含多条备注"));
    }

    /**
     * Prefixes keep order numbers and record ids apart, e.g. a row with an empty orderNo and id 42
     * gives "record:42".
     */
    private static String buildGroupKey(InventoryIO row) {
        String orderNo = row == null ? null : row.getOrderNo();
        if (!TextUtils.isEmpty(orderNo)) {
            return "order:" + orderNo;
        }
        return "record:" + (row == null ? 0L : row.getId());
    }

    private static String resolveDisplayOrderNo(InventoryIO row) {
        if (row == null) return "";
        if (!TextUtils.isEmpty(row.getOrderNo())) {
            return row.getOrderNo();
        }
        String prefix = "IO";
        // Rows with both or neither quantity positive keep the "IO" prefix, e.g. id 42 with inQty
        // 2 gives "IN-AUTO-42".
        if (row.getInQty() > 0 && row.getOutQty() <= 0) {
            prefix = "IN";
        } else if (row.getOutQty() > 0 && row.getInQty() <= 0) {
            prefix = "OUT";
        }
        return prefix + "-AUTO-" + row.getId();
    }

    private static String buildAutoOrderNo(InventoryIO io, long now) {
        String prefix = "IO";
        if (io != null && io.getInQty() > 0 && io.getOutQty() <= 0) {
            prefix = "IN";
        } else if (io != null && io.getOutQty() > 0 && io.getInQty() <= 0) {
            prefix = "OUT";
        }
        // Prefix followed by a 17-digit year-to-millisecond stamp in device local time.
        return prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())
                .format(new Date(now));
    }

    /**
     * Outbound gets a date-based batch number; inbound tries the exact location, then the same
     * warehouse on any shelf, then any location, and returns "" when nothing matches.
     */
    public static String suggestBatchNo(long itemId, String warehouse, String shelf, boolean inbound) {
        if (!inbound) {
            return buildAutoBatchNo(System.currentTimeMillis());
        }
        String matched = findLatestInboundBatch(itemId, warehouse, shelf);
        if (!TextUtils.isEmpty(matched)) {
            return matched;
        }
        matched = findLatestInboundBatch(itemId, warehouse, "");
        if (!TextUtils.isEmpty(matched)) {
            return matched;
        }
        matched = findLatestInboundBatch(itemId, "", "");
        return emptyToBlank(matched);
    }

    public static String buildAutoBatchNo(long now) {
        // Eight-digit day stamp in device local time.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(now));
    }

    private static String findLatestInboundBatch(long itemId, String warehouse, String shelf) {
        try {
            // batchNo <> '' drops empty batch numbers, and under SQL comparison rules NULL batch
            // numbers fail it too.
            StringBuilder whereBuilder = new StringBuilder("itemId = ? AND inQty > ? AND batchNo <> ?");
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(itemId));
            args.add("0");
            args.add("");
            // An empty warehouse or shelf drops that condition; this is how suggestBatchNo widens
            // the search.
            if (!TextUtils.isEmpty(warehouse)) {
                whereBuilder.append(" AND warehouse = ?");
                args.add(warehouse);
            }
            if (!TextUtils.isEmpty(shelf)) {
                whereBuilder.append(" AND shelf = ?");
                args.add(shelf);
            }
            List<InventoryIO> rows = LitePal.where(argsToWhere(whereBuilder.toString(), args))
                    .order("createdAt desc, id desc")
                    .limit(1)
                    .find(InventoryIO.class);
            if (rows.isEmpty()) {
                return "";
            }
            return emptyToBlank(rows.get(0).getBatchNo());
        } catch (Exception e) {
            Log.e(TAG, "findLatestInboundBatch error", e);
            return "";
        }
    }

    /**
     * Same layout as queryList: the condition string at index 0, the bound values after it; a null
     * list gives just the condition.
     */
    private static String[] argsToWhere(String where, List<String> args) {
        String[] whereArgs = new String[(args == null ? 0 : args.size()) + 1];
        whereArgs[0] = where;
        if (args != null) {
            for (int i = 0; i < args.size(); i++) {
                whereArgs[i + 1] = args.get(i);
            }
        }
        return whereArgs;
    }

    /**
     * Returns a copy of one page, e.g. 45 rows with page 3 and pageSize 20 gives offset 40, end
     * 45, 5 rows; an offset past the end gives an empty list.
     */
    private static <T> List<T> subListPage(List<T> rows, int page, int pageSize) {
        if (rows == null || rows.isEmpty()) {
            return new ArrayList<>();
        }
        int safePage = Math.max(1, page);
        int safePageSize = Math.max(1, pageSize);
        int offset = (safePage - 1) * safePageSize;
        if (offset >= rows.size()) {
            return new ArrayList<>();
        }
        int limit = Math.min(rows.size(), offset + safePageSize);
        return new ArrayList<>(rows.subList(offset, limit));
    }

    /**
     * An empty current adopts incoming, an empty incoming is ignored, and once the mixed label is
     * set it stays, e.g. "A" then "B" then "A" ends as the mixed label.
     */
    private static String mergeText(String current, String incoming, String mixedValue) {
        if (TextUtils.isEmpty(current)) return emptyToBlank(incoming);
        if (TextUtils.isEmpty(incoming)) return current;
        if (current.equals(incoming) || current.equals(mixedValue)) return current;
        return mixedValue;
    }

    private static String emptyToBlank(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Inbound-only and outbound-only totals get their own labels; both positive, or neither, gets
     * the combined label.
     */
    private static String resolveTypeLabel(double totalInQty, double totalOutQty) {
        if (totalInQty > 0 && totalOutQty <= 0) return "入库单";
        if (totalOutQty > 0 && totalInQty <= 0) return "出库单";
        return "出入库单";
    }
}
