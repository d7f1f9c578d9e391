package com.renrolio.inoutstock.stock;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.sync.net.WmsApi;

import org.robolectric.shadows.ShadowToast;

import wmsstub.WmsStubServer;

/**
 * The stock tests' side of the WMS stand-in: starts it with one admin, fills its master data and stock through
 * its own endpoints (with the session the app holds after login) and reads its stock back.
 */
final class StockServer {

    final WmsStubServer server;

    private StockServer(WmsStubServer server) {
        this.server = server;
    }

    /** Starts the stand-in, grants the licence and logs the app in online as an admin. */
    static StockServer startAndLogin() throws Exception {
        WmsStubServer server = WmsStubServer.start(0);
        server.addUser("keeper", "keeper123", "admin");
        AppHost.grantLicence();
        if (!AppHost.loginOnline(server.baseUrl(), "keeper", "keeper123")) {
            server.stop();
            throw new AssertionError("online login failed: " + ShadowToast.getTextOfLatestToast());
        }
        return new StockServer(server);
    }

    void stop() {
        server.stop();
    }

    /** Posts to the stand-in as the logged-in user; returns data of a code-0 answer. */
    static JsonElement post(String path, String json) throws Exception {
        JsonObject reply = JsonParser.parseString(WmsApi.get(AppHost.app()).postRaw(path, json)).getAsJsonObject();
        assertEquals(path + " -> " + reply, 0, reply.get("code").getAsInt());
        return reply.get("data");
    }

    static long warehouse(String code, String name) throws Exception {
        return post("/pda/basic/warehouses/save", "{\"code\":\"" + code + "\",\"name\":\"" + name + "\"}")
                .getAsJsonObject().get("id").getAsLong();
    }

    static long location(String warehouseCode, String code) throws Exception {
        return post("/pda/basic/locations/save", "{\"warehouseCode\":\"" + warehouseCode + "\",\"code\":\"" + code + "\"}")
                .getAsJsonObject().get("id").getAsLong();
    }

    static long item(String code, String name, String unit, String extJson) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("itemCode", code);
        body.addProperty("barcode", code);
        body.addProperty("name", name);
        body.addProperty("unit", unit);
        body.addProperty("extJson", extJson);
        return post("/pda/basic/items/save", body.toString()).getAsJsonObject().get("id").getAsLong();
    }

    /** Books an inbound order at once; returns {orderId, orderNo}. */
    static JsonObject inbound(String warehouseCode, String locationCode, String itemCode, double qty, String... serials)
            throws Exception {
        JsonObject line = new JsonObject();
        line.addProperty("itemCode", itemCode);
        line.addProperty("qty", qty);
        line.addProperty("warehouseCode", warehouseCode);
        line.addProperty("locationCode", locationCode);
        JsonArray sn = new JsonArray();
        for (String s : serials) sn.add(s);
        line.add("serialNumbers", sn);
        JsonArray lines = new JsonArray();
        lines.add(line);
        JsonObject body = new JsonObject();
        body.addProperty("type", "IN");
        body.addProperty("warehouseCode", warehouseCode);
        body.add("lines", lines);
        return post("/pda/wms/inout", body.toString()).getAsJsonObject();
    }

    /** What the stand-in holds of an item at one location of a warehouse (0 when nothing). */
    static double onHand(String itemCode, String warehouseCode, String locationCode) throws Exception {
        double sum = 0;
        JsonArray rows = post("/pda/stock/query", "{\"keyword\":\"" + itemCode + "\",\"warehouseCode\":\"" + warehouseCode
                + "\",\"locationCode\":\"" + locationCode + "\",\"pageSize\":100}").getAsJsonArray();
        for (JsonElement row : rows) {
            if (itemCode.equals(row.getAsJsonObject().get("itemCode").getAsString())) {
                sum += row.getAsJsonObject().get("qty").getAsDouble();
            }
        }
        return sum;
    }
}
