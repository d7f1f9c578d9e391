package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

/** One physical or system-tracked fixed asset. */
public class AssetCard extends LitePalSupport {
    public long id;
    public String assetNo;
    /** Normalized asset number used for lookup. */
    public String assetNoKey;
    public String qrCode;
    public String serialNo;
    public String name;
    /** The per-piece stock item that carries this asset; write-once. */
    public long itemId;
    /**
     * A value of 0 means unset; the ledger filters treat 0 and NULL alike.
     */
    public long categoryId;
    public long personId;
    public long departmentId;
    public String location;
    public String warehouse;
    /**
     * The ledger YEAR filter matches its first four characters.
     */
    public String purchaseDate;
    public String status;
    /** Extra asset fields as JSON. */
    public String extJson;
    public long createdAt;
    public long updatedAt;
}
