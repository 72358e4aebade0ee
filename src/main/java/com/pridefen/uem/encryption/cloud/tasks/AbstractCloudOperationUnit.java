package com.pridefen.uem.encryption.cloud.tasks;

import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudOperationsResultHandlingUtils;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.cloudmanagers.CloudManager;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.queue.DownloadQueue;
import com.pridefen.uem.encryption.queue.UploadQueue;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

/**
 * Base for cloud upload and download units. It turns cloud errors into conflict entries, progress
 * counts, state-cache removals and UI broadcasts. Subclasses do the transfer in processFile and
 * onSuccessOperation.
 */
public abstract class AbstractCloudOperationUnit {
    /**
     * internal Encryption class that extend android.app.application (singleton instance of Application)
     */
    protected EncryptionApplication app;

    /**
     * updater object that gives information for progress and conflict handling
     */
    protected CopyMoveUpdater operationUpdater;

    /**
     * enum that ahows operation type: upload or download
     */
    protected ProgressUtils.OperationType typeOfOperation;


    /**
     * operation queue with upload or download buffers
     */
    protected Queue<UploadDownloadBuffer> operationQueue;
    /**
     * CloudManager object that provides all cloud operations
     */
    protected CloudManager cloudManager;

    /**
     * true id operation has to stop
     */
    protected boolean operationGlobalError;

    /**
     * type of item that goes to progress marker cache
     */
    protected ProgressUtils.OperationType typeOfOperationForItemMarker;

    protected Random randomGenerator;

    boolean isCancelled = false;

    /**
     * buffer that was being processed when the global error occurred
     */
    private UploadDownloadBuffer globalErrorBuffer;

    protected long startTime;
    /**
     * create operation unit accordingly to updater's operation type
     * @param cpmUpdater cpmUpdater obbject that initialise this task
     * @return AbstractCloudOperationUnit instance
     */
    public static AbstractCloudOperationUnit constructCloudUnit(CopyMoveUpdater cpmUpdater) {
        // Stays null when the updater's operation is not one of the four cases below, so callers
        // must handle a null result.
        AbstractCloudOperationUnit acu = null;
        switch (cpmUpdater.getOperation()) {

            // Both encryption-driven uploads use the silent upload queue. A plain UPLOAD uses the
            // regular one.
            case ENCRYPTION:
                acu = new CloudUploader(cpmUpdater);
                acu.setOperationQueue(UploadQueue.getInstance().getSilentQueue());
                break;
            // added process like upload after encryption
            case UPLOAD_AFTER_ENCRYPTION:
                acu = new CloudUploader(cpmUpdater);
                acu.setOperationQueue(UploadQueue.getInstance().getSilentQueue());
                break;
            case UPLOAD:
                acu = new CloudUploader(cpmUpdater);
                acu.setOperationQueue(UploadQueue.getInstance().getQueue());
                break;
            case DOWNLOAD:
                acu = new CloudDownloader(cpmUpdater);
                acu.setOperationQueue(DownloadQueue.getInstance().getQueue());
                break;
        }
        return acu;
    }

    protected AbstractCloudOperationUnit(CopyMoveUpdater operationUpdater) {
        app = EncryptionApplication.getApplication();

        this.operationUpdater = operationUpdater;
        this.typeOfOperation = operationUpdater.getOperation();

        // Starts equal to typeOfOperation. The two fields are kept separately so a subclass can
        // mark progress items under another type.
        this.typeOfOperationForItemMarker = operationUpdater.getOperation();

        randomGenerator = new Random();
    }

    public abstract OperationResults processFile(UploadDownloadBuffer buffer);

    /**
     * handle ESCloud exception
     * @param e exception
     * @param buffer buffer for which exception occured
     */
    protected void handleESCloudOperationException(ESCloudOperationException e, UploadDownloadBuffer buffer) {

        Enum errorWrap = e.getErrorWrap();

        // Back-off errors record only this buffer, like ordinary errors. Only a global error sets
        // the stop flag and records every buffer still queued.
        if (e.isUseExpBackOff()) {
            addItemToConflictsAndProgressAndRemoveStates(buffer, errorWrap, e.getMessage(), e.getErrorCode());
            Log.e("encryption.cloudfiles", cloudManager.getCloudStorage().name() + " Error in " +
                      typeOfOperation + " file " +buffer.getPath_on_cloud() + " name = " + buffer.getFileTitle() + " " + e.getMessage());
        }
        else {
            if (e.isOperationGlobalError()) {
                // In this branch the current buffer is recorded only if it is still in
                // operationQueue, and nothing is logged.
                operationGlobalError = true;
                globalErrorBuffer = buffer;
                if(operationQueue != null ){
                    for(UploadDownloadBuffer buf: operationQueue){
                        addItemToConflictsAndProgressAndRemoveStates(buf, errorWrap, e.getMessage(), e.getErrorCode());
                        operationQueue.poll();
                    }
                }
            } else {
                addItemToConflictsAndProgressAndRemoveStates(buffer, errorWrap, e.getMessage(), e.getErrorCode());
                Log.e("encryption.cloudfiles", cloudManager.getCloudStorage().name() + " Error in " +
                          typeOfOperation + " file " + buffer.getPath_on_cloud() + " name = " + buffer.getFileTitle() + " " + e.getMessage());
            }
        }
    }

