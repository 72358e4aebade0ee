/*
 * Holds one shared, unbounded FIFO queue of strings behind a lazily created singleton. Its
 * synchronized getInstance makes every caller receive the same queue.
 */
package com.pridefen.uem.encryption.queue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class DeleteQueue {
    static final AtomicLong seq = new AtomicLong(0);

    private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private volatile static DeleteQueue instance;

    private DeleteQueue() {
    }

    public static synchronized DeleteQueue getInstance() {
        if (instance == null) {
            instance = new DeleteQueue();
        }
        return instance;
    }

    public LinkedBlockingQueue<String> getQueue() {
        return queue;
    }

}
