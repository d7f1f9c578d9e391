/*
 * Drives a batch inbound order through the same steps twice: in a local standalone session backed
 * by the LitePal database, and in an online session backed by the stub server. The shared helper
 * opens the screen, answers the warehouse picker, and scans item A100 once and B200 twice. It then
 * saves and returns the order number read before the screen finishes. Each test checks stock in
 * its own store and then follows the detail screen that the save opens. The IoScreens instance
 * holds the session state and is closed after each test.
 */
package com.renrolio.inoutstock.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.ui.BatchIoOrderActivity;
import com.renrolio.inoutstock.ui.OrderDetailActivity;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

/**
 * A batch inbound order (BatchIoOrderActivity, started as HomeFragment starts it) with two lines scanned in
 * (the second item twice), saved, and the detail screen the save opens; locally in a standalone session and online
 * against the WMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchIoOrderTest {

    /**
     * One instance per test run; it keeps what start, answerPicker and follow need, and close()
     * releases it in tearDown.
     */
    private final IoScreens screens = new IoScreens();

    @After
    public void tearDown() {
        screens.close();
    }

    @Test
    public void localOrderOfTwoLinesSavesAndItsDetailShowsBoth() throws Exception {
        // A local session needs the licence and a local login before any repo writes or screens.
        AppHost.grantLicence();
        AppHost.loginLocal();
        Warehouse warehouse = new Warehouse();
        warehouse.setName("原料仓");
        warehouse.setCode("WH02");
        // Saved locally first so the warehouse picker opened by the batch screen can list it.
        assertTrue(WarehouseRepo.save(warehouse));
        Item bolt = item("六角螺栓", "A100");
        Item nut = item("法兰螺母", "B200");

        // Bolt is scanned once and nut twice, so the expected quantities below are 1 and 2.
        String orderNo = scanTwoLinesAndSave();
        assertEquals(1d, ItemRepo.findById(bolt.getId()).getQty(), 0.0001);
        assertEquals(2d, ItemRepo.findById(nut.getId()).getQty(), 0.0001);
        // Two rows, not three: the repeated nut scan adds to its existing line instead of adding a
        // row.
        assertEquals(2, LitePal.where("orderNo = ?", orderNo).count(InventoryIO.class));
        assertDetailShowsBothLines(orderNo);
    }

    @Test
    public void onlineOrderOfTwoLinesSavesOnTheServerAndItsDetailShowsBoth() throws Exception {
        // Online variant: the warehouse and items are created on the server instead of in LitePal.
        screens.startServerAndLogin();
        IoScreens.serverWarehouse("WH02", "原料仓");
        IoScreens.serverItem("A100", "六角螺栓");
        IoScreens.serverItem("B200", "法兰螺母");

        String orderNo = scanTwoLinesAndSave();
        // Server stock is read per item code and warehouse code.
        assertEquals(1d, IoScreens.serverStock("A100", "WH02"), 0.0001);
        assertEquals(2d, IoScreens.serverStock("B200", "WH02"), 0.0001);
        // The local copy of the item also carries the quantity after an online save.
        assertEquals(2d, ItemRepo.findByCode("B200").getQty(), 0.0001);
        assertEquals(2, LitePal.where("orderNo = ?", orderNo).count(InventoryIO.class));
        assertDetailShowsBothLines(orderNo);
    }

    /** Returns the order number the screen gave the order. */
    private String scanTwoLinesAndSave() throws Exception {
        // Opens the screen in inbound mode, as the home screen does.
        Intent intent = new Intent(AppHost.app(), BatchIoOrderActivity.class).putExtra("extra_initial_mode", "in");
        BatchIoOrderActivity batch = screens.start(BatchIoOrderActivity.class, intent);
        // An empty warehouse opens the warehouse picker by itself.
        screens.answerPicker(batch, WarehouseManageActivity.class, "原料仓");
        // Read before saving, because the screen finishes on save and the detail check needs this
        // number.
        String orderNo = ((EditText) batch.findViewById(R.id.et_order_no)).getText().toString();
        RecyclerView lines = batch.findViewById(R.id.rv_lines);
        scan(lines, "A100", "六角螺栓");
        scan(lines, "B200", "法兰螺母");
        // The second B200 scan has no new row to wait for, so the test idles the main looper and
        // then checks that the row count stays at 2.
        EventBus.getDefault().post(new MessageEvent(17, "B200"));
        AppHost.idle(0);
        assertEquals(2, IoScreens.rowCount(lines));

        batch.findViewById(R.id.btn_save_batch).performClick();
        // Allows up to 10 s for the save, which may go through the server.
        assertTrue(AppHost.waitUntil(batch::isFinishing, 10_000));
        return orderNo;
    }

    private static void scan(RecyclerView lines, String code, String name) throws Exception {
        EventBus.getDefault().post(new MessageEvent(17, code));
        // A scan counts as taken only once a row showing the item's name appears.
        assertTrue("scan not taken: " + code, AppHost.waitUntil(() -> IoScreens.rowWithText(lines, name) != null, 10_000));
    }

    private void assertDetailShowsBothLines(String orderNo) throws Exception {
        // Follows the activity that the save started, which must be the order detail.
        OrderDetailActivity detail = screens.follow(OrderDetailActivity.class);
        RecyclerView detailLines = detail.findViewById(R.id.recycler);
        // Waits for the rows to load before counting, since the list may fill after the screen
        // opens.
        assertTrue(AppHost.waitUntil(() -> IoScreens.rowWithText(detailLines, "法兰螺母") != null, 10_000));
        assertEquals(2, IoScreens.rowCount(detailLines));
        assertNotNull(IoScreens.rowWithText(detailLines, "六角螺栓"));
        // The detail screen must show the same order number the batch screen gave.
        assertTrue(AppHost.screenText(detail).contains(orderNo));
    }

    /**
     * A minimal local item with a name, code and unit; the save must succeed, or the test stops
     * here.
     */
    private static Item item(String name, String code) {
        Item item = new Item();
        item.setName(name);
        item.setItemCode(code);
        item.setUnit("个");
        assertTrue(ItemRepo.save(item));
        return item;
    }
}
