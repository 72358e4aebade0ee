/*
 * Holds one shared, unbounded FIFO queue of strings behind a singleton built with double-checked
 * locking. The volatile field lets later calls skip the class lock while still seeing a complete
 * instance.
 */
package com.pridefen.uem.encryption.queue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class TempFilesDeleteQueue {

    static final AtomicLong seq = new AtomicLong(0);

    private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private volatile static TempFilesDeleteQueue instance;

    private TempFilesDeleteQueue() {
    }

    public static TempFilesDeleteQueue getInstance() {
        if (instance == null) {
            synchronized (TempFilesDeleteQueue.class) {
                if (instance == null) {
                    instance = new TempFilesDeleteQueue();
                }
            }
        }
        return instance;
    }

    public LinkedBlockingQueue<String> getQueue() {
        return queue;
    }

}
