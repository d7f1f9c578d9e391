/*
 * Drives the single-item form twice per test, first in inbound and then in outbound mode, checking
 * stock after each save. open() starts the form and answers its warehouse picker, scanAndSave
 * feeds a scan and waits for the item to be recognised before typing a quantity and pressing save,
 * and assertDetailShows follows the detail screen the form opens once it finishes. An outbound 7
 * against a stock of 5 must be refused with nothing changed, after which an outbound 3 leaves 2.
 */
package com.renrolio.inoutstock.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.ui.IoManageActivity;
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
 * Single-item inbound and outbound (IoManageActivity hosting IOFragment), started as HomeFragment starts it:
 * the warehouse chosen in its picker, the item scanned, the quantity typed and saved, locally in a standalone
 * session and online against the WMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleIoTest {

    private final IoScreens screens = new IoScreens();

    @After
    public void tearDown() {
        screens.close();
    }

    @Test
    public void localInboundThenOutboundMoveStockAndAnOverdrawIsRefused() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
        // Warehouse and item are saved locally first, so the picker has a row to tap and the
        // scanned code A100 names a known item.
        Warehouse warehouse = new Warehouse();
        warehouse.setName("成品仓");
        warehouse.setCode("WH01");
        assertTrue(WarehouseRepo.save(warehouse));
        Item item = new Item();
        item.setName("六角螺栓");
        item.setItemCode("A100");
        item.setUnit("个");
        assertTrue(ItemRepo.save(item));

        IoManageActivity in = open("in");
        scanAndSave(in, "A100", "5");
        // Both values are read back from the store: the inbound save added 5 and set the item's
        // warehouse.
        assertEquals(5d, ItemRepo.findById(item.getId()).getQty(), 0.0001);
        assertEquals("成品仓", ItemRepo.findById(item.getId()).getWarehouse());
        assertDetailShows(in, "六角螺栓");

        IoManageActivity out = open("out");
        scanAndSave(out, "A100", "7");
        // 7 exceeds the 5 in stock, so the save is refused with a toast naming both numbers, the
        // quantity stays 5 and no second record is written.
        assertEquals("库存不足：可用 5个，需要 7", IoScreens.lastToast());
        assertEquals(5d, ItemRepo.findById(item.getId()).getQty(), 0.0001);
        assertEquals(1, LitePal.count(InventoryIO.class));

        // The scanned item is still on the form after the refusal, so only the quantity is
        // retyped: 5 - 3 = 2, with a second record stored.
        save(out, "3");
        assertEquals(2d, ItemRepo.findById(item.getId()).getQty(), 0.0001);
        assertEquals(2, LitePal.count(InventoryIO.class));
        assertDetailShows(out, "六角螺栓");
    }

    @Test
    public void onlineInboundThenOutboundMoveTheServersStockAndAnOverdrawIsRefused() throws Exception {
        screens.startServerAndLogin();
        IoScreens.serverWarehouse("WH01", "成品仓");
        IoScreens.serverItem("A100", "六角螺栓");

        IoManageActivity in = open("in");
        scanAndSave(in, "A100", "5");
        // Online the form finishes later, so the test waits for that before reading stock.
        assertTrue(AppHost.waitUntil(in::isFinishing, 10_000));
        assertEquals(5d, IoScreens.serverStock("A100", "WH01"), 0.0001);
        assertEquals(5d, ItemRepo.findByCode("A100").getQty(), 0.0001);
        assertDetailShows(in, "六角螺栓");

        IoManageActivity out = open("out");
        scanAndSave(out, "A100", "7");
        // The save button becoming enabled again is taken as the sign the refused request has
        // returned; only then is the toast read.
        assertTrue(AppHost.waitUntil(() -> out.findViewById(R.id.btn_save).isEnabled(), 10_000));
        // Only the shortage phrase is required here, not the exact wording the local check uses.
        assertTrue(IoScreens.lastToast(), IoScreens.lastToast().contains("库存不足"));
        assertEquals(5d, IoScreens.serverStock("A100", "WH01"), 0.0001);

        save(out, "3");
        assertTrue(AppHost.waitUntil(out::isFinishing, 10_000));
        assertEquals(2d, IoScreens.serverStock("A100", "WH01"), 0.0001);
        assertEquals(2d, ItemRepo.findByCode("A100").getQty(), 0.0001);
        // Local records are kept online too, one per successful save.
        assertEquals(2, LitePal.count(InventoryIO.class));
        assertDetailShows(out, "六角螺栓");
    }

    /**
     * Starts the form with the mode in the extra_mode extra, as HomeFragment does, and fails
     * unless the picked warehouse shows in its field.
     */
    private IoManageActivity open(String mode) throws Exception {
        Intent intent = new Intent(AppHost.app(), IoManageActivity.class).putExtra("extra_mode", mode);
        IoManageActivity screen = screens.start(IoManageActivity.class, intent);
        // An empty warehouse opens the warehouse picker by itself.
        screens.answerPicker(screen, WarehouseManageActivity.class, "成品仓");
        assertEquals("成品仓", ((EditText) screen.findViewById(R.id.et_warehouse)).getText().toString());
        return screen;
    }

    /**
     * The item's name appearing in tv_item_info shows the scan was matched; saving before that
     * would leave no item to save. The wait names the bolt, the only item these tests use.
     */
    private static void scanAndSave(IoManageActivity screen, String code, String qty) throws Exception {
        EventBus.getDefault().post(new MessageEvent(17, code));
        TextView itemInfo = screen.findViewById(R.id.tv_item_info);
        assertTrue("scan not taken", AppHost.waitUntil(() -> "六角螺栓".equals(itemInfo.getText().toString()), 10_000));
        save(screen, qty);
    }

    /**
     * Types the quantity, presses save and lets pending work run; online results still need the
     * callers' own waits.
     */
    private static void save(IoManageActivity screen, String qty) throws Exception {
        ((EditText) screen.findViewById(R.id.et_qty)).setText(qty);
        screen.findViewById(R.id.btn_save).performClick();
        AppHost.idle(0);
    }

    /**
     * Only a form finished by a successful save has asked for the detail; follow finds that
     * intent, and the wait gives the detail time to show its lines.
     */
    private void assertDetailShows(IoManageActivity screen, String itemName) throws Exception {
        assertTrue(screen.isFinishing());
        OrderDetailActivity detail = screens.follow(OrderDetailActivity.class);
        assertTrue(AppHost.waitUntil(() -> AppHost.screenText(detail).contains(itemName), 10_000));
    }
}
