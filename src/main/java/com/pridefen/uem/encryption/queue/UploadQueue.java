/*
 * Keeps two unbounded FIFO queues of UploadDownloadBuffer items in one synchronized lazy
 * singleton: a main queue created with the instance and a silent queue created on first request.
 */
package com.pridefen.uem.encryption.queue;

import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class UploadQueue {
    static final AtomicLong seq = new AtomicLong(0);

    private LinkedBlockingQueue<UploadDownloadBuffer> queue = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<UploadDownloadBuffer> queueSilent;
    private volatile static UploadQueue instance;

    private UploadQueue() {
    }

    public static synchronized UploadQueue getInstance() {
        if (instance == null) {
            instance = new UploadQueue();
        }
        return instance;
    }

    public LinkedBlockingQueue<UploadDownloadBuffer> getQueue() {
        return queue;
    }

    /**
     * The silent queue is built on first call under the instance lock. Concurrent first callers
     * therefore get the same queue, and the result is never null.
     */
    public synchronized LinkedBlockingQueue<UploadDownloadBuffer> getSilentQueue() {
        if (queueSilent == null) {
            queueSilent = new LinkedBlockingQueue<>();
        }
        return queueSilent;
    }

}
