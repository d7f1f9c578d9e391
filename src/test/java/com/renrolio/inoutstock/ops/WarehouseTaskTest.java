package com.renrolio.inoutstock.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.WarehouseOperationsActivity;
import com.renrolio.inoutstock.ui.WarehouseTaskActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The warehouse task hub (WarehouseOperationsActivity, as HomeFragment opens it) lists the inbound tasks the
 * stand-in made from a stored order of a warehouse with workflow steps; a task opens WarehouseTaskActivity, whose
 * scans check the order lines and whose completion moves the order to its next step on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WarehouseTaskTest {

    private OpsServer ops;

    @Before
    public void setUp() throws Exception {
        ops = OpsServer.startAndLogin();
    }

    @After
    public void tearDown() {
        // Destroys every screen started through ops, so none is left on the process-wide EventBus
        // for the next test.
        ops.stop();
    }

    @Test
    public void completingInboundTasksMovesTheOrderThroughItsSteps() throws Exception {
        OpsServer.warehouse("WH01", "原料仓");
        OpsServer.item("A100", "六角螺栓");
        // With the flag true, the complete button starts disabled until scans arrive. The second
        // test passes false and finds it enabled with no scan.
        ops.server.setWorkflow("WH01", true, "RECEIVE", "QC", "PUTAWAY");
        JsonObject order = OpsServer.order("IN", "WH01", "A100", 2);
        assertEquals("draft", order.get("status").getAsString());
        long orderId = order.get("orderId").getAsLong();
        String orderNo = order.get("orderNo").getAsString();
        // Started before the hub opens, so the task list the hub loads already holds the order's
        // first step.
        OpsServer.post("/pda/inbound-workflow/start", "{\"id\":" + orderId + "}");

        WarehouseOperationsActivity hub = ops.start(WarehouseOperationsActivity.class,
                new Intent(AppHost.app(), WarehouseOperationsActivity.class));
        RecyclerView tasks = hub.findViewById(R.id.recycler);
        // The list fills after the screen starts, so this polls (up to 5 s) until a row shows the
        // order number.
        assertTrue(AppHost.waitUntil(() -> OpsServer.rowWithText(tasks, orderNo) != null, 5000));
        View row = OpsServer.rowWithText(tasks, orderNo);
        assertTrue(OpsServer.textsOf(row).contains("收货"));
        assertTrue(OpsServer.textsOf(row).contains("原料仓"));
        // The click only records the intent in the shadow application; ops.start launches it, so
        // teardown ends it too.
        row.performClick();
        Intent open = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(WarehouseTaskActivity.class.getName(), open.getComponent().getClassName());
        WarehouseTaskActivity task = ops.start(WarehouseTaskActivity.class, open);
        assertTrue(AppHost.waitUntil(() -> loaded(task, "收货作业"), 5000));

        // RECEIVE: both units scanned before the step may end; plain confirmation.
        Button complete = task.findViewById(R.id.btn_complete_task);
        assertFalse(complete.isEnabled());
        // The order line has qty 2, so one event is not enough; the button turns enabled only
        // after both.
        scanTwice("A100");
        assertTrue(complete.isEnabled());
        complete.performClick();
        // Plain steps ask for a yes/no confirmation; the positive button sends the completion.
        confirm();
        assertTrue(AppHost.waitUntil(() -> loaded(task, "质检作业"), 5000));
        assertEquals("QC", currentStep(orderId));
        assertEquals("completed", step(orderId, 0).get("status").getAsString());

        // QC: the quality result picked in the dialog goes with the completion.
        scanTwice("A100");
        complete.performClick();
        AlertDialog quality = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks position 1 of the dialog's list; the server then stores that choice as
        // qualityResult "frozen" on step 1, as checked below.
        quality.getListView().performItemClick(null, 1, 1);
        quality.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitUntil(() -> loaded(task, "上架作业"), 5000));
        assertEquals("PUTAWAY", currentStep(orderId));
        assertEquals("frozen", step(orderId, 1).get("qualityResult").getAsString());

        // PUTAWAY, the last step: the screen closes and the server lists no inbound task any more.
        scanTwice("A100");
        complete.performClick();
        confirm();
        assertTrue(AppHost.waitUntil(task::isFinishing, 5000));
        // Once the last step is done, the order detail reports an empty currentStep instead of a
        // step name.
        assertEquals("", currentStep(orderId));
        assertEquals("completed", step(orderId, 2).get("status").getAsString());
        JsonArray left = OpsServer.get("/pda/inbound-workflow/tasks").getAsJsonArray();
        assertEquals(0, left.size());
    }

    @Test
    public void aStepWithoutScanningCanBeCompletedOnceItsLinesHaveLoaded() throws Exception {
        OpsServer.warehouse("WH01", "原料仓");
        OpsServer.item("A100", "六角螺栓");
        OpsServer.order("IN", "WH01", "A100", 2);
        // A single-step outbound workflow with the flag false, so completing needs no scan events.
        ops.server.setWorkflow("WH01", false, "SHIP");
        JsonObject order = OpsServer.order("OUT", "WH01", "A100", 1);
        long orderId = order.get("orderId").getAsLong();
        OpsServer.post("/pda/outbound-workflow/start", "{\"id\":" + orderId + "}");

        WarehouseOperationsActivity hub = ops.start(WarehouseOperationsActivity.class,
                new Intent(AppHost.app(), WarehouseOperationsActivity.class));
        // Outbound tasks sit on their own tab; without this tap the row would never appear in the
        // list.
        hub.findViewById(R.id.tab_outbound).performClick();
        RecyclerView tasks = hub.findViewById(R.id.recycler);
        String orderNo = order.get("orderNo").getAsString();
        assertTrue(AppHost.waitUntil(() -> OpsServer.rowWithText(tasks, orderNo) != null, 5000));
        OpsServer.rowWithText(tasks, orderNo).performClick();
        // Takes the next started intent directly, since the row click is assumed to have opened
        // the task screen.
        WarehouseTaskActivity task = ops.start(WarehouseTaskActivity.class,
                shadowOf(AppHost.app()).getNextStartedActivity());
        SwipeRefreshLayout refresh = task.findViewById(R.id.swipe_refresh);
        // Loading must end and the line must show before the button state means anything; the
        // check then expects it enabled with zero scans.
        assertTrue(AppHost.waitUntil(() -> !refresh.isRefreshing()
                && OpsServer.rowWithText(task.findViewById(R.id.recycler), "六角螺栓") != null, 5000));
        assertTrue(task.findViewById(R.id.btn_complete_task).isEnabled());
    }

    /** The task screen shows the step and has finished loading its order lines. */
    private static boolean loaded(WarehouseTaskActivity task, String title) {
        SwipeRefreshLayout refresh = task.findViewById(R.id.swipe_refresh);
        RecyclerView lines = task.findViewById(R.id.recycler);
        // True only when all three hold: the title matches the step, the refresh spinner has
        // stopped and a line row is laid out. The title alone would change before the lines
        // reload.
        return title.contentEquals(task.getSupportActionBar().getTitle()) && !refresh.isRefreshing()
                && OpsServer.rowWithText(lines, "六角螺栓") != null;
    }

    private static void scanTwice(String code) throws InterruptedException {
        EventBus.getDefault().post(new MessageEvent(17, code));
        EventBus.getDefault().post(new MessageEvent(17, code));
        AppHost.idle(0);
    }

    private static void confirm() throws InterruptedException {
        // Reads the latest dialog Robolectric recorded; calling this before complete is tapped
        // would hit an older dialog or null.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
    }

    private static String currentStep(long orderId) throws Exception {
        // The order's step name as the server holds it, for example "QC" after RECEIVE completes,
        // or "" after the last step.
        return OpsServer.get("/pda/io-order/detail?id=" + orderId).getAsJsonObject().get("currentStep").getAsString();
    }

    private static JsonObject step(long orderId, int index) throws Exception {
        JsonObject status = OpsServer.get("/pda/inbound-workflow/status?id=" + orderId).getAsJsonObject();
        // Tasks are indexed in workflow order: 0 RECEIVE, 1 QC, 2 PUTAWAY for the first test.
        return status.getAsJsonArray("tasks").get(index).getAsJsonObject();
    }
}
