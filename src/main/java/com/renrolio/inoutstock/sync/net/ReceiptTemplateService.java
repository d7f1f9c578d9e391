/*
 * In online mode, fetches the server's active receipt template on a new background thread and
 * saves its title, header and footer text through ReceiptTemplatePrefs. A non-zero code, missing
 * or non-object data, or any exception leaves the stored template untouched.
 */
package com.renrolio.inoutstock.sync.net;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.core.print.ReceiptTemplate;
import com.renrolio.inoutstock.core.print.ReceiptTemplatePrefs;

/**
 * 小票模板服务：
 * - 在线模式下拉取服务端 active 模板并保存到本地
 */
public final class ReceiptTemplateService {

    private ReceiptTemplateService() {
    }

    public static void refreshAsync(Context context) {
        if (context == null || !WmsOnlineService.isOnlineMode(context)) {
            return;
        }
        // The application context is held so the background thread does not keep the caller's
        // context alive.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                JsonObject root = JsonParser.parseString(WmsApi.get(app).getRaw("/mobile/receipt-templates/active")).getAsJsonObject();
                if (root.has("code") && root.get("code").getAsInt() != 0) {
                    return;
                }
                JsonElement dataElem = root.get("data");
                if (dataElem == null || !dataElem.isJsonObject()) {
                    return;
                }
                JsonObject data = dataElem.getAsJsonObject();
                ReceiptTemplate template = new ReceiptTemplate();
                // Missing or null keys fall back: the title keeps the ReceiptTemplate default, the
                // header becomes empty and the footer uses the built-in constant.
                template.title = value(data, "title", template.title);
                template.headerText = value(data, "headerText", "");
                template.footerText = value(data, "footerText", "\u8c22\u8c22\u4f7f\u7528");
                ReceiptTemplatePrefs.save(app, template);
            } catch (Exception ignore) {
            }
        }).start();
    }

    /**
     * getAsString on an object value throws, which ends the refresh without saving.
     */
    private static String value(JsonObject data, String key, String fallback) {
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : fallback;
    }
}
