package com.renrolio.inoutstock.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.entity.UHFTagEntity;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.core.scan.UhfTidScanner;
import com.renrolio.inoutstock.sync.LocalUsageMode;
import com.renrolio.inoutstock.ui.asset.AssetRegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J29: a press of the scan key on the asset register form reads a tag through the UHF reader (its stand-in) and the
 * tag's TID becomes the asset number.
 * <p>
 * Nothing in the app creates UhfTidScanner: its resume/pause(Activity) (own screen filter, 1 s disconnect delay that
 * survives moving between screens) are written for every screen's resume and pause, so the test joins it there,
 * the way an ActivityLifecycleCallbacks in App would.
 */
@RunWith(RobolectricTestRunner.class)
public class UhfTidScanTest {

    private Application.ActivityLifecycleCallbacks hook;

    @After
    public void tearDown() {
        if (hook != null) AppHost.app().unregisterActivityLifecycleCallbacks(hook);
        UHFReader.setTagsInField();
    }

    @Test
    public void scanKeyPutsTheTagTidIntoTheAssetNumber() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
        assertTrue(LocalUsageMode.confirm(AppHost.app(), LocalUsageMode.ASSET));
        UhfTidScanner scanner = new UhfTidScanner();
        hook = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { scanner.resume(a); }
            @Override public void onActivityPaused(Activity a) { scanner.pause(a); }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        };
        AppHost.app().registerActivityLifecycleCallbacks(hook);

        ActivityController<AssetRegisterActivity> controller =
                Robolectric.buildActivity(AssetRegisterActivity.class).setup();
        // Android gives the shown window focus; the scanner and the form only act for a focused window.
        controller.windowFocusChanged(true);
        AssetRegisterActivity form = controller.get();
        assertTrue(AppHost.waitUntil(() -> numberField(form) != null && scanner.ownsHardwareScan(), 10_000));
        EditText number = numberField(form);
        // The register form reads at low power.
        assertEquals(Integer.valueOf(UhfTidScanner.power(true)), UHFReader.getInstance().getPower().getData());

        UHFReader.setTagsInField(new UHFTagEntity("e280 6894 2000 5017 8a3c 11f4"));
        View decor = form.getWindow().getDecorView();
        assertTrue(decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 293)));
        assertTrue(decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 293)));

        assertTrue(number.getText().toString(), AppHost.waitUntil(
                () -> "E2806894200050178A3C11F4".equals(number.getText().toString()), 10_000));
        controller.pause().stop().destroy();
    }

    /** The asset number field: the form fills it with a new "ZC…" number. */
    private static EditText numberField(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static EditText find(View view) {
        if (view instanceof EditText && ((EditText) view).getText().toString().startsWith("ZC")) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
