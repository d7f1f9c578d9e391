package com.renrolio.inoutstock.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.LabelBatchPrintActivity;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wmsstub.WmsStubServer;

/**
 * Two serial numbers booked in on the server are printed as labels from LabelBatchPrintActivity (serial mode,
 * opened as the "print labels" prompt after a save opens it): the printer stand-in gets two labels carrying those
 * serials and the item's name, and the server's print log records both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelBatchPrintTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WmsStubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("inoutstock.printer.out");
    }

    @Test
    public void twoSerialLabelsReachThePrinterAndThePrintLog() throws Exception {
        server = WmsStubServer.start(0);
        server.addUser("admin", "123456", "admin");
        AppHost.grantLicence();
        assertTrue(AppHost.loginOnline(server.baseUrl(), "admin", "123456"));
        PrintTestSupport.post("/pda/basic/warehouses/save", "{\"code\":\"WH01\",\"name\":\"Main store\"}");
        PrintTestSupport.post("/pda/basic/items/save",
                "{\"itemCode\":\"MTR-220\",\"name\":\"Motor 220V\",\"spec\":\"1.5kW\",\"unit\":\"pc\"}");
        PrintTestSupport.post("/pda/wms/inout", "{\"type\":\"IN\",\"warehouseCode\":\"WH01\",\"lines\":[{\"itemCode\":"
                + "\"MTR-220\",\"qty\":2,\"serialNumbers\":[\"SN-MTR-0001\",\"SN-MTR-0002\"]}]}");
        long[] ids = serialIds(labelRows());
        assertEquals(2, ids.length);

        File out = PrintTestSupport.printerOut(folder.newFolder("printer"));
        PrintTestSupport.freshPrinterChoice();
        PrintManager.get().init();

        Intent intent = new Intent(AppHost.app(), LabelBatchPrintActivity.class)
                .putExtra(LabelBatchPrintActivity.EXTRA_SERIAL_LABEL_MODE, true)
                .putExtra(LabelBatchPrintActivity.EXTRA_SERIAL_RECORD_IDS, ids);
        LabelBatchPrintActivity screen = AppHost.start(LabelBatchPrintActivity.class, intent);
        RecyclerView list = screen.findViewById(R.id.recycler);
        TextView selected = screen.findViewById(R.id.tv_selected_count);
        assertTrue(AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 2, 10_000));
        assertEquals("已选 2 项", selected.getText().toString());

        screen.findViewById(R.id.btn_print).performClick();
        assertTrue(AppHost.waitUntil(() -> "已发送打印 2 张标签".equals(ShadowToast.getTextOfLatestToast()), 20_000));

        List<File> labels = PrintTestSupport.printedImages(out, "lc_print_sdk");
        assertEquals(2, labels.size());
        Set<String> codes = new HashSet<>();
        for (File label : labels) {
            codes.add(PrintTestSupport.qrText(label));
            assertTrue(label.getName(), PrintTestSupport.showsText(label, "Motor 220V", 27f, true));
        }
        assertEquals(new HashSet<>(Arrays.asList("SN-MTR-0001", "SN-MTR-0002")), codes);

        for (JsonElement row : labelRows()) {
            assertEquals(1, row.getAsJsonObject().get("printCount").getAsInt());
            assertEquals("submitted", row.getAsJsonObject().get("lastPrintStatus").getAsString());
        }
    }

    private static JsonArray labelRows() throws Exception {
        JsonObject page = PrintTestSupport.post("/pda/serial-number/label-list", "{\"keyword\":\"MTR-220\"}");
        return page.getAsJsonArray("items");
    }

    private static long[] serialIds(JsonArray rows) {
        long[] ids = new long[rows.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = rows.get(i).getAsJsonObject().get("serialRecordId").getAsLong();
        return ids;
    }
}
