/*
 * Coordinates the preparation phase before an operation and keeps its state in one shared
 * instance. initForOperation stores the operation type, the items and the source storage,
 * registers receivers for the dialog's cancel broadcast and for media mount events, clears the
 * cancel flag and asks the UI to show the prepare dialog. prepare must come after it, because it
 * builds a DataPrepareTask from those fields. When the task succeeds, the internal listener hides
 * the dialog, hands the items to ConflictsResolver and then flushes. A cancel from the dialog,
 * from a storage unmount or from a direct call interrupts the task, sets the cancel flag and
 * flushes.
 */
package com.pridefen.uem.encryption.operations.datapreparer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.executors.ESExecutorManager;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.conflictmanager.ConflictsResolver;
import com.pridefen.uem.encryption.operations.interruption.MediaMountEventReceiver;
import com.pridefen.uem.encryption.operations.interruption.StorageUnmountListener;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.progress.OperationCancelHandler;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

/**
 * Singleton class responsible for controlling data preparing.
 * Is used when logic requires time-consuming work before triggering of any operation.
 * Initializing of DataPreparer must be performed before using of all other methods, by calling initForOperation()
 */
public class DataPreparer implements StorageUnmountListener {

    /**
     * This is the action carried by the dialog's cancel PendingIntent, and preparerReceiver
     * handles it.
     */
    public static final String ACTION_CANCEL_PREPARE = "com.pridefen.uem.encryption.broadcast.ACTION_CANCEL_PREPARE";

    private static final String TAG_EXECUTION = "encryption.execution";

    private static volatile DataPreparer instance;

