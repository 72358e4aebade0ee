/*
 * Holds one shared, unbounded priority queue of AbstractProcessItem behind a synchronized lazy
 * singleton. take returns the least element by natural ordering, so queued items must be mutually
 * Comparable.
 */
package com.pridefen.uem.encryption.queue;

import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;

import java.util.concurrent.PriorityBlockingQueue;

public class DecryptQueueNew {

    private PriorityBlockingQueue<AbstractProcessItem> queue = new PriorityBlockingQueue<>();
    private volatile static DecryptQueueNew instance;

    private DecryptQueueNew() {
    }

    public static synchronized DecryptQueueNew getInstance() {
        if (instance == null) {
            instance = new DecryptQueueNew();
        }
        return instance;
    }

    public PriorityBlockingQueue<AbstractProcessItem> getQueue() {
        return queue;
    }
}
