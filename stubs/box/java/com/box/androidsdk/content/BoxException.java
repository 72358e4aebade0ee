/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxError;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A failed request. An error answered by the drive has a response code, a response body and the
 * BoxError read from it; a failure that got no answer (no network, a stream that broke) has no
 * response, code 0 and the failure as its cause.
 */
public class BoxException extends Exception {

    private final int responseCode;
    private final BoxError error;
    private final String response;

    public BoxException(String message, Throwable cause) {
        super(message, cause);
        responseCode = 0;
        error = null;
        response = null;
    }

    public BoxException(int responseCode, BoxError error) {
        super(error.getMessage());
        this.responseCode = responseCode;
        this.error = error;
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("type", "error");
        body.put("status", responseCode);
        body.put("code", error.getCode());
        body.put("message", error.getMessage());
        body.put("context_info", error.getContextInfo());
        response = new JSONObject(body).toString();
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public BoxError getAsBoxError() {
        return error;
    }
}
