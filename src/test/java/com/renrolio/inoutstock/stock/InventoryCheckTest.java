/*
 * Covers both paths of a stock check. Online, a StockServer is started with a signed-in session,
 * and a warehouse, a location, an item and 10 on hand are set up. The check is reached from home
 * through the orders list and its menu, a warehouse and an item are picked from lists, scans are
 * posted as EventBus MessageEvent 17, and the server's on-hand figure is polled after each submit.
 * Standalone, the warehouse and item are saved locally, pending operations are cleared, and the
 * check screen is started directly. The test then inspects the JSON of the single stock_check
 * operation queued by submitting.
 */
package com.renrolio.inoutstock.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.PendingOp;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.ui.InventoryCheckActivity;
import com.renrolio.inoutstock.ui.InventoryCheckOrdersActivity;
import com.renrolio.inoutstock.ui.MainActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A stock check started from the home page's "盘点" entry counts the picked item by scans; online its upload
 * sets the server's stock to the count, the check reloads and its saved progress changes the stock again;
 * in a standalone session the check is queued for the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryCheckTest {

    /**
     * Only the online test starts it, so tearDown stops it only when it is set.
     */
    private StockServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void onlineCheckCountsScansAndItsUploadAndSaveSetTheServerStock() throws Exception {
        server = StockServer.startAndLogin();
        StockServer.warehouse("WH01", "主仓");
        StockServer.location("WH01", "A-01");
        StockServer.item("P100", "轴承", "套", "");
        StockServer.inbound("WH01", "A-01", "P100", 10);

        MainActivity main = AppHost.start(MainActivity.class);
        StockScreens.forgetStartedScreens();
        main.findViewById(R.id.btn_inventory_check).performClick();
        Activity orders = AppHost.follow(main, 300L);
        assertEquals(InventoryCheckOrdersActivity.class, orders.getClass());
        // The empty-list text shows that loading the open checks has finished before the menu is
        // used.
        assertTrue(AppHost.waitUntil(() -> AppHost.screenText(orders).contains("暂无未完成盘点"), 10_000L));
        shadowOf(orders).clickMenuItem(9101); // 创建盘点单
        Activity check = AppHost.follow(orders, 300L);
        assertEquals(InventoryCheckActivity.class, check.getClass());

        check.findViewById(R.id.et_warehouse).performClick();
        StockScreens.pick(check, R.id.recycler, "主仓");
        check.findViewById(R.id.btn_pick_item).performClick();
        StockScreens.pick(check, R.id.recycler, "轴承");
        // picking counts one; each scan of the item's code counts one more
        EventBus.getDefault().post(new MessageEvent(17, "P100"));
        EventBus.getDefault().post(new MessageEvent(17, "P100"));
        AppHost.idle(0);
        String screen = AppHost.screenText(check);
        // The one checked line differs from the stock: 3 counted against 10 on hand.
        assertTrue(screen, screen.contains("盘点条目：1") && screen.contains("差异条目：1"));
        // Picking counts 1 and each of the two scans adds 1, so 1 + 1 + 1 = 3.
        assertEquals("3", counted(check));

        check.findViewById(R.id.btn_submit).performClick();
        TextView order = check.findViewById(R.id.tv_current_order);
        // The upload has finished once the order shows the in-progress status and the submit
        // button is enabled again with the save-progress label.
        assertTrue(AppHost.waitUntil(() -> order.getText().toString().contains("盘点中")
                && "保存进度".contentEquals(((TextView) check.findViewById(R.id.btn_submit)).getText())
                && check.findViewById(R.id.btn_submit).isEnabled(), 10_000L));
        // The upload set the server stock from 10 to the counted 3.
        assertEquals(3, StockServer.onHand("P100", "WH01", ""), 1e-9);
        // the reloaded check carries the server's lines: another scan and "保存进度" count again
        assertEquals("3", counted(check));
        EventBus.getDefault().post(new MessageEvent(17, "P100"));
        // Any exception while reading the row counts as "not yet"; the new scan takes the reloaded
        // count from 3 to 4.
        assertTrue(AppHost.waitUntil(() -> {
            try {
                return "4".equals(counted(check));
            } catch (Exception e) {
                return false;
            }
        }, 10_000L));
        check.findViewById(R.id.btn_submit).performClick();
        // Saving progress sets the server stock to the new count of 4; a failing query simply
        // retries until the timeout.
        assertTrue(AppHost.waitUntil(() -> {
            try {
                return StockServer.onHand("P100", "WH01", "") == 4;
            } catch (Exception e) {
                return false;
            }
        }, 10_000L));
    }

    @Test
    public void standaloneCheckIsQueuedForTheSync() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
        Warehouse warehouse = new Warehouse();
        warehouse.setCode("WH01");
        warehouse.setName("主仓");
        assertTrue(WarehouseRepo.save(warehouse));
        Item item = new Item();
        item.setItemCode("B01");
        item.setBarcode("6901");
        item.setName("螺栓");
        item.setUnit("个");
        item.setWarehouse("主仓");
        item.setQty(8);
        assertTrue(ItemRepo.save(item));
        // Cleared so the query below can only find the operation that this check queues.
        LitePal.deleteAll(PendingOp.class);

        // the program has no route to the check screen without a server: Android starts it from its manifest entry
        Activity check = AppHost.start(InventoryCheckActivity.class);
        check.findViewById(R.id.et_warehouse).performClick();
        StockScreens.pick(check, R.id.recycler, "主仓");
        check.findViewById(R.id.btn_pick_item).performClick();
        StockScreens.pick(check, R.id.recycler, "螺栓");
        // The scan carries the barcode 6901 rather than the item code B01 and still counts, so
        // picked 1 + scan 1 = 2.
        EventBus.getDefault().post(new MessageEvent(17, "6901"));
        AppHost.idle(0);
        assertEquals("2", counted(check));
        check.findViewById(R.id.btn_submit).performClick();
        AppHost.idle(0);

        // Exactly one stock_check operation must be queued, aimed at the upload path, with the
        // warehouse code, the barcode as the line code, 2 counted, and the saved quantity 8 as
        // expected.
        List<PendingOp> queued = LitePal.where("opType = ?", "stock_check").find(PendingOp.class);
        assertEquals(1, queued.size());
        assertEquals("/pda/stock-check/upload", queued.get(0).getApiPath());
        JsonObject body = JsonParser.parseString(queued.get(0).getPayloadJson()).getAsJsonObject();
        assertEquals("WH01", body.get("warehouseCode").getAsString());
        JsonObject line = body.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("6901", line.get("code").getAsString());
        assertEquals(2, line.get("countedQty").getAsDouble(), 1e-9);
        assertEquals(8, line.get("expectedQty").getAsDouble(), 1e-9);
        // the form starts a new check
        assertTrue(AppHost.screenText(check).contains("盘点条目：0"));
    }

    private static String counted(Activity check) throws Exception {
        RecyclerView list = check.findViewById(R.id.rv_list);
        return ((TextView) StockScreens.row(list, "").findViewById(R.id.et_counted)).getText().toString();
    }
}
