/*
 * Seeds 23 local in/out rows, then drives the list screen through paging, the type filter, the
 * keyword search and an export whose target is handed back as a create-document result. The
 * written workbook is read back with POI to count the exported rows. The screen is then closed and
 * the same screen is opened in an online session, where its rows come from the server.
 */
package com.renrolio.inoutstock.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.ui.HistoryQueryActivity;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import wmsstub.WmsStubServer;

/**
 * HistoryQueryActivity, started through its manifest entry in a local standalone session, lists the
 * local in/out rows a page at a time, narrows them by type and keyword, and exports every row the shown
 * filters match (all pages, not only the one on screen) into the document the user picks. Signed in online,
 * it lists the stock movements of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryQueryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WmsStubServer server;

    @After
    public void stopServer() {
        // The server starts only in the online part, so it may still be null here.
        if (server != null) server.stop();
    }

    @Test
    public void historyQueryListsFiltersAndExportsAllMatchingRows() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
        Item screw = ShellHost.item("螺丝M6", "SCR-6", 0);
        Item washer = ShellHost.item("垫片W8", "WSH-8", 0);
        // 21 screw rows plus two washer rows make 23, three more than the 20-row first page; the
        // later keyword match of 21 also exceeds a page.
        for (int i = 1; i <= 21; i++) {
            ShellHost.io(screw, i, 0, String.format("IN-%04d", i), "甲供应商");
        }
        // One washer row per direction lets the type filter and the keyword each pick a known
        // count.
        ShellHost.io(washer, 5, 0, "IN-0100", "乙供应商");
        ShellHost.io(washer, 0, 2, "OUT-0001", "丙客户");

        HistoryQueryActivity query = AppHost.start(HistoryQueryActivity.class);
        assertFalse(query.isFinishing());
        RecyclerView rv = query.findViewById(R.id.recycler);
        assertEquals("first page of 23 rows", 20, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, query.findViewById(R.id.empty_view).getVisibility());

        // Type: outbound only.
        Spinner type = query.findViewById(R.id.sp_type);
        type.setSelection(2);
        // Idling lets the reload started by the selection fill the list.
        AppHost.idle(50);
        List<String> rows = ShellHost.rows(rv);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("垫片W8") && rows.get(0).contains("OUT-0001"));

        // All types, keyword 垫片: both washer rows.
        type.setSelection(0);
        // Back to all types first; under the outbound filter the washer keyword would match only
        // one row, not two.
        AppHost.idle(50);
        ((EditText) query.findViewById(R.id.et_keyword)).setText("垫片");
        query.findViewById(R.id.btn_search).performClick();
        AppHost.idle(0);
        rows = ShellHost.rows(rv);
        assertEquals(rows.toString(), 2, rows.size());

        // Keyword 螺丝: 21 rows, 20 on the first page; the export writes all 21.
        ((EditText) query.findViewById(R.id.et_keyword)).setText("螺丝");
        query.findViewById(R.id.btn_search).performClick();
        AppHost.idle(0);
        // All 21 rows match, yet only 20 show, so an export limited to the shown page would write
        // 20.
        assertEquals(20, rv.getAdapter().getItemCount());

        ShadowActivity shadow = shadowOf(query);
        // The click must start a create-document request, which is read back next.
        assertTrue(shadow.clickMenuItem(9701));
        AppHost.idle(0);
        Intent create = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).startsWith("出入库记录_"));
        File target = tmp.newFile("history.xlsx");
        // Returning the file's Uri as the picked document makes the screen write its export into
        // that file.
        shadow.receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The export is polled until the file has content; the extra idle then gives it time on
        // the main looper before the file is read.
        assertTrue("export written", AppHost.waitUntil(() -> target.length() > 0, 15_000));
        AppHost.idle(300);

        int screwRows = 0;
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(target))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("物资名称", sheet.getRow(0).getCell(1).getStringCellValue());
            for (Row row : sheet) {
                // Row 0 is the header, and rows without a name cell are skipped.
                if (row.getRowNum() == 0 || row.getCell(1) == null) continue;
                String name = row.getCell(1).getStringCellValue();
                // No washer row may appear, so the export keeps the keyword filter.
                assertFalse(name, name.contains("垫片"));
                if (name.equals("螺丝M6")) screwRows++;
            }
        }
        // 21 screw rows means every page was written, not just the 20 shown.
        assertEquals(21, screwRows);
        // The local screen is closed before the session switches to online.
        query.finish();
        AppHost.idle(0);

        // Signed in online, the list comes from the stand-in server's stock movements.
        server = WmsStubServer.start(0);
        // Only the two view permissions are granted here.
        server.addUser("clerk", "pw123", "clerk", "inbound.view", "outbound.view");
        assertTrue(AppHost.loginOnline(server.baseUrl(), "clerk", "pw123"));
        ShellHost.serverOrders();
        HistoryQueryActivity online = AppHost.start(HistoryQueryActivity.class);
        RecyclerView onlineRv = online.findViewById(R.id.recycler);
        // The three rows come from the server, so the count is awaited for up to 10 s.
        assertTrue(AppHost.waitUntil(() -> onlineRv.getAdapter().getItemCount() == 3, 10_000));
        rows = ShellHost.rows(onlineRv);
        assertTrue(rows.toString(), rows.get(0).contains("电机") && rows.get(0).contains("OUT-S1"));
        // The warehouse field is hidden in the online list.
        assertEquals(View.GONE, online.findViewById(R.id.et_warehouse).getVisibility());
    }
}
