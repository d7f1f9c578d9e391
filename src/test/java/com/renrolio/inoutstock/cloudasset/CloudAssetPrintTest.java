package com.renrolio.inoutstock.cloudasset;

import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.await;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.dialog;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.press;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.str;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.asset.AssetDetailActivity;
import com.renrolio.inoutstock.ui.asset.AssetSelectActivity;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetPrintActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import wmsstub.WmsStubServer;

/**
 * Online: a cloud print job for one asset is prepared by the server, its label rendered and previewed, sent once
 * to the printer stand-in, and its (unconfirmed) outcome acknowledged to the server, which then lists it so.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAssetPrintTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WmsStubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        System.clearProperty("inoutstock.printer.out");
    }

    @Test
    public void printJobIsPreparedSentAndAcknowledged() throws Exception {
        File out = folder.newFolder("printer");
        System.setProperty("inoutstock.printer.out", out.getAbsolutePath());
        server = CloudAssetScreens.onlineAssetSession();
        CloudAssetScreens.seed("ZC-0400", "条码打印机");

        // The asset's id as the ledger hands it on when its row is tapped.
        AssetSelectActivity ledger = AppHost.start(AssetSelectActivity.class);
        await(ledger, "条码打印机");
        shadowOf(AppHost.app()).clearNextStartedActivities();
        tap(ledger, "条码打印机");
        Intent detail = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(AssetDetailActivity.class.getName(), detail.getComponent().getClassName());
        long assetId = detail.getLongExtra("id", 0);

        CloudAssetPrintActivity print = AppHost.start(CloudAssetPrintActivity.class,
                new Intent(AppHost.app(), CloudAssetPrintActivity.class)
                        .putExtra(CloudAssetPrintActivity.EXTRA_IDS, new long[]{assetId}));
        await(print, str(R.string.ac_selected_count, 1));
        tap(print, str(R.string.ac_prepare_preview));
        await(print, str(R.string.ac_confirm_print));
        tap(print, str(R.string.ac_confirm_print));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The outcome is recorded as unknown (the printer gives no receipt) and acknowledged at once; the print
        // history then lists the job with the status the server stored.
        await(print, "#1 · " + str(R.string.ac_print_unknown));
        File[] printed = out.listFiles((dir, name) -> name.endsWith(".png"));
        assertNotNull(printed);
        assertEquals(1, printed.length);
        assertTrue(AppHost.screenText(print).contains("(returned_without_transport_receipt)"));
    }
}
