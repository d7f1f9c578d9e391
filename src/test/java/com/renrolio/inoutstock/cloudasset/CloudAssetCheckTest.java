/*
 * Runs two cloud check scenarios against a stub server started in each test and stopped after it.
 * The first drives the check screen with window focus: a check is created in a dialog, codes come
 * as MessageEvents posted on the default EventBus, and each step is confirmed by the counts line
 * and the latest toast. The second creates a check and records a code through the text fields and
 * buttons of the cloud check screen, with no bus.
 */
package com.renrolio.inoutstock.cloudasset;

import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.await;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.dialog;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.field;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.press;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.root;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.str;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.asset.AssetCheckActivity;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetCheckActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import wmsstub.WmsStubServer;

/**
 * Online: a cloud check is created over the stored assets; a scanned label records its asset as found, a second
 * scan of it is reported as a duplicate, and an unknown code is recorded as a finding outside the snapshot once the
 * user confirms. The check screen opens a check created without an assignee and records a scan in it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAssetCheckTest {

    /**
     * Held in a field so stop() can shut the server down even when an assertion fails partway; it
     * stays null if the session setup threw first.
     */
    private WmsStubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void cloudCheckRecordsScans() throws Exception {
        server = CloudAssetScreens.onlineAssetSession();
        CloudAssetScreens.seed("ZC-0301", "显示器");
        CloudAssetScreens.seed("ZC-0302", "键盘");

        // The screen in front has the window focus; the scanner's codes reach it only then.
        AssetCheckActivity check = Robolectric.buildActivity(AssetCheckActivity.class,
                new Intent(AppHost.app(), AssetCheckActivity.class)).setup().windowFocusChanged(true).get();
        // Drains the main looper once by hand, as built this way the screen did not go through
        // AppHost.start.
        shadowOf(Looper.getMainLooper()).idle();
        await(check, str(R.string.ac_create_check));
        tap(check, str(R.string.ac_create_check));
        AlertDialog create = dialog();
        field(create.getWindow().getDecorView(), R.string.ac_check_name).setText("年末盘点");
        // The positive button is clicked with no idle; the await below waits for the counts line
        // instead.
        assertTrue(create.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // Two seeded assets give 2, 0, 0 once the check exists; the first scan raises the middle
        // count and the unknown code the last.
        await(check, str(R.string.ac_check_counts, 2L, 0L, 0L));

        scan("IDASSET:ZC-0301");
        await(check, str(R.string.ac_check_counts, 2L, 1L, 0L));
        await(check, str(R.string.ac_found));
        assertTrue(str(R.string.ac_check_saved).equals(ShadowToast.getTextOfLatestToast()));

        // A second scan of the same code leaves the counts as they were. The duplicate toast is
        // polled for up to eight seconds, since until the screen answers the latest toast is still
        // the saved one.
        scan("IDASSET:ZC-0301");
        assertTrue(AppHost.waitUntil(() -> str(R.string.ac_duplicate_check).equals(ShadowToast.getTextOfLatestToast()), 8000));
        await(check, str(R.string.ac_check_counts, 2L, 1L, 0L));

        // The unknown code opens a confirmation dialog, and the finding is stored only once its
        // positive button is pressed, taking the counts to 2, 1, 1.
        scan("IDASSET:UNKNOWN-9");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(check, str(R.string.ac_check_counts, 2L, 1L, 1L));
        await(check, str(R.string.ac_outside_snapshot));
        assertTrue(str(R.string.ac_finding_saved).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cloudCheckWithoutAssigneeOpensAndRecords() throws Exception {
        server = CloudAssetScreens.onlineAssetSession();
        CloudAssetScreens.seed("ZC-0303", "鼠标");

        CloudAssetCheckActivity checks = AppHost.start(CloudAssetCheckActivity.class);
        await(checks, str(R.string.ac_create_check));
        // The create button is tapped before the name is filled and again after it; the second tap
        // leads to a dialog that is confirmed.
        tap(checks, str(R.string.ac_create_check));
        field(root(checks), R.string.ac_check_name).setText("季度盘点");
        tap(checks, str(R.string.ac_create_check));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(checks, str(R.string.ac_check_counts, 1L, 0L, 0L));

        // The code is typed into the scan field and recorded with a button, moving the counts from
        // 1, 0, 0 to 1, 1, 0.
        field(root(checks), R.string.ac_scan).setText("IDASSET:ZC-0303");
        tap(checks, str(R.string.ac_record_check));
        await(checks, str(R.string.ac_check_counts, 1L, 1L, 0L));
    }

    private static void scan(String code) throws InterruptedException {
        // Posts the code as a MessageEvent with 17 on the default EventBus, then idles so the
        // screen handles it before the next check.
        EventBus.getDefault().post(new MessageEvent(17, code));
        AppHost.idle(0);
    }
}
