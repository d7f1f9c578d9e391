package com.renrolio.inoutstock.core.print;

import java.io.Serializable;

/**
 * 打印字段：用于“打印设置中绑定字段”的统一结构。
 * 说明：
 * - key   字段键（例如：name/spec/code/... 或自定义字段 key）
 * - label 显示名称
 * - enabled 是否参与打印
 * - isAuto 是否自动生成（true=自动候选字段；false=固定列表）
 */
public class PrintField implements Serializable {
    public String key;       // 字段key
    public String label;     // 显示名
    public boolean enabled;  // 是否启用打印
    public boolean isAuto;   // 是否自动生成

    public PrintField() {}

    /**
     * isAuto marks entries that refreshAutoFields drops and rebuilds; entries with isAuto false
     * survive a refresh.
     */
    public PrintField(String key, String label, boolean enabled, boolean isAuto) {
        this.key = key;
        this.label = label;
        this.enabled = enabled;
        this.isAuto = isAuto;
    }
}
