/*
 * Plain LitePal row with a getter and setter per column and no logic of its own. Nothing here
 * validates or defaults a value, so a new instance has null strings and 0 for every number,
 * including enabled.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

/**
 * 往来单位（供应商 / 客户），stored through LitePal. enabled and deleted are plain 1/0 ints that
 * the repos filter on; createdAt and updatedAt are only what callers set.
 */
public class TradingPartner extends LitePalSupport {
    private long id;
    private String code;
    private String name;
    /**
     * Free text; this class does not restrict it to supplier or customer values.
     */
    private String type;
    private String contact;
    private String phone;
    private String address;
    private String remark;
    /**
     * Kept as given; nothing here parses or checks it as JSON.
     */
    private String extJson;
    /**
     * With no initializer, a partner built without setEnabled has enabled 0.
     */
    private int enabled;
    private int deleted;
    private long createdAt;
    private long updatedAt;

    public String getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }

    public String getContact() {
        return contact;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getEnabled() {
        return enabled;
    }

    public String getExtJson() {
        return extJson;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getRemark() {
        return remark;
    }

    public String getType() {
        return type;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Any int is accepted, not just 1 or 0.
     */
    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setExtJson(String extJson) {
        this.extJson = extJson;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
