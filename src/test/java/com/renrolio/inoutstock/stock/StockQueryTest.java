/*
 * Checks the stock query page in two kinds of session, each opened through the home page's entry.
 * In the standalone test, items saved locally through ItemRepo are listed and a row opens the item
 * detail. In the online test, stock is booked on the server: P100 in two places and serial-tracked
 * P200 with two serials. The list sums P100 per warehouse, the detail shows each place and the
 * total, and a scanned serial opens a screen limited to that serial. Both tests wait on the list's
 * adapter count before reading screen text, since rows arrive after the page opens.
 */
package com.renrolio.inoutstock.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.ui.ItemDetailActivity;
import com.renrolio.inoutstock.ui.MainActivity;
import com.renrolio.inoutstock.ui.SerialNumberDetailActivity;
import com.renrolio.inoutstock.ui.fragment.StockQueryFragment;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stock query page, opened from the home page's "库存数据" entry as a user does, lists what is in stock
 * (the local store in a standalone session, the server's stock online) and a tap on a row opens the item detail
 * with its stock per place.
 */
@RunWith(RobolectricTestRunner.class)
public class StockQueryTest {

    private StockServer server;

    @After
    public void tearDown() {
        // Only the online test starts a server, so it stays null after the standalone test and is
        // not stopped.
        if (server != null) server.stop();
    }

    @Test
    public void standaloneQueryListsLocalStockAndOpensItemDetail() throws Exception {
        // A standalone session needs the licence and a local login but no server.
        AppHost.grantLicence();
        AppHost.loginLocal();
        // Two items in different shelves of one warehouse give two list rows, each with its own
        // quantity.
        localItem("B01", "螺栓", "个", "主仓", "A-01", 12);
        localItem("N02", "螺母", "个", "主仓", "A-02", 5);

        MainActivity main = AppHost.start(MainActivity.class);
        RecyclerView list = openStockQuery(main);
        assertTrue(AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 2, 5_000L));
        String screen = AppHost.screenText(main);
        assertTrue(screen, screen.contains("螺栓") && screen.contains("12 个") && screen.contains("螺母") && screen.contains("5 个"));

        Activity detail = StockScreens.tapRow(main, list, "螺栓");
        assertEquals(ItemDetailActivity.class, detail.getClass());
        String text = AppHost.screenText(detail);
        // The detail writes the quantity without a space ("12个"), while the list row writes "12
        // 个".
        assertTrue(text, text.contains("B01") && text.contains("螺栓") && text.contains("主仓 / A-01") && text.contains("12个"));
    }

    @Test
    public void onlineQueryListsServerStockOpensItemDetailAndSerialScan() throws Exception {
        server = StockServer.startAndLogin();
        StockServer.warehouse("WH01", "主仓");
        StockServer.location("WH01", "A-01");
        StockServer.location("WH01", "A-02");
        StockServer.item("P100", "轴承", "套", "");
        StockServer.item("P200", "齿轮", "件", "{\"serialTrackingEnabled\":true}");
        StockServer.inbound("WH01", "A-01", "P100", 7);
        StockServer.inbound("WH01", "A-02", "P100", 3);
        // P200 is serial-tracked, so this inbound carries its two serial numbers.
        StockServer.inbound("WH01", "A-01", "P200", 2, "SN-0001", "SN-0002");

        MainActivity main = AppHost.start(MainActivity.class);
        RecyclerView list = openStockQuery(main);
        // one row per item and warehouse: the two places of P100 are summed
        assertTrue(AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 2, 10_000L));
        String screen = AppHost.screenText(main);
        // 7 at A-01 plus 3 at A-02 shows as a single row of "10 套".
        assertTrue(screen, screen.contains("轴承") && screen.contains("10 套") && screen.contains("齿轮") && screen.contains("2 件"));

        Activity detail = StockScreens.tapRow(main, list, "轴承");
        assertEquals(ItemDetailActivity.class, detail.getClass());
        // The test waits for A-02, the second place, to appear before reading the text, because
        // the places arrive from the server after the detail opens.
        assertTrue(AppHost.waitUntil(() -> AppHost.screenText(detail).contains("主仓 / A-02"), 10_000L));
        String text = AppHost.screenText(detail);
        // The detail shows each place's quantity, 7 and 3, and the total, 10, without a space
        // before the unit.
        assertTrue(text, text.contains("P100") && text.contains("主仓 / A-01") && text.contains("7套")
                && text.contains("3套") && text.contains("10套"));

        // a scanned serial number opens that serial's details
        EventBus.getDefault().post(new MessageEvent(17, "SN-0002"));
        // The serial screen is awaited for up to 1 s, longer than the 300 ms given to row taps.
        Activity serial = AppHost.follow(main, 1_000L);
        assertEquals(SerialNumberDetailActivity.class, serial.getClass());
        assertTrue(AppHost.waitUntil(() -> AppHost.screenText(serial).contains("SN-0002"), 10_000L));
        // SN-0001 belongs to the same order but was not scanned, so it must not show.
        assertTrue(AppHost.screenText(serial), !AppHost.screenText(serial).contains("SN-0001"));
    }

    /**
     * The QR code is set to the item code. The save is asserted so that a failed write stops the
     * test here rather than at the row count.
     */
    private static void localItem(String code, String name, String unit, String warehouse, String shelf, double qty) {
        Item item = new Item();
        item.setItemCode(code);
        item.setQrCode(code);
        item.setName(name);
        item.setUnit(unit);
        item.setWarehouse(warehouse);
        item.setShelf(shelf);
        item.setQty(qty);
        assertTrue(ItemRepo.save(item));
    }

    /** Taps the home page's stock entry and returns the stock list of the page it opens. */
    private static RecyclerView openStockQuery(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_inventory_data).performClick();
        // The 50 ms idle lets the navigation commit before the shown fragment is looked up.
        AppHost.idle(50);
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment of the NavHostFragment's child manager is the page now
        // shown.
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(String.valueOf(shown), shown instanceof StockQueryFragment);
        // requireView throws if the fragment's view has not been created, instead of returning
        // null.
        return shown.requireView().findViewById(R.id.rv_list);
    }
}
