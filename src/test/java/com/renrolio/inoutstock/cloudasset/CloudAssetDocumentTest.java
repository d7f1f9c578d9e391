package com.renrolio.inoutstock.cloudasset;

import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.await;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.field;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.root;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.str;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.tap;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.asset.AssetSelectActivity;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wmsstub.WmsStubServer;

/**
 * Online: a retire request for an asset scanned on the requests screen becomes a document, is submitted
 * (ready) and executed (posted), and the asset then shows as retired in the ledger.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAssetDocumentTest {

    private WmsStubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void requestDocumentIsSubmittedAndExecuted() throws Exception {
        server = CloudAssetScreens.onlineAssetSession();
        CloudAssetScreens.seed("ZC-0100", "旧服务器");

        CloudAssetActivity requests = AppHost.start(CloudAssetActivity.class);
        await(requests, "ZC-0100 · 旧服务器");
        // The scanned code puts its asset into the selection.
        field(root(requests), R.string.ac_scan).setText("IDASSET:ZC-0100");
        tap(requests, str(R.string.am_resolve));
        await(requests, "✓ ZC-0100 · 旧服务器");
        tap(requests, str(R.string.ac_continue));
        await(requests, str(R.string.ac_retire));
        tap(requests, str(R.string.ac_retire));
        CloudAssetScreens.requestSubmittedAndExecuted(requests);

        AssetSelectActivity ledger = AppHost.start(AssetSelectActivity.class);
        await(ledger, "旧服务器");
        await(ledger, str(R.string.ac_retired));
    }
}
