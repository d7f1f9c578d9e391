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

import android.content.DialogInterface;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.asset.AssetMaintenanceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wmsstub.WmsStubServer;

/**
 * J46 online: a maintenance plan is created for a picked asset (due now), shows as due, is completed with notes, and
 * then shows the completion in its history and is no longer due.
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
        tap(screen, str(R.string.am_pick_asset));
        tapInDialog("ZC-0200 · 中央空调");
        await(screen, "ZC-0200 · 中央空调");
        field(root(screen), R.string.am_plan_title).setText("季度保养");
        field(root(screen), R.string.am_instructions).setText("清洗滤网");
        tap(screen, str(R.string.asset_save));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        await(screen, "季度保养");
        await(screen, str(R.string.am_due_status));
        tap(screen, "季度保养");
        await(screen, str(R.string.am_complete));
        tap(screen, str(R.string.am_complete));
        field(root(screen), R.string.am_notes).setText("滤网已清洗");
        tap(screen, str(R.string.am_complete));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        await(screen, "季度保养");
        await(screen, str(R.string.am_active));
        assertFalse(shows(screen, str(R.string.am_due_status)));
        tap(screen, "季度保养");
        await(screen, "滤网已清洗");
    }
}
