/*
 * Holds a single pending file operation until the user confirms or cancels it in a dialog.
 * initForOperation clears any earlier operation, stores the operation type and its items, and
 * registers two receivers: one for confirm and cancel broadcasts, one for storage unmount events.
 * A request method then broadcasts a dialog request for those items. On confirm, cloud transfers
 * have their conflicts accepted and are queued for preparation, while other operations go to
 * DataPreparer. Confirm, cancel and unmount all end in flush, which clears the state and
 * unregisters both receivers.
 */
package com.pridefen.uem.encryption.operations.userconfirmation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.dialog.GenericPrepareDialog;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.datapreparer.DataPreparer;
import com.pridefen.uem.encryption.operations.interruption.MediaMountEventReceiver;
import com.pridefen.uem.encryption.operations.interruption.StorageUnmountListener;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ProcessItem;
import com.pridefen.uem.encryption.operations.userconfirmation.dialog.ConfirmRequestBuilder;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class OperationConfirmer implements StorageUnmountListener{

    /**
     * These actions must match the Intents built by AbstractConfirmDialogContentGen and the filter
     * in getConfirmActionsFilter; otherwise dialog buttons reach no receiver.
     */
    public static String ACTION_CONFIRM_OPERATION_EXECUTION ="com.pridefen.uem.encryption.broadcasts.ACTION_CONFIRM_OPERATION_EXECUTION";
    public static String ACTION_CANCEL_OPERATION_EXECUTION ="com.pridefen.uem.encryption.broadcasts.ACTION_CANCEL_OPERATION_EXECUTION";
    public static String EXTRA_OPERATION ="operation";


    /**
     * flush resets these three lists and the operation type, but not startedFromStorage.
     */
    private ProgressUtils.OperationType operationToDo;
    private List<AbstractProcessItem> itemsToProcess;
    private CopyOnWriteArrayList<UploadDownloadBuffer> cloudItemsToProcess;
    private MediaMountEventReceiver interruptReceiver;


    private StorageType startedFromStorage;

    /**
     * There is only one pending operation at a time, because each initForOperation call replaces
     * the state of the previous one.
     */
    private static volatile OperationConfirmer instance;

    private  OperationConfirmer(){}

    public static final OperationConfirmer getInstance(){
        if(instance == null){
            instance = new OperationConfirmer();
        }
        return instance;
    }

    /**
     * flush runs first so that an earlier operation's receivers are unregistered before new ones
     * are added, which avoids registering the same receiver twice.
     */
    public void initForOperation(ProgressUtils.OperationType operationToDo, List<AbstractProcessItem> itemsToProcess , StorageType startedFromStorage){
        flush();
        this.startedFromStorage = startedFromStorage;
        this.operationToDo = operationToDo;
        this.itemsToProcess = itemsToProcess;
        registerConfirmActionsReceiver();
        registerInterruptReceiver();
    }

    /**
     * The list type is chosen from the first element only, so an empty list throws
     * IndexOutOfBoundsException. If the element is neither a ProcessItem nor an
     * UploadDownloadBuffer, both lists stay null.
     */
    public void initForOperation(ProgressUtils.OperationType operationToDo, CopyOnWriteArrayList<? extends ItemHeader> itemsToProcess){
        flush();
        this.operationToDo = operationToDo;
        if (itemsToProcess.get(0) instanceof ProcessItem) {
            this.itemsToProcess = (List<AbstractProcessItem>) itemsToProcess;
        }
        if (itemsToProcess.get(0) instanceof UploadDownloadBuffer) {
            this.cloudItemsToProcess = (CopyOnWriteArrayList<UploadDownloadBuffer>) itemsToProcess;
        }
        registerConfirmActionsReceiver();
        registerInterruptReceiver();
    }

    /**
     * Reads itemsToProcess, so it pairs with the first overload or with a ProcessItem list.
     */
    public void requestOperationConfirmation(){
        Intent confirmExecStartIntent = new ConfirmRequestBuilder(operationToDo).buildOperationConfirmationDirectRequest(itemsToProcess);
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(confirmExecStartIntent);
    }

    /**
     * Reads cloudItemsToProcess, so it pairs with an UploadDownloadBuffer list given to the second
     * overload.
     */
    public void requestOperationConfirmationDownloadUpload(){
        Intent confirmExecStartIntent = new ConfirmRequestBuilder(operationToDo).buildOperationConfirmationDirectRequest(cloudItemsToProcess);
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(confirmExecStartIntent);
    }

    public void requestHideConfirmationDialog(){
        Intent hideExecDialogIntent = new ConfirmRequestBuilder(operationToDo).buildHideConfirmDialogRequest();
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(hideExecDialogIntent);
    }

    private void flush(){
        operationToDo = null;
        itemsToProcess = null;
        cloudItemsToProcess = null;
        unregisterConfirmActionsReceiver();
        unregisterInterruptReceiver();
    }

    private void handleOperationConfirmation(){
        if (operationToDo.equals(ProgressUtils.OperationType.DOWNLOAD) || operationToDo.equals(ProgressUtils.OperationType.UPLOAD)) {
            // setting new conflicts resolve values (accepting overwriting)
            for (UploadDownloadBuffer downloadBuffer : cloudItemsToProcess) {
                HashMultimap<CloudFilesConflictStates, Boolean> cloudItemConflictsMap = downloadBuffer.getCloudItemConflictsMap();
                Map<CloudFilesConflictStates, Collection<Boolean>> mapMap = cloudItemConflictsMap.asMap();
                // A one-element set {true}. After replaceValues, each conflict key that already
                // exists maps only to true; for example, a key holding {false} ends holding
                // {true}. No keys are added.
                Set<Boolean> newValues = new HashSet<>(1);
                newValues.add(true);
                for (CloudFilesConflictStates cloudFilesConflictStates : mapMap.keySet()) {
                    cloudItemConflictsMap.replaceValues(cloudFilesConflictStates, newValues);
                }
            }
            // The accepted buffers are cached under the operation type before the prepare dialog
            // is shown for that type.
            EncryptionApplication.getApplication().getOperationManager().getCacheHolder().addListItemsToTheUploadDownloadPrepareCash(operationToDo, cloudItemsToProcess);
            GenericPrepareDialog.sendShowGenericPrepareDialogUploadDownload(operationToDo);
        } else {
            DataPreparer.getInstance().initForOperation(operationToDo, itemsToProcess, startedFromStorage);
            DataPreparer.getInstance().prepare();
        }
        // flush comes last because the branches above still read operationToDo and the item lists.
        requestApplicationExitActionMode();
        flush();
    }

    private void handleOperationCancelation(){
        flush();
    }

    /**
     * The receiver is registered on the application context, not LocalBroadcastManager, because
     * the dialog buttons fire PendingIntent broadcasts that travel through the system.
     */
    private BroadcastReceiver confirmationActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(ACTION_CONFIRM_OPERATION_EXECUTION)){
                handleOperationConfirmation();
                return;
            }
            if(action.equals(ACTION_CANCEL_OPERATION_EXECUTION)){
                handleOperationCancelation();
            }
        }
    };

    private IntentFilter getConfirmActionsFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CANCEL_OPERATION_EXECUTION);
        filter.addAction(ACTION_CONFIRM_OPERATION_EXECUTION);
        return filter;
    }

    private void registerConfirmActionsReceiver(){
        IntentFilter filter = getConfirmActionsFilter();
        Context appContext = EncryptionApplication.getAppContext();
        // From API 33, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The
        // setPackage call in the content generator targets the same app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(confirmationActionsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(confirmationActionsReceiver, filter);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, as
     * on the flush at the start of the first initForOperation. The exception is logged and
     * ignored.
     */
    private void unregisterConfirmActionsReceiver(){
        try {
            EncryptionApplication.getAppContext().unregisterReceiver(confirmationActionsReceiver);
        }catch (IllegalArgumentException e){
            Log.w("pridefen.encryption", e.getMessage());
        }
    }

    private void registerInterruptReceiver(){
        // A new receiver is created for each operation, with this object as its
        // StorageUnmountListener.
        interruptReceiver = new MediaMountEventReceiver(this);
        MediaMountEventReceiver.register(interruptReceiver, EncryptionApplication.getAppContext());
    }

    private void unregisterInterruptReceiver(){
        MediaMountEventReceiver.unregister(interruptReceiver, EncryptionApplication.getAppContext());
    }

    private void requestApplicationExitActionMode() {
        BaseCPMListFragment.requestInterfaceAction(EncryptionApplication.getAppContext(), BaseListFragment.InterfaceAction.ExitActionMode, null);
    }

    @Override
    public void onStorageUnmounted(StorageType storage) {
        // A null storage is ignored. Any other storage hides the open dialog and cancels the
        // pending operation.
        if (storage == null){
            return;
        }
        requestHideConfirmationDialog();
        handleOperationCancelation();
    }

    @Override
    public StorageType getCurrentStorage() {
        // Set only by the three-argument initForOperation.
        return startedFromStorage;
    }
}
