/*
 * A LitePal row that ties an image file path to another record, picked out by a refType code and a
 * refId, with a creation time set by the caller.
 */
package com.renrolio.inoutstock.data.model;

import org.litepal.crud.LitePalSupport;

public class ImageRef extends LitePalSupport {
    private long id;
    /**
     * refType and refId together name the owning record; nothing here checks that the record
     * exists or that refType has a known value.
     */
    private int refType;
    private long refId;
    /**
     * The path is stored as given; the file is not opened or checked.
     */
    private String path;
    private long createdAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRefType() {
        return refType;
    }

    public void setRefType(int refType) {
        this.refType = refType;
    }

    public long getRefId() {
        return refId;
    }

    public void setRefId(long refId) {
        this.refId = refId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String toString() {
        return "ImageRef{" +
                "id=" + id +
                ", refType=" + refType +
                ", refId=" + refId +
                ", path='" + path + '\'' +
                ", createdAt=" + createdAt +
                '}';
    }
}
