/*
 * Maps warehouse and location values typed, scanned or picked in a job to the codes held in the
 * local master tables. When no record matches, it falls back to the trimmed input. Warehouse
 * lookups accept a code or a name. Location lookups try several warehouse spellings in turn and
 * return the location's QR code.
 */
package com.renrolio.inoutstock.utils;

import android.text.TextUtils;

import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.LocationRepo;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;

/** 业务作业写入时，把扫码/列表中的主数据编码解析为本地主档真实编码。 */
public final class MasterDataResolver {

    private MasterDataResolver() {
    }

    /**
     * Blank or null input gives an empty string. A match whose code is empty also falls back to
     * the input.
     */
    public static String resolveWarehouseCode(String input) {
        String raw = clean(input);
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        Warehouse w = WarehouseRepo.findByCodeOrName(raw);
        return w == null ? raw : firstNonEmpty(w.getCode(), raw);
    }

    public static String resolveWarehouseName(String input) {
        String raw = clean(input);
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        Warehouse w = WarehouseRepo.findByCodeOrName(raw);
        return w == null ? raw : firstNonEmpty(w.getName(), raw);
    }

    public static String resolveLocationCode(String warehouseInput, String codeInput) {
        String rawCode = clean(codeInput);
        // The listed placeholder labels, "-" and "none" in any case mean no location, so they
        // resolve to empty instead of being looked up.
        if (TextUtils.isEmpty(rawCode) || isLocationPlaceholder(rawCode)) {
            return "";
        }

        String warehouseRaw = clean(warehouseInput);
        String warehouseCode = resolveWarehouseCode(warehouseRaw);
        String warehouseName = resolveWarehouseName(warehouseRaw);

        // Lookups run in order: the warehouse as entered, its resolved code, its resolved name,
        // then an empty warehouse. Any spelling equal, ignoring case, to one already tried is
        // skipped. For input "Main" whose record has code "W01", the tries are "Main", "W01", then
        // "".
        Location loc = LocationRepo.findByWarehouseAndCodeOrShelf(warehouseRaw, rawCode);
        if (loc == null && !same(warehouseCode, warehouseRaw)) {
            loc = LocationRepo.findByWarehouseAndCodeOrShelf(warehouseCode, rawCode);
        }
        if (loc == null && !same(warehouseName, warehouseRaw) && !same(warehouseName, warehouseCode)) {
            loc = LocationRepo.findByWarehouseAndCodeOrShelf(warehouseName, rawCode);
        }
        if (loc == null) {
            loc = LocationRepo.findByWarehouseAndCodeOrShelf("", rawCode);
        }
        return loc == null ? rawCode : firstNonEmpty(loc.getQrCode(), rawCode);
    }

    /**
     * Compares after trimming and ignoring case, with null treated as empty.
     */
    private static boolean same(String a, String b) {
        return clean(a).equalsIgnoreCase(clean(b));
    }

    private static boolean isLocationPlaceholder(String value) {
        String v = clean(value);
        return "无库位".equals(v)
                || "无货位".equals(v)
                || "未设置".equals(v)
                || "多库位".equals(v)
                || "-".equals(v)
                || "NONE".equalsIgnoreCase(v);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static String firstNonEmpty(String a, String b) {
        return TextUtils.isEmpty(clean(a)) ? clean(b) : clean(a);
    }
}
