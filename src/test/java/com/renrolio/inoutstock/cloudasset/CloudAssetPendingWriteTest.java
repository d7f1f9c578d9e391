/*
 * Checks that a registration whose send fails while the stub server is offline is offered again
 * after the app restarts, and that retrying it stores the asset only once. The first test drives
 * the register screen through an activity controller, ends its lifecycle by hand and clears a
 * static field to stand in for the lost process, then starts the screen again and checks the
 * ledger. The second test talks to the cloud API directly through a one-off local HTTP server that
 * plays two canned answers in order.
 */
package com.renrolio.inoutstock.cloudasset;

import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.await;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.dialog;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.field;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.press;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.root;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.str;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;
import com.renrolio.inoutstock.ui.asset.AssetRegisterActivity;
import com.renrolio.inoutstock.ui.asset.AssetSelectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import wmsstub.WmsStubServer;

/**
 * Online, unconfirmed write: a registration sent while the network is lost stays in the account's journal; after
 * the app restarts, the register screen offers it again instead of a new form, and the retry stores the asset once.
 * A refusal without a text is still a refusal (which ends a journal entry); a null code is an invalid answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAssetPendingWriteTest {

    /**
     * Set by each test and stopped in stop() so a failing test does not leave the stub server
     * running.
     */
    private WmsStubServer server;

    @After
    public void stop() {
        // Guards the case where a test fails before the server was assigned.
        if (server != null) server.stop();
    }

    @Test
    public void pendingRegistrationSurvivesRestartAndIsRetried() throws Exception {
        // Starts the stub, grants the licence, logs the admin in online and fetches the device
        // profile, so the screens run in an online asset session.
        server = CloudAssetScreens.onlineAssetSession();

        // Built through a Robolectric controller rather than AppHost.start so the test can end
        // this screen's lifecycle itself later.
        ActivityController<AssetRegisterActivity> first = Robolectric.buildActivity(AssetRegisterActivity.class,
                new Intent(AppHost.app(), AssetRegisterActivity.class).putExtra("receipt", true)).setup();
        AssetRegisterActivity register = first.get();
        await(register, str(R.string.asset_identity_section));
        field(root(register), R.string.asset_number).setText("ZC-0500");
        field(root(register), R.string.asset_name).setText("UPS电源");
        // Taken offline only after the form is filled, so loading the screen still works and only
        // the save request fails.
        server.setOffline(true);
        tap(register, str(R.string.asset_save));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The send fails: the write may have reached the server, so the screen turns to recovery.
        AlertDialog recovery = dialog();
        // Waits up to 8000 ms until the latest dialog's positive button reads the retry text,
        // which marks the screen as having switched to recovery.
        assertTrue(AppHost.waitUntil(() -> recovery.getButton(AlertDialog.BUTTON_POSITIVE) != null
                && str(R.string.ac_retry).contentEquals(recovery.getButton(AlertDialog.BUTTON_POSITIVE).getText()), 8000));

        // The app's process ends (the screen goes, the in-memory asset data with it) and starts again.
        recovery.dismiss();
        // Pause, stop, destroy follow the order Android uses to tear an activity down.
        first.pause().stop().destroy();
        // The static field is cleared by reflection (null as the target for a static field), so
        // anything the next screen offers cannot come from this in-memory copy.
        Field remote = Class.forName("com.renrolio.inoutstock.ui.asset.AssetData").getDeclaredField("remote");
        remote.setAccessible(true);
        remote.set(null, null);
        // Back online before the restart so the offered retry can reach the server.
        server.setOffline(false);

        AssetRegisterActivity again = AppHost.start(AssetRegisterActivity.class,
                new Intent(AppHost.app(), AssetRegisterActivity.class).putExtra("receipt", true));
        AlertDialog offered = dialog();
        // The identity check rules out the dismissed recovery dialog, which could still be the
        // latest one recorded.
        assertTrue(AppHost.waitUntil(() -> offered != recovery && offered.isShowing(), 8000));
        // The blank form's identity section must not show while the pending write is offered.
        assertFalse(CloudAssetScreens.shows(again, str(R.string.asset_identity_section)));
        press(offered, DialogInterface.BUTTON_POSITIVE);
        // The screen finishing is the sign that the retry succeeded; on timeout the message
        // carries the screen text.
        assertTrue("not retried\n" + AppHost.screenText(again), AppHost.waitUntil(again::isFinishing, 8000));

        AssetSelectActivity ledger = AppHost.start(AssetSelectActivity.class);
        await(ledger, "UPS电源");
        // Counts occurrences by splitting with limit -1, which keeps trailing empty pieces, so
        // pieces minus one is the count; "A ZC-0500 B" gives 2 pieces, so 1, while a duplicate row
        // would give 2.
        assertEquals(1, AppHost.screenText(ledger).split("ZC-0500", -1).length - 1);
    }

    @Test
    public void aRefusalWithNullTextsIsRejectedAndANullCodeIsInvalid() throws Exception {
        server = CloudAssetScreens.onlineAssetSession();
        // Served in order, one per request: the first call gets the refusal and the second gets
        // the null code.
        Deque<String> answers = new ArrayDeque<>(Arrays.asList(
                "{\"code\":500,\"message\":null,\"msg\":null}", "{\"code\":null,\"data\":{}}"));
        // Port 0 lets the system choose a free port on the loopback address, and a backlog of 0
        // uses the system default.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] body = answers.poll().getBytes(StandardCharsets.UTF_8);
            // Always status 200, so each failure asserted below comes from the body and not from
            // the HTTP status.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        try {
            // Points the app's base URL at this local server instead of the stub, so the API
            // instance made next sends its requests here.
            SyncPrefs.setBaseUrl(AppHost.app(), "http://127.0.0.1:" + other.getAddress().getPort());
            AssetCloudApi api = new AssetCloudApi(AppHost.app());
            // Code 500 with a null message and msg still counts as a refusal, and the thrown
            // Rejected falls back to the generic failure text.
            assertEquals(str(R.string.ac_failed), assertThrows(AssetCloudApi.Rejected.class, () -> api.get("list")).getMessage());
            // A null code yields an IOException carrying the invalid-response text.
            assertEquals(str(R.string.ac_invalid_response), assertThrows(IOException.class, () -> api.get("list")).getMessage());
        } finally {
            // Stopped with no delay in finally, so the port is released even when an assertion
            // fails.
            other.stop(0);
        }
    }
}
