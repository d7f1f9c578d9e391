/*
 * Stores one asset line of a check session, linked by checkId and assetId. It keeps the asset's
 * number, code, holder and place, plus found and discrepancy flags, when found, and a note.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

/** One asset line of a check session. */
public class AssetCheckLine extends LitePalSupport {
    public long id;
    public long checkId;
    public long assetId;
    public String assetNo;
    public String qrCode;
    public String name;
    public long personId;
    public long departmentId;
    public String location;
    public String warehouse;
    public String expectedStatus;
    public boolean found;
    public boolean discrepancy;
    public long foundAt;
    public String note;
}
