/*
 * Seeds the server with a serial-tracked item that two inbound orders book, then walks the app
 * from the home page to the first order's detail and opens its serial list. The second order's
 * serial, SN-0003, is the control: it exists on the server but must not appear. Before the first
 * click the queue of screens left by login and start-up is drained, so the screen followed
 * afterwards is the one the click opened.
 */
package com.renrolio.inoutstock.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.MainActivity;
import com.renrolio.inoutstock.ui.OrderDetailActivity;
import com.renrolio.inoutstock.ui.OrderQueryActivity;
import com.renrolio.inoutstock.ui.SerialNumberDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The serial numbers of an inbound order, opened from that order's detail ("序列号明细" in its menu), list
 * the serials the order booked and no others.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialNumberDetailTest {

    private StockServer server;

    @After
    public void tearDown() {
        // The server is null when the test fails before startAndLogin returns, so it is only
        // stopped if it was started.
        if (server != null) server.stop();
    }

    @Test
    public void serialDetailsListTheSerialsOfAnOrder() throws Exception {
        server = StockServer.startAndLogin();
        StockServer.warehouse("WH01", "主仓");
        StockServer.location("WH01", "A-01");
        // The extJson flag marks P200 as serial-tracked, so its inbound lines carry serial
        // numbers.
        StockServer.item("P200", "齿轮", "件", "{\"serialTrackingEnabled\":true}");
        // Only this order's number is kept: it finds the order's row and must show on the serial
        // screen.
        JsonObject order = StockServer.inbound("WH01", "A-01", "P200", 2, "SN-0001", "SN-0002");
        StockServer.inbound("WH01", "A-01", "P200", 1, "SN-0003");
        String orderNo = order.get("orderNo").getAsString();

        MainActivity main = AppHost.start(MainActivity.class);
        StockScreens.forgetStartedScreens();
        main.findViewById(R.id.btn_in_orders).performClick();
        Activity orders = AppHost.follow(main, 300L);
        assertEquals(OrderQueryActivity.class, orders.getClass());
        Activity detail = StockScreens.tapRow(orders, orders.findViewById(R.id.recycler), orderNo);
        assertEquals(OrderDetailActivity.class, detail.getClass());
        // The menu item is clicked only once it is visible, within 10 s, because the toolbar menu
        // may not have it shown yet when the detail opens.
        assertTrue(AppHost.waitUntil(() -> {
            Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
            return menu != null && menu.findItem(R.id.action_serial_details).isVisible();
        }, 10_000L));

        shadowOf(detail).clickMenuItem(R.id.action_serial_details);
        Activity serials = AppHost.follow(detail, 300L);
        assertEquals(SerialNumberDetailActivity.class, serials.getClass());
        RecyclerView list = serials.findViewById(R.id.recycler_serial_details);
        // Two rows means SN-0001 and SN-0002 only; a count of 3 would mean the other order's
        // serial leaked in.
        assertTrue(AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 2, 10_000L));
        // row measures and lays out the list at 480×1600, so the rows exist as views before the
        // screen text is read.
        StockScreens.row(list, "SN-0002");
        String screen = AppHost.screenText(serials);
        assertTrue(screen, screen.contains("SN-0001") && screen.contains("SN-0002") && screen.contains(orderNo));
        assertFalse(screen, screen.contains("SN-0003"));
    }
}
