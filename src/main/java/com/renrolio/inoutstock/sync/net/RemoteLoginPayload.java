/*
 * Serializes the remote-login username, password and device serial into one JSON object string
 * with Gson, which handles quoting and escaping.
 */
package com.renrolio.inoutstock.sync.net;

import com.google.gson.JsonObject;

/** Builds the JSON body for remote login. */
public final class RemoteLoginPayload {
    private RemoteLoginPayload() { }

    public static String encode(String username, String password, String deviceSn) {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("password", password);
        payload.addProperty("deviceSn", deviceSn);
        return payload.toString();
    }
}
