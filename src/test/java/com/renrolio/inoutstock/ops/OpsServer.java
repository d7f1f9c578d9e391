package com.renrolio.inoutstock.ops;

import static org.junit.Assert.assertEquals;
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
import com.renrolio.inoutstock.sync.net.WmsApi;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import wmsstub.WmsStubServer;

/**
 * The warehouse-operations tests' side of the WMS stand-in: starts it with one admin, logs the app in online,
 * fills master data and orders through its own endpoints (with the app's session) and reads them back; plus the
 * screens the tests start (ended again on stop, so none stays on the process-wide EventBus) and list-row lookup.
 */
final class OpsServer {

    final WmsStubServer server;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    private OpsServer(WmsStubServer server) {
        this.server = server;
    }

    /** Starts the stand-in, grants the licence and logs the app in online as an admin. */
    static OpsServer startAndLogin() throws Exception {
        // WmsApi keeps the context of its first caller; on a device that is the one Application, here it may be
        // the Application of an earlier test (whose settings name another server), so it starts afresh.
        Field api = WmsApi.class.getDeclaredField("inst");
        api.setAccessible(true);
        api.set(null, null);
        WmsStubServer server = WmsStubServer.start(0);
        server.addUser("keeper", "keeper123", "admin");
        AppHost.grantLicence();
        if (!AppHost.loginOnline(server.baseUrl(), "keeper", "keeper123")) {
            server.stop();
            throw new AssertionError("online login failed");
        }
        return new OpsServer(server);
    }

    void stop() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        server.stop();
    }

    /** Starts a screen as Android would (like AppHost.start) and keeps it to end it later. */
    <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Ends a screen that finished, as Android would once it is gone. */
    void end(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity && !activity.isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Posts to the stand-in as the logged-in user; returns data of a code-0 answer. */
    static JsonElement post(String path, String json) throws Exception {
        return data(path, WmsApi.get(AppHost.app()).postRaw(path, json));
    }

    static JsonElement get(String path) throws Exception {
        return data(path, WmsApi.get(AppHost.app()).getRaw(path));
    }

    private static JsonElement data(String path, String raw) {
        JsonObject reply = JsonParser.parseString(raw).getAsJsonObject();
        assertEquals(path + " -> " + reply, 0, reply.get("code").getAsInt());
        return reply.get("data");
    }

    static void warehouse(String code, String name) throws Exception {
        post("/pda/basic/warehouses/save", "{\"code\":\"" + code + "\",\"name\":\"" + name + "\"}");
    }

    static long item(String code, String name) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("itemCode", code);
        body.addProperty("barcode", code);
        body.addProperty("name", name);
        body.addProperty("unit", "个");
        return post("/pda/basic/items/save", body.toString()).getAsJsonObject().get("id").getAsLong();
    }

    /** An in/out order of one line through /pda/wms/inout; returns {orderId, orderNo, status}. */
    static JsonObject order(String type, String warehouseCode, String itemCode, double qty) throws Exception {
        JsonObject line = new JsonObject();
        line.addProperty("itemCode", itemCode);
        line.addProperty("qty", qty);
        line.addProperty("warehouseCode", warehouseCode);
        JsonArray lines = new JsonArray();
        lines.add(line);
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("warehouseCode", warehouseCode);
        body.add("lines", lines);
        return post("/pda/wms/inout", body.toString()).getAsJsonObject();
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
}
