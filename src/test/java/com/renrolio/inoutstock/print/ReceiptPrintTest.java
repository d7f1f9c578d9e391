/*
 * Signs in online against a fresh WmsStubServer, creates a warehouse, an item and an inbound order
 * through PrintTestSupport.post, then opens the order's detail screen with the ids the save
 * returned. The printer output folder, the printer choice and PrintManager are set up before the
 * screen opens, and the print runs only after the screen shows the line and the template title has
 * reached ReceiptTemplatePrefs. The single image written to the output folder is then checked for
 * each expected text.
 */
package com.renrolio.inoutstock.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.print.ReceiptTemplatePrefs;
import com.renrolio.inoutstock.ui.OrderDetailActivity;
import com.renrolio.printerlibrary.print.PrintManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import wmsstub.WmsStubServer;

/**
 * Receipts: after an order is saved online, its detail screen (opened as the save opens it) fetches the
 * enterprise's receipt template from the server; "print" sends one receipt through PrintManager.printImage to the
 * printer stand-in, headed by that template and carrying the order's number and line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptPrintTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WmsStubServer server;

    /**
     * System properties live for the whole JVM, so clearing the printer output property keeps it
     * from reaching later tests.
     */
    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("inoutstock.printer.out");
    }

    @Test
    public void savedOrderPrintsAReceiptWithTheServerTemplate() throws Exception {
        // Port 0 leaves the port choice to start; the address is read back through baseUrl().
        server = WmsStubServer.start(0);
        server.addUser("admin", "123456", "admin");
        // A long footer runs past the height estimated for one line and must still print whole.
        server.setReceiptTemplate("ACME TRADING", "Tel 0571-8888",
                "Goods received" + new String(new char[30]).replace("\0", "\n-") + "\nKeep this copy");
        AppHost.grantLicence();
        assertTrue(AppHost.loginOnline(server.baseUrl(), "admin", "123456"));
        // The warehouse and the item come first because the inout order names them by code.
        PrintTestSupport.post("/pda/basic/warehouses/save", "{\"code\":\"WH01\",\"name\":\"Main store\"}");
        PrintTestSupport.post("/pda/basic/items/save",
                "{\"itemCode\":\"BLT-M8\",\"name\":\"Bolt M8\",\"spec\":\"\",\"unit\":\"pc\"}");
        JsonObject saved = PrintTestSupport.post("/pda/wms/inout",
                "{\"type\":\"IN\",\"warehouseCode\":\"WH01\",\"lines\":[{\"itemCode\":\"BLT-M8\",\"qty\":40}]}");
        String orderNo = saved.get("orderNo").getAsString();

        File out = PrintTestSupport.printerOut(folder.newFolder("printer"));
        // Printer choice and PrintManager are reset before the detail screen exists, so its print
        // goes through this setup.
        PrintTestSupport.freshPrinterChoice();
        PrintManager.get().init();

        Intent intent = new Intent(AppHost.app(), OrderDetailActivity.class)
                .putExtra(OrderDetailActivity.EXTRA_SERVER_ORDER_ID, saved.get("orderId").getAsLong())
                .putExtra(OrderDetailActivity.EXTRA_ORDER_NO, orderNo)
                .putExtra(OrderDetailActivity.EXTRA_FALLBACK_IO_ID, -1L)
                .putExtra(OrderDetailActivity.EXTRA_DISPLAY_ORDER_NO, orderNo)
                .putExtra(OrderDetailActivity.EXTRA_ORDER_TYPE_LABEL, AppHost.app().getString(R.string.order_type_in));
        OrderDetailActivity detail = AppHost.start(OrderDetailActivity.class, intent);
        // Printing before the template is stored would put the wrong header on the receipt, so
        // both conditions are awaited, for up to 10 s.
        assertTrue(AppHost.waitUntil(() -> AppHost.screenText(detail).contains("Bolt M8")
                && "ACME TRADING".equals(ReceiptTemplatePrefs.load(AppHost.app()).title), 10_000));

        shadowOf(detail).clickMenuItem(R.id.action_print);
        // Idling runs the work the menu click posted before the toast is read.
        AppHost.idle(0);
        assertEquals(AppHost.app().getString(R.string.order_detail_print_sent), ShadowToast.getTextOfLatestToast());
        List<File> receipts = PrintTestSupport.printedImages(out, "lc_print_sdk");
        assertEquals(1, receipts.size());
        File receipt = receipts.get(0);
        // Each text is checked with the size and flag it should print with: 30 for the title, 24
        // for the item name, 23 for the rest.
        assertTrue(PrintTestSupport.showsText(receipt, "ACME TRADING", 30f, true));
        assertTrue(PrintTestSupport.showsText(receipt, "Tel 0571-8888", 23f, false));
        assertTrue(PrintTestSupport.showsText(receipt, orderNo, 23f, false));
        assertTrue(PrintTestSupport.showsText(receipt, "Bolt M8", 24f, true));
        assertTrue(PrintTestSupport.showsText(receipt, "Goods received", 23f, false));
        // The footer is 32 lines: the 30 NUL chars each become "\n-", giving 30 dash lines between
        // "Goods received" and "Keep this copy", so finding the last line shows the footer was not
        // cut.
        assertTrue(PrintTestSupport.showsText(receipt, "Keep this copy", 23f, false));
    }
}
