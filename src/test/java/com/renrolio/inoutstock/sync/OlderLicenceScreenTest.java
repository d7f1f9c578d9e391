package com.renrolio.inoutstock.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.renrolio.auth.AuthActivity;
import com.renrolio.auth.LicenseOfflineUtils;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/**
 * The older licence screen (com.renrolio.auth.AuthActivity; nothing in the app opens it, so it is started as
 * Android would, behind the current licence gate) shows the device serial; an activation code scanned in its
 * "serial|licence" form is refused, and so is the saved code when the screen comes back to the front. (The screen is
 * never destroyed here: without a licence its onDestroy ends the process.)
 */
@RunWith(RobolectricTestRunner.class)
public class OlderLicenceScreenTest {

    @Test
    public void aScannedActivationIsRefused() throws Exception {
        ShadowBuild.setSerial("SN20261217C");
        AppHost.grantLicence();
        AppHost.loginLocal();
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        AppHost.idle(0);
        AuthActivity screen = controller.get();
        TextView status = screen.findViewById(com.renrolio.idiytlibrary.R.id.textView);
        assertEquals("SN20261217C", status.getText().toString());

        EventBus.getDefault().post(new MessageEvent(17, "SN20261217C|A1B2C3D4E5"));
        AppHost.idle(0);
        assertEquals("SN20261217C", status.getText().toString());
        assertFalse(screen.isFinishing());
        assertFalse(LicenseOfflineUtils.get().isLicenseOK());

        controller.pause().resume();
        AppHost.idle(0);
        assertFalse(screen.isFinishing());
        assertFalse(LicenseOfflineUtils.get().verifyLicense());
    }
}
