/*
 * Checks that SyncPrefs keeps a remote session only while the stored token's exp lies ahead of the
 * clock.
 */
package com.renrolio.inoutstock.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SyncPrefsTest {

    /**
     * Builds a three-part token whose middle part is the unpadded URL-safe Base64 of a JSON
     * payload, with exp in epoch seconds.
     */
    static String jwt(long exp) {
        String payload = "{\"exp\":" + exp + ",\"user_id\":1}";
        return "h." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".s";
    }

    @Test
    public void remoteSessionLastsUntilTheTokenExpires() {
        Application ctx = RuntimeEnvironment.getApplication();
        SyncPrefs.setBaseUrl(ctx, "http://127.0.0.1:8080");
        SyncPrefs.setLoginUser(ctx, "admin");
        String token = jwt(System.currentTimeMillis() / 1000L + 3600L);
        SyncPrefs.setToken(ctx, token);

        assertEquals(token, SyncPrefs.getToken(ctx));
        // `getToken` returns the token, yet its raw text must appear nowhere among the "wms_sync"
        // preferences' stored values.
        assertFalse(ctx.getSharedPreferences("wms_sync", 0).getAll().toString().contains(token));
        assertTrue(SyncPrefs.hasValidRemoteSession(ctx));

        // An exp only 10 s ahead is expected to count as expired, so the check needs more
        // remaining lifetime than that.
        SyncPrefs.setToken(ctx, jwt(System.currentTimeMillis() / 1000L + 10L));
        assertTrue(SyncPrefs.isTokenExpired(ctx));
        assertFalse(SyncPrefs.hasValidRemoteSession(ctx));
    }
}
