/*
 * Checks the settings screen with a local session and one saved item whose code the later scans
 * carry. Home is opened and then paused and stopped, so the settings screen is the one in front,
 * and it is restarted and resumed after saving so it can receive scans again. Saving with only the
 * action filled must keep the screen open and store nothing. Adding the data key saves both
 * settings, finishes the screen and broadcasts the settings to the scanner service. After that,
 * the built-in action opens nothing, while the saved action with the saved key opens the item.
 */
package com.renrolio.inoutstock.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.sync.ScannerPrefs;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.MainActivity;
import com.renrolio.inoutstock.ui.ServerConfigActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/**
 * The server and scanner settings screen saves the WMS address and the manual scanner broadcast (a half-filled
 * action/key pair is refused), and App.applyScannerConfig applies them: the scanner service is told the action and
 * key, the receiver then listens to that action only, and such a broadcast reaches the screen in front.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
    }

    @After
    public void tearDown() {
        StartScreens.close(main);
    }

    @Test
    public void savedSettingsAreKeptAndAppliedToTheScanner() throws Exception {
        Item item = StartScreens.saveItem("A100", "六角螺栓");
        main = StartScreens.openMain();
        // Sent to the background so that it does not receive events while the settings screen is
        // open, as when settings is opened over home.
        main.pause().stop();
        ServerConfigActivity config = AppHost.start(ServerConfigActivity.class);

        type(config, R.id.et_base_url, "http://127.0.0.1:8090");
        type(config, R.id.et_scan_action, "com.example.SCAN");
        config.findViewById(R.id.btn_save).performClick();
        AppHost.idle(0);
        assertFalse(config.isFinishing());
        // The half-filled action/key pair is refused before anything is stored.
        assertEquals(config.getString(R.string.scanner_config_required), ShadowToast.getTextOfLatestToast());
        assertFalse(ScannerPrefs.hasManualConfig(config));

        type(config, R.id.et_scan_data_key, "code");
        config.findViewById(R.id.btn_save).performClick();
        AppHost.idle(0);
        assertTrue(config.isFinishing());
        assertEquals("http://127.0.0.1:8090", SyncPrefs.getBaseUrl(config));
        assertEquals("com.example.SCAN", ScannerPrefs.getBroadcastAction(config));
        assertEquals("code", ScannerPrefs.getDataKey(config));
        // Only the newest service-settings broadcast is checked, so it must carry the values just
        // saved.
        Intent settings = lastScannerServiceSettings();
        assertNotNull(settings);
        assertEquals("com.example.SCAN", settings.getStringExtra("action_barcode_broadcast"));
        assertEquals("code", settings.getStringExtra("key_barcode_broadcast"));

        main.restart().resume();
        AppHost.idle(0);
        StartScreens.scan("com.scanner.broadcast", "data", "A100");
        AppHost.idle(0);
        // The built-in action is no longer listened to, so this scan opens no detail screen.
        assertEquals(Collections.emptyList(), StartScreens.itemDetailsOpened());
        StartScreens.scan("com.example.SCAN", "code", "A100");
        AppHost.idle(0);
        // The saved action, with the code under the saved key, opens the saved item's detail
        // screen exactly once.
        assertEquals(Collections.singletonList(item.getId()), StartScreens.itemDetailsOpened());
    }

    private static void type(ServerConfigActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static Intent lastScannerServiceSettings() {
        List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
        // Walks the sent broadcasts from newest to oldest, so the most recent matching one wins;
        // returns null if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.android.scanner.service_settings".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
