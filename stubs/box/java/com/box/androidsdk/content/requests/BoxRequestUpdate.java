/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.models.BoxSession;

/**
 * A request that changes an item's name.
 */
public abstract class BoxRequestUpdate<T> extends BoxRequest<T> {

    protected String name;

    protected BoxRequestUpdate(BoxSession session, String description) {
        super(session, description);
    }

    public BoxRequestUpdate<T> setName(String name) {
        this.name = name;
        return this;
    }
}
