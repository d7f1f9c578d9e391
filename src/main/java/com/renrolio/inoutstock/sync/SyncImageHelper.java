package com.renrolio.inoutstock.sync;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.sync.net.WmsApi;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Uploads the staged photos of an in/out order once the server has given the order an id. */
public final class SyncImageHelper {

    private SyncImageHelper() {
    }

    /**
     * Reads data.orderId, then data.id, from a /pda/wms/inout reply. Returns null when the body
     * is not such an envelope or carries no positive id.
     */
    public static Long extractOrderIdFromResponse(String body) {
        if (TextUtils.isEmpty(body)) return null;
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) return null;
            JsonElement data = root.getAsJsonObject().get("data");
            if (data == null || !data.isJsonObject()) return null;
            JsonObject object = data.getAsJsonObject();
            for (String key : new String[]{"orderId", "id"}) {
                if (object.has(key) && !object.get(key).isJsonNull()) {
                    long id = object.get(key).getAsLong();
                    if (id > 0) return id;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Paths are relative to the app's external files dir, with or without a leading "/". Missing
     * files are skipped. The first failed upload throws, so the caller can report it; images sent
     * before it stay on the server.
     */
    public static void uploadIoImagesByPaths(Context context, long orderId, List<String> relPaths) throws Exception {
        if (relPaths == null || relPaths.isEmpty()) return;
        if (orderId <= 0) throw new IllegalArgumentException("单据编号无效，图片未上传");
        File root = context.getExternalFilesDir(null);
        if (root == null) throw new IOException("无法访问本地图片目录");
        WmsApi api = WmsApi.get(context);
        for (String relPath : relPaths) {
            if (TextUtils.isEmpty(relPath)) continue;
            File file = new File(root, relPath.startsWith("/") ? relPath.substring(1) : relPath);
            if (!file.exists()) continue;
            requireSuccess(api.uploadImage(file, "io_order", orderId));
        }
    }

    /** A missing code counts as success, as for the other sync replies. */
    private static void requireSuccess(String body) throws IOException {
        JsonObject root;
        try {
            root = JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("图片上传结果无效");
        }
        if (root.has("code") && !root.get("code").isJsonNull() && root.get("code").getAsInt() != 0) {
            String message = root.has("msg") && !root.get("msg").isJsonNull() ? root.get("msg").getAsString() : "";
            throw new IOException(TextUtils.isEmpty(message) ? "图片上传失败" : message);
        }
    }
}
