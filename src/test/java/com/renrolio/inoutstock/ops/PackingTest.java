package com.renrolio.inoutstock.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.PackingActivity;
import com.renrolio.inoutstock.ui.PackingCaseListActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Packing against an outbound order (PackingActivity opened with the order, as WarehouseTaskActivity and
 * OrderDetailActivity open it): scanned items fill a case up to what the order still has to pack, the save stores
 * the case on the stand-in, and the packing menu's case list (PackingCaseListActivity) shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PackingTest {

    /**
     * Created afresh for each test; stop in tearDown destroys the screens it started, so none
     * keeps receiving events.
     */
    private OpsServer ops;

    @Before
    public void setUp() throws Exception {
        ops = OpsServer.startAndLogin();
    }

    @After
    public void tearDown() {
        ops.stop();
    }

    @Test
    public void scannedItemsPackedAgainstAnOutboundOrderAreSavedAndListed() throws Exception {
        OpsServer.warehouse("WH02", "成品仓");
        OpsServer.item("B200", "法兰螺母");
        // Stock goes in first so that the outbound order of 3 has something to draw from.
        OpsServer.order("IN", "WH02", "B200", 10);
        JsonObject out = OpsServer.order("OUT", "WH02", "B200", 3);
        long orderId = out.get("orderId").getAsLong();
        String orderNo = out.get("orderNo").getAsString();

        PackingActivity packing = openPacking(orderId, orderNo);
        TextView summary = packing.findViewById(R.id.tv_packing_summary);
        assertEquals("成品仓", ((EditText) packing.findViewById(R.id.et_packing_warehouse)).getText().toString());
        assertEquals("出货装箱（待核对，已装 0/3）", summary.getText().toString());
        // Each scan adds one unit, and the summary counts packed units over the order's quantity:
        // 1/3, then 2/3.
        scan("B200", summary, "已装 1/3");
        scan("B200", summary, "已装 2/3");
        String caseNo = ((EditText) packing.findViewById(R.id.et_packing_case_no)).getText().toString();
        packing.findViewById(R.id.btn_packing_save).performClick();
        // Saving finishes the screen once the case is stored; the screen is then ended so it stops
        // handling events before the second packing screen starts.
        assertTrue(AppHost.waitUntil(packing::isFinishing, 5000));
        assertEquals("出货装箱核对完成", ShadowToast.getTextOfLatestToast());
        ops.end(packing);

        JsonArray cases = OpsServer.post("/pda/packing/list", "{\"orderId\":" + orderId + "}")
                .getAsJsonObject().getAsJsonArray("items");
        assertEquals(1, cases.size());
        JsonObject saved = cases.get(0).getAsJsonObject();
        assertEquals(caseNo, saved.get("caseNo").getAsString());
        assertEquals("closed", saved.get("status").getAsString());
        assertEquals(2.0, saved.get("totalQty").getAsDouble(), 1e-9);

        // The order now has 1 left to pack: a second case takes one unit and refuses the next scan.
        PackingActivity again = openPacking(orderId, orderNo);
        TextView againSummary = again.findViewById(R.id.tv_packing_summary);
        // With 2 of 3 already packed, the new screen counts against the remaining 1 and lists the
        // earlier case.
        assertEquals("出货装箱（待核对，已装 0/1）", againSummary.getText().toString());
        assertTrue(((TextView) again.findViewById(R.id.tv_packing_existing)).getText().toString().contains(caseNo));
        scan("B200", againSummary, "已装 1/1");
        // A second scan would go past the order's quantity, so it is refused by toast and the
        // summary switches to the matched state at 1/1.
        EventBus.getDefault().post(new MessageEvent(17, "B200"));
        assertTrue(AppHost.waitUntil(() -> "该物料装箱数量不能超过出库单数量".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("出货装箱（已核对一致，已装 1/1）", againSummary.getText().toString());

        // The case list from the packing menu shows the saved case.
        Toolbar toolbar = again.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_packing_cases).isVisible());
        // The menu entry starts the case list; its intent is read back and started through ops so
        // the case list is ended along with the others.
        assertTrue(shadowOf(again).clickMenuItem(R.id.action_packing_cases));
        Intent list = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(PackingCaseListActivity.class.getName(), list.getComponent().getClassName());
        PackingCaseListActivity caseList = ops.start(PackingCaseListActivity.class, list);
        RecyclerView rows = caseList.findViewById(R.id.recycler);
        assertTrue(AppHost.waitUntil(() -> OpsServer.rowWithText(rows, caseNo) != null, 5000));
        String row = OpsServer.textsOf(OpsServer.rowWithText(rows, caseNo));
        assertTrue(row, row.contains("已关闭"));
        assertTrue(row, row.contains("出库单：" + orderNo));
        assertTrue(row, row.contains("成品仓"));
        // "1 种，2 件" counts one kind of item and 2 pieces in the case.
        assertTrue(row, row.contains("1 种，2 件"));
    }

    /** Opens packing for the outbound order and waits until the order is loaded. */
    private PackingActivity openPacking(long orderId, String orderNo) throws InterruptedException {
        Intent intent = new Intent(AppHost.app(), PackingActivity.class);
        intent.putExtra(PackingActivity.EXTRA_OUTBOUND_ORDER_ID, orderId);
        intent.putExtra(PackingActivity.EXTRA_OUTBOUND_ORDER_NO, orderNo);
        PackingActivity packing = ops.start(PackingActivity.class, intent);
        EditText order = packing.findViewById(R.id.et_packing_order);
        // The order field filling with the number shows that the order has loaded, so scans run
        // only after that.
        assertTrue(AppHost.waitUntil(() -> orderNo.contentEquals(order.getText()), 5000));
        return packing;
    }

    private static void scan(String code, TextView summary, String expected) throws InterruptedException {
        // Posting delivers the code to the open screen, which handles it asynchronously; the wait
        // fails with the summary text as its message.
        EventBus.getDefault().post(new MessageEvent(17, code));
        assertTrue(summary.getText().toString(),
                AppHost.waitUntil(() -> summary.getText().toString().contains(expected), 5000));
    }
}
