/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.models;

import java.util.Map;

public class BoxFile extends BoxItem {

    public BoxFile(Map<String, Object> fields) {
        super(fields);
    }

    /**
     * Starts at "1" and grows by one with each new content of the file.
     */
    public String getVersionNumber() {
        return (String) fields.get("version_number");
    }
}
