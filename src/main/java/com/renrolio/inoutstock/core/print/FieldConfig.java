/*
 * Holds one label field's key, display label and enabled flag, and converts it to and from a JSON
 * object with the keys key, label and enabled.
 */
package com.renrolio.inoutstock.core.print;

import org.json.JSONObject;

public class FieldConfig {
    public String key;     // 字段key（如 "name"、"spec"、"shelf"、"code" 或自定义key）
    public String label;   // 显示名称（如 "名称"）
    public boolean enabled = true;

    public JSONObject toJson() throws org.json.JSONException {
        JSONObject o = new JSONObject();
        o.put("key", key);
        o.put("label", label);
        o.put("enabled", enabled);
        return o;
    }

    public static FieldConfig from(JSONObject o) {
        FieldConfig f = new FieldConfig();
        f.key = o.optString("key", "");
        // A missing label falls back to the key read just above, and that key itself defaults to
        // an empty string.
        f.label = o.optString("label", f.key);
        f.enabled = o.optBoolean("enabled", true);
        return f;
    }
}
