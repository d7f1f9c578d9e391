/*
 * Logs one fixed-asset operation as a LitePal row; AssetLedgerFilter's event condition matches
 * these rows by assetId, action and createdAt.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

/** Fixed-asset operation record. */
public class AssetEvent extends LitePalSupport {
    public long id;
    public String opKey;
    public long assetId;
    public String action;
    public long personId;
    public String personName;
    public long departmentId;
    public String departmentName;
    public String location;
    public String warehouse;
    public String operator;
    public String requestJson;
    public long createdAt;
}
