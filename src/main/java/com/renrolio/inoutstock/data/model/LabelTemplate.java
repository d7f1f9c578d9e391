/*
 * Stores one label template as a LitePal-persisted row. Each row holds a code, name and version, a
 * preview image reference, a source, a remark, the template body as raw JSON text, a cloud-side
 * identifier, a deleted flag, and creation and update times. Every method is a plain getter or
 * setter with no checks or conversion.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

public class LabelTemplate extends LitePalSupport {
    /**
     * A primitive long, so a template that has not been given an id reads 0 rather than null.
     */
    private long id;
    private String templateCode;
    private String templateName;
    private String version;
    private String previewImage;
    private String source;
    private String remark;
    /**
     * Kept as unparsed text; nothing here checks that it is valid JSON.
     */
    private String rawTemplateJson;
    private String cloudTemplateId;
    /**
     * An int rather than a boolean, so any value passed to setDeleted is stored as given.
     */
    private int deleted;
    /**
     * Both timestamps are plain longs written only through their setters; nothing here fills them
     * on save.
     */
    private long createdAt;
    private long updatedAt;

    public String getCloudTemplateId() {
        return cloudTemplateId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getDeleted() {
        return deleted;
    }

    public long getId() {
        return id;
    }

    public String getPreviewImage() {
        return previewImage;
    }

    public String getRawTemplateJson() {
        return rawTemplateJson;
    }

    public String getRemark() {
        return remark;
    }

    public String getSource() {
        return source;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public String getTemplateName() {
        return templateName;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getVersion() {
        return version;
    }

    public void setCloudTemplateId(String cloudTemplateId) {
        this.cloudTemplateId = cloudTemplateId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPreviewImage(String previewImage) {
        this.previewImage = previewImage;
    }

    public void setRawTemplateJson(String rawTemplateJson) {
        this.rawTemplateJson = rawTemplateJson;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
