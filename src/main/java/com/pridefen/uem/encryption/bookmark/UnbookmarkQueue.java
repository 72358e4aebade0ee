/*
 * Holds one lazily created, shared PriorityBlockingQueue of BMark entries waiting to be
 * unbookmarked; BookmarkTask copies and clears it when run with the bookmark flag false.
 */
package com.pridefen.uem.encryption.bookmark;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class UnbookmarkQueue {
    static final AtomicLong seq = new AtomicLong(0);
    private PriorityBlockingQueue<BMark> queue = new PriorityBlockingQueue<BMark>();

    private static volatile UnbookmarkQueue instance;

    private UnbookmarkQueue() {
    }

    public static synchronized UnbookmarkQueue getInstance() {
        if (instance == null)
            instance = new UnbookmarkQueue();

        return instance;
    }

    public PriorityBlockingQueue<BMark> getQueue() {
        return queue;
    }
}
