package com.renrolio.inoutstock.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.ui.MainActivity;
import com.renrolio.inoutstock.update.AppUpdateConfig;
import com.renrolio.inoutstock.update.AppUpdateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import wmsstub.WmsStubServer;

/**
 * AppUpdateManager's check against the WMS stand-in's /api/app/check-update (the server named through
 * AppUpdateConfig's builder; nothing in the app starts the check, so the test starts it from the home screen) finds
 * the newer version; a download whose SHA-256 differs from the one the check reported is refused and nothing is
 * handed to the installer; the retry of the published file goes to the package installer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private final SyncScreens screens = new SyncScreens();
    private WmsStubServer server;

    @After
    public void tearDown() {
        screens.close();
        if (server != null) server.stop();
    }

    @Test
    public void newerVersionIsFoundAndADownloadWithAWrongHashIsRefused() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
        MainActivity home = screens.start(MainActivity.class);
        server = WmsStubServer.start(0);
        long installed = AppUpdateConfig.resolveVersionCode(AppHost.app());
        byte[] apk = "APK 1.1 payload".getBytes(StandardCharsets.UTF_8);
        server.publishUpdate((int) installed + 1, "1.1", apk);
        AppUpdateConfig config = new AppUpdateConfig.Builder(server.baseUrl())
                .setPackageName(AppHost.app().getPackageName())
                .setVersionCode(installed)
                .setDeviceId(AppUpdateConfig.resolveDeviceId(AppHost.app()))
                .build();

        AppUpdateManager.checkForUpdates(home, config, true);
        AlertDialog offer = awaitDialog("发现新版本");
        assertTrue(texts(offer), texts(offer).contains("版本：1.1"));

        // The file the server hands out changes after the check (the check's SHA-256 no longer fits).
        server.publishUpdate((int) installed + 1, "1.1", "tampered".getBytes(StandardCharsets.UTF_8));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog failed = awaitDialog("更新下载失败");
        assertTrue(texts(failed), texts(failed).contains("安装包 SHA-256 校验失败"));
        assertNull("handed to the installer", installRequest());

        // Installing from unknown sources is allowed on this device; the retry gets the published file.
        shadowOf(AppHost.app().getPackageManager()).setCanRequestPackageInstalls(true);
        server.publishUpdate((int) installed + 1, "1.1", apk);
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("not installed", AppHost.waitUntil(() -> installRequest() != null, 10_000));
        Intent install = installRequest();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        try (InputStream in = AppHost.app().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        File downloaded = new File(AppHost.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_1.1.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    /** The dialog in front once it shows the title. */
    private static AlertDialog awaitDialog(String title) throws InterruptedException {
        assertTrue("no dialog: " + title, AppHost.waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && texts(dialog).contains(title);
        }, 10_000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String texts(Dialog dialog) {
        return SyncScreens.textsOf(dialog.getWindow().getDecorView());
    }

    /** The package installer's view request the app made, if any (peeked, not taken). */
    private static Intent installRequest() {
        Intent started = shadowOf(AppHost.app()).peekNextStartedActivity();
        while (started != null && !Intent.ACTION_VIEW.equals(started.getAction())) {
            shadowOf(AppHost.app()).getNextStartedActivity();
            started = shadowOf(AppHost.app()).peekNextStartedActivity();
        }
        return started;
    }
}
