/*
 * Describes a queue holder with a main queue and a silent queue of ItemHeader subtypes; an
 * implementation may return null for the silent one.
 */
package com.pridefen.uem.encryption.queue;

import com.pridefen.uem.encryption.item.ItemHeader;

import java.util.concurrent.LinkedBlockingQueue;

public interface UserLongRunningOperationQueue {

    LinkedBlockingQueue<? extends ItemHeader> getQueue();

    LinkedBlockingQueue<? extends ItemHeader> getSilentQueue();

}
