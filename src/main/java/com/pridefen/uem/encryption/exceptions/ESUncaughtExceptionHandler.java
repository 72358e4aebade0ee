/*
 * Forwards each uncaught exception to the default handler that was set when this object was built,
 * so build it before installing it as the default.
 */
package com.pridefen.uem.encryption.exceptions;

public class ESUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    public ESUncaughtExceptionHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Throwable ex = throwable;

        defaultHandler.uncaughtException(thread, ex);
    }
}
