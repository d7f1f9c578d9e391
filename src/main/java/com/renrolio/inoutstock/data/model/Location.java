/*
 * Stores one storage location as a LitePal-persisted row: a warehouse name paired with a shelf
 * name, plus a QR code, a remark, and creation and update times. It uses plain getters and setters
 * with no validation.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

public class Location extends LitePalSupport {
    private long id;
    /**
     * The same warehouse and shelf pair can be stored more than once; no check here prevents it.
     */
    private String warehouse;
    private String shelf;
    private String qrCode;
    private String remark;
    private long createdAt;
    private long updatedAt;

    public long getCreatedAt() {
        return createdAt;
    }

    public long getId() {
        return id;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getRemark() {
        return remark;
    }

    public String getShelf() {
        return shelf;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(long id) {
        this.id = id;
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

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
    }
}
