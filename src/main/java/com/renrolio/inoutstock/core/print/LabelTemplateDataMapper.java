/*
 * Flattens an Item into a string map for filling label templates. A template can then find each
 * value under many English or Chinese aliases or a normalized spelling of them. fromItem fills the
 * map, with the first write to a key winning. It then adds the item's extension JSON under both
 * plain and cf.-prefixed keys. resolve and containsField look a key up by its exact name, then by
 * its normalized form, and for cf. keys also without the prefix.
 */
package com.renrolio.inoutstock.core.print;

import android.text.TextUtils;

import com.renrolio.inoutstock.data.model.Item;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class LabelTemplateDataMapper {
    private LabelTemplateDataMapper() {
    }

    public static Map<String, String> fromItem(Item item, String shelfName) {
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        if (item == null) {
            return data;
        }

        // The three code values draw on the same three sources in a different priority, each
        // falling back to the others. An item with only barcode B gets B for all three.
        String qrCode = firstNonEmpty(item.getQrCode(), item.getBarcode(), item.getItemCode());
        String code = firstNonEmpty(item.getItemCode(), item.getQrCode(), item.getBarcode());
        String barcode = firstNonEmpty(item.getBarcode(), item.getQrCode(), item.getItemCode());
        // A non-empty shelfName overrides the item's own shelf value.
        String shelf = firstNonEmpty(shelfName, item.getShelf());

        // Because put never overwrites, the order of these calls settles alias collisions.
        // Extension keys merged last cannot replace any key set here.
        putAliases(data, item.getName(), "name", "itemName", "materialName", "material", "productName", "product",
                "物料名称", "物资名称", "名称", "品名");
        putAliases(data, item.getSpec(), "spec", "model", "specification", "规格", "规格型号", "型号");
        putAliases(data, item.getUnit(), "unit", "unitName", "单位");
        putAliases(data, trimNumber(item.getQty()), "qty", "quantity", "stockQty", "inventoryQty", "库存数量", "数量");
        putAliases(data, trimNumber(item.getPrice()), "price", "unitPrice", "单价", "价格");
        putAliases(data, item.getWarehouse(), "warehouse", "warehouseName", "warehouseCode", "库房", "仓库");
        putAliases(data, shelf, "shelf", "location", "locationName", "locationCode", "货架", "货位", "库位");
        putAliases(data, item.getRemark(), "remark", "memo", "user", "owner", "manager", "operator",
                "负责人", "使用人", "领用人", "保管人", "备注");
        putAliases(data, qrCode, "qrCode", "qrcode", "code", "scanCode", "物料编号", "二维码", "扫码内容", "编码", "资产编码");
        putAliases(data, code, "itemCode", "materialCode", "productCode", "物料编码");
        putAliases(data, barcode, "barcode", "barCode", "条码", "条形码");

        mergeExtJson(data, item.getExtJson());
        return data;
    }

    public static boolean containsField(Map<String, String> data, String key) {
        if (data == null || TextUtils.isEmpty(key)) {
            return false;
        }
        if (data.containsKey(key)) {
            return true;
        }
        // Example: Item_Code normalizes to itemcode, which put stored alongside itemCode, so the
        // lookup matches.
        return data.containsKey(normalizeKey(key));
    }

    public static String resolve(Map<String, String> data, String key) {
        if (data == null || TextUtils.isEmpty(key)) {
            return "";
        }
        String value = data.get(key);
        if (value != null) {
            return value;
        }
        value = data.get(normalizeKey(key));
        if (value != null) {
            return value;
        }
        // A cf. key falls back to the bare key, so cf.name resolves to the item name when the
        // extension JSON has no name entry.
        if (key.startsWith("cf.")) {
            value = data.get(key.substring(3));
            if (value != null) {
                return value;
            }
            value = data.get(normalizeKey(key.substring(3)));
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    public static String normalizeKey(String key) {
        if (key == null) {
            return "";
        }
        // Unit-Price, unit_price and unitPrice all normalize to unitprice.
        return key.trim().replace("_", "").replace("-", "").replace(".", "").replace(" ", "").toLowerCase(Locale.ROOT);
    }

    private static void mergeExtJson(LinkedHashMap<String, String> data, String extJson) {
        if (TextUtils.isEmpty(extJson)) {
            return;
        }
        try {
            JSONObject extra = new JSONObject(extJson);
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = extra.opt(key);
                // Keys with JSON null values are skipped, and numbers and booleans are stored as
                // text. A malformed extension string throws before the loop starts, which leaves
                // the map as fromItem built it.
                if (TextUtils.isEmpty(key) || value == null || value == JSONObject.NULL) {
                    continue;
                }
                put(data, key, String.valueOf(value));
                put(data, "cf." + key, String.valueOf(value));
            }
        } catch (Throwable ignore) {
        }
    }

    private static void putAliases(LinkedHashMap<String, String> data, String value, String... keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            put(data, key, value);
        }
    }

    private static void put(LinkedHashMap<String, String> data, String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // A null item value is stored as an empty string, so containsField still reports the alias
        // as present.
        String safeValue = value == null ? "" : value.trim();
        // The exact key and its normalized form are each added only if absent, so the first value
        // written under either spelling stays.
        if (!data.containsKey(key)) {
            data.put(key, safeValue);
        }
        String normalized = normalizeKey(key);
        if (!TextUtils.isEmpty(normalized) && !data.containsKey(normalized)) {
            data.put(normalized, safeValue);
        }
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value.trim();
            }
        }
        return "";
    }

    private static String trimNumber(double value) {
        // Rounds half-up to three decimals, strips trailing zeros and prints without an exponent.
        // For example, 100.50 gives 100.5, 1200.0 gives 1200, and 3.14159 gives 3.142.
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
