package com.pridefen.uem.encryption.crypto.engine.internals;

import java.util.concurrent.ThreadFactory;

/**
 * This factory is responsible for switch CPU usage of files operations to background
 *
 */
public class BackgroundPriorityThreadFactory implements ThreadFactory{

    private final int THREAD_PRIORITY_BACKGROUND = 4;

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Java priority 4 is one step below Thread.NORM_PRIORITY (5), so these threads give way to
        // normal-priority work.
        thread.setPriority(THREAD_PRIORITY_BACKGROUND);
        return thread;
    }
}
