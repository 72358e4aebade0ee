/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.requests;

import android.util.Log;

import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxSession;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One API request, made by send() against the drive that BoxConfig.API_URL names.
 */
public abstract class BoxRequest<T> {

    private final BoxSession session;
    private final String description;
    /**
     * The fields the answer is to hold besides type and id; null for all of them.
     */
    protected Set<String> fields;

    protected BoxRequest(BoxSession session, String description) {
        this.session = session;
        this.description = description;
    }

    /**
     * No names at all means all fields.
     */
    public BoxRequest<T> setFields(String... fields) {
        this.fields = fields.length == 0 ? null : new HashSet<String>(Arrays.asList(fields));
        return this;
    }

    public T send() throws BoxException {
        try {
            return onSend(LocalFolderDrive.open(session));
        } catch (BoxException e) {
            if (BoxConfig.IS_LOG_ENABLED) {
                Log.w("BoxRequest", description + " failed: " + e.getResponseCode() + " " + e.getMessage());
            }
            throw e;
        }
    }

    protected abstract T onSend(LocalFolderDrive drive) throws BoxException;
}
