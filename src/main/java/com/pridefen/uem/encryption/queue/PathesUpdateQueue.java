/*
 * Holds one shared, unbounded FIFO queue of MoveTask.UpdateItem entries behind a lazily created
 * singleton. Its synchronized getInstance makes all callers see the same queue.
 */
package com.pridefen.uem.encryption.queue;

import com.pridefen.uem.encryption.tasks.MoveTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class PathesUpdateQueue {

    static final AtomicLong seq = new AtomicLong(0);

    private LinkedBlockingQueue<MoveTask.UpdateItem> queue = new LinkedBlockingQueue<>();
    private volatile static PathesUpdateQueue instance;

    private PathesUpdateQueue() {
    }

    public static synchronized PathesUpdateQueue getInstance() {
        if (instance == null) {
            instance = new PathesUpdateQueue();
        }
        return instance;
    }

    public LinkedBlockingQueue<MoveTask.UpdateItem> getQueue() {
        return queue;
    }

}
