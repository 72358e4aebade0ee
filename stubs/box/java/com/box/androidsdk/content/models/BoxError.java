/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.models;

import java.util.Map;

/**
 * The error the drive answered with: a code such as "not_found" or "item_name_in_use", a message,
 * and context about the items involved (never null, possibly empty).
 */
public class BoxError {

    private final String code;
    private final String message;
    private final Map<String, Object> contextInfo;

    public BoxError(String code, String message, Map<String, Object> contextInfo) {
        this.code = code;
        this.message = message;
        this.contextInfo = contextInfo;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getContextInfo() {
        return contextInfo;
    }
}
