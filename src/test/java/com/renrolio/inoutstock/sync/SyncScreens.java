package com.renrolio.inoutstock.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.core.backup.BusinessMaintenance;
import com.renrolio.inoutstock.sync.net.WmsApi;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the sync, backup, update and session tests do as the host and as a user: start screens (ended again in
 * close()) and read their texts; the parts of a new process Robolectric keeps from the previous test (WorkManager,
 * the maintenance gate); the passing of time for a session token; and their side of the WMS stand-in.
 */
final class SyncScreens {

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts a screen as Android would (like AppHost.start) and keeps it to end it later. */
    <T extends Activity> T start(Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(AppHost.app(), cls)).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Ends every screen started here, as Android would once they are gone. */
    void close() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    static String textsOf(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * WorkManager as a new process starts it, for this test's Application: Robolectric keeps WorkManager's process-wide
     * instance (bound to an earlier test's Application) between tests. Default configuration, as SyncScheduler
     * starts it: work runs on WorkManager's own threads. The device's network is a validated one, as a network with
     * internet access is reported on a device (WorkManager's CONNECTED constraint asks for it from API 26).
     */
    static WorkManager freshWorkManager() throws Exception {
        ConnectivityManager connectivity = AppHost.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(AppHost.app(), new Configuration.Builder().build());
        return WorkManager.getInstance(AppHost.app());
    }

    /**
     * The maintenance gate as a new process starts it: a restore ends with "restart the application", which on a
     * device kills the process; Robolectric keeps the static state.
     */
    static void freshMaintenanceGate() throws Exception {
        for (String name : new String[]{"restartRequired", "maintenance"}) {
            Field field = BusinessMaintenance.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        Field operations = BusinessMaintenance.class.getDeclaredField("operations");
        operations.setAccessible(true);
        operations.setInt(null, 0);
    }

    /**
     * The stored access token as it is once its lifetime has passed (its exp a minute ago): the app then counts the
     * session as offline, and the server refuses the token.
     */
    static void lapseAccessToken() {
        String[] parts = SyncPrefs.getToken(AppHost.app()).split("\\.");
        JsonObject payload = JsonParser.parseString(new String(Base64.decode(parts[1], Base64.URL_SAFE),
                StandardCharsets.UTF_8)).getAsJsonObject();
        payload.addProperty("exp", System.currentTimeMillis() / 1000L - 60L);
        SyncPrefs.setToken(AppHost.app(), parts[0] + "." + Base64.encodeToString(payload.toString()
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "." + parts[2]);
    }

    /** Posts to the stand-in as the signed-in user, through the app's own transport; data of a code-0 answer. */
    static JsonElement post(String path, String json) throws Exception {
        JsonObject reply = JsonParser.parseString(WmsApi.get(AppHost.app()).postRaw(path, json)).getAsJsonObject();
        assertEquals(path + " -> " + reply, 0, reply.get("code").getAsInt());
        return reply.get("data");
    }

    /** The stand-in's stock of an item in a warehouse, summed over its rows. */
    static double serverStock(String itemCode, String warehouseCode) throws Exception {
        JsonElement data = post("/pda/stock/query", "{\"keyword\":\"" + itemCode + "\",\"warehouseCode\":\""
                + warehouseCode + "\",\"page\":1,\"pageSize\":100}");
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
}
