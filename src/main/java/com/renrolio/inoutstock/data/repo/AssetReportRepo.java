/*
 * Computes read-only report figures over the local asset tables: one summary snapshot at a
 * reference time, and paged counts grouped by a chosen dimension. Both entry points lock on
 * AssetRepo.class, run guard to require a local standalone asset session, and query LitePal's
 * database inside a BusinessMaintenance.operation() scope. summary runs its three queries inside
 * one non-exclusive transaction. groups builds its SQL from a fixed set of dimension expressions
 * and pages the rows by PAGE_SIZE. Checked exceptions are wrapped in IllegalStateException, and
 * runtime exceptions pass through unchanged.
 */
package com.renrolio.inoutstock.data.repo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrolio.inoutstock.core.backup.BusinessMaintenance;
import com.renrolio.inoutstock.sync.LocalUsageMode;
import com.renrolio.inoutstock.sync.SyncPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.litepal.LitePal;

/** Read-only aggregates over the local asset ledger. */
public final class AssetReportRepo {
    /**
     * Rows per page in groups, so page n starts at offset n * 20; for example, page 2 skips 40
     * groups.
     */
    public static final int PAGE_SIZE = 20;

    private AssetReportRepo() {
    }

    /**
     * Filled by summary. The fields from total through recentNew come from assetcard, the two
     * check counts come from assetcheck, and activities comes from assetevent. since and asOf are
     * millisecond values compared against createdAt.
     */
    public static final class Summary {
        public long total;
        public long stocked;
        public long inUse;
        public long uncategorized;
        public long noLocation;
        public long noPurchaseDate;
        public long openChecks;
        public long completedChecks;
        public long recentNew;
        /**
         * Set to asOf minus 30 days. Both ends of the since..asOf window are inclusive in the
         * recentNew and activity queries.
         */
        public long since;
        public long asOf;
        public final List<ActivityCount> activities = new ArrayList<>();
    }

    /**
     * One row per distinct event action in the window. operations counts events and assets counts
     * distinct assetId values, so three events of one action on a single asset give operations 3
     * and assets 1.
     */
    public static final class ActivityCount {
        public String action;
        public long operations;
        public long assets;
    }

    /**
     * One row of groups. key is the grouping value read as text (an id, a location or a year
     * prefix) and name is its label; for location and year, both come from the same expression.
     */
    public static final class Group {
        public String key;
        public String name;
        public long total;
        public long stocked;
        public long inUse;
    }

    /**
     * Called inside the lock before any query; both the standalone flag and asset mode must hold,
     * or no database access happens.
     */
    private static void guard(Context context) {
        if (!SyncPrefs.isLocalStandaloneSession(context)
                || !LocalUsageMode.isAsset(context)) {
            throw new IllegalStateException(
                    "Asset reports require a local asset session");
        }
    }

