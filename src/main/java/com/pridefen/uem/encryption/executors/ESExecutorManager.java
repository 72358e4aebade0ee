package com.pridefen.uem.encryption.executors;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.engine.internals.BackgroundPriorityThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executors the app's AsyncTasks run on (through executeOnExecutor). All threads come from
 * BackgroundPriorityThreadFactory, so this work yields to the UI thread.
 */
public class ESExecutorManager {

    /**
     * Data preparation before an operation starts; one preparation at a time, in order.
     */
    public static final Executor ES_PREPARE_TASKS_EXECUTOR =
            Executors.newSingleThreadExecutor(new BackgroundPriorityThreadFactory());

    /**
     * The long operations (encrypt, decrypt, copy, move, delete, upload, download, open) and other
     * work that may run side by side; a thread per task, reused once idle.
     */
    public static final Executor ES_COMMON_THREAD_POOL =
            Executors.newCachedThreadPool(new BackgroundPriorityThreadFactory());

    /**
     * Database writes (bookmarks, decrypted entries), one after another on the application's serial
     * executor.
     */
    public static final Executor ES_DB_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable command) {
            Executor serialExecutor;
            // getEsSerialExecutor creates its executor lazily without a lock; callers on different
            // threads must not create two.
            synchronized (ESExecutorManager.class) {
                serialExecutor = EncryptionApplication.getApplication().getEsSerialExecutor();
            }
            serialExecutor.execute(command);
        }
    };

    /**
     * List adapters' crypt and mark state examinations; serial, so results reach the list in the
     * order they were asked for.
     */
    public static final Executor ES_ADAPTER_UPDATES_TASKS_EXECUTOR =
            Executors.newSingleThreadExecutor(new BackgroundPriorityThreadFactory());

    private static ExecutorService cryptFileStatusUpdateTasksExecutor;

    /**
     * For the fragments' crypt status update tasks. Each of them waits on the update queue until it
     * is cancelled, so each gets a thread of its own.
     */
    public static synchronized Executor getCryptFileStatusUpdateTasksExecutor() {
        if (cryptFileStatusUpdateTasksExecutor == null) {
            cryptFileStatusUpdateTasksExecutor = Executors.newCachedThreadPool(new BackgroundPriorityThreadFactory());
        }
        return cryptFileStatusUpdateTasksExecutor;
    }
}
