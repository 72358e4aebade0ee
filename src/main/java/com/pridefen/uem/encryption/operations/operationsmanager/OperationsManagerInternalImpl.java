/*
 * Owns one Android AsyncTask per kind of long-running file operation (encryption, decryption,
 * copy, move, local and cloud deletion, upload, upload after encryption, download, cloud open,
 * bookmarking, unbookmarking, temp-file deletion and removal of decrypted entries) and starts,
 * stops and reports on them. Each start method takes its input from a process-wide singleton
 * queue, replaces a null or finished task with a fresh instance, and executes it only if it is not
 * already running, so a start call made while that kind's task runs starts nothing new. Stop
 * methods interrupt or cancel the current task and send a local broadcast, while the status
 * methods only read the task fields. The cancel-queried flags let a cancel that arrives before a
 * start suppress that one start.
 */
package com.pridefen.uem.encryption.operations.operationsmanager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.bookmark.BookmarkQueue;
import com.pridefen.uem.encryption.bookmark.BookmarkTask;
import com.pridefen.uem.encryption.bookmark.UnbookmarkQueue;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.tasks.CloudCommonNetworkTask;
import com.pridefen.uem.encryption.cloud.tasks.CloudDownloadTask;
import com.pridefen.uem.encryption.cloud.tasks.CloudUploadTask;
import com.pridefen.uem.encryption.cloud.tasks.simpleoperations.CommonCloudOperations;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesQueue;
import com.pridefen.uem.encryption.decrypteds.RemoveDecryptedEntriesFromDBTask;
import com.pridefen.uem.encryption.executors.ESExecutorManager;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.progress.notificationManager.NotificationsPostManager;
import com.pridefen.uem.encryption.operations.progress.notificationManager.NotificationsPostManagerImpl;
import com.pridefen.uem.encryption.queue.CopyQueue;
import com.pridefen.uem.encryption.queue.DecryptQueueNew;
import com.pridefen.uem.encryption.queue.DeleteCloudQueue;
import com.pridefen.uem.encryption.queue.DeleteQueue;
import com.pridefen.uem.encryption.queue.DownloadQueue;
import com.pridefen.uem.encryption.queue.EncryptQueueNew;
import com.pridefen.uem.encryption.queue.MoveQueue;
import com.pridefen.uem.encryption.queue.TempFilesDeleteQueue;
import com.pridefen.uem.encryption.queue.UploadQueue;
import com.pridefen.uem.encryption.service.ProtectionService;
import com.pridefen.uem.encryption.tasks.CopyTask;
import com.pridefen.uem.encryption.tasks.CryptTask;
import com.pridefen.uem.encryption.tasks.LongRunningOperationWithService;
import com.pridefen.uem.encryption.tasks.MoveTask;
import com.pridefen.uem.encryption.tasks.RecursiveDeleteTask;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Implementation of {@link OperationsManagerInternal} interface
 */
public class OperationsManagerInternalImpl implements OperationsManagerInternal {

    // operation tasks
    private RecursiveDeleteTask deleteTask, tempFilesDeleteTask;
    /**
     * Both fields hold a BookmarkTask, and the kind is set only by setBookmark: startBookmarking
     * sets true on bookmarkTask before every execute, and startUnbookmarking sets false on
     * unbookmarkTask when it creates it.
     */
    private BookmarkTask bookmarkTask, unbookmarkTask;
    private CopyTask copyTask;
    private MoveTask moveTask;
    private CloudUploadTask uploadTask;
    /**
     * Second CloudUploadTask, fed from the silent queue by startUploadingSilent. It counts as
     * encryption in getOperationStates, isEncrypting and the running-operation lists, and
     * stopEncryption stops it; the regular uploadTask is tracked separately.
     */
    private CloudUploadTask uploadAfterEncryptTask;
    private CloudDownloadTask downloadTask;
    /**
     * Both crypt fields are CryptTask instances; the direction comes only from the OperationType
     * passed to the constructor in startDecryption and startEncryption.
     */
    private CryptTask decryptTask;
    private CryptTask encryptTask;
    /**
     * For OPEN, getLongOperationWithService returns openTask.getCloudOperation() instead of this
     * task, so the start time comes from that object.
     */
    private CloudCommonNetworkTask openTask;
    /**
     * Reported under DELETION together with deleteTask by isOperationRunning, isOperationCanceled
     * and the running-operation lists.
     */
    private CloudCommonNetworkTask deleteCloudTask;
    //deletion of removed decrypted entries from db
    private RemoveDecryptedEntriesFromDBTask removeDecryptedsTask;

    // externally set crypting flags
    private boolean isEncrypting;
    /**
     * Both flags are written only through setIsEncrypting and setIsDecrypting and read only by
     * isCrypting, which ORs them with the task state. A caller can therefore report crypting
     * before any task exists; isEncrypting and isDecrypting ignore them.
     */
    private boolean isDecrypting;

    // cancel queries for starting, not already started tasks
    private boolean encryptCancelQueried;
    /**
     * Each start method checks its flag before anything else and, when it is set, clears it and
     * returns without starting. One armed cancel swallows exactly one start:
     * setCopyCancelQueried(true) followed by two startCopying calls skips the first and runs the
     * second.
     */
    private boolean decryptCancelQueried;
    private boolean uploadCancelQueried;
    private boolean uploadSilentCancelQueried;
    private boolean downloadCancelQueried;
    private boolean copyCancelQueried;
    private boolean moveCancelQueried;
    private boolean openCancelQueried;
    private boolean deleteCancelQueried;
    private boolean deleteCloudCancelQueried;

    /** Helper for getting data from collections **/
    private OperationsHelper helper;
    /**
     * Created once in the constructor and handed out unchanged by getNotiifcationsPostManager.
     */
    private NotificationsPostManager notificationsPostManager;

    //cache of data from collections used by tasks
    private OperationsCacheHolder cacheHolder;

    /**
     * Used to construct every task and to obtain the LocalBroadcastManager that the stop methods
     * broadcast through.
     */
    private Context context;

    /**
     * Constructor of OperationsManagerInternalImpl class. Initializes caches holder and operations helper objects
     *
     * @param context Application context
     */
    public OperationsManagerInternalImpl(Context context) {
        this.context = context;

        // The cache holder must exist before the helper, because the helper is given this same
        // instance and both then read one shared cache.
        cacheHolder = new OperationsCacheHolderImpl();

        // The helper receives this manager itself, so it can call back into the methods below.
        helper = new OperationsHelperImpl(this, cacheHolder, context);

        notificationsPostManager = new NotificationsPostManagerImpl(context);
    }

