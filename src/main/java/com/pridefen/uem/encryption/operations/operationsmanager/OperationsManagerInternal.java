/*
 * Defines the operation-state contract: running and canceled queries for each operation, start and
 * stop calls, setters for cancel-request flags, interrupt calls, and access to queues,
 * notifications, a helper and a cache holder. It extends ResourceReleaser, so implementers must
 * also meet that interface. Two styles of query exist side by side: named methods such as
 * isEncrypting, and generic methods keyed by OperationType.
 */
package com.pridefen.uem.encryption.operations.operationsmanager;

import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.progress.notificationManager.NotificationsPostManager;
import com.pridefen.uem.encryption.service.ProtectionService.LongTimeOperation;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Queue;

public interface OperationsManagerInternal extends ResourceReleaser
{
    public boolean isAnyLongOperationRunning();

    public boolean isEncrypting();

    public boolean isDecrypting();

    public boolean isCopying();

    public boolean isMoving();

    public boolean isUploading();

    public boolean isMarking();

    public boolean isOpening();

    public boolean isDeleting();

    public boolean isCloudDeleting();

    public boolean isCopyingCanceled();

    public boolean isMovingCanceled();

    public boolean isUploadingCanceled();

    public boolean isEncryptionCanceled();

    public boolean isDecryptionCanceled();

    public boolean isOpenCanceled();

    public boolean isDeletingCanceled();

    public boolean isCloudDeletingCanceled();

    public boolean isLocalDeleteRunning();

    public boolean isDecryptCancelQueried();

    public boolean isEncryptCancelQueried();

    public boolean isDeleteCancelQueried();

    public boolean isDeleteCloudCancelQueried();

    public boolean isDownloading();

    public boolean isDownloadCanceled();

    /**
     * These two give one entry point keyed by OperationType, alongside the named per-operation
     * queries above.
     */
    public boolean isOperationCanceled(OperationType operationType);

    public boolean isOperationRunning(OperationType operationType);

    /**
     * A HashSet holds each operation type at most once and in no set order, whereas
     * getRunningOperations returns an ArrayList.
     */
    public HashSet<OperationType> getRunningNonCanceledOperations();

    public long getOperationStartTime(OperationType operationType);

    public void startEncryption();

    public void stopEncryption();

    public void startDecryption();

    public void stopDecryption();

    public void startSending();

    public void stopSending();

    public void startOpening();

    public void stopOpening();

    public void startMoving();

    public void stopMoving();

    public void startCopying();

    public void stopCopying();

    public void startTempFilesDeleting();

    public void startUnbookmarking();

    public void startBookmarking();

    public void startRemovingDecryptedEntriesFromDB();

    public void startUploading();

    public void stopUploading();

    public void startDownloading();

    public void stopDownloading();

    /**
     * Unlike startUploading, the silent variant takes the OperationType it runs under.
     */
    public void startUploadingSilent(OperationType operationType);

    public void stopSilentUploading();

    /**
     * Both cloud and local deletion take an isForeground flag, which no other start method here
     * has.
     */
    public void startCloudDeleting(boolean isForeground);

    public void startDeleting(boolean isForeground);

    public void startCloudCreateDir();

    public void startCloudRenaming();

    public void stopAllRunningOperations();

    public NotificationsPostManager getNotiifcationsPostManager();

    public ArrayList<OperationType> getRunningOperations();

    /**
     * States are keyed by ProtectionService's LongTimeOperation rather than by OperationType.
     */
    public HashMap<LongTimeOperation, Boolean> getOperationStates();

    public boolean isCrypting();

    public void stopDeleting();

    public void stopCloudDeleting();

    public void stopCloudCreateDir();

    public void stopCloudRenaming();

    /**
     * These setters write cancel-queried flags, which are separate values from the is...Canceled
     * queries.
     */
    public void setCopyCancelQueried(boolean cancelQueried);

    public void setMoveCancelQueried(boolean cancelQueried);

    public void setDecryptCancelQueried(boolean cancelQueried);

    public void setEncryptCancelQueried(boolean cancelQueried);

    public void setDeleteCancelQueried(boolean cancelQueried);

    public void setDeleteCloudCancelQueried(boolean cancelQueried);

    public void setUploadTaskHasEncryptStage(boolean uploadTaskHasEncryptStage);

    /**
     * The queue is chosen by operation type plus the isCloud flag. Because of the wildcard,
     * callers can read elements as AbstractProcessItem but cannot add anything other than null.
     */
    public Queue<? extends AbstractProcessItem> getOperationQueue(OperationType operationType, boolean isCloud);

    public void setIsEncrypting(boolean isEncrypting);

    public void setIsDecrypting(boolean isDecrypting);

    /**
     * Each interrupt method takes a raw Enum for the current file, so the compiler accepts a
     * constant of any enum type.
     */
    public void interruptCopying(Enum currentFileProcessed);

    public void interruptMoving(Enum currentFileProcessed);

    public void interruptUploading(Enum currentFileProcessed);

    public void interruptDownloading(Enum currentFileProcessed);

    public void interruptEncryption(Enum currentFileProcessed);

    public void interruptDecryption(Enum currentFileProcessed);

    public void interruptSilentUploading(Enum currentFileProcessed);
    
    public OperationsHelper getHelper();
    
    public OperationsCacheHolder getCacheHolder();

}
