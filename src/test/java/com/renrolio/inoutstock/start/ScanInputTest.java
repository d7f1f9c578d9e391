package com.renrolio.inoutstock.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

/**
 * A scanner broadcast with one of the built-in actions reaches the screen in front (home) as MessageEvent 17,
 * which opens the scanned item; the same code again inside 120 ms is dropped, after that it counts again.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanInputTest {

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
    public void scanBroadcastReachesTheFrontScreenOnceAndARepeatWithin120msIsDropped() throws Exception {
        Item item = StartScreens.saveItem("A100", "六角螺栓");
        main = StartScreens.openMain();

        StartScreens.scan("com.scanner.broadcast", "data", " A100 ");
        StartScreens.scan("com.scanner.broadcast", "data", "A100");
        AppHost.idle(0);
        assertEquals(Collections.singletonList(item.getId()), StartScreens.itemDetailsOpened());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        StartScreens.scan("scan.rcv.message", "barcodeData", "A100");
        AppHost.idle(0);
        assertEquals(Collections.singletonList(item.getId()), StartScreens.itemDetailsOpened());
    }
}
