/*
 * Holds one stocktake session as a LitePal row: its key, name and status, total, found and missing
 * counts, and creation and completion times.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

/** One stocktake session in the fixed-asset ledger. */
public class AssetCheck extends LitePalSupport {
    public long id;
    public String opKey;
    public String name;
    public String status;
    public int totalCount;
    public int foundCount;
    public int missingCount;
    public long createdAt;
    public long completedAt;
}
