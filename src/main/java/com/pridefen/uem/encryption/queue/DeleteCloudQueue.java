/*
 * Holds one shared, unbounded FIFO queue of CommonCloudOperations behind a lazily created
 * singleton. Its synchronized getInstance ensures concurrent first callers all receive the same
 * queue.
 */
package com.pridefen.uem.encryption.queue;

import com.pridefen.uem.encryption.cloud.tasks.simpleoperations.CommonCloudOperations;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class DeleteCloudQueue {
    static final AtomicLong seq = new AtomicLong(0);

    private LinkedBlockingQueue<CommonCloudOperations> queue = new LinkedBlockingQueue<>();
    private volatile static DeleteCloudQueue instance;

    private DeleteCloudQueue() {
    }

    public static synchronized DeleteCloudQueue getInstance() {
        if (instance == null) {
            instance = new DeleteCloudQueue();
        }
        return instance;
    }

    public LinkedBlockingQueue<CommonCloudOperations> getQueue() {
        return queue;
    }

}
