/*
 * A LitePal row for one stock movement of one item. It carries inbound and outbound quantities,
 * unit price, location, partner, order and batch numbers, and JSON text for serial numbers and
 * extra data. The setters are plain, except that quantities and price are clamped to zero or
 * above.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

public class InventoryIO extends LitePalSupport {
    private long id;
    /**
     * itemId and itemName are both stored; nothing in this class keeps the name in step with the
     * item.
     */
    private long itemId;
    private String itemName;
    /**
     * A row can hold both an inbound and an outbound quantity; this class does not require either
     * to be zero.
     */
    private double inQty;
    private double outQty;
    /**
     * Serial numbers are stored as raw JSON text and are not parsed here.
     */
    private String serialNumbersJson;
    /**
     * Stored as a double; the setter turns negative values into 0.
     */
    private double price;
    private String warehouse;
    private String shelf;
    private String operator;
    private String remark;
    private String qrCode;
    private String orderNo;
    private String batchNo;
    private String partnerCode;
    private String partnerName;
    private String bizType;
    private String sourceNo;
    private String unit;
    private String spec;
    /**
     * Extra data is stored as raw JSON text and is not parsed here.
     */
    private String extJson;
    private long createdAt;
    private long updatedAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public double getInQty() {
        return inQty;
    }

    /**
     * A negative value is stored as 0, so setInQty(-3) leaves inQty at 0.0; NaN is not below 0 and
     * is stored as given.
     */
    public void setInQty(double inQty) {
        this.inQty = inQty < 0 ? 0 : inQty;
    }

    public double getOutQty() {
        return outQty;
    }

    /**
     * Same clamping as setInQty: negative values become 0.
     */
    public void setOutQty(double outQty) {
        this.outQty = outQty < 0 ? 0 : outQty;
    }

    public String getSerialNumbersJson() {
        return serialNumbersJson;
    }

    public void setSerialNumbersJson(String serialNumbersJson) {
        this.serialNumbersJson = serialNumbersJson;
    }

    public double getPrice() {
        return price;
    }

    /**
     * A negative price is stored as 0.
     */
    public void setPrice(double price) {
        this.price = price < 0 ? 0 : price;
    }

    public String getWarehouse() {
        return warehouse;
    }

    /**
     * The parameter is spelled wareHouse but sets the warehouse field.
     */
    public void setWarehouse(String wareHouse) {
        this.warehouse = wareHouse;
    }

    public String getShelf() {
        return shelf;
    }

    public void setShelf(String shelf) {
        this.shelf = shelf;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getSourceNo() {
        return sourceNo;
    }

    public void setSourceNo(String sourceNo) {
        this.sourceNo = sourceNo;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getExtJson() {
        return extJson;
    }

    public void setExtJson(String extJson) {
        this.extJson = extJson;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Leaves out price, serials, remark, qrCode, bizType, sourceNo, unit, spec, extJson and both
     * timestamps.
     */
    @Override
    public String toString() {
        return "InventoryIO{" +
                "id=" + id +
                ", itemId=" + itemId +
                ", itemName='" + itemName + '\'' +
                ", inQty=" + inQty +
                ", outQty=" + outQty +
                ", warehouse='" + warehouse + '\'' +
                ", shelf='" + shelf + '\'' +
                ", operator='" + operator + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", batchNo='" + batchNo + '\'' +
                ", partnerCode='" + partnerCode + '\'' +
                ", partnerName='" + partnerName + '\'' +
                '}';
    }
}
