package com.renrolio.inoutstock.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.net.WmsApi;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import wmsstub.WmsStubServer;

/**
 * What the stock in/out tests do as a user would: start screens (ended again in close(), so none stays on the
 * process-wide EventBus), answer pickers, find list rows, read toasts; and their side of the WMS stand-in (master
 * data posted and stock read back through its endpoints with the app's session).
 */
final class IoScreens {

    private final List<ActivityController<?>> screens = new ArrayList<>();
    WmsStubServer server;

    /** Starts a screen as Android would (like AppHost.start) and keeps it to end it later. */
    <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Starts the next screen the app asked for (not for a result) of that class, skipping others. */
    <T extends Activity> T follow(Class<T> cls) {
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        while (next != null && !cls.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(AppHost.app()).getNextStartedActivity();
        }
        assertNotNull("not started: " + cls.getSimpleName(), next);
        return start(cls, next);
    }

    /**
     * The screen has opened a picker for a result: starts it as Android would, taps the row showing the text and
     * hands the picker's result back to the screen.
     */
    void answerPicker(Activity host, Class<? extends Activity> pickerClass, String rowText) throws Exception {
        AppHost.idle(0);
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("no picker was opened", asked);
        assertEquals(pickerClass.getName(), asked.intent.getComponent().getClassName());
        Activity picker = start(pickerClass, asked.intent);
        RecyclerView list = picker.findViewById(R.id.recycler);
        assertTrue("row not shown: " + rowText, AppHost.waitUntil(() -> rowWithText(list, rowText) != null, 5000));
        rowWithText(list, rowText).performClick();
        AppHost.idle(0);
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle(0);
    }

    /** Ends every screen started here, as Android would once they are gone; stops the stand-in if one runs. */
    void close() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the stand-in with one admin and logs the app in online (the licence granted first). */
    void startServerAndLogin() throws Exception {
        // WmsApi keeps the context of its first caller; on a device that is the one Application, here it may be
        // the Application of an earlier test (whose settings name another server), so it starts afresh.
        Field api = WmsApi.class.getDeclaredField("inst");
        api.setAccessible(true);
        api.set(null, null);
        server = WmsStubServer.start(0);
        server.addUser("keeper", "keeper123", "admin");
        AppHost.grantLicence();
        assertTrue("online login failed", AppHost.loginOnline(server.baseUrl(), "keeper", "keeper123"));
    }

    /** Posts to the stand-in as the logged-in user; returns data of a code-0 answer. */
    static JsonElement post(String path, String json) throws Exception {
        JsonObject reply = JsonParser.parseString(WmsApi.get(AppHost.app()).postRaw(path, json)).getAsJsonObject();
        assertEquals(path + " -> " + reply, 0, reply.get("code").getAsInt());
        return reply.get("data");
    }

    static void serverWarehouse(String code, String name) throws Exception {
        post("/pda/basic/warehouses/save", "{\"code\":\"" + code + "\",\"name\":\"" + name + "\"}");
    }

    static void serverItem(String code, String name) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("itemCode", code);
        body.addProperty("barcode", code);
        body.addProperty("name", name);
        body.addProperty("unit", "个");
        post("/pda/basic/items/save", body.toString());
    }

    /** The stand-in's stock of an item in a warehouse, summed over its rows. */
    static double serverStock(String itemCode, String warehouseCode) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("keyword", itemCode);
        body.addProperty("warehouseCode", warehouseCode);
        body.addProperty("page", 1);
        body.addProperty("pageSize", 100);
        JsonElement data = post("/pda/stock/query", body.toString());
        JsonArray rows = data.isJsonArray() ? data.getAsJsonArray() : data.getAsJsonObject().getAsJsonArray("items");
        double total = 0;
        for (JsonElement row : rows) {
            JsonObject r = row.getAsJsonObject();
            if (itemCode.equals(r.get("itemCode").getAsString())) {
                total += r.get("qty").getAsDouble();
            }
        }
        return total;
    }

    /** The row of a list whose texts include the text, or null. */
    static View rowWithText(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (textsOf(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** Number of rows a list shows. */
    static int rowCount(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static String textsOf(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
