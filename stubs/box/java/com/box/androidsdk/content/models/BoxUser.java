/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.models;

import java.util.Map;

public class BoxUser {

    private final Map<String, Object> fields;

    public BoxUser(Map<String, Object> fields) {
        this.fields = fields;
    }

    public String getLogin() {
        return (String) fields.get("login");
    }

    /**
     * The quota in bytes.
     */
    public Long getSpaceAmount() {
        return (Long) fields.get("space_amount");
    }

    public Long getSpaceUsed() {
        return (Long) fields.get("space_used");
    }
}
