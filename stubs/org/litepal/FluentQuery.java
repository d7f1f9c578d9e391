/*
 * Stand-in for LitePal's fluent query, written for this project because LitePal is not served by
 * any registry the build can reach. It covers the chains the project builds from LitePal.where /
 * order / limit: order(String), limit(int), offset(int), then find(Class) or count(Class).
 * Conditions are LitePal's form: element 0 is an SQL where clause with ? placeholders, the other
 * elements are its arguments in order.
 */
package org.litepal;

import android.database.Cursor;

import org.litepal.crud.ModelTable;

import java.util.Arrays;
import java.util.List;

public class FluentQuery {
    String[] conditions;
    private String orderBy;
    private Integer limit;
    private Integer offset;

    FluentQuery() {
    }

    public FluentQuery order(String column) {
        orderBy = column;
        return this;
    }

    public FluentQuery limit(int value) {
        limit = value;
        return this;
    }

    public FluentQuery offset(int value) {
        offset = value;
        return this;
    }

    /** Matching rows as models; an empty list when none match. */
    public <T> List<T> find(Class<T> modelClass) {
        ModelTable table = ModelTable.of(modelClass);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table.name);
        String where = clause(conditions);
        if (where != null) sql.append(" WHERE ").append(where);
        if (orderBy != null && !orderBy.trim().isEmpty()) sql.append(" ORDER BY ").append(orderBy);
        if (limit != null || offset != null) sql.append(" LIMIT ").append(limit == null ? -1 : limit);
        if (offset != null) sql.append(" OFFSET ").append(offset);
        try (Cursor cursor = LitePal.getDatabase().rawQuery(sql.toString(), args(conditions))) {
            return table.readAll(cursor);
        }
    }

    /** Number of rows matching the conditions. */
    public int count(Class<?> modelClass) {
        String sql = "SELECT COUNT(*) FROM " + ModelTable.of(modelClass).name;
        String where = clause(conditions);
        if (where != null) sql += " WHERE " + where;
        try (Cursor cursor = LitePal.getDatabase().rawQuery(sql, args(conditions))) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** The where clause of LitePal-style conditions, or null for none. */
    static String clause(String[] conditions) {
        if (conditions == null || conditions.length == 0 || conditions[0] == null || conditions[0].trim().isEmpty()) {
            return null;
        }
        return conditions[0];
    }

    /** The bind arguments of LitePal-style conditions, or null for none. */
    static String[] args(String[] conditions) {
        if (clause(conditions) == null || conditions.length < 2) {
            return null;
        }
        return Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
