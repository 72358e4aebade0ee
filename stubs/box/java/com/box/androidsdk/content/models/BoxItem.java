/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.models;

import java.util.Date;
import java.util.Map;

/**
 * A file or folder as the drive answered it. Only the fields the request asked for are present
 * (type and id always are); a getter of a field that was not asked for returns null.
 */
public class BoxItem {

    protected final Map<String, Object> fields;

    public BoxItem(Map<String, Object> fields) {
        this.fields = fields;
    }

    public String getId() {
        return (String) fields.get("id");
    }

    public String getName() {
        return (String) fields.get("name");
    }

    /**
     * Bytes of a file, or of everything inside a folder.
     */
    public Long getSize() {
        return (Long) fields.get("size");
    }

    public Date getModifiedAt() {
        return (Date) fields.get("modified_at");
    }

    /**
     * Null for the root folder.
     */
    public BoxFolder getParent() {
        return (BoxFolder) fields.get("parent");
    }

    public String getEtag() {
        return (String) fields.get("etag");
    }

    /**
     * "active", or "trashed" for an item in the trash.
     */
    public String getItemStatus() {
        return (String) fields.get("item_status");
    }

    /**
     * The folders from the root down to the parent; empty for the root folder.
     */
    @SuppressWarnings("unchecked")
    public BoxIterator<BoxFolder> getPathCollection() {
        return (BoxIterator<BoxFolder>) fields.get("path_collection");
    }
}
