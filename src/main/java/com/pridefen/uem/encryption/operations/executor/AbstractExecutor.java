/*
 * Runs one file operation over a list of items as a template. initForOperation stores the
 * operation type and items and splits them into cloud and local lists. execute first checks for a
 * queued cancel, then lets the subclass enqueue cloud items and then local items, refreshes the
 * progress notification, notifies the navigation panel and calls executeImpl. The protected fields
 * are shared with subclasses and cleared by flush after each run, so initForOperation must precede
 * every execute call.
 */
package com.pridefen.uem.encryption.operations.executor;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.progress.OperationCancelHandler;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractExecutor implements OperationExecutorInternal {

    /*OPERATION TYPE - COPY, DELETE AND SO ON*/
    protected ProgressUtils.OperationType operationTODO;

    /*ITEMS TO PROCESS*/
    protected List<AbstractProcessItem> itemsToProcess;

    /**
     * Filled by initForOperation according to isCloudItem, so the two lists together hold every
     * item of itemsToProcess once, in its original order.
     */
    protected List<AbstractProcessItem> cloudItems;
    protected List<AbstractProcessItem> localItems;

    /*INIT FOR OPERATIONS CALLED BEFORE EXECUTION METHOD*/
    @Override
    public void initForOperation(ProgressUtils.OperationType operationTODO, List<AbstractProcessItem> itemsToProcess) {
        this.operationTODO = operationTODO;
        this.itemsToProcess = itemsToProcess;

        // Both splits iterate itemsToProcess, so it must be assigned first; a null list throws
        // NullPointerException here.
        initCloudItems();
        initLocalItems();
    }

    /*EXECUTE THE CREATED INSTANCE*/
    @Override
    public void execute() {
        /*
        * before all execution we should check is operation canceled method or not
        * if it was - remove all locked items for this operation
        * */
        if (isOperationCanceled()) {
            // A canceled run only unlocks the items and clears the fields; nothing is enqueued and
            // executeImpl is not reached.
            handleOperationCanceled();
            Log.i("encryption.execution", "AbstractExecutor, operation cancel detected, quiting");
            return;
        }

        // Cloud items are prepared before local ones, so where a subclass feeds both into one
        // queue the cloud items are added first.
        prepareCloudForExecution();
        prepareLocalForExecution();
        // Runs after both prepare steps so the update follows the progress totals they just added;
        // it is skipped unless the operation manager reports this type as running.
        updateNotification();
        OperationUtils.sendNavigationPanelOperationsUpdateIntent();
        executeImpl();
        // Clears the per-run fields so the executor keeps no items after the run.
        flush();
    }

    private void handleOperationCanceled() {
        resetMarkers();
        flush();
    }

    /*RESET ALL LOCK ITEMS, TO UNLOCK ITEMS*/
    private void resetMarkers() {
        // Every item of the run is reset, cloud and local alike.
        for (AbstractProcessItem item : itemsToProcess) {
            item.resetOperationMarker();
        }
    }

    /*UPDATE THE PROGRESS NOTIFICATION*/
    private void updateNotification() {
        if (isOperationRunning()) {
            EncryptionApplication application = EncryptionApplication.getApplication();
            // Looked up per operation type, so the update carries when this type of operation
            // started.
            long operationStartTime = application.getOperationManager().getOperationStartTime(operationTODO);

            ProgressUpdateMessagesReceiver.sendUpdate(application, operationTODO, operationStartTime);
        }
    }

    /*SEPARATE CLOUD ITEMS FROM LOCAL ITEMS*/
    private void initCloudItems() {
        cloudItems = new ArrayList<AbstractProcessItem>();
        for (AbstractProcessItem item : itemsToProcess) {
            if (item.isCloudItem()) {
                cloudItems.add(item);
            }
        }
    }

    /*SEPARATE CLOUD ITEMS FROM LOCAL ITEMS*/
    private void initLocalItems() {
        localItems = new ArrayList<AbstractProcessItem>();
        for (AbstractProcessItem item : itemsToProcess) {
            if (!item.isCloudItem()) {
                localItems.add(item);
            }
        }
    }

    private boolean isOperationCanceled() {
        // A new handler is built on every check and asked only about operationTODO.
        OperationCancelHandler operationCancelHandler = new OperationCancelHandler();
        return operationCancelHandler.isOperationCancelQuered(operationTODO);
    }

    /*CHECK THAT THE OPERATION IS RUNNING OR NOT*/
    protected boolean isOperationRunning() {
        EncryptionApplication application = EncryptionApplication.getApplication();
        return application.getOperationManager().isOperationRunning(operationTODO);
    }

    /**
     * Unlocks every item of the run; the subclasses call it when the global progress has nothing
     * to process.
     */
    protected void clearProgressCache(Context context) {
        EncryptionApplication.getApplication();
        for (AbstractProcessItem item : itemsToProcess) {
            item.resetOperationMarker();
        }
    }

    protected abstract void prepareCloudForExecution();

    protected abstract void prepareLocalForExecution();

    protected abstract void executeImpl();

    protected abstract void flush();
}
