/*
 * Registers an asset on the register screen against the stub server and then checks that a second
 * registration under the same number in another case is refused without spoiling the form. After
 * the refusal, the same form is given a new number and saved. The ledger is then checked for both
 * assets. Each step waits on screen state (finishing, a toast, an enabled button) rather than on
 * fixed delays.
 */
package com.renrolio.inoutstock.cloudasset;

import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.await;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.dialog;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.field;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.press;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.root;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.str;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.tap;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.text;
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
import org.robolectric.shadows.ShadowToast;

import wmsstub.WmsStubServer;

/**
 * Online: an asset received into stock on the register screen is stored by the server and listed in the
 * ledger; a refused number leaves the form usable.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAssetRegisterTest {

    /**
     * Assigned by the test and stopped in stop() after it.
     */
    private WmsStubServer server;

    @After
    public void stop() {
        // Null when the test failed before the session was opened.
        if (server != null) server.stop();
    }

    @Test
    public void registeredAssetIsListedInTheLedger() throws Exception {
        server = CloudAssetScreens.onlineAssetSession();

        // Opens the register screen with the "receipt" extra set to true, the same intent that
        // seed() uses.
        AssetRegisterActivity register = AppHost.start(AssetRegisterActivity.class,
                new Intent(AppHost.app(), AssetRegisterActivity.class).putExtra("receipt", true));
        // The identity section heading showing means the form has been built and its fields can be
        // found by hint.
        await(register, str(R.string.asset_identity_section));
        field(root(register), R.string.asset_number).setText("ZC-0001");
        field(root(register), R.string.asset_name).setText("投影仪");
        // The serial number is filled only for the first asset, showing that the second save works
        // without it.
        field(root(register), R.string.asset_serial_number).setText("SN-778");
        tap(register, str(R.string.asset_save));
        // Confirms the save dialog; the request is sent only after this.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Finishing within 8000 ms is the only success signal the test uses; on failure the
        // message includes the screen text.
        assertTrue("not saved\n" + AppHost.screenText(register), AppHost.waitUntil(register::isFinishing, 8000));

        // The same number again (in any case) is refused by the server: the refusal is shown, no write is left
        // pending, and the same form then saves the asset under another number.
        AssetRegisterActivity again = AppHost.start(AssetRegisterActivity.class,
                new Intent(AppHost.app(), AssetRegisterActivity.class).putExtra("receipt", true));
        await(again, str(R.string.asset_identity_section));
        // Lower case on purpose: the server must treat "zc-0001" as the number already taken by
        // "ZC-0001".
        field(root(again), R.string.asset_number).setText("zc-0001");
        field(root(again), R.string.asset_name).setText("幕布");
        tap(again, str(R.string.asset_save));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The toast text carries the number exactly as typed, in lower case.
        assertTrue(AppHost.waitUntil(() -> "资产编号已存在：zc-0001".equals(ShadowToast.getTextOfLatestToast()), 8000));
        // The save button becoming enabled again shows the form stays usable after the refusal.
        assertTrue("save not offered again\n" + AppHost.screenText(again),
                AppHost.waitUntil(() -> text(root(again), str(R.string.asset_save)).isEnabled(), 8000));
        // Only the number changes; the name typed before the refusal is kept and saved with the
        // new number.
        field(root(again), R.string.asset_number).setText("ZC-0002");
        tap(again, str(R.string.asset_save));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue("not saved\n" + AppHost.screenText(again), AppHost.waitUntil(again::isFinishing, 8000));

        // The first asset's name, number and stocked status, and then the second asset's name,
        // must all appear in the ledger.
        AssetSelectActivity ledger = AppHost.start(AssetSelectActivity.class);
        await(ledger, "投影仪");
        await(ledger, "ZC-0001");
        await(ledger, str(R.string.asset_stocked));
        await(ledger, "幕布");
    }
}
