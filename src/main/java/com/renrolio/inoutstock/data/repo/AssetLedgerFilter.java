/*
 * Turns one report dimension and value into a SQL condition over asset card rows, with its bound
 * arguments. Element 0 of the result is the clause and the rest fill its ? marks in order. since
 * and until are bound only for the event and new dimensions. An unknown dimension throws.
 */
package com.renrolio.inoutstock.data.repo;

import java.util.ArrayList;
import java.util.List;

/** Ledger filter; builds a SQL condition followed by its arguments. */
public final class AssetLedgerFilter {
    public static final String STATUS = "status";
    public static final String YEAR = "year";
    public static final String DEPARTMENT = "department";
    public static final String PERSON = "person";
    public static final String LOCATION = "location";
    public static final String CATEGORY = "category";
    public static final String EVENT = "event";
    public static final String NEW = "new";
    public static final String MISSING_CATEGORY = "missing_category";
    public static final String MISSING_LOCATION = "missing_location";
    public static final String MISSING_DATE = "missing_date";

    public final String dimension;
    public final String value;
    public final long since;
    public final long until;

    public AssetLedgerFilter(String dimension, String value, long since, long until) {
        // Null becomes "", so the String switch cannot throw and a null dimension means no filter.
        this.dimension = dimension == null ? "" : dimension;
        this.value = value == null ? "" : value;
        this.since = since;
        this.until = until;
    }

    /**
     * E.g. dimension "department" with value "12" gives ["COALESCE(departmentId,0) = CAST(? AS
     * INTEGER)", "12"].
     */
    public String[] conditions() {
        List<String> args = new ArrayList<>();
        String sql;
        switch (dimension) {
            case STATUS:
                sql = "status = ?";
                args.add(value);
                break;
            case YEAR:
                // Compares the first four characters of purchaseDate; a null date counts as empty
                // and never equals a four-character value.
                sql = "SUBSTR(COALESCE(purchaseDate, ''), 1, 4) = ?";
                args.add(value);
                break;
            case DEPARTMENT:
                // COALESCE makes a NULL id match the value "0"; CAST turns the string argument
                // into an integer for the comparison.
                sql = "COALESCE(departmentId,0) = CAST(? AS INTEGER)";
                args.add(value);
                break;
            case PERSON:
                sql = "COALESCE(personId,0) = CAST(? AS INTEGER)";
                args.add(value);
                break;
            case LOCATION:
                sql = "COALESCE(location, '') = ?";
                args.add(value);
                break;
            case CATEGORY:
                sql = "COALESCE(categoryId,0) = CAST(? AS INTEGER)";
                args.add(value);
                break;
            case MISSING_CATEGORY:
                sql = "(categoryId = 0 OR categoryId IS NULL)";
                break;
            case MISSING_LOCATION:
                sql = "TRIM(COALESCE(location, '')) = ''";
                break;
            case MISSING_DATE:
                sql = "TRIM(COALESCE(purchaseDate, '')) = ''";
                break;
            case EVENT:
                // Matches assets with at least one event of the given action whose createdAt falls
                // inclusively between since and until; it refers to assetcard.id, so it only works
                // in a query over assetcard.
                sql = "EXISTS (SELECT 1 FROM assetevent e "
                        + "WHERE e.assetId = assetcard.id "
                        + "AND e.action = ? AND e.createdAt >= ? AND e.createdAt <= ?)";
                args.add(value);
                args.add(String.valueOf(since));
                args.add(String.valueOf(until));
                break;
            case NEW:
                // Both ends are inclusive and test the card's own createdAt.
                sql = "createdAt >= ? AND createdAt <= ?";
                args.add(String.valueOf(since));
                args.add(String.valueOf(until));
                break;
            case "":
                // An always-true clause keeps the result shape the same when there is no filter.
                sql = "1 = 1";
                break;
            default:
                throw new IllegalArgumentException("Unsupported asset report filter");
        }
        // The clause goes in front after all the arguments are added, so the arguments keep their
        // order behind it.
        args.add(0, sql);
        return args.toArray(new String[0]);
    }
}
