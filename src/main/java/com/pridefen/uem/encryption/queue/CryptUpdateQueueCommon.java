/*
 * Provides one shared, bounded queue of CryptStatusUpdateInfo items through a lazily created
 * singleton that producers and consumers reach by getQueue.
 */
package com.pridefen.uem.encryption.queue;

import com.pridefen.uem.encryption.crypto.CryptStatusUpdateInfo;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class CryptUpdateQueueCommon {

    /**
     * When 1000 items are waiting, put blocks and offer returns false. Fairness makes blocked
     * threads proceed in arrival order.
     */
    private final static int MAX_CAPACITY = 1000;

    static final AtomicLong seq = new AtomicLong(0);
    private ArrayBlockingQueue<CryptStatusUpdateInfo> queue = new ArrayBlockingQueue<>(MAX_CAPACITY, true);
    private volatile static CryptUpdateQueueCommon instance;

    private CryptUpdateQueueCommon() { }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * object, and the lock keeps concurrent first calls to a single instance.
     */
    public static CryptUpdateQueueCommon getInstance() {
        if (instance == null) {
            synchronized (CryptUpdateQueueCommon.class) {
                if (instance == null) {
                    instance = new CryptUpdateQueueCommon();
                }
            }
        }
        return instance;
    }

    public BlockingQueue<CryptStatusUpdateInfo> getQueue() {
        return queue;
    }
}
