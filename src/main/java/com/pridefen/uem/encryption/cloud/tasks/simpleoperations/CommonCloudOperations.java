/*
 * Base class for cloud operations that run under a service: holds the cloud manager, app context,
 * updater, item list and status flags that subclasses fill. Subclasses implement the doWork
 * variants and interrupt. They call sendOperationProgressResult, which reads the stored global
 * progress for longOperationType and acts only once the operation is complete. When complete, it
 * persists failures and sends a finish broadcast. startForegroundService and getStartTime rely on
 * longOperationType and startTime being set by the subclass first.
 */
package com.pridefen.uem.encryption.cloud.tasks.simpleoperations;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.cloudmanagers.CloudManager;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.operations.result.report.persist.ResultPersistHelper;
import com.pridefen.uem.encryption.tasks.LongRunningOperationWithService;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;

public abstract class CommonCloudOperations implements LongRunningOperationWithService {
    /**
     * Key for global progress, conflict history, notifications and the foreground service; it must
     * be set before any of those methods is called.
     */
    public ProgressUtils.OperationType longOperationType;
    CloudManager cloudManager;
    Context context;
    protected boolean isCanceled = false;
    protected boolean isTaskWorking = false;
    protected long startTime;
    /**
     * This field and the next two are only read when building the completion notification intent
     * in sendOperationProgressResult.
     */
    protected boolean showOperationNotoficationPositiveResult = false;
    protected Enum fileStorageForNotificationExtra;
    protected String filePathForNotificationExtra;
    protected EncryptionApplication app;
    protected CopyMoveUpdater operationUpdater;
    protected ArrayList<CloudFileProperties> elementsForProcess;

    public CommonCloudOperations(CloudManager cloudManager) {
        this.cloudManager = cloudManager;
        context = EncryptionApplication.getAppContext();
        app = EncryptionApplication.getApplication(context);
    }

    public CopyMoveUpdater getOperationUpdater() {
        return operationUpdater;
    }

    @Override
    public boolean isTaskWorking() {
        return isTaskWorking;
    }

    public void setTaskWorking(boolean isTaskWorking) {
        this.isTaskWorking = isTaskWorking;
    }

    public void setOperationUpdater(CopyMoveUpdater operationUpdater) {
        this.operationUpdater = operationUpdater;
    }

    protected void sendOperationEventIntent() {
        Intent data = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_EVENT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(data);
    }

    public ArrayList<CloudFileProperties> getElementsForProcess() {
        return elementsForProcess;
    }

    public void setElementsForProcess(ArrayList<CloudFileProperties> elementsForProcess) {
        this.elementsForProcess = elementsForProcess;
    }

    /**
     * Three entry points for the work: with no input, with a transfer buffer, or with a URI
     * string; each subclass decides which ones it supports.
     */
    public abstract Object doWork() throws ESOperationException;

    public abstract Object doWork(UploadDownloadBuffer buffer) throws ESOperationException;

    public abstract Object doWork(String uri) throws ESOperationException;

    public abstract void interrupt(Enum reason);

    public CloudManager getCloudManager() {
        return cloudManager;
    }

    /**
     * Example: stored progress 10 of total 10 with 2 conflicts in history gives failed = 2, so a
     * result with total 10 and 2 failed is persisted and the finish broadcast is sent. With
     * progress 7 of 10 nothing happens, and a null progress item also sends nothing.
     */
    protected void sendOperationProgressResult() {
        ProgressItem result = ProgressUtils.getGlobalProgressByType(context, longOperationType);
        if (result != null) {
            int total = (int) result.getTotalProgress();
            int progress = (int) result.getProgress();
            // Results are sent only once the whole operation has completed
            if (progress == total) {
                int failed = 0;
                if (ProgressUtils.hasConflictsInHistory(context, longOperationType)) {
                    ArrayList<ConflictItem> failedItemsList = ProgressUtils.getConflictsFromHistory(context, longOperationType);
                    failed = failedItemsList.size();
                }
                // One timestamp serves as the persisted finish time, the source of the logged id
                // and the time in the finish broadcast, so all three match.
                long timeMs = System.currentTimeMillis();
                int id = ProgressUtils.generateIdFromTime(timeMs);
                // A result report is persisted only when there were failures; a fully successful
                // run only gets the finish broadcast.
                if (failed > 0) {
                    ArrayList<ConflictItem> failedItemsList = ProgressUtils.getConflictsFromHistory(context, longOperationType);
                    ResultPersistHelper.getInstance().persistOperationResult(context, longOperationType, total, failed, failedItemsList, timeMs);
                }
                // Deletion reports its finish through the in-app progress receiver; all other
                // types go through the notification receiver with the file path, storage and
                // positive-result extras.
                if (longOperationType.equals(ProgressUtils.OperationType.DELETION)) {
                    ProgressUpdateMessagesReceiver.sendFinishUpdate(context, longOperationType, timeMs, true);
                } else {
                    Intent i = NotificationsUpdateReceiver.getIntent(longOperationType, timeMs, true, filePathForNotificationExtra, showOperationNotoficationPositiveResult, fileStorageForNotificationExtra);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                }
                Log.i("encryption.long_update", "Operation results of " + longOperationType + " are saved. ID = " + id + ", finish time is " + timeMs);
            }
        }
    }

    protected void sendCloudUiUpdate(Intent i) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void startForegroundService() {
        OperationUtils.startForegroundService(context, longOperationType, startTime);
    }

    @Override
    public void notifyServiceWhenOperationFinished() {
        // Broadcast on the local channel, so only receivers registered with LocalBroadcastManager
        // for this action, such as the running service, see it.
        Intent intent = new Intent("action_operation_finished");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public long getStartTime() {
        return startTime;
    }
}
