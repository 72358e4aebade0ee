/*
 * Drains a queue of upload/download buffers on a background thread, sending each to a cloud
 * operation unit or recording it as a conflict. Progress, conflict history and notifications are
 * kept up to date through ProgressUtils and local broadcasts. Before execute, a subclass must set
 * typeOfOperation, operationUpdaterAndItemMarkers, wl, context and the queue. onPreExecute builds
 * the CopyMoveUpdater that the loop and the units share. doInBackground runs the loop and persists
 * results, and onPostExecute or onCancelled then unregisters the operation and tells the service
 * it finished. interrupt() and startCancelingTask() can be called from outside to stop the work.
 */
package com.pridefen.uem.encryption.cloud.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.cloudmanagers.CloudManager;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.operations.progress.persist.LongOperationsRegistrator;
import com.pridefen.uem.encryption.operations.result.report.persist.ResultPersistHelper;
import com.pridefen.uem.encryption.tasks.LongRunningOperationWithService;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

/**
 * The String parameters passed to execute are never read; all input comes through
 * setOperationQueue and the fields.
 */
public abstract class AbstractCloudOperationTask extends AsyncTask<String, Integer, OperationResults> implements
        LongRunningOperationWithService {

    /**
     * Chooses which progress and conflict stores are used and which broadcasts go out: UPLOAD and
     * DOWNLOAD refresh the notification, while ENCRYPTION sends progress messages.
     */
    protected ProgressUtils.OperationType typeOfOperation;
    protected CopyMoveUpdater operationUpdater;
    protected CloudManager cloudManager;
    protected Queue<UploadDownloadBuffer> operationQueue;
    protected Context context;
    protected PowerManager pm;
    protected PowerManager.WakeLock wl;
    protected NotificationsUpdateReceiver nuReceiver;
    /**
     * Passed to the updater as its operation and set as the state marker on item paths;
     * removeAllFor clears every path carrying it at the end of the run.
     */
    protected ProgressUtils.OperationType operationUpdaterAndItemMarkers;
    /**
     * Once set, each remaining queued item is turned into a conflict carrying this reason instead
     * of being processed.
     */
    protected Enum interruptReason;
    protected CloudStorages storage;
    protected EncryptionApplication app;
    /**
     * Zero means unset; a value set earlier through setStartTime is kept, so registration, the
     * foreground service and notifications all share one key.
     */
    protected long startTime = 0;

    /**
     * When true, onPostExecute skips the lightweight interface refresh.
     */
    protected boolean operationGlobalError = false;
    protected Random randomGenerator;
    /**
     * True from onPreExecute until onPostExecute or onCancelled runs.
     */
    protected boolean isTaskWorking = false;

    protected AbstractCloudOperationTask() {
    }


    /**
     * The cloud manager is looked up once from the storage type and is not changed afterwards.
     */
    protected AbstractCloudOperationTask(Context context, CloudStorages storage) {
        this.context = context;
        this.storage = storage;
        cloudManager = CloudUtils.getCloudManager(storage);
    }

    /**
     * This constructor leaves context null, so a subclass must assign it before execute; the
     * callbacks and broadcasts all use it.
     */
    protected AbstractCloudOperationTask(CloudStorages storage) {
        this.storage = storage;
        cloudManager = CloudUtils.getCloudManager(storage);
    }

    /**
     * Runs on the UI thread before doInBackground; the updater made here is read by the loop and
     * by every unit, so typeOfOperation and the marker must already be set.
     */
    @Override
    protected void onPreExecute() {
        isTaskWorking = true;

        operationUpdater = new CopyMoveUpdater(context, typeOfOperation);
        operationUpdater.setOperation(operationUpdaterAndItemMarkers);
    }

    @Override
    protected OperationResults doInBackground(String... params) {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        // Registration and the foreground service happen before any item is touched, keyed by the
        // start time fixed just above.
        LongOperationsRegistrator.getInstance().registerOperation(context, typeOfOperation, startTime);
        startForegroundService();

        if (!typeOfOperation.equals(ProgressUtils.OperationType.ENCRYPTION)) {
            Intent updateNotificationIntent = NotificationsUpdateReceiver.getIntent(typeOfOperation, 0);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(updateNotificationIntent));
        }

        // The wake lock is held for the whole loop; wl must be assigned beforehand because it is
        // acquired without a null check.
        app = EncryptionApplication.getApplication();
        wl.acquire();
        randomGenerator = new Random();
        operationUpdater.setStartTime(startTime);


        // Each item is peeked, handled, then polled, so it stays at the head while it is in
        // progress; the loop stops when the queue is null or empty, or when the updater is
        // canceled, which interrupt() does.
        while (operationQueue != null && !operationQueue.isEmpty() && !operationUpdater.isCanceled()) {
            UploadDownloadBuffer buffer = operationQueue.peek();

            // The checks run in a fixed order: skip-marked items first, then unlinked accounts,
            // then an interrupt; each one turns the item into a conflict and moves on.
            if (buffer.isDoNotProcess()) {
                addItemToConflictsAndProgressAndRemoveStates(buffer, buffer.getConflictReason(), "", 0);
                operationQueue.poll();
                continue;
            }
            if (!CloudUtils.isLinkedToCloud(buffer.getCloudStorage())) {
                addItemToConflictsAndProgressAndRemoveStates(buffer, ConflictItem.CloudError.ACCOUNT_UNLINKED, context.getString(R.string.conflict_reason_cloud_account_unlinked), 0);
                operationQueue.poll();
                continue;
            }

            // Reached when interrupt() ran before onPreExecute created the updater: only the
            // reason was stored, so every queued item becomes a conflict named reason.name().
            if (interruptReason != null) {
                addItemToConflictsAndProgressAndRemoveStates(buffer, interruptReason, interruptReason.name(), 0);
                operationQueue.poll();
                continue;
            }

            // After each item, the encrypt-stage flag is recomputed from what is still queued;
            // CANCEL_WHOLE_OPERATION leaves the rest in the queue, which onPostExecute clears.
            OperationResults result = processItem(buffer);
            operationQueue.poll();
            updateUploadTaskCryptStageVariable();
            if (result == OperationResults.CANCEL_WHOLE_OPERATION) {
                break;
            }
        }

        // A final progress push goes out even when the loop ended early, so the notification or
        // progress view shows the last counts.
        if (typeOfOperation.equals(ProgressUtils.OperationType.UPLOAD) || typeOfOperation.equals(ProgressUtils.OperationType.DOWNLOAD)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));//just update notification fast
        } else {
            ProgressUpdateMessagesReceiver.sendUpdate(context, typeOfOperation, operationUpdater.getStartTime());
        }

        // startCancelingTask calls cancel(true) and clears the progress stores itself, so results
        // are only persisted for runs that were not cancelled.
        if (!isCancelled()) {

            if (typeOfOperation.equals(ProgressUtils.OperationType.UPLOAD) || typeOfOperation.equals(ProgressUtils.OperationType.DOWNLOAD)) {
                ProgressItem progressItem = ProgressUtils.getGlobalProgressByType(context, typeOfOperation);

                if (progressItem != null) {

                    int totalProcessed = (int) progressItem.getTotalProgress();

                    int conflictsCount = 0;
                    if (ProgressUtils.hasConflictsInHistory(context, typeOfOperation)) {
                        ArrayList<ConflictItem> conflictItemsHistory = ProgressUtils
                                .getConflictsFromHistory(context, typeOfOperation);
                        conflictsCount = conflictItemsHistory.size();
                    }

                    long closedTime = System.currentTimeMillis();
                    // A result report is persisted only when at least one conflict was recorded;
                    // the finishing notification, with closedTime and the true flag, is sent
                    // either way.
                    if (conflictsCount > 0) {
                        ArrayList<ConflictItem> conflictItemsHistory = ProgressUtils
                                .getConflictsFromHistory(context, typeOfOperation);
                        ResultPersistHelper.getInstance().persistOperationResult(context, typeOfOperation, totalProcessed, conflictsCount,
                                conflictItemsHistory, closedTime);
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, closedTime, true));
                }
            }

            // The encryption path persists a clone of the conflict list, so later changes to the
            // history do not alter the stored report.
            if (typeOfOperation.equals(ProgressUtils.OperationType.ENCRYPTION)) {

                ProgressItem progressItem = ProgressUtils.getGlobalProgressByType(context, typeOfOperation);
                if (progressItem != null) {
                    if (!isCancelled()) {
                        int conflictsCount = 0;
                        long closedTime = System.currentTimeMillis();
                        int totalProcessed = (int) progressItem.getTotalProgress();
                        if (ProgressUtils.hasConflictsInHistory(context, typeOfOperation)) {
                            ArrayList<ConflictItem> conflictItemsHistory = ProgressUtils
                                    .getConflictsFromHistory(context, typeOfOperation);
                            conflictsCount = conflictItemsHistory.size();
                            ResultPersistHelper.getInstance().persistOperationResult(context, typeOfOperation, totalProcessed, conflictsCount,
                                    (ArrayList) conflictItemsHistory.clone(), closedTime);
                        }
                        Log.d("encryption.long_update", getClass().getSimpleName() + " " + typeOfOperation + " on end task conflicts count = "
                                + conflictsCount + "\n total processed = " + totalProcessed);
                        ProgressUpdateMessagesReceiver.sendFinishUpdate(context, typeOfOperation, closedTime, true);
                    }
                }
            }
        }
        // Released only if still held, because onCancelled may also release it.
        if (wl.isHeld()) {
            wl.release();
        }

        // Clears the in-progress marker from every path this run tagged, including items skipped
        // after a break.
        app.getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(operationUpdaterAndItemMarkers);

        // Always reports success; per-item failures exist only as conflicts in the history.
        return OperationResults.RESULT_SUCCESS;
    }

    /**
     * AsyncTask calls this only when the task was not cancelled; onCancelled does the same
     * teardown otherwise.
     */
    @Override
    protected void onPostExecute(OperationResults operationResult) {
        super.onPostExecute(operationResult);

        if (!operationGlobalError) {
            UserInterfaceUpdateReceiver.updateInterfaceLite(EncryptionApplication.getAppContext());
        }

        isTaskWorking = false;
        // Needs a non-null queue, because it is cleared here without a check.
        operationQueue.clear();
        LongOperationsRegistrator.getInstance().unregisterOperation(context, typeOfOperation);
        OperationUtils.sendNavigationPanelOperationsUpdateIntent();
        notifyServiceWhenOperationFinished();
    }

    /**
     * Also releases the wake lock, since doInBackground may not have reached its own release;
     * unlike onPostExecute, it does not refresh the interface.
     */
    @Override
    protected void onCancelled() {
        if (wl.isHeld()) {
            wl.release();
        }
        Log.i("encryption.execution", typeOfOperation + " Task was canceled, onCancelled() is executing");

        isTaskWorking = false;
        operationQueue.clear();
        LongOperationsRegistrator.getInstance().unregisterOperation(context, typeOfOperation);
        OperationUtils.sendNavigationPanelOperationsUpdateIntent();
        notifyServiceWhenOperationFinished();
        super.onCancelled();
    }

    protected abstract void unregisterUpdateReceiver();

    /**
     * The task consumes this queue by polling and clearing it, so the caller's queue ends up
     * empty.
     */
    public void setOperationQueue(Queue<UploadDownloadBuffer> operationQueue) {
        this.operationQueue = operationQueue;
    }

    // send global operation event to UI
    private void sendOperationEventIntent() {
        Intent operationEventIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_EVENT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(operationEventIntent);
    }

    /**
     * When the updater exists, it is flagged canceled, so the loop exits at its next condition
     * check and units can see the reason.
     */
    public void interrupt(Enum reason) {
        this.interruptReason = reason;
        if (operationUpdater != null) {
            operationUpdater.setCanceled(true);
            operationUpdater.setInterruptReason(reason);
            operationUpdater.setOperationInterrupted(true);
        }
    }

    /**
     * Besides cancel(true), it drops the state markers, empties the queue and wipes the conflict
     * and progress stores. The toast receives the remaining count: a total of 10 with 4 done gives
     * 6 and 10.
     */
    public void startCancelingTask() {
        cancel(true);
        EncryptionApplication app = EncryptionApplication.getApplication(context);
        app.getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(operationUpdaterAndItemMarkers);
        UserInterfaceUpdateReceiver.updateInterfaceLite(app);
        operationQueue.clear();

        ProgressItem item = ProgressUtils.getGlobalProgressByType(context, typeOfOperation);
        if (item != null) {
            long totalProgress = item.getTotalProgress();
            long doneProgress = item.getProgress();
            BaseListFragment.showToast(context, typeOfOperation.getCancelMessage(context, (totalProgress - doneProgress),
                    totalProgress));

        }

        ProgressUtils.clearConflictsHistory(context, typeOfOperation);
        ProgressUtils.clearGlobalProgressByType(context, typeOfOperation);
        ProgressUtils.clearGlobalProgressByTypeInBytes(context, typeOfOperation);
    }

    @Override
    public void startForegroundService() {
        OperationUtils.startForegroundService(context, typeOfOperation, startTime);
    }

    @Override
    public void notifyServiceWhenOperationFinished() {
        Intent intent = new Intent("action_operation_finished");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * While processFolder runs, a folder's cloud path carries the operation marker, and its list
     * row is refreshed before and after so the marker shows. A file goes straight to a unit built
     * around the shared updater.
     */
    protected OperationResults processItem(UploadDownloadBuffer buffer) {
        OperationResults result = OperationResults.RESULT_FAIL;
        if (buffer.isFolder()) {
            app.getOperationManager().getCacheHolder().getStateCacheHolder()
                    .setState(buffer.getPath_on_cloud(), operationUpdaterAndItemMarkers);
            IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, buffer.getPath_on_cloud());
            result = processFolder(buffer);
            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(buffer.getPath_on_cloud());
            IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, buffer.getPath_on_cloud());
        }
        return buffer.isFolder() ? result : AbstractCloudOperationUnit
                .constructCloudUnit(operationUpdater)
                .processFile(buffer);
    }

    /**
     * Children that fail the local link check are skipped without a conflict. The first
     * CANCEL_WHOLE_OPERATION returns at once; otherwise the result is success, whatever the
     * children returned.
     */
    protected OperationResults processFolder(UploadDownloadBuffer buffer) {

        for (UploadDownloadBuffer tmp : buffer.getChildFiles()) {
            if (CloudUtils.isLinkedToCloudLoclaCheck(tmp.getCloudStorage())) {
                OperationResults result = AbstractCloudOperationUnit
                        .constructCloudUnit(operationUpdater)
                        .processFile(tmp);
                if (result == OperationResults.CANCEL_WHOLE_OPERATION) {
                    return OperationResults.CANCEL_WHOLE_OPERATION;
                }
            }
        }
        return OperationResults.RESULT_SUCCESS;
    }

    /**
     * Counts each affected item as completed in both item and byte progress, so the totals still
     * reach their end when items are not processed.
     */
    protected void addItemToConflictsAndProgressAndRemoveStates(UploadDownloadBuffer buffer, Enum conflictReason,
                                                                String reasonText,
                                                                int forcedIcon) {
        // For a folder, only children not already marked as handled become conflicts, each adding
        // one item and its full size in bytes; their states are removed together.
        if (buffer.isFolder()) {
            List<ConflictItem> conflictItemsHistoryBuffer = new ArrayList<ConflictItem>();
            List<String> paths = new ArrayList<String>();
            for (UploadDownloadBuffer tmp : buffer.getChildFiles()) {
                if (!tmp.isOperationHandledSuccess()) {
                    conflictItemsHistoryBuffer.add(new ConflictItem(tmp.getPath_on_cloud(), tmp.getFileTitle(),
                            tmp.getCloudStorage(),
                            typeOfOperation, conflictReason, reasonText, forcedIcon));
                    ProgressUtils.addGlobalProgressCompleteByType(context, 1, typeOfOperation);
                    ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, tmp.getSize(), typeOfOperation);
                    paths.add(tmp.getPath_on_cloud());
                    Log.d("encryption.cloudfiles", tmp.getFileTitle() + " added to conflict from parent folder");
                }
            }
            ProgressUtils.addConflictsToHistoryWithoutProgress(context, conflictItemsHistoryBuffer, typeOfOperation);
            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeMany(paths);
        } else {
            ConflictItem item = new ConflictItem(buffer.getPath_on_cloud(), buffer.getFileTitle(),
                    buffer.getCloudStorage(),
                    typeOfOperation, conflictReason, reasonText, forcedIcon);
            ProgressUtils.addConflictToHistoryWithoutProgress(context, item);
            ProgressUtils.addGlobalProgressCompleteByType(context, 1, typeOfOperation);
            // Only the bytes not yet counted are added: a 1000-byte file with 400 already
            // processed adds 600, so the byte total grows by exactly the file's size.
            long restBytes = buffer.getSize() - operationUpdater.getLastFileBytesProcessed();
            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, restBytes, typeOfOperation);
            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(buffer.getPath_on_cloud());
            // Marking the file as handled keeps a later pass over its parent folder from counting
            // it twice.
            buffer.setOperationHandledSuccess(true);
            Log.d("encryption.cloudfiles", buffer.getName() + " added to conflict");
        }

        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(context, buffer.getPath_on_cloud());

        // Encryption refreshes through progress messages, while upload and download refresh the
        // notification.
        if (typeOfOperation.equals(ProgressUtils.OperationType.ENCRYPTION)) {
            ProgressUpdateMessagesReceiver.sendUpdate(context, typeOfOperation, operationUpdater.getStartTime());
        }

        if (typeOfOperation.equals(ProgressUtils.OperationType.DOWNLOAD) || typeOfOperation.equals(ProgressUtils.OperationType
                .UPLOAD)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));//just update notification fast
        }
    }

    @Override
    public boolean isTaskWorking() {
        return isTaskWorking;
    }

    /**
     * Sets the operation manager's encrypt-stage flag to true as soon as any queued file, or any
     * child of a queued folder, must be encrypted first. Both breaks end the scan, and the flag is
     * never reset here.
     */
    private void updateUploadTaskCryptStageVariable() {
        outer:
        for (UploadDownloadBuffer tmp : operationQueue) {
            if (tmp.isFolder()) {
                for (UploadDownloadBuffer innerBuffer : tmp.getChildFiles()) {
                    if (innerBuffer.isEncryptBeforeOperation()) {
                        EncryptionApplication.getApplication().getOperationManager().setUploadTaskHasEncryptStage(true);
                        break outer;
                    }
                }
            } else {
                if (tmp.isEncryptBeforeOperation()) {
                    EncryptionApplication.getApplication().getOperationManager().setUploadTaskHasEncryptStage(true);
                    break;
                }
            }
        }
    }
}
