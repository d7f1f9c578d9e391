/*
 * A LitePal-persisted definition of a user-defined field. It holds a target code, key, label, type
 * code, a required flag and options stored as JSON text, with plain getters and setters and no
 * validation.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

public class CustomField extends LitePalSupport {
    private long id;
    /**
     * target, type and required are bare ints; no range or meaning is enforced here.
     */
    private int target;
    private String fieldKey;
    private String label;
    private int type;
    /**
     * Stored as an int rather than a boolean, so any value a caller sets is kept as is.
     */
    private int required;
    /**
     * Options are kept as raw JSON text; nothing here parses or checks them.
     */
    private String optionsJson;
    /**
     * Both timestamps are plain longs set by callers; nothing in this class stamps them on save.
     */
    private long createdAt;
    private long updatedAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRequired() {
        return required;
    }

    public void setRequired(int required) {
        this.required = required;
    }

    public String getOptionsJson() {
        return optionsJson;
    }

    public void setOptionsJson(String optionsJson) {
        this.optionsJson = optionsJson;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * optionsJson is left out of the string form.
     */
    @Override
    public String toString() {
        return "CustomField{" +
                "id=" + id +
                ", target=" + target +
                ", fieldKey='" + fieldKey + '\'' +
                ", label='" + label + '\'' +
                ", type=" + type +
                ", required=" + required +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                '}';
    }
}
