/*
 * Keeps one warehouse document as a LitePal row with its kind, number, warehouse, status, related
 * order id, payload text and timestamps.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

/** Warehouse document stored locally by this app. */
public class LocalWarehouseDocument extends LitePalSupport {
    public long id;
    public String kind;
    public String number;
    public String warehouse;
    public String status;
    public long relatedOrderId;
    public String payload;
    public long createdAt;
    public long updatedAt;
}
