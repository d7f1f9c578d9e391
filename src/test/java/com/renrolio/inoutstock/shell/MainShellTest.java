package com.renrolio.inoutstock.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import wmsstub.WmsStubServer;

/**
 * The main screen signed in online. It shows the records tab only while the session may view
 * in/out records; the stock page opens from home with stock.view. When the server takes the rights
 * away, the next return to the screen refreshes the session, rebuilds the screen, hides the records
 * tab and sends the user from the stock page back home. Back must be pressed twice to leave.
 */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    private WmsStubServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void shellShowsTabsThePermissionsAllowAndGuardsStockQuery() throws Exception {
        AppHost.grantLicence();
        server = WmsStubServer.start(0);
        server.addUser("lead", "pw123", "clerk", "dashboard.view", "stock.view", "inbound.view", "outbound.view");
        assertTrue(AppHost.loginOnline(server.baseUrl(), "lead", "pw123"));
        Intent next = ShellHost.nextStarted();
        while (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = ShellHost.nextStarted();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        long firstResume = System.currentTimeMillis();
        AppHost.idle(100);
        MainActivity main = controller.get();
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).getMenu();
        assertTrue(tabs.findItem(R.id.menu_home).isVisible());
        assertTrue(tabs.findItem(R.id.menu_io).isVisible());
        assertTrue(tabs.findItem(R.id.menu_me).isVisible());

        main.findViewById(R.id.btn_inventory_data).performClick();
        AppHost.idle(50);
        assertEquals(R.id.stockQueryFragment, nav(main).getCurrentDestination().getId());
        assertTrue(tabs.findItem(R.id.menu_home).isChecked());

        // The server takes the record and stock rights away; the app comes back to the front later.
        server.addUser("lead", "pw123", "clerk", "dashboard.view");
        AppHost.waitUntil(() -> System.currentTimeMillis() - firstResume > 10_500, 12_000);
        controller.pause().stop().restart().start().resume();
        assertTrue("session refreshed", AppHost.waitUntil(() -> SyncPrefs.getPermissions(AppHost.app()).size() == 1, 10_000));
        AppHost.waitUntil(() -> controller.get() != main, 5_000);
        AppHost.idle(100);

        MainActivity rebuilt = controller.get();
        assertTrue("screen rebuilt", rebuilt != main);
        assertEquals(R.id.menu_home, nav(rebuilt).getCurrentDestination().getId());
        assertEquals("当前账号无此功能权限", ShadowToast.getTextOfLatestToast());
        tabs = ((BottomNavigationView) rebuilt.findViewById(R.id.bottom_nav)).getMenu();
        assertFalse(tabs.findItem(R.id.menu_io).isVisible());
        assertTrue(tabs.findItem(R.id.menu_home).isChecked());

        // The refused page is not left under home: back twice leaves the app.
        rebuilt.onBackPressed();
        assertFalse(rebuilt.isFinishing());
        rebuilt.onBackPressed();
        assertTrue("back twice leaves", rebuilt.isFinishing());
    }

    private static NavController nav(MainActivity main) {
        return ((NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment))
                .getNavController();
    }
}
