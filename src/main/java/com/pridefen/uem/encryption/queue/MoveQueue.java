/*
 * Holds one shared, unbounded FIFO queue of CopyMoveBuffer items behind a lazily created
 * singleton. Its synchronized getInstance ensures concurrent callers share one queue.
 */
package com.pridefen.uem.encryption.queue;

import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class MoveQueue {

    static final AtomicLong seq = new AtomicLong(0);

    private LinkedBlockingQueue<CopyMoveBuffer> queue = new LinkedBlockingQueue<>();
    private volatile static MoveQueue instance;

    private MoveQueue() {
    }

    public static synchronized MoveQueue getInstance() {
        if (instance == null) {
            instance = new MoveQueue();
        }
        return instance;
    }

    public LinkedBlockingQueue<CopyMoveBuffer> getQueue() {
        return queue;
    }
}
