/*
 * Drives the licence screen along its real start-up path: a fixed device serial is set, App's
 * start-up check is awaited, and the resulting request for DeviceAuthActivity is taken from
 * Robolectric's started-activity queue and launched. The status text is polled until it leaves the
 * "checking" string. The test then presses the re-check button and expects the same refused text,
 * no business access from LicenseManager, and a Back press that neither finishes the screen nor
 * asks for the splash screen.
 */
package com.renrolio.inoutstock.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.auth.LicenseManager;
import com.renrolio.inoutstock.ui.DeviceAuthActivity;
import com.renrolio.inoutstock.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The device licence screen opened by App's refused start-up check. Its re-check button runs the check again,
 * the licence stays refused, and Back does not leave the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthTest {

    @Test
    public void recheckRunsTheCheckAgainAndTheLicenceStaysRefused() throws Exception {
        // Set before the check is awaited, so this is the serial the check reads; tv_sn must show
        // the same value.
        ShadowBuild.setSerial("SN20261217B");
        AppHost.awaitLicenceCheck();
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda hand out the intent it found; the wait keeps
        // polling until the licence screen's intent appears or 5 s pass.
        AppHost.waitUntil(() -> (opened[0] = nextStarted(DeviceAuthActivity.class.getName())) != null, 5_000L);
        assertNotNull("App's refused check opens the licence screen", opened[0]);
        DeviceAuthActivity screen = AppHost.start(DeviceAuthActivity.class, opened[0]);
        TextView status = screen.findViewById(R.id.tv_status);
        String checking = screen.getString(R.string.auth_status_checking);
        assertTrue(AppHost.waitUntil(() -> !checking.contentEquals(status.getText()), 20_000L));
        // Kept so the re-check can be compared with it: either refused message is accepted, but
        // both checks must give the same one.
        String refused = status.getText().toString();
        assertEquals("SN20261217B", ((TextView) screen.findViewById(R.id.tv_sn)).getText().toString());

        screen.findViewById(R.id.btn_refresh).performClick();
        // Checked straight after the click, with no idling, so the reset to "checking" happens
        // inside the click itself.
        assertEquals(checking, status.getText().toString());
        assertTrue(AppHost.waitUntil(() -> !checking.contentEquals(status.getText()), 20_000L));
        assertEquals(refused, status.getText().toString());
        assertTrue(refused.equals(screen.getString(R.string.auth_status_not_authorized))
                || refused.equals(screen.getString(R.string.auth_status_need_network)));
        assertFalse(LicenseManager.get(screen).isBusinessAccessGranted());

        screen.getOnBackPressedDispatcher().onBackPressed();
        // Lets any work posted by Back run before checking that the screen stays open.
        AppHost.idle(0);
        assertFalse(screen.isFinishing());
        assertEquals(null, nextStarted(SplashActivity.class.getName()));
    }

    /** The next screen the app asked for with the given class, skipping others (e.g. the settings page); or null. */
    private static Intent nextStarted(String className) {
        // Drains the queue up to the first match, so intents for other classes queued before it
        // are gone for any later call.
        Intent next;
        while ((next = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && className.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }
}
