/*
 * Sends a maintenance command through a transport and keeps a copy in a store until the outcome is
 * known, so an interrupted send can be retried with the identical command. send validates the
 * command and refuses a different one while another is still stored. It writes a copy to the store
 * before posting. It clears the store only when the transport throws Rejected or when the response
 * carries positive ids and versions. All reads and writes take one static lock, so every instance
 * is serialised against the same journal.
 */
package com.renrolio.inoutstock.ui.asset;

import com.google.gson.JsonObject;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;

import java.io.IOException;

final class AssetMaintenanceCommands {
    static final String JOURNAL_KEY = "maintenance_pending";
    private static final Object LOCK = new Object();

    interface Transport {
        JsonObject post(String path, JsonObject body) throws IOException;
    }

    interface Store {
        JsonObject read() throws IOException;

        void write(JsonObject value) throws IOException;
    }

    private final Store store;
    private final Transport transport;

    AssetMaintenanceCommands(Store store, Transport transport) {
        this.store = store;
        this.transport = transport;
    }

    JsonObject pending() throws IOException {
        synchronized (LOCK) {
            JsonObject command = store.read();
            if (command != null) AssetMaintenanceContract.validateCommand(command);
            return command;
        }
    }

    JsonObject send(JsonObject command) throws IOException {
        synchronized (LOCK) {
            AssetMaintenanceContract.validateCommand(command);
            // pending() takes the same monitor again, which Java's reentrant locks allow, and it
            // re-validates whatever the store holds.
            JsonObject current = pending();
            // An equal command, including its operationKey, is a retry and passes. Any other
            // command is blocked until the stored one is confirmed.
            if (current != null && !current.equals(command))
                throw new IOException("Unconfirmed maintenance operation: retry the original request first");
            JsonObject pending = command.deepCopy();
            store.write(pending);
            String path = AssetMaintenanceContract.text(pending, "path");
            JsonObject raw;
            try {
                raw = transport.post(path, pending.getAsJsonObject("body").deepCopy());
            } catch (AssetCloudApi.Rejected rejected) {
                // A Rejected failure clears the journal before rethrowing. Any other IOException
                // from the transport leaves the command stored, so it can be sent again.
                store.write(null);
                throw rejected;
            }
            // A completion response nests the plan under "plan" and also needs a completion id of
            // at least 1. For example, {"plan":{"id":4,"version":2},"completion":{"id":9}} is
            // accepted.
            JsonObject response = path.endsWith("/complete")
                    ? raw.getAsJsonObject("plan") : raw;
            if (response == null || AssetMaintenanceContract.number(response, "id") < 1
                    || AssetMaintenanceContract.number(response, "version") < 1
                    || (path.endsWith("/complete") && (!raw.has("completion")
                    || AssetMaintenanceContract.number(raw.getAsJsonObject("completion"), "id") < 1)))
                throw new IOException("Invalid maintenance command response; original request retained");
            store.write(null);
            return raw;
        }
    }
}
