package com.renrolio.inoutstock.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.LoginActivity;
import com.renrolio.inoutstock.ui.MainActivity;
import com.renrolio.inoutstock.utils.RemoteImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import wmsstub.WmsStubServer;

/**
 * The remote session kept alive and ended (WmsApi's one refresh on HTTP 401, then AuthExpiredHandler), the
 * permission refresh of PermissionSessionManager and the device binding of DeviceBindingManager against the WMS
 * stand-in. The session token goes to no other server.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {

    private final SyncScreens screens = new SyncScreens();
    private WmsStubServer server;

    @After
    public void tearDown() {
        screens.close();
        if (server != null) server.stop();
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndARefusedRefreshLogsOut() throws Exception {
        server = WmsStubServer.start(0);
        server.addUser("keeper", "keeper123", "admin");
        AppHost.grantLicence();
        assertTrue("online login failed", AppHost.loginOnline(server.baseUrl(), "keeper", "keeper123"));
        SyncScreens.post("/pda/basic/warehouses/save", "{\"code\":\"WH01\",\"name\":\"成品仓\"}");
        SyncScreens.post("/pda/basic/items/save", "{\"itemCode\":\"A100\",\"name\":\"六角螺栓\",\"unit\":\"个\"}");
        SyncScreens.post("/pda/wms/inout", "{\"type\":\"IN\",\"warehouseCode\":\"WH01\","
                + "\"lines\":[{\"itemCode\":\"A100\",\"qty\":12}]}");
        String refreshToken = SyncPrefs.getRefreshToken(AppHost.app());

        // The server ends the access tokens; the home screen's requests (permission refresh and today's stats, at
        // the same time) get HTTP 401 and the session is refreshed once.
        server.expireTokens(false);
        MainActivity home = screens.start(MainActivity.class);
        TextView inToday = home.findViewById(R.id.tv_in_today);
        assertTrue("stats not loaded", AppHost.waitUntil(() -> "12".contentEquals(inToday.getText()), 10_000));
        assertTrue(SyncPrefs.hasValidRemoteSession(AppHost.app()));
        assertNotEquals(refreshToken, SyncPrefs.getRefreshToken(AppHost.app()));
        assertFalse(asked(LoginActivity.class));

        // Now the refresh tokens are ended too: the next request logs out.
        server.expireTokens(true);
        screens.start(MainActivity.class);
        assertTrue("not logged out", AppHost.waitUntil(() -> !SyncPrefs.hasRemoteSession(AppHost.app()), 10_000));
        assertTrue(ShadowToast.getTextOfLatestToast(), AppHost.waitUntil(
                () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertTrue(asked(LoginActivity.class));
        assertEquals("", SyncPrefs.getToken(AppHost.app()));
    }

    @Test
    public void anImageOnAnotherServerIsFetchedWithoutTheSessionToken() throws Exception {
        server = WmsStubServer.start(0);
        server.addUser("keeper", "keeper123", "admin");
        AppHost.grantLicence();
        assertTrue("online login failed", AppHost.loginOnline(server.baseUrl(), "keeper", "keeper123"));
        List<String> sent = new CopyOnWriteArrayList<>();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            sent.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        other.start();
        try {
            RemoteImageLoader.load(new ImageView(AppHost.app()), "http://127.0.0.1:" + other.getAddress().getPort() + "/a.jpg");
            assertTrue(AppHost.waitUntil(() -> !sent.isEmpty(), 8000));
            assertEquals(Arrays.asList("null"), sent);
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void permissionsRefreshOnAnOlderServerAndABlockedDeviceLosesRightsAndSession() throws Exception {
        server = WmsStubServer.start(0);
        server.addUser("clerk", "pw123", "clerk", "inbound.view", "inbound.confirm");
        AppHost.grantLicence();
        assertTrue("online login failed", AppHost.loginOnline(server.baseUrl(), "clerk", "pw123"));
        assertEquals("bound", DeviceBindingManager.refresh(AppHost.app()));
        assertEquals("warehouse", DeviceBindingManager.businessMode(AppHost.app()));
        assertTrue(DeviceBindingManager.blocksLocal(AppHost.app()));
        assertTrue(SyncPrefs.hasValidRemoteSession(AppHost.app()));

        // A server of an older version has no session endpoint (HTTP 404): the rights come from its bootstrap.
        server.addUser("clerk", "pw123", "clerk", "inbound.view", "inbound.confirm", "outbound.view", "outbound.confirm");
        server.withdrawEndpoint("/pda/auth/session");
        assertTrue("rights not changed", refreshPermissions());
        assertEquals(new HashSet<>(Arrays.asList("inbound.view", "inbound.confirm", "outbound.view", "outbound.confirm")),
                SyncPrefs.getPermissions(AppHost.app()));
        assertTrue(RolePermissions.canCommitOutbound(AppHost.app()));

        // The enterprise stops the device: the session's requests are refused (HTTP 403), its rights are dropped,
        // and the binding check ends the session.
        server.setDeviceBinding("blocked");
        assertTrue("rights not dropped", refreshPermissions());
        assertTrue(SyncPrefs.getPermissions(AppHost.app()).isEmpty());
        assertEquals("", SyncPrefs.getRole(AppHost.app()));
        assertFalse(RolePermissions.canCommitInbound(AppHost.app()));
        assertEquals("blocked", DeviceBindingManager.refresh(AppHost.app()));
        assertFalse(SyncPrefs.hasRemoteSession(AppHost.app()));
        assertTrue(DeviceBindingManager.blocksLocal(AppHost.app()));
    }

    /** PermissionSessionManager.refresh as MainActivity runs it on resume (forced: it skips repeats within 10 s). */
    private static boolean refreshPermissions() throws Exception {
        CompletableFuture<Boolean> changed = new CompletableFuture<>();
        PermissionSessionManager.refresh(AppHost.app(), true, new PermissionSessionManager.Callback() {
            @Override
            public void onComplete(boolean permissionChanged) {
                changed.complete(permissionChanged);
            }

            @Override
            public void onError(Exception error) {
                changed.completeExceptionally(error);
            }
        });
        assertTrue("no answer", AppHost.waitUntil(changed::isDone, 10_000));
        return changed.get();
    }

    /** Whether the app asked Android for a screen of that class (other screens asked for are passed over). */
    private static boolean asked(Class<?> cls) {
        for (Intent next = shadowOf(AppHost.app()).getNextStartedActivity(); next != null;
             next = shadowOf(AppHost.app()).getNextStartedActivity()) {
            if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) return true;
        }
        return false;
    }
}
