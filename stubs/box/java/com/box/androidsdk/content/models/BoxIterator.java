/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.models;

import java.util.Iterator;
import java.util.List;

public class BoxIterator<E> implements Iterable<E> {

    private final List<E> entries;

    public BoxIterator(List<E> entries) {
        this.entries = entries;
    }

    public int size() {
        return entries.size();
    }

    @Override
    public Iterator<E> iterator() {
        return entries.iterator();
    }
}
