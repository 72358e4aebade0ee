/*
 * Holds one shared, unbounded priority queue of AbstractProcessItem, where take yields the least
 * item by natural ordering. The singleton uses double-checked locking on a volatile field, so only
 * first calls take the class lock.
 */
package com.pridefen.uem.encryption.queue;

import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;

import java.util.concurrent.PriorityBlockingQueue;

public class EncryptQueueNew {

    private PriorityBlockingQueue<AbstractProcessItem> queue = new PriorityBlockingQueue<>();
    private volatile static EncryptQueueNew instance;

    private EncryptQueueNew() {
    }

    public static EncryptQueueNew getInstance() {
        if (instance == null) {
            synchronized (EncryptQueueNew.class) {
                if (instance == null) {
                    instance = new EncryptQueueNew();
                }
            }
        }
        return instance;
    }

    public PriorityBlockingQueue<AbstractProcessItem> getQueue() {
        return queue;
    }

}
