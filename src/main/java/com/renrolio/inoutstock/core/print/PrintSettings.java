/*
 * Holds the label print configuration and converts it to and from a JSON string. It covers the
 * template type, label width, two reserved options, the ordered field list and the auto-field
 * priority. A new instance starts with four fixed fields and the default priority. fromJson starts
 * from that instance and overrides whatever the JSON supplies, normalizing the width and template
 * type with the same helpers toJson uses. refreshAutoFields rebuilds the automatic part of the
 * field list from a built-in key set plus custom-field definitions with target 1, keeping the
 * non-automatic fields in front.
 */
package com.renrolio.inoutstock.core.print;

import android.content.Context;
import android.text.TextUtils;

import com.renrolio.inoutstock.data.model.CustomField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.litepal.LitePal;

public class PrintSettings {


    /**
     * Only these two type strings survive serialization. Any other value is written and read back
     * as qr.
     */
    public static final String TEMPLATE_QR = "qr";
    public static final String TEMPLATE_BARCODE = "barcode";

    /** 默认模板类型：qr / barcode */
    public String defaultTemplateType = TEMPLATE_QR; // "qr" | "barcode"

    // barcode模板专属：
    public float labelWidthMm = 58.0f; // 标签宽度（毫米 mm），默认58
    // 预留：后续barcode扩展
    public boolean enableFieldAutoScan = false;       // 字段自动识别（预留）
    public int maxCharsPerField = 24;                 // 单字段最大显示字符数（预留）
    // 字段列表（固定字段 + 自动候选字段）
    public List<PrintField> fields = new ArrayList<>();
    // 字段自动加入优先级
    public List<String> autoPriority = new ArrayList<>();


    public PrintSettings() {
        // These fixed fields have isAuto false, so refreshAutoFields keeps them and replaces only
        // the entries flagged isAuto.
        fields.add(new PrintField("name","物料名称",true,false));
        fields.add(new PrintField("code","物料编码",true,false));
        fields.add(new PrintField("spec","规格型号",true,false));
        fields.add(new PrintField("unit","单位",true,false));
        ensureDefaultAutoPriority();
    }

    public String toJson() throws org.json.JSONException {
        org.json.JSONObject o = new org.json.JSONObject();

        o.put("defaultTemplateType", safeTemplateType(defaultTemplateType));
        // Width is clamped on write as well as on read, so a value of 150 set in memory is saved
        // as 104.
        o.put("labelWidthMm", normalizedLabelWidth(labelWidthMm));
        o.put("enableFieldAutoScan", enableFieldAutoScan);
        o.put("maxCharsPerField", maxCharsPerField);

        org.json.JSONArray arr = new org.json.JSONArray();
        if (fields != null) {
            for (PrintField f : fields) {
                if (f == null) continue;
                org.json.JSONObject fo = new org.json.JSONObject();
                // Null entries in fields are dropped. Null keys and labels are written as empty
                // strings, and all keys and labels are trimmed.
                fo.put("key", safe(f.key));
                fo.put("label", safe(f.label));
                fo.put("enabled", f.enabled);
                fo.put("isAuto", f.isAuto);
                arr.put(fo);
            }
        }
        o.put("fields", arr);

        org.json.JSONArray pr = new org.json.JSONArray();
        if (autoPriority != null) {
            for (String k : autoPriority) pr.put(safe(k));
        }
        o.put("autoPriority", pr);

        return o.toString();
    }

