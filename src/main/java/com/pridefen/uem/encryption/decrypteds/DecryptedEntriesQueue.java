/*
 * Holds one process-wide, unbounded LinkedBlockingQueue of DecryptedEntry items. getInstance uses
 * double-checked locking on a volatile field, so concurrent first calls still create a single
 * instance.
 */
package com.pridefen.uem.encryption.decrypteds;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class DecryptedEntriesQueue {

    private static volatile DecryptedEntriesQueue instance = null;
    static final AtomicLong seq = new AtomicLong(0);

    private DecryptedEntriesQueue() {
    }

    private LinkedBlockingQueue<DecryptedEntry> queue = new LinkedBlockingQueue<DecryptedEntry>();

    public static DecryptedEntriesQueue getInstance() {
        if (instance == null) {
            synchronized (DecryptedEntriesQueue.class) {
                if (instance == null) {
                    instance = new DecryptedEntriesQueue();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live shared queue, not a copy.
     */
    public BlockingQueue<DecryptedEntry> getQueue() {
        return queue;
    }
}
