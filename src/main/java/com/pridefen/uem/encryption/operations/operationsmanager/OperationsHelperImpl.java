/*
 * Answers whether a cloud storage is involved in any running operation, and clears temporary files
 * left by long operations. It reads running state from OperationsManagerInternal, the queues from
 * their singletons and the cloud open item from the OperationsCacheHolder. The Context is used
 * only to read and delete LongOperationsFilesORM records. Cleanup queues files on
 * TempFilesDeleteQueue and then asks the manager to start deleting them.
 */
package com.pridefen.uem.encryption.operations.operationsmanager;

import android.content.Context;

import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.tasks.simpleoperations.CommonCloudOperations;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.orm.model.LongOperationsFilesORM;
import com.pridefen.uem.encryption.queue.DecryptQueueNew;
import com.pridefen.uem.encryption.queue.DeleteCloudQueue;
import com.pridefen.uem.encryption.queue.DownloadQueue;
import com.pridefen.uem.encryption.queue.EncryptQueueNew;
import com.pridefen.uem.encryption.queue.TempFilesDeleteQueue;
import com.pridefen.uem.encryption.queue.UploadQueue;

import java.io.File;
import java.util.List;

public class OperationsHelperImpl implements OperationsHelper {
    private OperationsManagerInternal managerInternal;
    private OperationsCacheHolder cacheHolder;
    private Context context;


    public OperationsHelperImpl(OperationsManagerInternal managerInternal, OperationsCacheHolder cacheHolder, Context context) {
        this.managerInternal = managerInternal;
        this.cacheHolder = cacheHolder;
        this.context = context;
    }

    /**
     * A queue is searched only while its operation is reported running, in the order encrypt,
     * decrypt, upload, download, open, cloud delete, and the first match returns true. For
     * example, when encryption is idle its queue is skipped even if it still holds items of that
     * cloud.
     */
    @Override
    public boolean isFilesOfCloudInRunningOperations(CloudStorages cloudType) {
        // search in encrypting queue
        if (managerInternal.isEncrypting()) {
            for (AbstractProcessItem item : EncryptQueueNew.getInstance().getQueue()) {
                // Local items are skipped before their cloud type is compared.
                if (!item.isCloudItem()) {
                    continue;
                }
                if (cloudType.equals(item.getCloudType())) {
                    return true;
                }
            }
        }

        // search in decrypting queue
        if (managerInternal.isDecrypting()) {
            for (AbstractProcessItem item : DecryptQueueNew.getInstance().getQueue()) {
                if (!item.isCloudItem()) {
                    continue;
                }
                if (cloudType.equals(item.getCloudType())) {
                    return true;
                }
            }
        }

        // search in uploading queue
        if (managerInternal.isUploading()) {
            for (UploadDownloadBuffer buffer : UploadQueue.getInstance().getQueue()) {
                if (buffer.getCloudStorage().equals(cloudType)) {
                    return true;
                }
            }
        }

        // search in downloading queue
        if (managerInternal.isDownloading()) {
            for (UploadDownloadBuffer buffer : DownloadQueue.getInstance().getQueue()) {
                if (buffer.getCloudStorage().equals(cloudType)) {
                    return true;
                }
            }
        }

        // search in opening item
        if (managerInternal.isOpening()) {
            // Opening involves a single item, read from the cache holder; that item can be null,
            // hence the check.
            UploadDownloadBuffer item = cacheHolder.getCloudOpenItem();
            if (item != null && cloudType.equals(item.getCloudStorage())) {
                return true;
            }
        }

        // search in deleting queue
        if (managerInternal.isCloudDeleting()) {
            for (CommonCloudOperations op : DeleteCloudQueue.getInstance().getQueue()) {
                // Delete entries name their cloud through their cloud manager rather than through
                // a buffer.
                if (op.getCloudManager().getCloudStorage().equals(cloudType)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void deleteTempLongOperationsFiles() {
        // A null list means there is nothing to clean, and the deleting task is then not started.
        List<LongOperationsFilesORM> list = LongOperationsFilesORM.getLongOperationsFiles(context);
        if (list == null) {
            return;
        }
        for (LongOperationsFilesORM orm : list) {
            File file = new File(orm.fullPath);
            // Only files still on disk are queued, but the record is removed either way, so a
            // record whose file is already gone is simply dropped.
            if (file.exists()) {
                TempFilesDeleteQueue.getInstance().getQueue().add(file.getPath());
            }
            LongOperationsFilesORM.deleteLongOperationsFile(context, file.getPath());
        }
        // Deleting starts once, after every record is handled, so the queue already holds all
        // paths when it begins.
        managerInternal.startTempFilesDeleting();
    }

    @Override
    public void interruptLongOperations(Enum operation) {
    }
}
