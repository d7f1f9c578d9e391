/*
 * Fetches the update-check JSON through AppUpdateHttp and turns it into an AppUpdateInfo. check
 * throws on a non-zero "code", reads the fields from a "data" object or from the root, and then
 * decides hasUpdate. parseFields fills every field through the opt helpers, which accept either
 * camelCase or PascalCase keys.
 */
package com.renrolio.inoutstock.update;

import org.json.JSONException;
import org.json.JSONObject;

/** Small client for the check-update endpoint. */
public class AppUpdateClient {

    public AppUpdateInfo check(AppUpdateConfig config) throws Exception {
        String response = AppUpdateHttp.open("GET", config.buildCheckUrl());
        JSONObject root = new JSONObject(response);
        // A response with no "code" counts as success. Only a present non-zero code fails, with
        // the server's "msg" or the default text as the message.
        if (root.has("code") && root.optInt("code", 0) != 0) {
            throw new JSONException(root.optString("msg", "更新检查失败"));
        }

        AppUpdateInfo info = new AppUpdateInfo();
        info.hasUpdate = root.optBoolean("hasUpdate", false);
        JSONObject data = root.optJSONObject("data");
        // The server may wrap the fields in "data" or send them flat at the root; both shapes are
        // read the same way.
        parseFields(info, data != null ? data : root);
        // If the server does not say true, the result is computed locally. For example, server
        // versionCode 12, installed 11 and a non-blank downloadUrl gives true. A storeUrl alone
        // never sets it here.
        if (!info.hasUpdate) {
            info.hasUpdate = info.versionCode > config.versionCode && notEmpty(info.downloadUrl);
        }
        return info;
    }

    private void parseFields(AppUpdateInfo info, JSONObject json) {
        info.id = optInt(json, "id", "Id");
        info.name = optString(json, "name", "Name");
        info.packageName = optString(json, "packageName", "PackageName");
        info.appKey = optString(json, "appKey", "AppKey");
        info.versionName = optString(json, "versionName", "VersionName");
        info.versionCode = optInt(json, "versionCode", "VersionCode");
        info.changeLog = optString(json, "changeLog", "ChangeLog");
        info.mandatory = optBoolean(json, "isMandatory", "IsMandatory");
        info.releaseDate = optString(json, "releaseDate", "ReleaseDate");
        info.fileSize = optLong(json, "fileSize", "FileSize");
        info.fileMd5 = optString(json, "fileMd5", "FileMd5");
        info.fileSha256 = optString(json, "fileSha256", "FileSha256");
        info.minSupportedAndroid = optInt(json, "minSupportedAndroid", "MinSupportedAndroid");
        info.channel = optString(json, "channel", "Channel");
        info.publishStatus = optString(json, "publishStatus", "PublishStatus");
        info.downloadUrl = optString(json, "downloadUrl", "DownloadUrl");
        info.storeUrl = optString(json, "storeUrl", "StoreUrl");
        info.installGuide = optString(json, "installGuide", "InstallGuide");
        info.notice = optString(json, "notice", "Notice");
    }

    private static String optString(JSONObject json, String camel, String pascal) {
        String value = json.optString(camel, "");
        // The camelCase value wins unless it is missing or empty, so a blank camel key falls
        // through to the PascalCase one.
        if (value == null || value.isEmpty()) value = json.optString(pascal, "");
        return value != null ? value : "";
    }

    private static int optInt(JSONObject json, String camel, String pascal) {
        // Unlike optString, these helpers keep the camelCase key whenever it exists, even if its
        // value is 0 or not a number, and never look at the PascalCase key then.
        return json.has(camel) ? json.optInt(camel, 0) : json.optInt(pascal, 0);
    }

    private static long optLong(JSONObject json, String camel, String pascal) {
        return json.has(camel) ? json.optLong(camel, 0) : json.optLong(pascal, 0);
    }

    private static boolean optBoolean(JSONObject json, String camel, String pascal) {
        return json.has(camel) ? json.optBoolean(camel, false) : json.optBoolean(pascal, false);
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
