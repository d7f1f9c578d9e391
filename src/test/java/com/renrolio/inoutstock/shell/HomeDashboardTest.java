package com.renrolio.inoutstock.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.ItemDetailActivity;
import com.renrolio.inoutstock.ui.MainActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import wmsstub.WmsStubServer;

/**
 * The home tab of the main screen. In a local standalone session it shows today's in/out totals
 * and order count from the local rows (large values in 万), the items without stock, and a scanned code
 * opens that item's detail. Signed in online it shows the signed-in user's figures from the stand-in
 * server instead, and only the entries the user's permissions allow. Figures that come back after a role
 * change rebuilt the screen are dropped, and the app goes on with the new tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {

    private WmsStubServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void homeShowsStatsFromLocalDataAndFromTheServer() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
        Item screw = ShellHost.item("螺丝M6", "SCR-6", 0);
        ShellHost.item("垫片W8", "WSH-8", 0);
        ShellHost.io(screw, 12000, 0, "IN-0001", "甲供应商");
        ShellHost.io(screw, 5, 0, "IN-0002", "甲供应商");
        ShellHost.io(screw, 0, 3, "OUT-0001", "丙客户");

        MainActivity main = AppHost.start(MainActivity.class);
        View home = main.getWindow().getDecorView();
        assertEquals("1.2万", ShellHost.text(home, R.id.tv_in_today));
        assertEquals("3", ShellHost.text(home, R.id.tv_out_today));
        assertEquals("3", ShellHost.text(home, R.id.tv_stock_total));
        assertEquals("库存预警 1 项： 垫片W8(0)", ShellHost.text(home, R.id.tv_warning_summary));

        EventBus.getDefault().post(new MessageEvent(17, "SCR-6"));
        AppHost.idle(0);
        Intent detail = ShellHost.nextStarted();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(screw.getId(), detail.getLongExtra("extra_item_id", -1));
        Activity opened = ShellHost.open(detail);
        assertTrue(AppHost.screenText(opened), AppHost.screenText(opened).contains("螺丝M6"));
        opened.finish();
        main.finish();
        AppHost.idle(0);
        while (ShellHost.nextStarted() != null) {
            // drop what the closed screens asked for
        }

        // Online: a clerk who may view and commit in/out and view stock, but not manage master data.
        server = WmsStubServer.start(0);
        server.addUser("clerk", "pw123", "clerk", "dashboard.view", "stock.view",
                "inbound.view", "inbound.confirm", "outbound.view", "outbound.confirm");
        assertTrue(AppHost.loginOnline(server.baseUrl(), "clerk", "pw123"));
        ShellHost.serverOrders();
        Intent next = ShellHost.nextStarted();
        while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = ShellHost.nextStarted();
        }
        main = (MainActivity) ShellHost.open(next);
        View online = main.getWindow().getDecorView();
        assertTrue(AppHost.waitUntil(() -> "12".equals(ShellHost.text(online, R.id.tv_in_today)), 10_000));
        assertEquals("3", ShellHost.text(online, R.id.tv_out_today));
        assertEquals("3", ShellHost.text(online, R.id.tv_stock_total));
        assertEquals("库存预警 1 项", ShellHost.text(online, R.id.tv_warning_summary));

        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_single_in).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_inventory_data).getVisibility());
        assertNull("item management needs master.manage", main.findViewById(R.id.btn_item_mgmt));
        assertNull("stock move needs stock.move", main.findViewById(R.id.btn_stock_move));
        assertFalse(main.isFinishing());
    }

    @Test
    public void statsArrivingForAScreenRebuiltAfterARoleChangeAreDropped() throws Exception {
        AppHost.grantLicence();
        server = WmsStubServer.start(0);
        server.addUser("lead", "pw123", "clerk", "dashboard.view", "stock.view", "inbound.view", "outbound.view");
        assertTrue(AppHost.loginOnline(server.baseUrl(), "lead", "pw123"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        long firstResume = System.currentTimeMillis();
        MainActivity main = controller.get();

        // The server takes the record rights away; the app comes back to the front later (the rights are
        // refreshed at most every 10 s) and the refresh asks to rebuild the screen.
        server.addUser("lead", "pw123", "clerk", "dashboard.view", "stock.view");
        AppHost.waitUntil(() -> System.currentTimeMillis() - firstResume > 10_500, 12_000);
        controller.pause().stop().restart().start().resume();
        for (long end = System.currentTimeMillis() + 10_000;
             SyncPrefs.getPermissions(AppHost.app()).size() != 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        // Just then the user pulls home to refresh: today's figures come back after the screen was rebuilt.
        SwipeRefreshLayout pull = main.findViewById(R.id.srl_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener onPull = (SwipeRefreshLayout.OnRefreshListener) listener.get(pull);
        new Handler(Looper.getMainLooper()).post(() -> {
            onPull.onRefresh();
            SystemClock.sleep(2_000);
        });
        assertTrue("screen rebuilt", AppHost.waitUntil(() -> controller.get() != main, 10_000));
        AppHost.idle(500);

        MainActivity rebuilt = controller.get();
        assertFalse(rebuilt.isFinishing());
        Menu tabs = ((BottomNavigationView) rebuilt.findViewById(R.id.bottom_nav)).getMenu();
        assertFalse(tabs.findItem(R.id.menu_io).isVisible());
        assertTrue(tabs.findItem(R.id.menu_home).isChecked());
    }
}
