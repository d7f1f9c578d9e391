package com.renrolio.inoutstock.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.PendingOp;
import com.renrolio.inoutstock.data.repo.IORepo;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.SyncSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import wmsstub.WmsStubServer;

/**
 * With a remote session whose token has lapsed, an inbound is saved offline and queued; SyncWorker, run by
 * WorkManager through SyncScheduler, sends it to the WMS stand-in (after one token refresh) and marks it done. An
 * inbound the server refuses stays queued as failed, with its retry counted and the run retried; the sync settings
 * screen (started as Android would: nothing in the app opens it) shows what is still pending.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private final SyncScreens screens = new SyncScreens();
    private WmsStubServer server;

    @After
    public void tearDown() {
        screens.close();
        if (server != null) server.stop();
    }

    @Test
    public void offlineInboundIsSentByTheWorkerAndARefusedOneStaysQueued() throws Exception {
        server = WmsStubServer.start(0);
        server.addUser("keeper", "keeper123", "admin");
        AppHost.grantLicence();
        WorkManager work = SyncScreens.freshWorkManager();
        assertTrue("online login failed", AppHost.loginOnline(server.baseUrl(), "keeper", "keeper123"));
        awaitSyncRun(work);
        SyncScreens.post("/pda/basic/warehouses/save", "{\"code\":\"WH01\",\"name\":\"成品仓\"}");
        SyncScreens.post("/pda/basic/items/save", "{\"itemCode\":\"A100\",\"name\":\"六角螺栓\",\"unit\":\"个\"}");
        long washerId = SyncScreens.post("/pda/basic/items/save",
                "{\"itemCode\":\"B200\",\"name\":\"平垫圈\",\"unit\":\"个\"}").getAsJsonObject().get("id").getAsLong();

        // The sync screen's "sync now" runs the worker, which also refreshes the local caches.
        SyncSettingsActivity settings = screens.start(SyncSettingsActivity.class);
        TextView info = settings.findViewById(R.id.tv_info);
        TextView pending = settings.findViewById(R.id.tv_pending);
        assertEquals("在线\n" + server.baseUrl(), info.getText().toString());
        assertEquals("待同步：0 条", pending.getText().toString());
        settings.findViewById(R.id.btn_sync_now).performClick();
        assertEquals("已开始同步", ShadowToast.getTextOfLatestToast());
        awaitSyncRun(work);
        assertEquals("平垫圈", ItemRepo.findByCode("B200").getName());

        saveOfflineInbound("A100", 5);
        assertTrue("not sent", AppHost.waitUntil(() -> LitePal.where("status = ?", "1").count(PendingOp.class) == 1, 10_000));
        assertTrue("token not refreshed", WmsOnlineService.isOnlineMode(AppHost.app()));
        assertEquals(5d, SyncScreens.serverStock("A100", "WH01"), 0.0001);
        awaitSyncRun(work);
        assertEquals(WorkInfo.State.SUCCEEDED, nowRun(work).getState());

        // The item is deleted on the server while the device is offline again.
        SyncScreens.post("/pda/basic/items/delete", "{\"ids\":[" + washerId + "]}");
        saveOfflineInbound("B200", 2);
        assertTrue("not tried", AppHost.waitUntil(() -> LitePal.where("status = ?", "2").count(PendingOp.class) == 1, 10_000));
        PendingOp refused = LitePal.where("status = ?", "2").find(PendingOp.class).get(0);
        assertEquals(1, refused.getRetryCount());
        assertEquals("物料不存在：B200（HTTP 400）", refused.getLastError());
        JsonObject payload = JsonParser.parseString(refused.getPayloadJson()).getAsJsonObject();
        assertEquals("IN", payload.get("type").getAsString());
        // The run ends asking WorkManager to retry later.
        assertTrue("no retry", AppHost.waitUntil(() -> {
            WorkInfo retry = nowRun(work);
            return retry.getState() == WorkInfo.State.ENQUEUED && retry.getRunAttemptCount() == 1;
        }, 10_000));
        assertEquals(1, PendingOpRepo.countPending());

        // The screen reads the count again half a second after "sync now".
        settings.findViewById(R.id.btn_sync_now).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("待同步：1 条", pending.getText().toString());
    }

    /**
     * An inbound saved offline as the single in/out screen's offline branch saves it (IORepo.save, which queues it
     * and asks for a sync), once the access token's lifetime has passed. The screen itself no longer saves then: its
     * role check (RolePermissions over SyncPrefs.hasAllPermissions) needs a valid session.
     */
    private static void saveOfflineInbound(String code, double qty) {
        SyncScreens.lapseAccessToken();
        assertTrue(SyncPrefs.hasRemoteSession(AppHost.app()));
        assertFalse(WmsOnlineService.isOnlineMode(AppHost.app()));
        Item item = ItemRepo.findByCode(code);
        InventoryIO record = new InventoryIO();
        record.setItemId(item.getId());
        record.setQrCode(code);
        record.setItemName(item.getName());
        record.setWarehouse("成品仓");
        record.setShelf("");
        record.setUnit(item.getUnit());
        record.setOperator(SyncPrefs.getOperator(AppHost.app()));
        record.setInQty(qty);
        record.setOutQty(0d);
        record.setExtJson("");
        record.setCreatedAt(System.currentTimeMillis());
        assertTrue(IORepo.save(record));
    }

    /** Waits until the latest "sync now" run has ended (a later request is dropped while one is queued or running). */
    private static void awaitSyncRun(WorkManager work) throws Exception {
        assertTrue("sync run did not end", AppHost.waitUntil(() -> nowRun(work).getState().isFinished(), 10_000));
    }

    private static WorkInfo nowRun(WorkManager work) {
        try {
            List<WorkInfo> runs = work.getWorkInfosForUniqueWork(SyncWorker.UNIQUE_NAME + "_now").get();
            return runs.get(runs.size() - 1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
