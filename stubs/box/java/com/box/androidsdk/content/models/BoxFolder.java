/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.models;

import java.util.Map;

public class BoxFolder extends BoxItem {

    public BoxFolder(Map<String, Object> fields) {
        super(fields);
    }

    /**
     * The folder's children, each with its type, id and name.
     */
    public BoxIteratorItems getItemCollection() {
        return (BoxIteratorItems) fields.get("item_collection");
    }
}
