package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

/** Person or department used when assigning a fixed asset. */
public class AssetParty extends LitePalSupport {
    public long id;
    /**
     * Separates person entries from department entries.
     */
    public String type;
    public String name;
    public long departmentId;
    public long createdAt;
    public long updatedAt;
}
