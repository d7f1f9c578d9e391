package com.renrolio.inoutstock;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Robolectric uses this in place of App (its Test&lt;Name&gt; rule). It does a part of the host's work that Robolectric
 * skips: a device has an external storage volume, and Android creates the manifest's content providers before
 * Application.onCreate.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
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