    /**
     * add item to conflicts, progress counter and remove state item from cache
     * @param buffer buffer (file or folder) that failed
     * @param errorWrap error enum stored in the conflict
     * @param message error message stored in the conflict
     * @param errorCode error code stored in the conflict
     */
    protected void addItemToConflictsAndProgressAndRemoveStates(UploadDownloadBuffer buffer,
                                                                Enum errorWrap, String message, int errorCode) {
        // For a folder, only children not yet handled become conflicts. Each one adds 1 item and
        // its full size to the completed progress.
        if (buffer.isFolder()) {
            List<ConflictItem> conflicts = new ArrayList<ConflictItem>();
            List<String> filePathesList = new ArrayList<String>();
            for (UploadDownloadBuffer buf : buffer.getChildFiles()) {

                if (!buf.isOperationHandledSuccess()) {
                    ConflictItem ci = new ConflictItem(buf.getPath_on_cloud(), buf.getFileTitle(),
                                                       buf.getCloudStorage(), typeOfOperation, errorWrap, message, errorCode);
                    conflicts.add(ci);

                    ProgressUtils.addGlobalProgressCompleteByType(app, 1, typeOfOperation);
                    ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, buf.getSize(), typeOfOperation);

                    filePathesList.add(buf.getPath_on_cloud());
                    Log.d("encryption.cloudfiles", buf.getFileTitle() + " added to conflict from parent folder");
                }
            }
            ProgressUtils.addConflictsToHistoryWithoutProgress(app, conflicts, typeOfOperation);
            // The children's state entries are removed together; the folder buffer's own flag is
            // left unchanged.
            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeMany(filePathesList);

        } else {
            ConflictItem ci = new ConflictItem(buffer.getPath_on_cloud(), buffer.getFileTitle(),
                                               buffer.getCloudStorage(), typeOfOperation, errorWrap, message, errorCode);
            ProgressUtils.addConflictToHistoryWithoutProgress(app, ci);
            ProgressUtils.addGlobalProgressCompleteByType(app, 1, typeOfOperation);
            // Adds only the bytes not yet counted. For example, a 10 MB file that failed after 4
            // MB adds 6 MB, so byte progress still reaches the total.
            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, buffer.getSize() - ((operationGlobalError
                && buffer != globalErrorBuffer) ? 0 : operationUpdater.getLastFileBytesProcessed()), typeOfOperation);
            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(buffer.getPath_on_cloud());

            // The folder branch skips buffers with this flag set, so a file already recorded is
            // not counted again through its parent.
            buffer.setOperationHandledSuccess(true);
            Log.d("encryption.cloudfiles", buffer.getName() + " added to conflict. Operation = " + typeOfOperation);
        }
        // Refreshes by the top-level path, which for a folder is the folder itself, not each
        // child.
        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app,buffer.getPath_on_cloud());

        // send broadcast informing about conflict added
        if(typeOfOperation.equals(ProgressUtils.OperationType.ENCRYPTION)){
            // Encryption progress goes through its own receiver; all other types use the local
            // notification broadcast.
            ProgressUpdateMessagesReceiver.sendUpdate(app, typeOfOperation, startTime);
        } else {
            LocalBroadcastManager.getInstance(app).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation,
                                                                                                       startTime));
        }

    }

    /**
     * actions that have to be done when file not found
     * @param buffer . Upload or download buffer of the item that was not found on the cloud
     */
    protected void processUIandDBforFileNotFoundException(UploadDownloadBuffer buffer) {
        // Downloaded items keep their local copy and are only marked NoVersionInCloud. Items that
        // were never downloaded lose their metadata and disappear from the list.
        if (buffer.isDownloaded()) {
            // add state to DB - file only deleted on cloud but exists locally
            CloudFileMetadataORM.addCloudFileConflictState(EncryptionApplication.getAppContext(),
                                                           buffer.getPath_on_cloud(), cloudManager
                .getCloudStorage(), CloudFilesConflictStates.NoVersionInCloud);
            // update UI
            CloudOperationsResultHandlingUtils.sendCloudUiUpdateWithConflictState(cloudManager.getCloudStorage(),
                                                                                  buffer.getPath_on_cloud(),
                                                                                  buffer.isFolder(), CloudFilesConflictStates.NoVersionInCloud);

        } else {
            // delete from DB
            CloudFileMetadataORM.deleteMetaByCloudPathOrId(EncryptionApplication.getAppContext(), cloudManager
                .getCloudStorage(), buffer.getPath_on_cloud());
            // remove file from UI
            CloudOperationsResultHandlingUtils.sendCloudUiUpdateRemoveItem(buffer.getPath_on_cloud(), cloudManager
                .getCloudStorage());
        }
    }

    public abstract void onSuccessOperation();

    public Queue<UploadDownloadBuffer> getOperationQueue() {
        return operationQueue;
    }

    public void setOperationQueue(Queue<UploadDownloadBuffer> operationQueue) {
        this.operationQueue = operationQueue;
    }

}
