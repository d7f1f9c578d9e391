/*
 * Tests two flows against a stub server: a maintenance plan's life on the maintenance screen, and
 * a repair requested on the requests screen and then seen on the maintenance tabs. Steps tap text,
 * wait for the text that follows, and confirm saves and completion with the front dialog's
 * positive button. The tab helper waits for loading to finish, then selects a tab by index on the
 * first TabLayout, so indexes 1 and 2 rely on tab order.
 */
package com.renrolio.inoutstock.cloudasset;

import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.await;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.dialog;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.field;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.press;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.root;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.shows;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.str;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.tap;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.tapInDialog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.google.android.material.tabs.TabLayout;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.asset.AssetMaintenanceActivity;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wmsstub.WmsStubServer;

/**
 * Online: a maintenance plan is created for a picked asset (due now), shows as due, is completed with notes, and
 * then shows the completion in its history and is no longer due. A repair requested and posted on the requests screen
 * shows on the repairs tab with its open time, and its document on the documents tab.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAssetMaintenanceTest {

    private WmsStubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void planIsCreatedAndCompleted() throws Exception {
        server = CloudAssetScreens.onlineAssetSession();
        CloudAssetScreens.seed("ZC-0200", "中央空调");

        AssetMaintenanceActivity screen = AppHost.start(AssetMaintenanceActivity.class);
        await(screen, str(R.string.am_new));
        tap(screen, str(R.string.am_new));
        // Picking an asset shows a list in a dialog, and tapInDialog taps the seeded card's row
        // there; the chosen card then shows on the form.
        tap(screen, str(R.string.am_pick_asset));
        tapInDialog("ZC-0200 · 中央空调");
        await(screen, "ZC-0200 · 中央空调");
        field(root(screen), R.string.am_plan_title).setText("季度保养");
        field(root(screen), R.string.am_instructions).setText("清洗滤网");
        tap(screen, str(R.string.asset_save));
        // Saving asks for confirmation, and the plan is stored only after the positive button.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        await(screen, "季度保养");
        // The new plan is due at once, so it shows the due status.
        await(screen, str(R.string.am_due_status));
        tap(screen, "季度保养");
        await(screen, str(R.string.am_complete));
        // Complete is tapped once before the notes are filled and once after, and the dialog that
        // follows is confirmed.
        tap(screen, str(R.string.am_complete));
        field(root(screen), R.string.am_notes).setText("滤网已清洗");
        tap(screen, str(R.string.am_complete));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        await(screen, "季度保养");
        await(screen, str(R.string.am_active));
        // After completion the plan reads active and no due status remains on the screen.
        assertFalse(shows(screen, str(R.string.am_due_status)));
        tap(screen, "季度保养");
        // Tapping the plan again shows its history, where the completion notes appear.
        await(screen, "滤网已清洗");
    }

    @Test
    public void postedRepairShowsOnTheRepairsAndDocumentsTabs() throws Exception {
        server = CloudAssetScreens.onlineAssetSession();
        CloudAssetScreens.seed("ZC-0210", "打印机");

        // The repair is requested for a card tapped in the list; the next step is offered at once.
        CloudAssetActivity requests = AppHost.start(CloudAssetActivity.class);
        tap(requests, "ZC-0210 · 打印机");
        // Tapping the card selects it, which the count of 1 confirms before continuing.
        await(requests, str(R.string.ac_selected_count, 1));
        tap(requests, str(R.string.ac_continue));
        tap(requests, str(R.string.ac_repair_open));
        field(root(requests), R.string.am_fault).setText("卡纸");
        // The fault text is filled before the request is submitted and executed.
        CloudAssetScreens.requestSubmittedAndExecuted(requests);

        AssetMaintenanceActivity screen = AppHost.start(AssetMaintenanceActivity.class);
        await(screen, str(R.string.am_new));
        tab(screen, 1);
        await(screen, "ZC-0210 · 打印机");
        String opened = await(screen, "卡纸").getText().toString();
        // The whole text must be the fault, a newline, then the open time as four-digit year,
        // month, day, hours and minutes.
        assertTrue(opened, opened.matches("卡纸\\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        await(screen, str(R.string.am_open));
        tab(screen, 2);
        // The posted repair's document shows on the third tab, by its number and its type.
        await(screen, "AD000001");
        await(screen, str(R.string.ac_repair_open));
    }

    private static void tab(AssetMaintenanceActivity screen, int index) throws InterruptedException {
        // Waits up to eight seconds for the loading text to go, then selects the tab and idles so
        // its content is built.
        AppHost.waitUntil(() -> !shows(screen, str(R.string.ac_loading)), 8000);
        CloudAssetScreens.views(root(screen), TabLayout.class).get(0).getTabAt(index).select();
        AppHost.idle(0);
    }
}
