package com.renrolio.inoutstock;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of App (its Test&lt;Name&gt; rule). It does a part of the host's work that Robolectric
 * skips: a device has an external storage volume, and Android creates the manifest's content providers before
 * Application.onCreate. And as each test stands for a new process, it drops the singletons of the previous test (they
 * hold its Application), which Robolectric keeps across the tests of a run.
 */
public class TestApp extends App {
    private static final String[][] SINGLETONS = {
            {"com.renrolio.inoutstock.auth.LicenseManager", "instance"},
            {"com.renrolio.inoutstock.sync.net.WmsApi", "inst"},
            {"com.renrolio.library.util.SoundPoolUtil", "instance"},
            {"com.renrolio.inoutstock.ui.asset.AssetData", "remote"},
            {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
    };

    @Override
    public void onCreate() {
        for (String[] singleton : SINGLETONS) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowEnvironment.addExternalDir(new File(getFilesDir().getParentFile(), "sdcard").getPath());
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
