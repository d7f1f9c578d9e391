/*
 * A Runnable that holds the activity and thirteen values captured at construction. When run, it
 * hands all of them to the activity's submit lambda method in one call, on whatever thread
 * executes it.
 */
package com.renrolio.inoutstock.ui;

import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.model.TradingPartner;
import com.renrolio.inoutstock.data.model.Warehouse;

import java.util.List;
import java.util.Map;

public final /* synthetic */ class BatchIoOrderActivity$$ExternalSyntheticLambda25 implements Runnable {
    public final /* synthetic */ BatchIoOrderActivity activity;
    public final /* synthetic */ String bizDate;
    public final /* synthetic */ List items;
    public final /* synthetic */ Warehouse warehouse;
    public final /* synthetic */ Location location;
    public final /* synthetic */ String extJson;
    public final /* synthetic */ Map map;
    public final /* synthetic */ TradingPartner partner;
    public final /* synthetic */ String ioType;
    public final /* synthetic */ String operator;
    public final /* synthetic */ String note;
    public final /* synthetic */ long timestamp;
    public final /* synthetic */ String orderNo;
    public final /* synthetic */ String sourceNo;

    /**
     * The parameter order here is exactly the order run passes the values on. Several of them are
     * Strings, so swapping two arguments still compiles but delivers wrong values.
     */
    public /* synthetic */ BatchIoOrderActivity$$ExternalSyntheticLambda25(BatchIoOrderActivity batchIoOrderActivity, Map map, String orderNo, List list, String sourceNo, TradingPartner tradingPartner, String ioType, String bizDate, String operator, String note, String extJson, long timestamp, Warehouse warehouse, Location location) {
        this.activity = batchIoOrderActivity;
        this.map = map;
        this.orderNo = orderNo;
        this.items = list;
        this.sourceNo = sourceNo;
        this.partner = tradingPartner;
        this.ioType = ioType;
        this.bizDate = bizDate;
        this.operator = operator;
        this.note = note;
        this.extJson = extJson;
        this.timestamp = timestamp;
        this.warehouse = warehouse;
        this.location = location;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only forwards the captured values; all the work happens in the activity method.
        this.activity._lambda$submit$31$com_renrolio_inoutstock_ui_BatchIoOrderActivity(this.map, this.orderNo, this.items, this.sourceNo, this.partner, this.ioType, this.bizDate, this.operator, this.note, this.extJson, this.timestamp, this.warehouse, this.location);
    }
}
