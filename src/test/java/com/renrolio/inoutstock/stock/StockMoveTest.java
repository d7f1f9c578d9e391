/*
 * Stocks 10 of P100 at A-01 of a warehouse with two locations, then opens the move screen from the
 * home page. A scan is simulated by posting a MessageEvent with the item code on the default
 * EventBus; the screen answers with a dialog listing the places that hold the item. The test picks
 * the single source, sets A-02 and a quantity of 4, and confirms. Finally it reads the server's
 * stock back: 6 should remain at A-01 and 4 should be at A-02.
 */
package com.renrolio.inoutstock.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.MainActivity;
import com.renrolio.inoutstock.ui.StockMoveActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A move inside a warehouse, started from the home page's "移库" entry: the scanned item's source stock is
 * picked, a target location and quantity chosen and confirmed; the server's stock moves from one location to the
 * other.
 */
@RunWith(RobolectricTestRunner.class)
public class StockMoveTest {

    private StockServer server;

    @After
    public void tearDown() {
        // The server is only stopped if it was started, since setup can fail before it is
        // assigned.
        if (server != null) server.stop();
    }

    @Test
    public void moveBetweenTwoLocationsMovesTheQuantity() throws Exception {
        server = StockServer.startAndLogin();
        StockServer.warehouse("WH01", "主仓");
        StockServer.location("WH01", "A-01");
        StockServer.location("WH01", "A-02");
        StockServer.item("P100", "轴承", "套", "");
        StockServer.inbound("WH01", "A-01", "P100", 10);

        MainActivity main = AppHost.start(MainActivity.class);
        StockScreens.forgetStartedScreens();
        main.findViewById(R.id.btn_stock_move).performClick();
        Activity move = AppHost.follow(main, 300L);
        assertEquals(StockMoveActivity.class, move.getClass());
        Spinner warehouses = move.findViewById(R.id.sp_target_warehouse);
        Spinner locations = move.findViewById(R.id.sp_target_location);
        // The scan is posted only once the target warehouse list holds the one warehouse and
        // execute is enabled, so the screen has finished loading before the item arrives.
        assertTrue(AppHost.waitUntil(() -> warehouses.getCount() == 1 && move.findViewById(R.id.btn_execute).isEnabled(), 10_000L));

        EventBus.getDefault().post(new MessageEvent(17, "P100"));
        // The source picker is an AlertDialog whose list view appears with it; both are awaited
        // before the dialog is cast and read.
        assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 10_000L));
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Exactly one source is offered, because only A-01 holds P100.
        assertEquals(1, sources.getListView().getCount());
        assertTrue(String.valueOf(sources.getListView().getItemAtPosition(0)),
                String.valueOf(sources.getListView().getItemAtPosition(0)).contains("主仓/A-01 · 可用 10 套"));
        // Tapping position 0 picks A-01; the idle lets the pick run, and it fills the quantity
        // with everything available, 10.
        sources.getListView().performItemClick(null, 0, 0);
        AppHost.idle(0);
        assertEquals("10", ((EditText) move.findViewById(R.id.et_qty)).getText().toString());

        // move (the default) keeps the source warehouse; the target location is A-02
        assertEquals(2, locations.getCount());
        // Index 1 is A-02, since the location list holds A-01 and A-02 in that order, as the next
        // assert checks.
        locations.setSelection(1);
        assertEquals("A-02", String.valueOf(locations.getSelectedItem()));
        ((EditText) move.findViewById(R.id.et_qty)).setText("4");
        // Execute only shows a confirmation naming the route and quantity; nothing moves until its
        // positive button is pressed.
        move.findViewById(R.id.btn_execute).performClick();
        AppHost.idle(0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = String.valueOf(((TextView) confirm.findViewById(android.R.id.message)).getText());
        assertTrue(message, message.contains("主仓/A-01 → 主仓/A-02") && message.contains("数量：4 套"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The screen finishing signals that the move was sent; only then is the server's stock
        // read.
        assertTrue(AppHost.waitUntil(move::isFinishing, 10_000L));
        // 10 − 4 leaves 6 at A-01. The 1e-9 delta allows for quantities being doubles.
        assertEquals(6, StockServer.onHand("P100", "WH01", "A-01"), 1e-9);
        assertEquals(4, StockServer.onHand("P100", "WH01", "A-02"), 1e-9);
    }
}