    /**
     * Builds a fresh map on every call with twelve keys. A task counts only while its AsyncTask
     * status is RUNNING, so a missing, PENDING or FINISHED task maps to false. ENCRYPTION is true
     * when either encryptTask or uploadAfterEncryptTask runs. tempFilesDeleteTask is not reported
     * under any key.
     */
    @Override
    public HashMap<ProtectionService.LongTimeOperation, Boolean> getOperationStates() {
        HashMap<ProtectionService.LongTimeOperation, Boolean> states = new HashMap<ProtectionService.LongTimeOperation, Boolean>();

        boolean isRunning = (encryptTask != null && encryptTask.getStatus().equals
                (AsyncTask.Status.RUNNING)) || (uploadAfterEncryptTask != null && uploadAfterEncryptTask
                .getStatus().equals(AsyncTask.Status.RUNNING));

        states.put(ProtectionService.LongTimeOperation.ENCRYPTION, isRunning);

        isRunning = deleteTask != null && deleteTask.getStatus().equals(AsyncTask.Status.RUNNING);

        states.put(ProtectionService.LongTimeOperation.DELETION, isRunning);

        isRunning = deleteCloudTask != null && deleteCloudTask.getStatus().equals(AsyncTask.Status.RUNNING);

        states.put(ProtectionService.LongTimeOperation.CLOUD_DELETION, isRunning);

        isRunning = copyTask != null && copyTask.getStatus().equals(AsyncTask.Status.RUNNING);

        states.put(ProtectionService.LongTimeOperation.COPYING, isRunning);

        isRunning = moveTask != null && moveTask.getStatus().equals(AsyncTask.Status.RUNNING);

        states.put(ProtectionService.LongTimeOperation.MOVING, isRunning);

        isRunning = uploadTask != null && uploadTask.getStatus().equals(AsyncTask.Status.RUNNING);

        states.put(ProtectionService.LongTimeOperation.UPLOADING, isRunning);

        isRunning = downloadTask != null && downloadTask.getStatus().equals(AsyncTask.Status.RUNNING);

        states.put(ProtectionService.LongTimeOperation.DOWNLOADING, isRunning);

        isRunning = openTask != null && openTask.getStatus().equals(AsyncTask.Status.RUNNING);

        states.put(ProtectionService.LongTimeOperation.OPEN, isRunning);

        isRunning = decryptTask != null && decryptTask.getStatus().equals(AsyncTask.Status.RUNNING);

        states.put(ProtectionService.LongTimeOperation.DECRYPTION, isRunning);

        // BOOKMARK is read from bookmarkTask and UNBOOKMARK from unbookmarkTask, and each task's
        // isBookmark flag must match its kind.
        isRunning = (bookmarkTask != null && bookmarkTask.getStatus().equals(AsyncTask.Status.RUNNING)) && bookmarkTask
                .isBookmark();

        states.put(ProtectionService.LongTimeOperation.BOOKMARK, isRunning);

        isRunning = (unbookmarkTask != null && unbookmarkTask.getStatus().equals(AsyncTask.Status.RUNNING)) && !unbookmarkTask
                .isBookmark();

        states.put(ProtectionService.LongTimeOperation.UNBOOKMARK, isRunning);

        // UNCONTROL reflects the task that removes decrypted entries from the database, started by
        // startRemovingDecryptedEntriesFromDB.
        isRunning = removeDecryptedsTask != null && removeDecryptedsTask.getStatus().equals(AsyncTask.Status.RUNNING);

        states.put(ProtectionService.LongTimeOperation.UNCONTROL, isRunning);

        return states;
    }

    /**
     * Three sources feed the result: encryptTask RUNNING or the external isEncrypting flag;
     * decryptTask RUNNING or the external isDecrypting flag; and the regular uploadTask RUNNING
     * with its encrypt stage set. For example, an uploadTask running with hasEncryptStage true and
     * no crypt task gives true.
     */
    @Override
    public boolean isCrypting() {
        boolean isEncrypting = (encryptTask != null && encryptTask.getStatus() == AsyncTask.Status.RUNNING) || this
                .isEncrypting;

        boolean isUploadingEncrypt = (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING &&
                uploadTask.isHasEncryptStage());

        boolean isDecrypting = (decryptTask != null && decryptTask.getStatus() == AsyncTask.Status.RUNNING) || this
                .isDecrypting;

        return isEncrypting || isDecrypting || isUploadingEncrypt;
    }

    /**
     * Uses isFinished() and isTaskWorking() rather than the AsyncTask status and ignores the
     * external flag, so it can disagree with isCrypting: after setIsEncrypting(true) with no task,
     * isCrypting returns true and this returns false.
     */
    @Override
    public boolean isEncrypting() {
        return (encryptTask != null && !encryptTask.isFinished()) || (uploadAfterEncryptTask != null && uploadAfterEncryptTask.isTaskWorking());
    }

    @Override
    public void setIsEncrypting(boolean isEncrypting) {
        this.isEncrypting = isEncrypting;
    }

    /**
     * Like the other ...Canceled methods, this is true only while the field still holds a
     * cancelled task. After releaseResources drops a finished task, it returns false.
     */
    @Override
    public boolean isEncryptionCanceled() {
        return encryptTask != null && encryptTask.isCancelled();
    }

    @Override
    public boolean isDecrypting() {
        return decryptTask != null && !decryptTask.isFinished();
    }

    /**
     * Does nothing when no upload task exists. The flag lives on the current instance, so the task
     * that startUploading creates after this one finishes does not receive it from here.
     */
    @Override
    public void setUploadTaskHasEncryptStage(boolean hasEncryptStage) {
        if (uploadTask != null) {
            uploadTask.setHasEncryptStage(hasEncryptStage);
        }
    }

    @Override
    public void setIsDecrypting(boolean isDecrypting) {
        this.isDecrypting = isDecrypting;
    }

    @Override
    public boolean isDecryptionCanceled() {
        return decryptTask != null && decryptTask.isCancelled();
    }

