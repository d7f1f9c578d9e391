package com.renrolio.inoutstock.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.IORepo;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.ui.OrderDetailActivity;
import com.renrolio.inoutstock.ui.OrderQueryActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The order list (OrderQueryActivity, opened for inbound or outbound orders as HomeFragment opens it) filtered
 * by type and by a scanned keyword; a row opens OrderDetailActivity with the order's lines, and its print item sends
 * the receipt to the printer stand-in. Locally from the stored in/out records, and online from the WMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderQueryTest {

    /**
     * JUnit gives each test a new empty folder, so the single PNG counted after printing can only
     * come from that test's print.
     */
    @Rule
    public TemporaryFolder printerOut = new TemporaryFolder();

    private final IoScreens screens = new IoScreens();

    @Before
    public void setUp() {
        // Set before any screen starts, so the print path already sees the rule's folder when the
        // print item is used.
        System.setProperty("inoutstock.printer.out", printerOut.getRoot().getPath());
    }

    @After
    public void tearDown() {
        screens.close();
        System.clearProperty("inoutstock.printer.out");
    }

    @Test
    public void localListFiltersByTypeAndKeywordAndTheDetailPrintsItsReceipt() throws Exception {
        // Licence and local login come first, because the repo saves below go to the local store
        // that the list reads in this session.
        AppHost.grantLicence();
        AppHost.loginLocal();
        Item bolt = item("六角螺栓", "A100");
        Item nut = item("法兰螺母", "B200");
        // Three orders: two with an inbound quantity and one with an outbound quantity, matching
        // the 2 and 1 rows that filterAndOpen waits for.
        record(bolt, "IN-0001", 10, 0);
        record(nut, "IN-0002", 4, 0);
        record(bolt, "OUT-0001", 0, 3);

        // The arguments are the bolt's inbound order, the nut's inbound order and the bolt's
        // outbound order, in the order of filterAndOpen's parameters.
        OrderDetailActivity detail = filterAndOpen("IN-0001", "IN-0002", "OUT-0001");
        assertTrue(AppHost.screenText(detail).contains("六角螺栓"));

        // The assertion requires the print item's click to be reported as handled, not merely
        // dispatched.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_print));
        // Lets pending work run, so the toast and the output file exist before they are checked.
        AppHost.idle(0);
        assertEquals("已发送打印", IoScreens.lastToast());
        // Only PNG files are counted, and exactly one is expected for one print.
        File[] printed = printerOut.getRoot().listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, printed.length);
        Bitmap receipt = BitmapFactory.decodeFile(printed[0].getPath());
        // A receipt with at least one dark pixel shows something was drawn, not just a blank page.
        assertTrue(hasInk(receipt));
    }

    @Test
    public void onlineListFiltersByTypeAndKeywordAndTheDetailShowsTheServersLines() throws Exception {
        screens.startServerAndLogin();
        IoScreens.serverWarehouse("WH01", "成品仓");
        IoScreens.serverItem("A100", "六角螺栓");
        IoScreens.serverItem("B200", "法兰螺母");
        String in1 = serverOrder("IN", "A100", 10);
        String in2 = serverOrder("IN", "B200", 4);
        String out1 = serverOrder("OUT", "A100", 3);

        OrderDetailActivity detail = filterAndOpen(in1, in2, out1);
        RecyclerView lines = detail.findViewById(R.id.recycler);
        // The detail's lines can arrive after the screen starts, hence the wait; exactly one row
        // confirms the one-line order came back as booked.
        assertTrue(AppHost.waitUntil(() -> IoScreens.rowWithText(lines, "六角螺栓") != null, 10_000));
        assertEquals(1, IoScreens.rowCount(lines));
    }

    /**
     * The inbound list shows both inbound orders and a scanned keyword narrows it to the nut's; the outbound list
     * shows the outbound order alone, and its row opens the detail.
     */
    private OrderDetailActivity filterAndOpen(String boltIn, String nutIn, String boltOut) throws Exception {
        // The "in" argument selects inbound orders; the list can fill after start, so row counts
        // are polled rather than read once.
        OrderQueryActivity inOrders = screens.start(OrderQueryActivity.class,
                OrderQueryActivity.createIntent(AppHost.app(), "in"));
        RecyclerView list = inOrders.findViewById(R.id.recycler);
        // Exactly two rows, so the outbound order must not appear in the inbound list.
        assertTrue(AppHost.waitUntil(() -> IoScreens.rowCount(list) == 2, 10_000));
        assertNotNull(IoScreens.rowWithText(list, boltIn));
        assertNotNull(IoScreens.rowWithText(list, nutIn));

        // Posting on the default EventBus is how these tests feed a scan; the keyword is part of
        // the nut's name only, so the bolt's inbound order must drop out.
        EventBus.getDefault().post(new MessageEvent(17, "螺母"));
        assertTrue(AppHost.waitUntil(() -> IoScreens.rowCount(list) == 1, 10_000));
        assertNotNull(IoScreens.rowWithText(list, nutIn));
        assertNull(IoScreens.rowWithText(list, boltIn));

        // A second list screen for outbound orders; the first one stays open and is ended in
        // tearDown.
        OrderQueryActivity outOrders = screens.start(OrderQueryActivity.class,
                OrderQueryActivity.createIntent(AppHost.app(), "out"));
        RecyclerView outList = outOrders.findViewById(R.id.recycler);
        // Only one row, so the click below lands on the outbound order.
        assertTrue(AppHost.waitUntil(() -> IoScreens.rowCount(outList) == 1, 10_000));
        IoScreens.rowWithText(outList, boltOut).performClick();
        // The row's click asked for OrderDetailActivity with an intent; follow starts that screen
        // from it as Android would.
        OrderDetailActivity detail = screens.follow(OrderDetailActivity.class);
        assertTrue(AppHost.screenText(detail).contains(boltOut));
        return detail;
    }

    /**
     * Samples every second pixel in both directions and returns on the first whose red channel is
     * below 128; a 4x4 bitmap is read only at (0,0), (2,0), (0,2) and (2,2), and an all-white one
     * (red 255 everywhere) gives false.
     */
    private static boolean hasInk(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves an item locally with unit 个; record reads the id the save sets.
     */
    private static Item item(String name, String code) {
        Item item = new Item();
        item.setName(name);
        item.setItemCode(code);
        item.setUnit("个");
        assertTrue(ItemRepo.save(item));
        return item;
    }

    /**
     * Stores one in/out row carrying the item's id, code, name and unit and a fixed warehouse
     * name; each call in these tests sets one quantity and leaves the other at 0.
     */
    private static void record(Item item, String orderNo, double in, double out) {
        InventoryIO io = new InventoryIO();
        io.setItemId(item.getId());
        io.setQrCode(item.getItemCode());
        io.setItemName(item.getName());
        io.setWarehouse("成品仓");
        io.setUnit(item.getUnit());
        io.setOrderNo(orderNo);
        io.setInQty(in);
        io.setOutQty(out);
        assertTrue(IORepo.save(io));
    }

    /** An order of one line booked on the stand-in; returns its order number. */
    private static String serverOrder(String type, String itemCode, double qty) throws Exception {
        // Body holds the type, warehouse WH01 and a lines array of one element; the order number
        // is read from the data object of the reply, which post has already required to have code
        // 0.
        JsonObject line = new JsonObject();
        line.addProperty("itemCode", itemCode);
        line.addProperty("qty", qty);
        JsonArray lines = new JsonArray();
        lines.add(line);
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("warehouseCode", "WH01");
        body.add("lines", lines);
        return IoScreens.post("/pda/wms/inout", body.toString()).getAsJsonObject().get("orderNo").getAsString();
    }
}
