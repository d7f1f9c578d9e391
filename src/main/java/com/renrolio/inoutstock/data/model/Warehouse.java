package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

/**
 * Warehouse master row stored through LitePal. Code and name are what the repos match on; there
 * is no uniqueness check here.
 */
public class Warehouse extends LitePalSupport {
    private long id;
    private String code;
    private String name;
    private String address;
    private String remark;

    public String getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
