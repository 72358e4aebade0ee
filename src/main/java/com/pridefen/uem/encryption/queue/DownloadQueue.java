/*
 * Holds one shared, unbounded FIFO queue of UploadDownloadBuffer items behind a synchronized lazy
 * singleton, exposed through UserLongRunningOperationQueue.
 */
package com.pridefen.uem.encryption.queue;

import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.item.ItemHeader;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadQueue implements UserLongRunningOperationQueue {

    static final AtomicLong seq = new AtomicLong(0);

    private LinkedBlockingQueue<UploadDownloadBuffer> queue = new LinkedBlockingQueue<>();
    private volatile static DownloadQueue instance;

    private DownloadQueue() {
    }

    public static synchronized DownloadQueue getInstance() {
        if (instance == null) {
            instance = new DownloadQueue();
        }
        return instance;
    }

    @Override
    public LinkedBlockingQueue<UploadDownloadBuffer> getQueue() {
        return queue;
    }

    /**
     * There is no silent queue here: code using this through the interface must handle a null
     * result.
     */
    @Override
    public LinkedBlockingQueue<ItemHeader> getSilentQueue() {
        return null;
    }
}