    public static PrintSettings fromJson(String json) throws org.json.JSONException {
        // Starting from the constructor's defaults means any option absent from the JSON keeps its
        // default value.
        PrintSettings s = new PrintSettings();
        if (TextUtils.isEmpty(json)) {
            s.ensureDefaultAutoPriority();
            return s;
        }

        // A string that is not a JSON object throws JSONException to the caller.
        // PrintSettingsPrefs.load catches this and returns a default instance.
        org.json.JSONObject o = new org.json.JSONObject(json);

        // ===== 基本字段 =====
        s.defaultTemplateType =
                safeTemplateType(o.optString("defaultTemplateType", TEMPLATE_QR));
        // optDouble gives 58 for a missing or non-numeric value, and the result is then clamped to
        // the 20 to 104 mm range.
        s.labelWidthMm =
                normalizedLabelWidth((float) o.optDouble("labelWidthMm", 58.0d));
        s.enableFieldAutoScan = o.optBoolean("enableFieldAutoScan", false);
        s.maxCharsPerField = o.optInt("maxCharsPerField", 24);

        // ===== fields：缺失保持默认，[] 才清空 =====
        org.json.JSONArray arr = o.optJSONArray("fields");
        java.util.List<PrintField> parsedFields = new java.util.ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject fo = arr.optJSONObject(i);
                if (fo == null) continue;
                PrintField f = new PrintField();
                f.key = fo.optString("key", "");
                f.label = fo.optString("label", f.key);
                // A field entry without an enabled flag is read as disabled, unlike
                // FieldConfig.from, which defaults to enabled. A missing label takes the key.
                f.enabled = fo.optBoolean("enabled", false);
                f.isAuto = fo.optBoolean("isAuto", false);
                parsedFields.add(f);
            }
        }
        // arr 为 null 表示旧数据 / 字段缺失，此时保留 new PrintSettings() 的默认固定字段
        // arr 为空数组，表示用户确实把字段全部删了，此时接受空列表
        if (arr != null) s.fields = parsedFields;

        // ===== autoPriority：缺失或全部非法时补默认 =====
        s.autoPriority = new java.util.ArrayList<>();
        org.json.JSONArray pr = o.optJSONArray("autoPriority");
        if (pr != null) {
            for (int i = 0; i < pr.length(); i++) {
                // Empty priority entries are dropped. If none remain, ensureDefaultAutoPriority
                // below restores the default order.
                String v = pr.optString(i, null);
                if (!TextUtils.isEmpty(v)) s.autoPriority.add(v);
            }
        }
        s.ensureDefaultAutoPriority();

        return s;
    }

    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    public static String safeTemplateType(String type) {
        return TEMPLATE_BARCODE.equalsIgnoreCase(type) ? TEMPLATE_BARCODE : TEMPLATE_QR;
    }

    public static float normalizedLabelWidth(float value) {
        // NaN and infinity become 58 mm. Other values are clamped, so 10 becomes 20 and 200
        // becomes 104.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 58f;
        }
        return Math.max(20f, Math.min(104f, value));
    }

    /**
     * 扫描DB + 默认字段，得到autoFields
     * 并且拼接成 “固定字段(fields) + autoFields” 供设置页渲染
     */
    public void refreshAutoFields(Context ctx) {
        // 1) 先清掉旧 auto 字段，保留 fields[] 中 isAuto=false 的项
        java.util.List<PrintField> keep = new java.util.ArrayList<>();
        // Dropping the previous automatic entries before appending new ones stops repeated
        // refreshes from piling up duplicates. The new candidates always start disabled, so
        // enabled flags on the replaced automatic entries do not carry over.
        if (fields != null) {
            for (PrintField f : fields) {
                if (f != null && !f.isAuto) {
                    keep.add(f);
                }
            }
        }
        fields = keep;

        // 2) 再从 DB/默认字段构建 auto candidates
        List<PrintField> autoCandidates = buildAutoFieldsFromDb(ctx);

        // 3) 拼到 fields
        fields.addAll(autoCandidates);

        // 4) 确保 autoPriority 至少有默认，但不覆盖用户排序
        ensureDefaultAutoPriority();
    }

    /**
     * 从 DB（CustomField target=1）+ 默认字段集 构建 auto 候选列表
     * 默认字段（无论DB有没有，都要保证在）：
     * - qrCode（二维码）
     * - name 物料名称
     * - spec 规格型号
     * - unit 单位
     * - qty 库存数量
     * - price 单价
     * - warehouse 库房
     * - shelf 货架
     * - remark 备注
     *
     * DB(target=1) 的自定义字段：key=fieldKey，label=label（label 为空时用 fieldKey）
     *
     * 自定义字段 key如果不是cf.开头，这里统一补成 cf.xxx 方便打印取值。
     */
    public static List<PrintField> buildAutoFieldsFromDb(Context ctx) {
        List<PrintField> out = new ArrayList<>();

        // 默认字段列表（保持固定顺序）
        Map<String, String> builtin = baseKeyLabel();
        // Built-in candidates come first, in baseKeyLabel order, disabled and flagged isAuto. They
        // are added even when a fixed field has the same key, so name, spec and unit can appear
        // both as fixed and as automatic entries.
        for (Map.Entry<String, String> e : builtin.entrySet()) {
            out.add(new PrintField(
                    e.getKey(),        // key
                    e.getValue(),      // label
                    false,             // enabled -> 默认先不启用（由用户打开）
                    true               // isAuto
            ));
        }

        // DB(target=1) 自定义字段追加（有则加，无则跳过）
        try {
            // Any failure in this query or loop is swallowed. The result then holds the built-in
            // candidates plus any custom fields added before the failure.
            List<CustomField> cfs = LitePal.where("target=?", "1")
                    .order("id asc")
                    .find(CustomField.class);

            if (cfs != null) {
                for (CustomField cf : cfs) {
                    String k = safe(cf.getFieldKey());
                    String label = safe(cf.getLabel());
                    if (TextUtils.isEmpty(k)) continue;

                    // Example: fieldKey batch with an empty label yields key cf.batch labelled
                    // batch. LabelTemplateDataMapper.resolve finds cf.batch among the keys stored
                    // from an item's extension JSON.
                    String key = k.startsWith("cf.") ? k : "cf." + k;
                    out.add(new PrintField(
                            key,
                            TextUtils.isEmpty(label) ? k : label,
                            false,
                            true
                    ));
                }
            }
        } catch (Throwable ignore) {}

        return out;
    }

    /**
     * 确保 autoPriority 至少包含系统默认优先级。
     * 不会覆盖用户已有排序，只在列表为空时补齐默认项。
     */
    public void ensureDefaultAutoPriority() {
        if (autoPriority == null) {
            autoPriority = new ArrayList<>();
        }

        boolean hasValidEntry = false;
        // Any single non-empty entry keeps the whole list, blanks included. A list holding only
        // blanks or nothing is replaced with the defaults.
        for (String key : autoPriority) {
            if (!TextUtils.isEmpty(key)) {
                hasValidEntry = true;
                break;
            }
        }

        if (hasValidEntry) {
            return;
        }

        LinkedHashSet<String> defaults = new LinkedHashSet<>();
        defaults.add("name");
        defaults.add("spec");
        defaults.add("unit");
        defaults.add("qty");
        defaults.add("price");
        defaults.add("warehouse");
        defaults.add("shelf");
        defaults.add("qrCode");
        defaults.add("remark");
        autoPriority = new ArrayList<>(defaults);
    }

    /** 默认字段key->label */
    private static Map<String, String> baseKeyLabel() {
        Map<String, String> m = new LinkedHashMap<>();
        // Insertion order here sets the order of the built-in automatic candidates, with qrCode
        // first, unlike its place near the end of the default priority.
        m.put("qrCode","二维码");
        m.put("name","物料名称");
        m.put("spec","规格型号");
        m.put("unit","单位");
        m.put("qty","库存数量");
        m.put("price","单价");
        m.put("warehouse","库房");
        m.put("shelf","货架");
        m.put("remark","备注");
        return m;
    }

}
