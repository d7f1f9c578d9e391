/*
 * Takes barcode broadcasts from a scanner and re-sends them inside the app. It reads the "barcode"
 * extra, or "barcode_string" when that is absent, and sends the text as a local ACTION_FORWARD
 * broadcast under EXTRA_TEXT. Intents with neither extra are dropped.
 */
package com.renrolio.inoutstock.core.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ScanReceiver extends BroadcastReceiver {
    public static final String ACTION_FORWARD = "com.renrolio.inoutstock.SCAN_FORWARD";
    public static final String EXTRA_TEXT = "text";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String barcode = intent.getStringExtra("barcode");
        if (barcode == null) {
            barcode = intent.getStringExtra("barcode_string");
        }
        if (barcode == null) {
            return;
        }
        Intent forward = new Intent(ACTION_FORWARD);
        forward.putExtra(EXTRA_TEXT, barcode);
        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(forward);
    }
}