    /**
     * A null or empty queue starts nothing. The queue is not passed to the task. It runs on the
     * database executor, the same one the bookmark tasks use.
     */
    @Override
    public void startRemovingDecryptedEntriesFromDB() {
        Queue removingQueue = DecryptedEntriesQueue.getInstance().getQueue();
        if (removingQueue == null || removingQueue.size() == 0) {
            return;
        }
        // An AsyncTask instance can be executed only once, so a FINISHED task is replaced rather
        // than restarted.
        if (removeDecryptedsTask == null || removeDecryptedsTask.getStatus() == AsyncTask.Status.FINISHED) {
            removeDecryptedsTask = new RemoveDecryptedEntriesFromDBTask(context);
        }
        // After the step above the task is either new (PENDING) or still RUNNING; only the PENDING
        // one is executed, so a call during a run is a no-op.
        if (removeDecryptedsTask.getStatus() != AsyncTask.Status.RUNNING) {
            removeDecryptedsTask.executeOnExecutor(ESExecutorManager.ES_DB_EXECUTOR, null, null);
            Log.i("pridefen.encryption", "ProtectionService removing control is started");
        }
    }

    /**
     * Only RUNNING counts. A task that was cancelled but is still inside its background work keeps
     * that status until it completes, so this can be true after stopCopying.
     */
    @Override
    public boolean isCopying() {
        return copyTask != null && copyTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public boolean isCopyingCanceled() {
        return copyTask != null && copyTask.isCancelled();
    }

    @Override
    public boolean isMoving() {
        return moveTask != null && moveTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public boolean isMovingCanceled() {
        return moveTask != null && moveTask.isCancelled();
    }

    @Override
    public boolean isUploading() {
        return uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public boolean isUploadingCanceled() {
        return uploadTask != null && uploadTask.isCancelled();
    }

    /**
     * Silent counterpart of isUploading, reading uploadAfterEncryptTask.
     */
    public boolean isUploadingSilent() {
        return uploadAfterEncryptTask != null && uploadAfterEncryptTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    public boolean isUploadingSilentCanceled() {
        return uploadAfterEncryptTask != null && uploadAfterEncryptTask.isCancelled();
    }

    @Override
    public boolean isDownloading() {
        return downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public boolean isDownloadCanceled() {
        return downloadTask != null && downloadTask.isCancelled();
    }

    /**
     * Uses the task's own isTaskWorking() rather than the AsyncTask status, unlike the
     * neighbouring is... methods.
     */
    @Override
    public boolean isOpening() {
        return openTask != null && openTask.isTaskWorking();
    }

    @Override
    public boolean isOpenCanceled() {
        return openTask != null && openTask.isCancelled();
    }

    @Override
    public boolean isDeleting() {
        return deleteTask != null && deleteTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public boolean isDeletingCanceled() {
        return deleteTask != null && deleteTask.isCancelled();
    }

    @Override
    public boolean isMarking() {
        boolean isBookmarking = bookmarkTask != null && bookmarkTask.getStatus() == AsyncTask.Status.RUNNING;

        boolean isUnbookmarking = unbookmarkTask != null && unbookmarkTask.getStatus() == AsyncTask.Status.RUNNING;

        return isBookmarking || isUnbookmarking;
    }

    @Override
    public OperationsHelper getHelper() {
        return helper;
    }

    @Override
    public OperationsCacheHolder getCacheHolder() {
        return cacheHolder;
    }

    @Override
    public NotificationsPostManager getNotiifcationsPostManager() {
        return notificationsPostManager;
    }

    /**
     * Performs the same check as isDeleting; tempFilesDeleteTask is not included.
     */
    @Override
    public boolean isLocalDeleteRunning() {
        return deleteTask != null && deleteTask.getStatus().equals(AsyncTask.Status.RUNNING);
    }

    @Override
    public boolean isCloudDeleting() {
        return deleteCloudTask != null && deleteCloudTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public boolean isCloudDeletingCanceled() {
        return deleteCloudTask != null && deleteCloudTask.isCancelled();
    }

    @Override
    public void startSending() {
    }
    @Override
    public void stopSending() {
    }

    /**
     * Uses its own RecursiveDeleteTask field, separate from deleteTask, so temp-file deletion and
     * user deletion can run at the same time. It always runs without UI and has no cancel flag. No
     * status method, no stop method and releaseResources do not touch it.
     */
    @Override
    public void startTempFilesDeleting() {
        Queue removingQueue = TempFilesDeleteQueue.getInstance().getQueue();
        if (removingQueue.isEmpty()) return;
        if (tempFilesDeleteTask == null || tempFilesDeleteTask.getStatus() == AsyncTask.Status.FINISHED) {
            tempFilesDeleteTask = new RecursiveDeleteTask(context);
        }
        if (tempFilesDeleteTask.getStatus() != AsyncTask.Status.RUNNING) {
            tempFilesDeleteTask.setQueue(removingQueue);
            tempFilesDeleteTask.setUiLess(true);
            tempFilesDeleteTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
            Log.i("encryption.FILE", getClass().getSimpleName() + " temp files deletion is started");
        }
    }

    /**
     * Maps an operation type to its singleton queue. UPLOAD_AFTER_ENCRYPTION gets the silent
     * upload queue. Types without a case, such as DELETION or OPEN, return null, so callers must
     * handle null.
     */
    @Override
    public Queue<? extends AbstractProcessItem> getOperationQueue(ProgressUtils.OperationType operationType, boolean silent) {
        switch (operationType) {
            case ENCRYPTION:
                return EncryptQueueNew.getInstance().getQueue();
            case UPLOAD_AFTER_ENCRYPTION:
                return UploadQueue.getInstance().getSilentQueue();
            case DECRYPTION:
                return DecryptQueueNew.getInstance().getQueue();
            case COPY:
                return CopyQueue.getInstance().getQueue();
            case MOVE:
                return MoveQueue.getInstance().getQueue();
            case UPLOAD:
                return UploadQueue.getInstance().getQueue();
            case DOWNLOAD:
                return DownloadQueue.getInstance().getQueue();
            default:
                return null;
        }
    }

    /**
     * The queue is fetched before the cancel check and is logged by size at start. The sequence
     * is: consume any pending cancel, replace a null or FINISHED task, then execute only a task
     * that is not RUNNING.
     */
    @Override
    public void startEncryption() {
        BlockingQueue encryptionQueue = EncryptQueueNew.getInstance().getQueue();
        if (encryptCancelQueried) {
            encryptCancelQueried = false;
            Log.i("encryption.execution", "EncryptionApplication encryption canceled flag is set, dropping execution...");
            return;
        }
        // Both branches create a new task, because an AsyncTask instance cannot be executed twice.
        if (encryptTask == null) {
            encryptTask = new CryptTask(context, ProgressUtils.OperationType.ENCRYPTION);
        } else if (encryptTask.getStatus() == AsyncTask.Status.FINISHED) {
            encryptTask = new CryptTask(context, ProgressUtils.OperationType.ENCRYPTION);
        }
        // The queue is attached on every start, right before execution, so a new instance always
        // has one.
        if (encryptTask.getStatus() != AsyncTask.Status.RUNNING) {
            encryptTask.setQuery(encryptionQueue);
            encryptTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
            Log.i("encryption.execution", "EncryptionApplication encryption is started, queue size is " + encryptionQueue.size());
        }
    }

    /**
     * Same sequence as startEncryption, with a priority queue as input; a consumed cancel returns
     * without logging.
     */
    @Override
    public void startDecryption() {
        PriorityBlockingQueue<AbstractProcessItem> decryptionQueue = DecryptQueueNew.getInstance().getQueue();
        if (decryptCancelQueried) {
            decryptCancelQueried = false;
            return;
        }
        if (decryptTask == null) {
            decryptTask = new CryptTask(context, ProgressUtils.OperationType.DECRYPTION);
        } else if (decryptTask.getStatus() == AsyncTask.Status.FINISHED) {
            decryptTask = new CryptTask(context, ProgressUtils.OperationType.DECRYPTION);
        }
        if (decryptTask.getStatus() != AsyncTask.Status.RUNNING) {
            decryptTask.setQuery(decryptionQueue);
            decryptTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
            Log.i("encryption.execution", "ProtectionService decryption is started");
        }
    }

    @Override
    public void startBookmarking() {
        Queue bookmarkQueue = BookmarkQueue.getInstance().getQueue();
        if (bookmarkQueue == null || bookmarkQueue.size() == 0) {
            return;
        }
        // Unlike the upload, copy and open paths, the finished bookmark task is replaced without
        // unregistering any receiver.
        if (bookmarkTask == null || bookmarkTask.getStatus() == AsyncTask.Status.FINISHED) {
            bookmarkTask = new BookmarkTask(context);
        }

        // setBookmark(true) is applied on each start, so this field always runs as a bookmark task
        // and getOperationStates reports it under BOOKMARK.
        if (bookmarkTask.getStatus() != AsyncTask.Status.RUNNING) {
            bookmarkTask.setBookmark(true);
            bookmarkTask.executeOnExecutor(ESExecutorManager.ES_DB_EXECUTOR, null, null);
            Log.i("encryption.execution", "ProtectionService bookmarking is started");
        }
    }

    /**
     * The cancel flag is checked before the queue is read. The uiLess argument is applied to the
     * task on every start, so each run can differ.
     */
    @Override
    public void startDeleting(boolean uiLess) {
        if (deleteCancelQueried) {
            deleteCancelQueried = false;
            return;
        }
        LinkedBlockingQueue<String> deleteQueue = DeleteQueue.getInstance().getQueue();
        if (deleteTask == null || deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
            deleteTask = new RecursiveDeleteTask(context);
        }
        if (deleteTask.getStatus() != AsyncTask.Status.RUNNING) {
            deleteTask.setQueue(deleteQueue);
            deleteTask.setUiLess(uiLess);
            deleteTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
            Log.i("encryption.execution", "Application: deletion is started");
        }
    }

    /**
     * Same start sequence as copying, on the cloud deletion queue, with the task built for the
     * DELETION operation type.
     */
    @Override
    public void startCloudDeleting(boolean uiLess) {
        if (deleteCloudCancelQueried) {
            deleteCloudCancelQueried = false;
            return;
        }
        LinkedBlockingQueue<CommonCloudOperations> deleteCloudQueue = DeleteCloudQueue.getInstance().getQueue();
        if (deleteCloudTask == null) {
            deleteCloudTask = new CloudCommonNetworkTask(context, ProgressUtils.OperationType.DELETION);
        } else if (deleteCloudTask.getStatus() == AsyncTask.Status.FINISHED) {
            // A finished task that was not cancelled still has its update receiver registered and
            // is unregistered before being dropped. stopCloudDeleting cancels and unregisters on
            // its own, so cancelled tasks are skipped here.
            if (!deleteCloudTask.isCancelled()) {
                deleteCloudTask.unregisterUpdateReceiver();
            }
            deleteCloudTask = new CloudCommonNetworkTask(context, ProgressUtils.OperationType.DELETION);
        }
        if (deleteCloudTask.getStatus() != AsyncTask.Status.RUNNING) {
            deleteCloudTask.setDeleteQueue(deleteCloudQueue);
            deleteCloudTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
            Log.i("encryption.execution", "ProtectionService cloud deleting is started");
        }
    }

    @Override
    public void startCloudRenaming() {
    }

    @Override
    public void startCloudCreateDir() {
    }

    @Override
    public void startUnbookmarking() {
        Queue unbookmarkingQueue = UnbookmarkQueue.getInstance().getQueue();
        if (unbookmarkingQueue == null || unbookmarkingQueue.size() == 0) {
            return;
        }
        // setBookmark(false) is applied only at creation, which is enough because this instance is
        // never reused as a bookmark task.
        if (unbookmarkTask == null || unbookmarkTask.getStatus() == AsyncTask.Status.FINISHED) {
            unbookmarkTask = new BookmarkTask(context);
            unbookmarkTask.setBookmark(false);
        }
        if (unbookmarkTask.getStatus() != AsyncTask.Status.RUNNING) {
            unbookmarkTask.executeOnExecutor(ESExecutorManager.ES_DB_EXECUTOR, null, null);
            Log.i("encryption.execution", "ProtectionService unbookmarking is started");
        }
    }

    /**
     * The copy queue holds CopyMoveBuffer entries, the same type the move queue uses.
     */
    @Override
    public void startCopying() {
        LinkedBlockingQueue<CopyMoveBuffer> copyQueue = CopyQueue.getInstance().getQueue();
        if (copyCancelQueried) {
            copyCancelQueried = false;
            return;
        }
        if (copyTask == null) {
            copyTask = new CopyTask(context, ProgressUtils.OperationType.COPY);
        } else if (copyTask.getStatus() == AsyncTask.Status.FINISHED) {
            // stopCopying calls cancel(false) and unregisterUpdateReceiver together, so a
            // cancelled task already has no receiver; only a task that finished normally is
            // unregistered here.
            if (!copyTask.isCancelled()) {
                copyTask.unregisterUpdateReceiver();
            }
            copyTask = new CopyTask(context, ProgressUtils.OperationType.COPY);
        }
        if (copyTask.getStatus() != AsyncTask.Status.RUNNING) {
            copyTask.setCopyQueue(copyQueue);
            copyTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
            Log.i("encryption.execution", "ProtectionService copying is started");
        }
    }

    /**
     * Mirrors startCopying step for step on the move queue and moveTask.
     */
    @Override
    public void startMoving() {
        LinkedBlockingQueue<CopyMoveBuffer> moveQueue = MoveQueue.getInstance().getQueue();
        if (moveCancelQueried) {
            moveCancelQueried = false;
            return;
        }
        if (moveTask == null) {
            moveTask = new MoveTask(context, ProgressUtils.OperationType.MOVE);
        } else if (moveTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (!moveTask.isCancelled()) {
                moveTask.unregisterUpdateReceiver();
            }
            moveTask = new MoveTask(context, ProgressUtils.OperationType.MOVE);
        }
        if (moveTask.getStatus() != AsyncTask.Status.RUNNING) {
            moveTask.setMoveQueue(moveQueue);
            moveTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
            Log.i("encryption.execution", "ProtectionService moving is started");
        }
    }

    /**
     * Unless a pending cancel is consumed, the navigation panel update is sent whether a new task
     * was started or one was already running.
     */
    @Override
    public void startUploading() {
        LinkedBlockingQueue<UploadDownloadBuffer> uploadQueue = UploadQueue.getInstance().getQueue();
        if (uploadCancelQueried) {
            uploadCancelQueried = false;
            return;
        }
        if (uploadTask == null) {
            uploadTask = new CloudUploadTask(context, ProgressUtils.OperationType.UPLOAD);
        } else if (uploadTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (!uploadTask.isCancelled()) {
                uploadTask.unregisterUpdateReceiver();
            }
            uploadTask = new CloudUploadTask(context, ProgressUtils.OperationType.UPLOAD);
        }
        if (uploadTask.getStatus() != AsyncTask.Status.RUNNING) {
            uploadTask.setOperationQueue(uploadQueue);
            uploadTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
            Log.i("encryption.execution", "Upload task is started");
        }
        OperationUtils.sendNavigationPanelOperationsUpdateIntent();
    }

    /**
     * The operation type is passed only to a newly constructed task; it also selects which
     * operation's start time the task inherits below.
     */
    @Override
    public void startUploadingSilent(ProgressUtils.OperationType operationType) {
        LinkedBlockingQueue<UploadDownloadBuffer> uploadQueue = UploadQueue.getInstance().getSilentQueue();
        if (uploadSilentCancelQueried) {
            uploadSilentCancelQueried = false;
            return;
        }
        if (uploadAfterEncryptTask == null) {
            uploadAfterEncryptTask = new CloudUploadTask(context, operationType);
        } else if (uploadAfterEncryptTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (!uploadAfterEncryptTask.isCancelled()) {
                uploadAfterEncryptTask.unregisterUpdateReceiver();
            }
            uploadAfterEncryptTask = new CloudUploadTask(context, operationType);
        }
        if (uploadAfterEncryptTask.getStatus() != AsyncTask.Status.RUNNING) {
            uploadAfterEncryptTask.setOperationQueue(uploadQueue);

            // Only UPLOAD_AFTER_ENCRYPTION has a mapping. It takes encryptTask's start time, so
            // the silent upload reports time from the start of encryption. Any other type leaves
            // null, and getOperationStartTime(null) returns 0.
            ProgressUtils.OperationType startOperationType = null;
            switch (operationType) {
                case UPLOAD_AFTER_ENCRYPTION:
                    startOperationType = ProgressUtils.OperationType.ENCRYPTION;
                    break;
            }
            uploadAfterEncryptTask.setStartTime(getOperationStartTime(startOperationType));
            uploadAfterEncryptTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
            Log.i("encryption.execution", "UploadSilent task is started");
        }
    }

    /**
     * Same sequence as startUploading on the download queue. The download task is constructed
     * without an operation type.
     */
    @Override
    public void startDownloading() {
        LinkedBlockingQueue<UploadDownloadBuffer> downloadQueue = DownloadQueue.getInstance().getQueue();
        if (downloadCancelQueried) {
            downloadCancelQueried = false;
            return;
        }
        if (downloadTask == null) {
            downloadTask = new CloudDownloadTask(context);
        } else if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (!downloadTask.isCancelled()) {
                downloadTask.unregisterUpdateReceiver();
            }
            downloadTask = new CloudDownloadTask(context);
        }
        if (downloadTask.getStatus() != AsyncTask.Status.RUNNING) {
            downloadTask.setOperationQueue(downloadQueue);
            downloadTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
            Log.i("encryption.execution", "Download task is started");
        }
        OperationUtils.sendNavigationPanelOperationsUpdateIntent();
    }

    /**
     * Whereas the other start methods return early, this one uses if/else, with the same effect: a
     * consumed cancel starts nothing and sends no navigation update.
     */
    @Override
    public void startOpening() {
        if (openCancelQueried) {
            openCancelQueried = false;
        } else {
            if (openTask == null) {
                openTask = new CloudCommonNetworkTask(context, ProgressUtils.OperationType.OPEN);
            } else if (openTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (!openTask.isCancelled()) {
                    openTask.unregisterUpdateReceiver();
                }
                openTask = new CloudCommonNetworkTask(context, ProgressUtils.OperationType.OPEN);
            }
            if (openTask.getStatus() != AsyncTask.Status.RUNNING) {
                // The item to open is read from the shared cache at execution time. stopOpening
                // clears it to null, so it must be set again before the next start.
                openTask.setopenCloudFileBuffer(cacheHolder.getCloudOpenItem());
                openTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
                Log.i("encryption.execution", "OperationManager cloud opening is started");
            }
            OperationUtils.sendNavigationPanelOperationsUpdateIntent();
        }
    }

    /**
     * encryptTask is interrupted whatever its status, even when finished, while the upload after
     * encryption is stopped only while RUNNING. Local tasks receive a ConflictReason and cloud
     * tasks a CloudError as the interrupt reason.
     */
    @Override
    public void stopEncryption() {
        if (encryptTask != null) {
            encryptTask.interrupt(ConflictItem.ConflictReason.OPERATION_CANCELED);
            Log.i("encryption.execution", "Encryption cancel is initiated");
        }

        if (uploadAfterEncryptTask != null && uploadAfterEncryptTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            uploadAfterEncryptTask.interrupt(ConflictItem.CloudError.OPERATION_CANCELED);
            uploadAfterEncryptTask.startCancelingTask();
            uploadAfterEncryptTask.unregisterUpdateReceiver();
            Log.i("encryption.execution", "Upload after Encryption cancel is initiated");
        }

        // The broadcast is sent even when there was no task to stop. LocalBroadcastManager
        // delivers it only within this app process, to receivers registered for this action
        // string.
        Intent intent = new Intent("action_update_operations_ui_item");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void stopDecryption() {
        if (decryptTask != null) {
            decryptTask.interrupt(ConflictItem.ConflictReason.OPERATION_CANCELED);
            Log.i("encryption.execution", "Cancel of decryption is initiated");
        }
        Intent intent = new Intent("action_update_operations_ui_item");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only doCancel(true) is called here; there is no interrupt reason and no receiver to
     * unregister. tempFilesDeleteTask is not affected.
     */
    @Override
    public void stopDeleting() {
        if (deleteTask != null) {
            deleteTask.doCancel(true);
            Log.i("encryption.execution", "Application: cancel of deleting is initiated");
        }
        Intent intent = new Intent("action_update_operations_ui_item");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void stopCloudDeleting() {
        if (deleteCloudTask != null) {
            deleteCloudTask.interrupt(ConflictItem.CloudError.OPERATION_CANCELED);
            // cancel(true) lets AsyncTask interrupt the worker thread, whereas the copy, move and
            // open stops use cancel(false), which only marks the task cancelled and lets its
            // thread run until it checks.
            deleteCloudTask.cancel(true);
            deleteCloudTask.unregisterUpdateReceiver();
            Log.i("encryption.execution", "Application: cancel of deleting from cloud is initiated");
        }
        Intent intent = new Intent("action_update_operations_ui_item");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void stopCloudRenaming() {
    }

    @Override
    public void stopCloudCreateDir() {
    }

    @Override
    public void stopCopying() {
        if (copyTask != null) {
            copyTask.interrupt(ConflictItem.ConflictReason.OPERATION_CANCELED);
            //cancel copy task
            copyTask.cancel(false);
            copyTask.unregisterUpdateReceiver();
            Log.i("encryption.execution", "Cancel of copying is initiated");
        }
        Intent intent = new Intent("action_update_operations_ui_item");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void stopMoving() {
        if (moveTask != null) {
            moveTask.interrupt(ConflictItem.ConflictReason.OPERATION_CANCELED);
            //cancel move task
            moveTask.cancel(false);
            moveTask.unregisterUpdateReceiver();
            Log.i("encryption.execution", "ProtectionService cancel of moving is initiated");
        }
        Intent intent = new Intent("action_update_operations_ui_item");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The cloud transfer tasks are stopped through startCancelingTask rather than
     * AsyncTask.cancel, after the interrupt and before the receiver is unregistered.
     */
    @Override
    public void stopUploading() {
        if (uploadTask != null) {
            uploadTask.interrupt(ConflictItem.CloudError.OPERATION_CANCELED);
            uploadTask.startCancelingTask();
            uploadTask.unregisterUpdateReceiver();
            Log.i("encryption.execution", "Cancel of uploading task is initiated");
        }

        Intent intent = new Intent("action_update_operations_ui_item");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void stopSilentUploading() {
    }

    @Override
    public void stopDownloading() {
        if (downloadTask != null) {
            downloadTask.interrupt(ConflictItem.CloudError.OPERATION_CANCELED);
            downloadTask.startCancelingTask();
            downloadTask.unregisterUpdateReceiver();
            Log.i("encryption.execution", "Cancel of downloading task is initiated");
        }

        Intent intent = new Intent("action_update_operations_ui_item");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The cached open item is cleared even when no task exists, so a later startOpening needs a
     * new item.
     */
    @Override
    public void stopOpening() {
        if (openTask != null) {
            openTask.interrupt(ConflictItem.CloudError.OPERATION_CANCELED);
            openTask.cancel(false);
            openTask.unregisterUpdateReceiver();
            Log.i("encryption.execution", "Cancel of opening is initiated");
        }
        cacheHolder.setCloudOpenItem(null);
        Intent intent = new Intent("action_update_operations_ui_item");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void interruptEncryption(Enum reason) {
    }

    @Override
    public void interruptDecryption(Enum reason) {
    }

    /**
     * The interrupt methods forward the caller's reason to the task without cancelling it or
     * broadcasting, and do nothing when the field is null.
     */
    @Override
    public void interruptCopying(Enum reason) {
        if (copyTask != null) {
            copyTask.interrupt(reason);
            Log.i("encryption.execution", "Interrupt of copying is initiated");
        }
    }

    @Override
    public void interruptMoving(Enum reason) {
        if (moveTask != null) {
            moveTask.interrupt(reason);
            Log.i("encryption.execution", "Interrupt of moving is initiated");
        }
    }

    @Override
    public void interruptUploading(Enum reason) {
        if (uploadTask != null) {
            uploadTask.interrupt(reason);
            Log.i("encryption.execution", "Interrupt of uploading task is initiated");
        }
    }

    @Override
    public void interruptDownloading(Enum reason) {
        if (downloadTask != null) {
            downloadTask.interrupt(reason);
            Log.i("encryption.execution", "Interrupt of downloading task is initiated");
        }
    }

    @Override
    public void interruptSilentUploading(Enum reason) {
        if (uploadAfterEncryptTask != null) {
            uploadAfterEncryptTask.interrupt(reason);
            Log.i("encryption.execution", "Interrupt of uploading silent task is initiated");
        }
    }

    public void interruptOpening(Enum reason) {
        if (openTask != null) {
            openTask.interrupt(reason);
            Log.i("encryption.execution", "Interrupt of opening is initiated");
        }
    }

    /**
     * This getter and the setters below read and arm the flags that the start methods consume; a
     * setter call with true makes the next matching start return without running.
     */
    @Override
    public boolean isEncryptCancelQueried() {
        return encryptCancelQueried;
    }

    @Override
    public boolean isDecryptCancelQueried() {
        return decryptCancelQueried;
    }

    @Override
    public boolean isDeleteCancelQueried() {
        return deleteCancelQueried;
    }

    @Override
    public void setDeleteCancelQueried(boolean deleteCancelQueried) {
        this.deleteCancelQueried = deleteCancelQueried;
    }

    @Override
    public boolean isDeleteCloudCancelQueried() {
        return deleteCloudCancelQueried;
    }

    @Override
    public void setDeleteCloudCancelQueried(boolean deleteCloudCancelQueried) {
        this.deleteCloudCancelQueried = deleteCloudCancelQueried;
    }

    @Override
    public void setEncryptCancelQueried(boolean encryptCancelQueried) {
        this.encryptCancelQueried = encryptCancelQueried;
    }

    @Override
    public void setDecryptCancelQueried(boolean decryptCancelQueried) {
        this.decryptCancelQueried = decryptCancelQueried;
    }

    @Override
    public void setCopyCancelQueried(boolean copyCancelQueried) {
        this.copyCancelQueried = copyCancelQueried;
    }

    @Override
    public void setMoveCancelQueried(boolean moveCancelQueried) {
        this.moveCancelQueried = moveCancelQueried;
    }

    /**
     * Checks ten task fields for RUNNING and returns at the first match. The bookmark, unbookmark,
     * temp-file and decrypted-entry tasks are not counted.
     */
    @Override
    public boolean isAnyLongOperationRunning() {
        if (encryptTask != null && encryptTask.getStatus().equals(AsyncTask.Status.RUNNING)) return true;
        if (decryptTask != null && decryptTask.getStatus().equals(AsyncTask.Status.RUNNING)) return true;
        if (copyTask != null && copyTask.getStatus().equals(AsyncTask.Status.RUNNING)) return true;
        if (moveTask != null && moveTask.getStatus().equals(AsyncTask.Status.RUNNING)) return true;
        if (downloadTask != null && downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) return true;
        if (uploadTask != null && uploadTask.getStatus().equals(AsyncTask.Status.RUNNING)) return true;
        if (uploadAfterEncryptTask != null && uploadAfterEncryptTask.getStatus().equals(AsyncTask.Status.RUNNING))
            return true;
        if (openTask != null && openTask.getStatus().equals(AsyncTask.Status.RUNNING)) return true;
        if (deleteTask != null && deleteTask.getStatus().equals(AsyncTask.Status.RUNNING)) return true;
        if (deleteCloudTask != null && deleteCloudTask.getStatus().equals(AsyncTask.Status.RUNNING)) return true;
        return false;
    }

    /**
     * A null type returns false, as does any type without a case, such as UPLOAD_AFTER_ENCRYPTION.
     * ENCRYPTION goes through isEncrypting, so it also covers a working upload after encryption,
     * and DELETION ORs the local and cloud deletion tasks.
     */
    @Override
    public boolean isOperationRunning(ProgressUtils.OperationType operationType) {
        if (operationType == null) {
            return false;
        }
        boolean status = false;
        switch(operationType) {
            case ENCRYPTION:
                status = isEncrypting();
                break;
            case DECRYPTION:
                status = isDecrypting();
                break;
            case COPY:
                status = isCopying();
                break;
            case MOVE:
                status = isMoving();
                break;
            case UPLOAD:
                status = isUploading();
                break;
            case DOWNLOAD:
                status = isDownloading();
                break;
            case DELETION:
                status = isDeleting() || isCloudDeleting();
                break;
            case OPEN:
                status = isOpening();
                break;
        }
        return status;
    }

    /**
     * UPLOAD_AFTER_ENCRYPTION reports whether encryptTask was cancelled, not the silent upload
     * task, so both types share one answer.
     */
    @Override
    public boolean isOperationCanceled(ProgressUtils.OperationType operationType) {
        if (operationType == null) {
            return false;
        }
        boolean status = false;
        switch(operationType) {
            case ENCRYPTION:
                status = isEncryptionCanceled();
                break;
            case UPLOAD_AFTER_ENCRYPTION:
                status = isEncryptionCanceled();
                break;
            case DECRYPTION:
                status = isDecryptionCanceled();
                break;
            case COPY:
                status = isCopyingCanceled();
                break;
            case MOVE:
                status = isMovingCanceled();
                break;
            case UPLOAD:
                status = isUploadingCanceled();
                break;
            case DOWNLOAD:
                status = isDownloadCanceled();
                break;
            case DELETION:
                status = isDeletingCanceled() || isCloudDeletingCanceled();
                break;
            case OPEN:
                status = isOpenCanceled();
                break;
        }
        return status;
    }

    /**
     * Types are added in a fixed order, and duplicates are possible because this is a list. With
     * both encryptTask and uploadAfterEncryptTask running, ENCRYPTION appears twice; with both
     * deletion tasks running, DELETION appears twice.
     */
    @Override
    public ArrayList<ProgressUtils.OperationType> getRunningOperations() {
        ArrayList<ProgressUtils.OperationType> operations = new ArrayList<ProgressUtils.OperationType>();
        if (encryptTask != null && encryptTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            operations.add(ProgressUtils.OperationType.ENCRYPTION);
        }

        if (decryptTask != null && decryptTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            operations.add(ProgressUtils.OperationType.DECRYPTION);
        }

        if (copyTask != null && copyTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            operations.add(ProgressUtils.OperationType.COPY);
        }

        if (moveTask != null && moveTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            operations.add(ProgressUtils.OperationType.MOVE);
        }

        if (downloadTask != null && downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            operations.add(ProgressUtils.OperationType.DOWNLOAD);
        }

        if (uploadTask != null && uploadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            operations.add(ProgressUtils.OperationType.UPLOAD);
        }

        if (uploadAfterEncryptTask != null && uploadAfterEncryptTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            operations.add(ProgressUtils.OperationType.ENCRYPTION);
        }

        if (openTask != null && openTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            operations.add(ProgressUtils.OperationType.OPEN);
        }

        if (deleteTask != null && deleteTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            operations.add(ProgressUtils.OperationType.DELETION);
        }

        if (deleteCloudTask != null && deleteCloudTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            operations.add(ProgressUtils.OperationType.DELETION);
        }
        return operations;
    }

    /**
     * The set collapses those duplicates, and a task that is cancelled but still RUNNING is left
     * out.
     */
    @Override
    public HashSet<ProgressUtils.OperationType> getRunningNonCanceledOperations() {
        HashSet<ProgressUtils.OperationType> operations = new HashSet<ProgressUtils.OperationType>();
        if (encryptTask != null && encryptTask.getStatus().equals(AsyncTask.Status.RUNNING) && !encryptTask.isCancelled()) {
            operations.add(ProgressUtils.OperationType.ENCRYPTION);
        }

        if (decryptTask != null && decryptTask.getStatus().equals(AsyncTask.Status.RUNNING) && !decryptTask.isCancelled()) {
            operations.add(ProgressUtils.OperationType.DECRYPTION);
        }

        if (copyTask != null && copyTask.getStatus().equals(AsyncTask.Status.RUNNING) && !copyTask.isCancelled()) {
            operations.add(ProgressUtils.OperationType.COPY);
        }

        if (moveTask != null && moveTask.getStatus().equals(AsyncTask.Status.RUNNING) && !moveTask.isCancelled()) {
            operations.add(ProgressUtils.OperationType.MOVE);
        }

        if (downloadTask != null && downloadTask.getStatus().equals(AsyncTask.Status.RUNNING) && !downloadTask.isCancelled()) {
            operations.add(ProgressUtils.OperationType.DOWNLOAD);
        }

        if (uploadTask != null && uploadTask.getStatus().equals(AsyncTask.Status.RUNNING) && !uploadTask.isCancelled()) {
            operations.add(ProgressUtils.OperationType.UPLOAD);
        }

        if (uploadAfterEncryptTask != null && uploadAfterEncryptTask.getStatus().equals(AsyncTask.Status.RUNNING)
                && !uploadAfterEncryptTask.isCancelled()) {
            operations.add(ProgressUtils.OperationType.ENCRYPTION);
        }

        if (openTask != null && openTask.getStatus().equals(AsyncTask.Status.RUNNING) && !openTask.isCancelled()) {
            operations.add(ProgressUtils.OperationType.OPEN);
        }

        if (deleteTask != null && deleteTask.getStatus().equals(AsyncTask.Status.RUNNING) && !deleteTask.isCancelled()) {
            operations.add(ProgressUtils.OperationType.DELETION);
        }

        if (deleteCloudTask != null && deleteCloudTask.getStatus().equals(AsyncTask.Status.RUNNING)
                && !deleteCloudTask.isCancelled()) {
            operations.add(ProgressUtils.OperationType.DELETION);
        }
        return operations;
    }

    /**
     * Returns 0 when the type is null, has no mapping, or its task field is null; otherwise it
     * returns the task's own start time.
     */
    @Override
    public long getOperationStartTime(ProgressUtils.OperationType operationType) {
        long startTime = 0;
        LongRunningOperationWithService operation = getLongOperationWithService(operationType);
        if (operation != null) {
            startTime = operation.getStartTime();
        }
        return startTime;
    }

    /**
     * Each stop here except the renaming and create-dir ones sends its own UI broadcast, so
     * listeners receive nine broadcasts per call. The upload after encryption is stopped inside
     * stopEncryption. Bookmarking and temp-file deletion are not stopped.
     */
    @Override
    public void stopAllRunningOperations() {
        stopEncryption();
        stopDecryption();
        stopCopying();
        stopMoving();
        stopUploading();
        stopDownloading();
        stopDeleting();
        stopCloudDeleting();
        stopOpening();
        stopCloudRenaming();
        stopCloudCreateDir();
    }

    /**
     * Drops references to every listed task that is not RUNNING, whether PENDING or FINISHED, so
     * the next start creates a fresh one and the ...Canceled methods return false for them.
     * Running tasks stay referenced, so status queries keep seeing them. uploadAfterEncryptTask
     * and tempFilesDeleteTask are not in this list and keep their references.
     */
    @Override
    public void releaseResources() {
        if (encryptTask != null && !encryptTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            encryptTask = null;
        }
        if (decryptTask != null && !decryptTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            decryptTask = null;
        }
        if (deleteTask != null && !deleteTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            deleteTask = null;
        }
        if (deleteCloudTask != null && !deleteCloudTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            deleteCloudTask = null;
        }
        if (copyTask != null && !copyTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            copyTask = null;
        }
        if (moveTask != null && !moveTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            moveTask = null;
        }
        if (uploadTask != null && !uploadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            uploadTask = null;
        }
        if (downloadTask != null && !downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            downloadTask = null;
        }
        if (openTask != null && !openTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            openTask = null;
        }
        if (bookmarkTask != null && !bookmarkTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            bookmarkTask = null;
        }
        if (unbookmarkTask != null && !unbookmarkTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            unbookmarkTask = null;
        }
        if (removeDecryptedsTask != null && !removeDecryptedsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            removeDecryptedsTask = null;
        }
    }

    /**
     * Get operation of certain operation type
     * @param operationType Operation type
     * @return Operation for given operation type
     */
    LongRunningOperationWithService getLongOperationWithService(ProgressUtils.OperationType operationType) {
        // A null type yields null, as does any type without a case. DELETION maps only to the
        // local deleteTask, and OPEN goes through openTask.getCloudOperation(), which gives null
        // when no open task exists.
        if (operationType == null) {
            return null;
        }

        LongRunningOperationWithService longRunningOperationWithService = null;

        switch (operationType) {
            case ENCRYPTION:
                longRunningOperationWithService = encryptTask;
                break;
            case UPLOAD_AFTER_ENCRYPTION:
                longRunningOperationWithService = uploadAfterEncryptTask;
                break;
            case DECRYPTION:
                longRunningOperationWithService = decryptTask;
                break;
            case COPY:
                longRunningOperationWithService = copyTask;
                break;
            case MOVE:
                longRunningOperationWithService = moveTask;
                break;
            case UPLOAD:
                longRunningOperationWithService = uploadTask;
                break;
            case DOWNLOAD:
                longRunningOperationWithService = downloadTask;
                break;
            case DELETION:
                longRunningOperationWithService = deleteTask;
                break;
            case OPEN:
                longRunningOperationWithService = openTask != null ? openTask.getCloudOperation() : null;
                break;
            default:
                break;
        }
        return longRunningOperationWithService;
    }
}
