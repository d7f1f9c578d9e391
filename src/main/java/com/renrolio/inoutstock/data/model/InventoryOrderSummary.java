/*
 * An in-memory summary of one order group for display. It is not a LitePal model. It holds
 * identifiers, partner and location, workflow status and current step, line and item counts, in
 * and out totals, a first-item preview, times, and a list of available actions. Every value is set
 * by the caller; nothing here computes totals or counts from records.
 */
package com.renrolio.inoutstock.data.model;

import java.util.ArrayList;
import java.util.List;

public class InventoryOrderSummary {
    /**
     * Key for the group this summary stands for; it is not checked against orderNo or batchNo.
     */
    private String groupKey;
    private String orderNo;
    private String batchNo;
    /**
     * A record id kept alongside the order number; it stays 0 until a caller sets it.
     */
    private long fallbackRecordId;
    /**
     * Defaults to 0 until set; the class gives no meaning to 0.
     */
    private long serverId;
    /**
     * A separate display string, so what is shown can differ from orderNo.
     */
    private String displayOrderNo;
    private String partnerCode;
    private String partnerName;
    private String warehouse;
    private String shelf;
    private String operator;
    private String remark;
    private String typeLabel;
    /**
     * status and currentStep are free strings with no allowed set enforced here.
     */
    private String status;
    private String currentStep;
    /**
     * Defaults to 0 until a caller sets it.
     */
    private long currentTaskId;
    /**
     * lineCount and itemCount are separate ints that callers fill in; they are not derived from
     * each other.
     */
    private int lineCount;
    private int itemCount;
    /**
     * Unlike the InventoryIO setters, the total setters do not clamp, so negative totals are kept.
     */
    private double totalInQty;
    private double totalOutQty;
    /**
     * Name and spec of the first item, filled in by callers for a preview.
     */
    private String firstItemName;
    private String firstItemSpec;
    private long createdAt;
    private long updatedAt;
    /**
     * Final and starts empty; there is no setter, so callers change the list in place.
     */
    private final List<String> availableActions = new ArrayList<>();

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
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

    public long getFallbackRecordId() {
        return fallbackRecordId;
    }

    public void setFallbackRecordId(long fallbackRecordId) {
        this.fallbackRecordId = fallbackRecordId;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getDisplayOrderNo() {
        return displayOrderNo;
    }

    public void setDisplayOrderNo(String displayOrderNo) {
        this.displayOrderNo = displayOrderNo;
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

    public String getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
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

    public String getTypeLabel() {
        return typeLabel;
    }

    public void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(String currentStep) {
        this.currentStep = currentStep;
    }

    public long getCurrentTaskId() {
        return currentTaskId;
    }

    public void setCurrentTaskId(long currentTaskId) {
        this.currentTaskId = currentTaskId;
    }

    /**
     * Returns the live list, not a copy, so adding to or clearing the returned list changes this
     * summary.
     */
    public List<String> getAvailableActions() {
        return availableActions;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public double getTotalInQty() {
        return totalInQty;
    }

    public void setTotalInQty(double totalInQty) {
        this.totalInQty = totalInQty;
    }

    public double getTotalOutQty() {
        return totalOutQty;
    }

    public void setTotalOutQty(double totalOutQty) {
        this.totalOutQty = totalOutQty;
    }

    public String getFirstItemName() {
        return firstItemName;
    }

    public void setFirstItemName(String firstItemName) {
        this.firstItemName = firstItemName;
    }

    public String getFirstItemSpec() {
        return firstItemSpec;
    }

    public void setFirstItemSpec(String firstItemSpec) {
        this.firstItemSpec = firstItemSpec;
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

    /**
     * Like createdAt, this is a plain long with no check of its order against createdAt.
     */
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
