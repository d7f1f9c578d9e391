package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

/** Item category row of the local standalone mode, stored through LitePal. */
public class ItemCategory extends LitePalSupport {
    private long id;
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }
}
