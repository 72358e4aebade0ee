/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxSession;

/**
 * An upload or download; the listener is told the bytes moved after each chunk.
 */
public abstract class BoxRequestStream<T> extends BoxRequest<T> {

    protected ProgressListener progressListener;

    protected BoxRequestStream(BoxSession session, String description) {
        super(session, description);
    }

    public BoxRequestStream<T> setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
