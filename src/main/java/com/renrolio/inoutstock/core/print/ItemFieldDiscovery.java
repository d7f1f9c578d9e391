/*
 * Builds the list of candidate print fields by merging three sources into one map keyed by field
 * key. The sources are four built-in fields, custom-field definitions with target 1 from the
 * LitePal database, and the top-level JSON keys of extension values on up to 100 stored items.
 * Earlier sources win, so each key appears once and keeps its first label. A failure reading
 * either database source is printed and skipped. The fields gathered so far are kept. The result
 * puts the built-ins first in fixed order, followed by the rest sorted by key ignoring case.
 */
package com.renrolio.inoutstock.core.print;

import android.text.TextUtils;

import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 根据 Item + 自定义字段定义（CustomField 表）自动发现字段
 * 产出 List<FieldConfig>，用于“打印设置”页面展示和启用/禁用
 */
public class ItemFieldDiscovery {

    // 核心固定字段
    private static final LinkedHashMap<String, String> BUILT_IN = new LinkedHashMap<>();
    static {
        BUILT_IN.put("name",  "名称");
        BUILT_IN.put("spec",  "规格");
        BUILT_IN.put("shelf", "货架");
        BUILT_IN.put("code",  "编码");
    }

    /**
     * 扫描入口：
     * 1) 内置字段（name/spec/shelf/code）
     * 2) 自定义字段定义（CustomField 表，扫描 fieldKey + label）
     * 3) Item 的扩展数据（extJson 等 JSON 字符串的 top-level key）
     */
    public static List<FieldConfig> discoverAllFields() {
        // Insertion order plus the key checks below decide which source's label a shared key
        // keeps.
        LinkedHashMap<String, FieldConfig> map = new LinkedHashMap<>();

        // 1) 内置
        for (Map.Entry<String, String> e : BUILT_IN.entrySet()) {
            FieldConfig fc = new FieldConfig();
            fc.key = e.getKey();
            fc.label = e.getValue();
            fc.enabled = true;
            map.put(fc.key, fc);
        }

        // 2) CustomField 表（target = 1），凡 fieldKey 非空则纳入
        try {
            List<CustomField> cfs = LitePal.where("target = ?", "1")
                    .find(com.renrolio.inoutstock.data.model.CustomField.class);
            for (CustomField cf : cfs) {
                if (cf == null) continue;
                if (TextUtils.isEmpty(cf.getFieldKey())) continue;
                String key = cf.getFieldKey().trim();
                if (key.isEmpty()) continue;
                // A key that matches a built-in reuses that entry, so the built-in label stays. A
                // fresh FieldConfig has a null label and takes the custom label, or the key when
                // that label is empty. A repeated custom key likewise keeps its first label.
                FieldConfig fc = map.getOrDefault(key, new FieldConfig());
                fc.key = key;
                // 若已有内置 label 就保留，否则用自定义定义中的 label/key
                if (TextUtils.isEmpty(fc.label)) {
                    fc.label = !TextUtils.isEmpty(cf.getLabel()) ? cf.getLabel() : key;
                }
                fc.enabled = true;
                map.put(key, fc);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // 3) Item 的扩展（常见：extJson/extraJson 字段）——扫描前 100 条，提取顶层 key
        try {
            // Only the first 100 items returned are scanned, so keys that appear only in later
            // items are not found.
            List<Item> items = org.litepal.LitePal.limit(100).find(Item.class);
            for (Item it : items) {
                if (it == null) continue;
                // 通过反射尝试常见的扩展字段 getter，不存在的 getter 直接跳过
                String[] getters = {"getExtJson", "getExtraJson", "getExtra", "getExtras"};
                for (String g : getters) {
                    try {
                        // A getter name that Item lacks throws NoSuchMethodException. A value that
                        // is not a JSON object throws JSONException. The inner catch swallows
                        // both, so the next getter is still tried.
                        Object val = Item.class.getMethod(g).invoke(it);
                        if (val == null) continue;
                        String json = String.valueOf(val);
                        if (TextUtils.isEmpty(json)) continue;
                        JSONObject o = new JSONObject(json);
                        for (Iterator<String> it2 = o.keys(); it2.hasNext(); ) {
                            String k = it2.next();
                            if (TextUtils.isEmpty(k)) continue;
                            if (map.containsKey(k)) continue;
                            FieldConfig fc = new FieldConfig();
                            fc.key = k;
                            fc.label = k; // 没有额外 label 时用 key 作为显示名
                            fc.enabled = true;
                            map.put(k, fc);
                        }
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // 排序：内置四项优先 -> 其余按 key 排序
        List<String> weight = Arrays.asList("name","spec","shelf","code");
        List<FieldConfig> list = new ArrayList<>(map.values());
        list.sort((a,b)->{
            // Example with the keys qty, code and Batch: code comes first as a built-in. Batch
            // sorts before qty because the comparison ignores case.
            int ai = weight.indexOf(a.key), bi = weight.indexOf(b.key);
            if (ai!=-1 && bi!=-1) return Integer.compare(ai, bi);
            if (ai!=-1) return -1;
            if (bi!=-1) return 1;
            return a.key.compareToIgnoreCase(b.key);
        });

        return list;
    }
}
