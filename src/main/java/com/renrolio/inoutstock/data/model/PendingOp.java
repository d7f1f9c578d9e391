/*
 * Records one queued operation as a LitePal-persisted row. Each row holds an operation id and
 * local reference, the operation type, the API path and JSON payload to send, a status code, the
 * last error text, a retry count, and creation and update times. It holds data only, so status
 * changes and retry counting happen in whatever code calls the setters.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

public class PendingOp extends LitePalSupport {
    private long id;
    private String opId;
    private String localRef;
    private String opType;
    /**
     * Stored as a plain string; nothing here validates it or joins it to a base address.
     */
    private String apiPath;
    private String payloadJson;
    /**
     * A bare int with no constants defined here; a new object starts at 0.
     */
    private int status;
    private String lastError;
    /**
     * Starts at 0 and changes only through setRetryCount; nothing here increments it.
     */
    private int retryCount;
    private long createdAt;
    private long updatedAt;

    public String getApiPath() {
        return apiPath;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getId() {
        return id;
    }

    public String getLastError() {
        return lastError;
    }

    public String getLocalRef() {
        return localRef;
    }

    public String getOpId() {
        return opId;
    }

    public String getOpType() {
        return opType;
    }

    public String getPayloadJson() {
        return payloadJson;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getStatus() {
        return status;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public void setLocalRef(String localRef) {
        this.localRef = localRef;
    }

    public void setOpId(String opId) {
        this.opId = opId;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public void setPayloadJson(String payloadJson) {
        this.payloadJson = payloadJson;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
