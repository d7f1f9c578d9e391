package com.renrolio.inoutstock.print;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
 * A press of the scan key on the asset register form reads a tag through the UHF reader (its stand-in) and the
 * tag's TID becomes the asset number.
 */
@RunWith(RobolectricTestRunner.class)
public class UhfTidScanTest {

    @After
    public void tearDown() {
        UHFReader.setTagsInField();
    }

    @Test
    public void scanKeyPutsTheTagTidIntoTheAssetNumber() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
        assertTrue(LocalUsageMode.confirm(AppHost.app(), LocalUsageMode.ASSET));
        ActivityController<AssetRegisterActivity> controller =
                Robolectric.buildActivity(AssetRegisterActivity.class).setup();
        // Android gives the shown window focus; the scanner and the form only act for a focused window.
        controller.windowFocusChanged(true);
        AssetRegisterActivity form = controller.get();
        // The register form reads at low power, set once App's scanner has connected the reader for the form.
        assertTrue(AppHost.waitUntil(() -> numberField(form) != null && Integer.valueOf(UhfTidScanner.power(true))
                .equals(UHFReader.getInstance().getPower().getData()), 10_000));
        EditText number = numberField(form);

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
