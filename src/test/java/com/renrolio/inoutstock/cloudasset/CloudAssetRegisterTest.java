package com.renrolio.inoutstock.cloudasset;

import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.await;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.dialog;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.field;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.press;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.root;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.str;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.tap;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.asset.AssetRegisterActivity;
import com.renrolio.inoutstock.ui.asset.AssetSelectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wmsstub.WmsStubServer;

/** J36/J37 online: an asset received into stock on the register screen is stored by the server and listed in the ledger. */
@RunWith(RobolectricTestRunner.class)
public class CloudAssetRegisterTest {

    private WmsStubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void registeredAssetIsListedInTheLedger() throws Exception {
        server = CloudAssetScreens.onlineAssetSession();

        AssetRegisterActivity register = AppHost.start(AssetRegisterActivity.class,
                new Intent(AppHost.app(), AssetRegisterActivity.class).putExtra("receipt", true));
        await(register, str(R.string.asset_identity_section));
        field(root(register), R.string.asset_number).setText("ZC-0001");
        field(root(register), R.string.asset_name).setText("投影仪");
        field(root(register), R.string.asset_serial_number).setText("SN-778");
        tap(register, str(R.string.asset_save));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue("not saved\n" + AppHost.screenText(register), AppHost.waitUntil(register::isFinishing, 8000));

        AssetSelectActivity ledger = AppHost.start(AssetSelectActivity.class);
        await(ledger, "投影仪");
        await(ledger, "ZC-0001");
        await(ledger, str(R.string.asset_stocked));
    }
}
