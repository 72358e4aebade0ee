/*
 * Keeps one process-wide priority queue of bookmarks, created lazily by the synchronized
 * getInstance, so every caller shares the same queue. Items come out in BMark order: folders
 * before files, then by name and visible path.
 */
package com.pridefen.uem.encryption.bookmark;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/*
    Singleton priority queue of bookmarks, ordered by the bookmarks' natural order
 */
public class BookmarkQueue {

    private static volatile BookmarkQueue instance = null;

    private PriorityBlockingQueue<BMark> queue;

    final static AtomicLong seq = new AtomicLong(0);

    private BookmarkQueue() {
        queue = new PriorityBlockingQueue<>();
    }

    public static synchronized BookmarkQueue getInstance() {
        if (instance == null) {
            instance = new BookmarkQueue();
        }
        return instance;
    }

    public PriorityBlockingQueue<BMark> getQueue() {
        return queue;
    }

    /**
     * Ties between equal strings held in distinct objects fall back to the shared counter seq, so
     * the entry created earlier sorts first.
     */
    private class FIFOEntry implements Comparable {

        final String entry;
        final long seqNum;

        public FIFOEntry(String entry) {
            seqNum = seq.getAndIncrement();
            this.entry = entry;
        }

        public String getEntry() {
            return entry;
        }

        public int compareTo(Object o) {
            FIFOEntry fe = (FIFOEntry) o;
            int res = entry.compareTo(fe.entry);
            if (res == 0 && fe.entry != entry) {
                res = (seqNum < fe.seqNum ? -1 : 1);
            }
            return res;
        }

    }

}
