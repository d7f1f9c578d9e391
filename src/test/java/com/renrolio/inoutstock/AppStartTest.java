/*
 * Drives a cold start of the app under Robolectric. The launcher intent is resolved to its
 * activity the way the system would, and that activity is started. The licence check is awaited
 * and the chain of screens it opens is followed to the one in front. The front screen's text is
 * printed and a screenshot is tried. The test then asserts it is the device licence screen, with
 * access refused and the faked serial shown.
 */
package com.renrolio.inoutstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.renrolio.inoutstock.auth.LicenseManager;
import com.renrolio.inoutstock.ui.DeviceAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

/**
 * The README's start command: starts the app from its launcher entry as Android would, follows the screens
 * it opens and prints the one in front. The licence stays refused, so the start ends on the device licence screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startEndsOnTheDeviceLicenceScreen() throws Exception {
        // The serial is faked before anything starts, so the licence screen's serial field has a
        // known value to compare at the end.
        ShadowBuild.setSerial("SN20261217A");
        // Setting the package limits the query to this app's launcher entries; the same intent
        // object is reused below as the start intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppHost.app().getPackageName());
        // Takes the first match; get(0) throws if the manifest declares no launcher activity for
        // the package.
        ResolveInfo entry = AppHost.app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // The resolved entry only carries a class name, so the class is loaded reflectively and
        // the cast cannot be checked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
        // setClassName makes the launcher intent explicit for the resolved activity.
        Activity front = AppHost.start(cls, launcher.setClassName(AppHost.app(), entry.activityInfo.name));
        // Waited for before follow, so the screens followed are the ones started after the check
        // has run.
        AppHost.awaitLicenceCheck();
        front = AppHost.follow(front, 1500);

        String screen = AppHost.screenText(front);
        System.out.println("==== screen in front ====\n" + screen);
        // A null result means the host could not draw, which the next line reports instead of
        // failing.
        File png = AppHost.screenshot(front, new File("target/start-screen.png"));
        System.out.println(png == null ? "(no screenshot: the host can't draw)" : "screenshot: " + png.getAbsolutePath());

        assertEquals(DeviceAuthActivity.class, front.getClass());
        assertFalse(LicenseManager.get(front).isBusinessAccessGranted());
        // The serial field must show exactly the faked serial set at the start.
        TextView tvSn = front.findViewById(R.id.tv_sn);
        assertEquals("SN20261217A", tvSn.getText().toString());
    }
}
