/*
 * Stores a local fixed-asset category as a LitePal row with its name and timestamps.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

/** Local fixed-asset category. */
public class AssetCategory extends LitePalSupport {
    public long id;
    public String name;
    public long createdAt;
    public long updatedAt;
}
