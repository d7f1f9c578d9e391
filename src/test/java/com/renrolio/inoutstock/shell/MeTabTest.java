/*
 * In a local session, switches the main screen to the me tab, checks the signed-in tip, then opens
 * each entry through assertOpens, which drains the started intents after each one. The hidden
 * entry is reached by a raw touch down on the about text and two 5-s advances of the main looper
 * clock. Logout is confirmed through the dialog, and the screen that follows is checked to be the
 * login screen.
 */
package com.renrolio.inoutstock.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.BluetoothScaleSettingsActivity;
import com.renrolio.inoutstock.ui.CustomFieldManagerActivity;
import com.renrolio.inoutstock.ui.LabelBatchPrintActivity;
import com.renrolio.inoutstock.ui.LoginActivity;
import com.renrolio.inoutstock.ui.MainActivity;
import com.renrolio.inoutstock.ui.ServerConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The me tab of the main screen in a local standalone session: its entries open the label print,
 * scale settings and custom field screens, holding the about text for 10 s opens the server settings,
 * and logout clears the session and returns to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    @Test
    public void meEntriesOpenTheirScreensAndLogoutReturnsToLogin() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
        MainActivity main = AppHost.start(MainActivity.class);
        main.findViewById(R.id.menu_me).performClick();
        AppHost.idle(50);
        // One queued start is discarded so each entry below reads only the intent its own click
        // starts.
        ShellHost.nextStarted();

        assertTrue(ShellHost.text(main.getWindow().getDecorView(), R.id.tv_login_tip).contains("admin"));
        // The login button stays hidden while a session is signed in.
        assertEquals(View.GONE, main.findViewById(R.id.btn_login).getVisibility());

        assertOpens(main, R.id.btn_test_print, LabelBatchPrintActivity.class);
        assertOpens(main, R.id.btn_bluetooth_manage, BluetoothScaleSettingsActivity.class);
        assertOpens(main, R.id.btn_custom_fields, CustomFieldManagerActivity.class);

        // Hidden entry: the about text held for 10 s.
        View about = main.findViewById(R.id.tv_about);
        // Down and up share this down time, so both events belong to one gesture.
        long down = SystemClock.uptimeMillis();
        about.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // After 5 s of a 10-s hold nothing may start yet; the second 5-s advance brings the total
        // to 10 and the config screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull("not before 10 s", ShellHost.nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent config = ShellHost.nextStarted();
        assertEquals(ServerConfigActivity.class.getName(), config.getComponent().getClassName());
        assertFalse(ShellHost.open(config).isFinishing());
        // Releasing the touch ends the gesture begun above.
        about.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));

        // Logout, confirmed in the dialog.
        main.findViewById(R.id.btn_logout).performClick();
        AppHost.idle(0);
        // Null answers the logout dialog without input, taking its confirm choice.
        ShellHost.answer(ShellHost.dialog(), null);
        assertFalse(SyncPrefs.isLoggedIn(main));
        assertTrue(main.isFinishing());
        // The screen that comes to the front is followed for up to 500 ms.
        Activity front = AppHost.follow(main, 500);
        assertEquals(LoginActivity.class, front.getClass());
        assertFalse(front.isFinishing());
    }

    /**
     * Clicks one entry, expects exactly the named screen, checks that it stays open, then closes
     * it and drains later starts so the next entry begins with an empty queue.
     */
    private static void assertOpens(MainActivity main, int entryId, Class<? extends Activity> screen) throws Exception {
        main.findViewById(entryId).performClick();
        AppHost.idle(0);
        Intent next = ShellHost.nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity opened = ShellHost.open(next);
        assertFalse(screen.getSimpleName() + " closed at once", opened.isFinishing());
        opened.finish();
        AppHost.idle(0);
        while (ShellHost.nextStarted() != null) {
            // What the opened screen asked for itself (e.g. the scale screen's permission request).
        }
    }
}
