package com.renrolio.inoutstock.ui.asset;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;
import com.renrolio.inoutstock.sync.net.WmsApi;
import com.renrolio.inoutstock.ui.cloudasset.AssetWireContract;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * One online asset session: the cloud client bound to the account it was created in, a worker
 * thread for its calls and null-safe readers for the replies. Results reach the main thread only
 * while the session is open and the account is unchanged.
 */
final class AssetOnlineSession implements AutoCloseable {
    /** Background work that may throw; a thrown exception goes to the failure callback. */
    interface Work<T> {
        T run() throws Exception;
    }

    final AssetCloudApi api;
    private final Context app;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean closed;

    AssetOnlineSession(Context context) {
        app = context.getApplicationContext();
        api = new AssetCloudApi(app);
    }

    /** True until close() and while the account captured by api is still the signed-in one. */
    boolean current() {
        return !closed && api.isCurrent();
    }

    void requireCurrent() throws IOException {
        if (!current()) throw new IOException(app.getString(R.string.ac_session_changed));
    }

    /**
     * Runs work on the session's worker. On the main thread, a changed session calls invalid
     * instead of success or failure, and nothing is called after close().
     */
    <T> void run(Work<T> work, Consumer<T> success, Consumer<Exception> failure, Runnable invalid) {
        if (closed) return;
        worker.execute(() -> {
            T value = null;
            Exception error = null;
            try {
                requireCurrent();
                value = work.run();
                requireCurrent();
            } catch (Exception e) {
                error = e;
            }
            T finished = value;
            Exception finishedError = error;
            main.post(() -> {
                if (closed) return;
                if (!api.isCurrent()) {
                    invalid.run();
                    return;
                }
                if (finishedError != null) failure.accept(finishedError);
                else {
                    try { success.accept(finished); } catch (RuntimeException e) {
                        failure.accept(e);
                    }
                }
            });
        });
    }

    /**
     * Posts body to an absolute PDA path (outside /pda/assets) and returns the envelope's data.
     * A non-zero code is a Rejected; a missing or null code, or missing data, is an invalid response.
     */
    JsonElement request(String path, JsonObject body) throws IOException {
        requireCurrent();
        String response = WmsApi.get(app).postRaw(path, body.toString());
        requireCurrent();
        try {
            JsonObject root = AssetWireContract.normalize(JsonParser.parseString(response)).getAsJsonObject();
            if (!root.has("code")) throw new IOException(app.getString(R.string.ac_invalid_response));
            if (root.get("code").getAsInt() != 0) {
                throw new AssetCloudApi.Rejected(!string(root, "message").isEmpty() ? string(root, "message")
                        : !string(root, "msg").isEmpty() ? string(root, "msg")
                        : app.getString(R.string.ac_failed));
            }
            if (!root.has("data") || root.get("data").isJsonNull()) {
                throw new IOException(app.getString(R.string.ac_invalid_response));
            }
            return root.get("data");
        } catch (IllegalStateException | IllegalArgumentException | JsonParseException | NullPointerException
                | UnsupportedOperationException error) {
            throw new IOException(app.getString(R.string.ac_invalid_response), error);
        }
    }

    @Override
    public void close() {
        closed = true;
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /** A null object, a missing member or JSON null give "". */
    static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : "";
    }

    /** A null object, a missing member or JSON null give 0. */
    static long number(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsLong() : 0L;
    }

    /** A missing or non-array member gives an empty array. */
    static JsonArray array(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonArray()
                ? object.getAsJsonArray(key) : new JsonArray();
    }

    /** A null object, a missing member or JSON null give fallback. */
    static boolean flag(JsonObject object, String key, boolean fallback) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsBoolean() : fallback;
    }

    /** True when the lookups list the permission. */
    static boolean has(JsonObject lookups, String permission) {
        for (JsonElement value : array(lookups, "permissions")) {
            if (permission.equals(value.getAsString())) return true;
        }
        return false;
    }
}
