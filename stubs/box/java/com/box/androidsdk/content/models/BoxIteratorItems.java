/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.models;

import java.util.List;

public class BoxIteratorItems extends BoxIterator<BoxItem> {

    public BoxIteratorItems(List<BoxItem> entries) {
        super(entries);
    }
}
