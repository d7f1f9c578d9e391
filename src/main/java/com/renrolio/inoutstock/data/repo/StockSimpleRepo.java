/*
 * Builds filtered, sorted and paged Item queries against the local LitePal database. Each public
 * query method builds a where clause with "?" placeholders and a matching list of arguments, then
 * passes both to doQuery. doQuery picks the sort order, turns page and pageSize into limit and
 * offset, and runs the query. The name-based filters expand a warehouse or location reference into
 * the raw text plus any code or name that MasterDataResolver returns, with duplicates removed, and
 * match any of them with OR. Placeholders must be appended in the same order as their arguments,
 * because doQuery binds them by position.
 */
package com.renrolio.inoutstock.data.repo;

import android.text.TextUtils;

import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.utils.MasterDataResolver;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class StockSimpleRepo {

    /**
     * Filters on the numeric warehouseId and locationId columns. A null, zero or negative id drops
     * that filter, so queryItems(null, null, null, ...) returns every item, one page at a time.
     */
    public static List<Item> queryItems(String keyword, Long warehouseId, Long locationId,
                                        String sortKey, int page, int pageSize) {
        // The "1=1" seed lets every later condition begin with " AND ", whether or not an earlier
        // condition was added.
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            where.append(" AND (name LIKE ? OR spec LIKE ? OR qrCode LIKE ? OR itemCode LIKE ? OR barcode LIKE ?)");
            // The keyword is trimmed, then wrapped, so " bolt " becomes "%bolt%". One copy is
            // added for each of the five LIKE placeholders. A keyword of spaces only passes
            // isEmpty and becomes "%%", which matches any non-null column.
            String k = "%" + keyword.trim() + "%";
            args.add(k);
            args.add(k);
            args.add(k);
            args.add(k);
            args.add(k);
        }
        if (warehouseId != null && warehouseId > 0) {
            where.append(" AND warehouseId = ?");
            args.add(String.valueOf(warehouseId));
        }
        if (locationId != null && locationId > 0) {
            where.append(" AND locationId = ?");
            args.add(String.valueOf(locationId));
        }
        return doQuery(where.toString(), args, sortKey, page, pageSize);
    }

    /**
     * 按名称型仓库/货位过滤
     */
    public static List<Item> queryItemsByName(String keyword, String warehouseName, String locationName,
                                              String sortKey, int page, int pageSize) {
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            where.append(" AND (name LIKE ? OR spec LIKE ? OR qrCode LIKE ? OR itemCode LIKE ? OR barcode LIKE ?)");
            String k = "%" + keyword.trim() + "%";
            args.add(k);
            args.add(k);
            args.add(k);
            args.add(k);
            args.add(k);
        }
        // Example: if "Main" resolves to code "WH01" and to name "Main", the references are
        // ["Main", "WH01"], which appends " AND (warehouse = ? OR warehouse = ?)".
        String warehouseRef = clean(warehouseName);
        List<String> warehouseRefs = uniqueValues(warehouseRef,
                MasterDataResolver.resolveWarehouseCode(warehouseRef),
                MasterDataResolver.resolveWarehouseName(warehouseRef));
        // When there are no references, no warehouse condition is added and items from every
        // warehouse are returned.
        if (!warehouseRefs.isEmpty()) {
            appendAnyEquals(where, args, "warehouse", warehouseRefs);
        }
        String locationRef = clean(locationName);
        List<String> locationRefs;
        // The location code is resolved within the warehouse reference, so the same location text
        // can resolve differently in different warehouses.
        locationRefs = uniqueValues(locationRef,
                MasterDataResolver.resolveLocationCode(warehouseRef, locationRef));
        if (!locationRefs.isEmpty()) {
            appendAnyEquals(where, args, "shelf", locationRefs);
        }
        return doQuery(where.toString(), args, sortKey, page, pageSize);
    }

    /**
     * 入库专用查询：可按关键词/仓库过滤，不做库存>0限制。
     * 按仓库过滤时，未设置仓库的商品也一并返回。
     */
    public static List<Item> queryInboundItems(String keyword, String warehouseName,
                                               String sortKey, int page, int pageSize) {
        // Works like queryItemsByName but has no location filter. Rows whose warehouse is NULL or
        // empty also pass the warehouse filter.
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            where.append(" AND (name LIKE ? OR spec LIKE ? OR qrCode LIKE ? OR itemCode LIKE ? OR barcode LIKE ?)");
            String k = "%" + keyword.trim() + "%";
            for (int i = 0; i < 5; i++) args.add(k);
        }
        String warehouseRef = clean(warehouseName);
        List<String> refs = uniqueValues(warehouseRef,
                MasterDataResolver.resolveWarehouseCode(warehouseRef),
                MasterDataResolver.resolveWarehouseName(warehouseRef));
        if (!refs.isEmpty()) {
            where.append(" AND (warehouse IS NULL OR warehouse = '' OR ");
            for (int i = 0; i < refs.size(); i++) {
                if (i > 0) where.append(" OR ");
                where.append("warehouse = ?");
                args.add(refs.get(i));
            }
            where.append(")");
        }

        return doQuery(where.toString(), args, sortKey, page, pageSize);
    }

    /**
     * 仅返回当前仓库/货位范围内且库存大于 0 的商品。
     */
    public static List<Item> queryAvailableItems(String keyword, String warehouseName, String locationName,
                                                 String sortKey, int page, int pageSize) {
        // The stock condition comes first, so "0" must be the first argument, ahead of the keyword
        // and reference arguments.
        StringBuilder where = new StringBuilder("qty > ?");
        List<String> args = new ArrayList<>();
        args.add("0");
        if (!TextUtils.isEmpty(keyword)) {
            where.append(" AND (name LIKE ? OR spec LIKE ? OR qrCode LIKE ? OR itemCode LIKE ? OR barcode LIKE ?)");
            String k = "%" + keyword.trim() + "%";
            args.add(k);
            args.add(k);
            args.add(k);
            args.add(k);
            args.add(k);
        }
        String warehouseRef = clean(warehouseName);
        List<String> warehouseRefs = uniqueValues(warehouseRef,
                MasterDataResolver.resolveWarehouseCode(warehouseRef),
                MasterDataResolver.resolveWarehouseName(warehouseRef));
        if (!warehouseRefs.isEmpty()) {
            appendAnyEquals(where, args, "warehouse", warehouseRefs);
        }
        String locationRef = clean(locationName);
        List<String> locationRefs;
        locationRefs = uniqueValues(locationRef,
                MasterDataResolver.resolveLocationCode(warehouseRef, locationRef));
        if (!locationRefs.isEmpty()) {
            appendAnyEquals(where, args, "shelf", locationRefs);
        }
        return doQuery(where.toString(), args, sortKey, page, pageSize);
    }

    /**
     * Sort keys are compared ignoring case. A null or unknown key falls back to highest qty first.
     * Every order ends with id, so rows that tie keep a fixed order from page to page.
     */
    private static List<Item> doQuery(String where, List<String> args, String sortKey, int page, int pageSize) {
        String order;
        if ("QTY_ASC".equalsIgnoreCase(sortKey)) {
            order = "qty ASC, name COLLATE NOCASE ASC, id ASC";
        } else if ("NAME".equalsIgnoreCase(sortKey)) {
            order = "name COLLATE NOCASE ASC, qty DESC, id DESC";
        } else {
            order = "qty DESC, name COLLATE NOCASE ASC, id DESC"; // default
        }
        // Page 3 with pageSize 20 gives limit 20 and offset 40. A page of 0 or less is treated as
        // page 1 (offset 0), and a pageSize of 0 or less becomes 1.
        int limit = Math.max(pageSize, 1);
        int offset = Math.max(page - 1, 0) * limit;

        // LitePal.where takes the condition string as its first element, followed by the values
        // for its placeholders, so the clause goes at index 0 and the arguments are shifted by
        // one.
        String[] argsArray = new String[args.size() + 1];
        argsArray[0] = where;
        for (int i = 0; i < args.size(); i++) argsArray[i + 1] = args.get(i);

        return LitePal.where(argsArray)
                .order(order)
                .limit(limit)
                .offset(offset)
                .find(Item.class);
    }

    /**
     * The field name is concatenated straight into the SQL, and only the values are bound. An
     * empty or null list leaves both where and args unchanged.
     */
    private static void appendAnyEquals(StringBuilder where, List<String> args,
                                        String field, List<String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        where.append(" AND (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                where.append(" OR ");
            }
            where.append(field).append(" = ?");
            args.add(values.get(i));
        }
        where.append(")");
    }

    /**
     * Trims each value, then drops empty and repeated ones while keeping the order they were first
     * seen. For example, (" A", "A", null, "B") gives ["A", "B"].
     */
    private static List<String> uniqueValues(String... rawValues) {
        List<String> values = new ArrayList<>();
        if (rawValues == null) {
            return values;
        }
        for (String value : rawValues) {
            String normalized = clean(value);
            if (!TextUtils.isEmpty(normalized) && !values.contains(normalized)) {
                values.add(normalized);
            }
        }
        return values;
    }

    private static String clean(String value) {
        // Maps null to "", so callers can trim and compare without null checks.
        return value == null ? "" : value.trim();
    }
}
