/*
 * Holds one stock item as a LitePal-persisted row and normalizes a few values on the way in and
 * out. Price and quantity setters clamp negatives to zero. Weight precision is clamped to 0–6 both
 * when set and when read. Measure type always resolves to either "weight" or "quantity". Two
 * derived codes pick the first non-blank of the item, QR and bar codes, in opposite orders: one
 * for syncing and one for scanning.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

/**
 * 物品模型
 * id 自增id
 * name 名称
 * spec 规格
 * qrCode 二维码
 * warehouse 仓库名称
 * shelf 货架名称
 * qty 库存数量
 * barcode 条形码
 * createdAt 创建时间
 * updatedAt 更新时间
 */
public class Item extends LitePalSupport {
    private long id;
    private String itemCode;
    private String name;
    private String coverImageUrl;
    private String spec;

    private String unit;
    /**
     * Defaults to "quantity", so a new item reports quantity mode until setMeasureType is called
     * with "weight".
     */
    private String measureType = "quantity";
    private String weightUnit = "kg";
    /**
     * The default of 3 decimal places lies inside the 0–6 range that the accessors enforce.
     */
    private int weightPrecision = 3;
    /**
     * Boxed Long, so an item can have no category (null), unlike the primitive id.
     */
    private Long categoryId;
    private String categoryName;
    private double price;
    private double qty;
    private String warehouse;
    private String shelf;
    private String remark;
    private String extJson;
    private int deleted;
    private long createdAt;
    private long updatedAt;

    /**
     * Prefers itemCode, then qrCode, then barcode. For example, itemCode "  " and qrCode " Q1 "
     * give "Q1". Returns "" when all three are null or blank.
     */
    public String getSyncCode() {
        return firstNonEmpty(itemCode, qrCode, barcode);
    }

    /**
     * Same rule with the reverse priority: a barcode wins over a QR code, which wins over
     * itemCode.
     */
    public String getScanCode() {
        return firstNonEmpty(barcode, qrCode, itemCode);
    }

    /**
     * Any casing of "weight", such as "WEIGHT", resolves to "weight"; any other stored value, such
     * as "pieces", gives "quantity".
     */
    public String getMeasureType() {
        if ("weight".equalsIgnoreCase(measureType)) {
            return "weight";
        }
        // extJson is consulted only when the stored type is null or blank. It then counts as
        // weight if it contains "measureType":"weight" or the weighing label 称重.
        if ((measureType == null || measureType.trim().isEmpty()) && extJson != null
                && (extJson.contains("\"measureType\":\"weight\"") || extJson.contains("称重"))) {
            return "weight";
        }
        return "quantity";
    }

    /**
     * Anything other than "weight" in any casing, including null, becomes "quantity". Choosing
     * weight also forces unit and weightUnit to kg, while switching back to quantity leaves unit
     * unchanged.
     */
    public void setMeasureType(String measureType) {
        this.measureType = "weight".equalsIgnoreCase(measureType)
                ? "weight"
                : "quantity";
        if ("weight".equals(this.measureType)) {
            this.weightUnit = "kg";
            this.unit = "kg";
        }
    }

    /**
     * Clamped again on read, so a stored 9 reads as 6 and -2 reads as 0.
     */
    public int getWeightPrecision() {
        return Math.max(0, Math.min(weightPrecision, 6));
    }

    public void setWeightPrecision(int weightPrecision) {
        this.weightPrecision = Math.max(0,
                Math.min(weightPrecision, 6));
    }

    /**
     * Goes through getMeasureType, so the extJson fallback also makes an item weight-managed.
     */
    public boolean isWeightManaged() {
        return "weight".equals(getMeasureType());
    }

    /**
     * Returns the Chinese label for weighing or for counting, following isWeightManaged.
     */
    public String getMeasureLabel() {
        return isWeightManaged() ? "称重" : "数量";
    }

    @Override
    public String toString() {
        // Shows only the id, codes, name, spec, qty and location; price, category, unit and
        // timestamps are left out.
        return "Item{" +
                "id=" + id +
                ", itemCode='" + itemCode + '\'' +
                ", barcode='" + barcode + '\'' +
                ", name='" + name + '\'' +
                ", spec='" + spec + '\'' +
                ", qty=" + qty +
                ", warehouse='" + warehouse + '\'' +
                ", shelf='" + shelf + '\'' +
                '}';
    }

    /**
     * Returns the first argument that is non-null and not whitespace-only, trimmed; a null array
     * or no match gives "".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    private String qrCode;
    private String barcode;

    /**
     * Negative prices are stored as 0.0, so setPrice(-1.5) leaves price at 0.0.
     */
    public void setPrice(double price) {
        this.price = price < 0.0 ? 0.0 : price;
    }

    /**
     * The same floor applies to qty: setting a negative balance stores 0.0 instead.
     */
    public void setQty(double qty) {
        this.qty = qty < 0.0 ? 0.0 : qty;
    }

    public String getBarcode() {
        return barcode;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getDeleted() {
        return deleted;
    }

    public String getExtJson() {
        return extJson;
    }

    public long getId() {
        return id;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public String getQrCode() {
        return qrCode;
    }

    public double getQty() {
        return qty;
    }

    public String getRemark() {
        return remark;
    }

    public String getShelf() {
        return shelf;
    }

    public String getSpec() {
        return spec;
    }

    public String getUnit() {
        return unit;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getWarehouse() {
        return warehouse;
    }

    /**
     * Always returns "kg", whatever the field holds.
     */
    public String getWeightUnit() {
        return "kg";
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setExtJson(String extJson) {
        this.extJson = extJson;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setShelf(String shelf) {
        this.shelf = shelf;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
    }

    /**
     * The argument is ignored and the field is always set to "kg".
     */
    public void setWeightUnit(String weightUnit) {
        this.weightUnit = "kg";
    }
}