    private MediaMountEventReceiver interruptReceiver;
    /**
     * This receiver is registered only between initForOperation and flush, and its filter holds
     * ACTION_CANCEL_PREPARE alone.
     */
    private BroadcastReceiver preparerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_CANCEL_PREPARE)) {
                cancelPreparing();
            }
        }
    };

    private DataPrepareTask prepareTask;

    private StorageType startedFromStorage;

    private boolean preparing;

    private boolean initialized;

    private List<? extends AbstractProcessItem> itemsToProcess;

    private ProgressUtils.OperationType operationTODO;

    /**
     * A null list means the task was cancelled. A non-null list goes to conflict handling before
     * flush clears the fields.
     */
    private PrepareResultListener resultListener = new PrepareResultListener() {
        @Override
        public void onPrepareFinished(List<? extends AbstractProcessItem> preparedItemsToProcess) {
            if (preparedItemsToProcess == null) {
                flush();
                Log.i(TAG_EXECUTION, "DataPreparer: prepare is canceled, flushing...");
            } else {
                requestDataPrepareDialogHide();
                // Must run before flush, because initializeConflictsHandling reads operationTODO
                // and flush sets it to null.
                initializeConflictsHandling(preparedItemsToProcess);
                flush();
                Log.i(TAG_EXECUTION, "DataPreparer: prepare successful, conflicts inspection started");
            }
        }
    };

    private DataPreparer() {
    }

    public static final DataPreparer getInstance() {
        if (instance == null) {
            instance = new DataPreparer();
        }
        return instance;
    }

    public void initForOperation(ProgressUtils.OperationType operationTODO,
                          List<? extends AbstractProcessItem> itemsToProcess, StorageType startedFromStorage) {
        this.operationTODO = operationTODO;
        this.itemsToProcess = itemsToProcess;
        this.startedFromStorage = startedFromStorage;
        registerPrepareEventsReceiver();
        registerInterruptReceiver();
        // Reads operationTODO, so it has to run after that field is assigned above.
        resetCancelQueryFlag();
        // Both the dialog title and the request code of the cancel PendingIntent come from
        // operationTODO, so this call needs it set.
        requestDataPrepareDialogShow();
        initialized = true;
    }

    public void prepare() {
        preparing = true;
        // A new task is built on every call because an AsyncTask instance can be executed only
        // once.
        prepareTask = new DataPrepareTask(itemsToProcess, operationTODO);
        prepareTask.setResultListener(resultListener);
        // The two null arguments carry nothing, since doInBackground ignores its params.
        prepareTask.executeOnExecutor(ESExecutorManager.ES_PREPARE_TASKS_EXECUTOR, (Void) null, (Void) null);
    }

    /**
     * Returns the preparer to the uninitialized state. startedFromStorage is not cleared, so
     * getCurrentStorage still reports it.
     */
    private void flush() {
        operationTODO = null;
        itemsToProcess = null;
        prepareTask = null;
        preparing = false;
        unregisterPrepareEventsReceiver();
        unregisterInterruptReceiver();
        initialized = false;
    }

    public void cancelPreparing() {
        if (prepareTask != null) {
            prepareTask.interrupt();
        }
        // The flag is set before flush because flush nulls operationTODO, and the handler needs it
        // to know which operation was cancelled.
        OperationCancelHandler operationCancelHandler = new OperationCancelHandler();
        operationCancelHandler.setOperationCancelQueredFlag(operationTODO);
        flush();
        Log.i(TAG_EXECUTION, "DataPreparer, cancel was handled, cancelrequest flag was setup");
    }

    @Override
    public void onStorageUnmounted(StorageType storage) {
        // A null storage is ignored instead of being treated as an unmount.
        if (storage == null){
            return;
        }
        cancelPreparing();
        // cancelPreparing does not hide the dialog itself, so the unmount path sends the hide
        // broadcast here.
        requestDataPrepareDialogHide();
    }

    @Override
    public StorageType getCurrentStorage() {
        return startedFromStorage;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public boolean isInitialized() {
        return initialized;
    }

    private void initializeConflictsHandling(List<? extends AbstractProcessItem> preparedItemsToProcess) {
        // ConflictsResolver receives the same operation, items and storage, and then starts its
        // conflict inspection at once.
        ConflictsResolver.getInstance().initForOperation(operationTODO, preparedItemsToProcess, startedFromStorage);
        ConflictsResolver.getInstance().reinspectConflicts();
    }

    private void requestDataPrepareDialogShow() {
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_PREPARE_DIALOG");
        Bundle params = buildPrepareDialogParams();
        intent.putExtras(params);
        // Show and hide requests go through LocalBroadcastManager, so only receivers registered
        // with it in this process get them.
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(intent);
    }

    private void requestDataPrepareDialogHide() {
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_HIDE_PREPARE_DIALOG");
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(intent);
    }

    private Bundle buildPrepareDialogParams() {
        Bundle b = new Bundle();
        b.putParcelable(GenericDataPrepareDialog.KEY_ACTION_CANCEL_INTENT, getPrepareDialogCancelIntent());
        b.putString(GenericDataPrepareDialog.KEY_TITLE, getPrepareDialogTitle());
        b.putString(GenericDataPrepareDialog.KEY_USER_MESSAGE, getPrepareDialogMessage());
        return b;
    }

    private void resetCancelQueryFlag() {
        OperationCancelHandler operationCancelHandler = new OperationCancelHandler();
        operationCancelHandler.resetOperationCancelQueredFlag(operationTODO);
        Log.i(TAG_EXECUTION, "DataPreparer, initiated, cancelrequest flag is reset");
    }

    private void registerPrepareEventsReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CANCEL_PREPARE);
        // Registered with Context rather than LocalBroadcastManager, because a PendingIntent from
        // getBroadcast sends a system broadcast that a local manager would never deliver.
        EncryptionApplication.getAppContext().registerReceiver(preparerReceiver, filter);
    }

    private void unregisterPrepareEventsReceiver() {
        // Context.unregisterReceiver throws IllegalArgumentException when the receiver is not
        // registered, for example when flush runs twice. Catching it lets flush go on to
        // unregister the mount receiver.
        try {
            EncryptionApplication.getAppContext().unregisterReceiver(preparerReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void registerInterruptReceiver() {
        // A new receiver is created on each initialization, and this preparer is its
        // StorageUnmountListener.
        interruptReceiver = new MediaMountEventReceiver(this);
        MediaMountEventReceiver.register(interruptReceiver, EncryptionApplication.getAppContext());
    }

    private void unregisterInterruptReceiver() {
        MediaMountEventReceiver.unregister(interruptReceiver, EncryptionApplication.getAppContext());
    }

    private String getPrepareDialogTitle() {
        // Any type without its own case gets R.string.operation_unknown.
        int id = 0;
        switch (operationTODO) {
            case ENCRYPTION:
                id = R.string.operation_encryption;
                break;
            case DECRYPTION:
                id = R.string.operation_decryption;
                break;
            case COPY:
                id = R.string.operation_copying;
                break;
            case MOVE:
                id = R.string.operation_moving;
                break;
            case DELETION:
                id = R.string.operation_delete;
                break;
            case UPLOAD:
                id = R.string.operation_uploading;
                break;
            case DOWNLOAD:
                id = R.string.operation_downloading;
                break;
            case OPEN:
                id = R.string.operation_open;
                break;
            case CLOUD_RENAME:
                id = R.string.operation_rename;
                break;
            default:
                id = R.string.operation_unknown;
                break;
        }
        return EncryptionApplication.getAppContext().getString(id);
    }

    private String getPrepareDialogMessage() {
        return EncryptionApplication.getAppContext().getString(R.string.preparing_data_message);
    }

    private PendingIntent getPrepareDialogCancelIntent() {
        Intent intent = new Intent(ACTION_CANCEL_PREPARE);
        PrepareActionsIdsContainer prepareActionsIdsContainer = new PrepareActionsIdsContainer();
        // The request code depends on the operation type: ENCRYPTION gives 10 and COPY gives 0.
        // With FLAG_UPDATE_CURRENT, a PendingIntent that matches an existing one reuses it and
        // takes this intent's extras.
        int actionId = prepareActionsIdsContainer.getCancelActionId(operationTODO);
        return PendingIntent.getBroadcast(EncryptionApplication.getAppContext(), actionId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * DataPrepareTask calls this with the prepared list on completion, or with null when a task
     * ends through a cancel that did not come from interrupt.
     */
    public interface PrepareResultListener {
        void onPrepareFinished(List<? extends AbstractProcessItem> preparedItemsToProcess);
    }
}