    public static Summary summary(Context context,
            long asOf) {
        // Shares the asset repository lock so reports never interleave with writes.
        synchronized (AssetRepo.class) {
            guard(context);
            // The maintenance scope wraps the whole transaction and is closed only after the inner
            // finally has run endTransaction.
            try (AutoCloseable ignored = BusinessMaintenance.operation()) {
                SQLiteDatabase db = LitePal.getDatabase();
                // setTransactionSuccessful is reached only when all three queries finish; any
                // exception skips it and endTransaction still runs in finally.
                db.beginTransactionNonExclusive();
                try {
                    Summary s = new Summary();
                    s.asOf = asOf;
                    // Example: an asOf of 2,592,000,000 gives a since of 0, because 30 days is
                    // 2,592,000,000 ms.
                    s.since = asOf - TimeUnit.DAYS.toMillis(30);
                    // Each SUM over a comparison counts matching rows, because SQLite evaluates a
                    // comparison to 1 or 0, and COALESCE turns the NULL sum of an empty table into
                    // 0. A null categoryId counts as uncategorized like 0. A location or purchase
                    // date that is null, empty or made only of spaces counts as missing.
                    try (Cursor c = db.rawQuery(
                            "SELECT COUNT(*), "
                                    + "COALESCE(SUM(status='in_stock'),0), "
                                    + "COALESCE(SUM(status='in_use'),0), "
                                    + "COALESCE(SUM(COALESCE(categoryId,0)=0),0), "
                                    + "COALESCE(SUM(TRIM(COALESCE(location,''))"
                                    + "='')"
                                    + ",0), "
                                    + "COALESCE(SUM(TRIM(COALESCE(purchaseDate,"
                                    + "''))='')"
                                    + ",0), "
                                    + "COALESCE(SUM(createdAt>=? AND createdAt<=?)"
                                    + ",0) "
                                    + "FROM assetcard",
                            new String[] { String.valueOf(s.since),
                                    String.valueOf(asOf) })) {
                        // An aggregate without GROUP BY returns exactly one row, even on an empty
                        // table, so the result of moveToFirst is not checked.
                        c.moveToFirst();
                        s.total = c.getLong(0);
                        s.stocked = c.getLong(1);
                        s.inUse = c.getLong(2);
                        s.uncategorized = c.getLong(3);
                        s.noLocation = c.getLong(4);
                        s.noPurchaseDate = c.getLong(5);
                        s.recentNew = c.getLong(6);
                    }
                    // Only the statuses "checking" and "completed" are read; other statuses are
                    // ignored, and a status with no rows leaves its count at 0.
                    try (Cursor c = db.rawQuery("SELECT status,COUNT(*) FROM "
                            + "assetcheck GROUP BY status",
                            null)) {
                        while (c.moveToNext()) {
                            if ("checking".equals(c.getString(0))) {
                                s.openChecks = c.getLong(1);
                            } else if ("completed".equals(c.getString(0))) {
                                s.completedChecks = c.getLong(1);
                            }
                        }
                    }
                    // ORDER BY action keeps activities in ascending action order. An empty window
                    // leaves the list empty.
                    try (Cursor c = db.rawQuery("SELECT action,COUNT(*),COUNT"
                            + "(DISTINCT "
                            + "assetId) FROM assetevent WHERE createdAt>=? AND "
                            + "createdAt<=? GROUP BY action ORDER BY action",
                            new String[] { String.valueOf(s.since),
                                    String.valueOf(asOf) })) {
                        while (c.moveToNext()) {
                            ActivityCount a = new ActivityCount();
                            a.action = c.getString(0);
                            a.operations = c.getLong(1);
                            a.assets = c.getLong(2);
                            s.activities.add(a);
                        }
                    }
                    db.setTransactionSuccessful();
                    return s;
                } finally {
                    db.endTransaction();
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static List<Group> groups(Context context,
            String dimension, int page) {
        synchronized (AssetRepo.class) {
            guard(context);
            String expressionName;
            String expressionGroup;
            String joinExpression;
            // Only the fixed expressions below are concatenated into the SQL; the dimension string
            // itself never is. A null dimension throws NullPointerException from the String
            // switch.
            switch (dimension) {
                case "category":
                    // A null categoryId and a categoryId of 0 fall into one group keyed 0. Its
                    // name is '' when no category row matches.
                    expressionGroup = "COALESCE(a.categoryId,0)";
                    expressionName = "COALESCE(p.name,'')";
                    joinExpression = " LEFT JOIN assetcategory p ON p.id="
                            + "a.categoryId";
                    break;
                case "department":
                    expressionGroup = "COALESCE(a.departmentId,0)";
                    expressionName = "COALESCE(p.name,'')";
                    joinExpression = " LEFT JOIN assetparty p ON p.id=a."
                            + "departmentId";
                    break;
                case "person":
                    expressionGroup = "COALESCE(a.personId,0)";
                    expressionName = "COALESCE(p.name,'')";
                    joinExpression = " LEFT JOIN assetparty p ON p.id="
                            + "a.personId";
                    break;
                // A null location and an empty one share the '' group. Unlike summary, values are
                // not trimmed, so a location of only spaces forms its own group.
                case "location":
                    expressionGroup = "COALESCE(a.location,'')";
                    expressionName = expressionGroup;
                    joinExpression = "";
                    break;
                case "year":
                    // Groups by the first four characters of purchaseDate; a null or empty date
                    // falls under ''.
                    expressionName = "SUBSTR(COALESCE(a.purchaseDate,''),1,4)";
                    expressionGroup = expressionName;
                    joinExpression = "";
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported asset report "
                            + "dimension");
            }
            List<Group> groups = new ArrayList<>();
            // A negative page is treated as page 0. The cast to long keeps the offset
            // multiplication from overflowing int for large pages.
            int currentPage = Math.max(0, page);
            // Ties in COUNT(*) are broken by the group key, which gives a fixed row order so that
            // consecutive LIMIT/OFFSET pages do not overlap.
            String sql = "SELECT " + expressionGroup + "," + expressionName
                    + ",COUNT(*),"
                    + "COALESCE(SUM(a.status='in_stock'),0),COALESCE(SUM(a"
                    + ".status='in_use'),0) FROM assetcard a" + joinExpression
                    + " GROUP BY "
                    + expressionGroup
                    + " ORDER BY COUNT(*) DESC, " + expressionGroup
                    + " ASC LIMIT ? OFFSET ?";
            // Unlike summary, no transaction is opened here. The cursor is declared after the
            // maintenance scope, so it closes first.
            try (AutoCloseable ignored = BusinessMaintenance.operation();
                    Cursor c = LitePal.getDatabase().rawQuery(sql, new String[] {
                            String.valueOf(PAGE_SIZE),
                            String.valueOf((long) currentPage * PAGE_SIZE) })) {
                while (c.moveToNext()) {
                    Group g = new Group();
                    g.key = c.getString(0);
                    g.name = c.getString(1);
                    g.total = c.getLong(2);
                    g.stocked = c.getLong(3);
                    g.inUse = c.getLong(4);
                    groups.add(g);
                }
                return groups;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
