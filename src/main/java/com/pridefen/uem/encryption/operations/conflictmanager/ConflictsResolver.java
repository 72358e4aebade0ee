/*
 * Runs one pending operation at a time through a shared instance that is created on first use.
 * initForOperation stores the operation, a copy of its items and the source storage, then
 * registers a receiver for user replies and a media mount receiver. reinspectConflicts runs the
 * inspectors in a fixed order; at the first conflict found it sends a local broadcast asking for a
 * resolve dialog and returns. Cancel, skip, resolve and reinspect broadcasts update the skipped
 * and resolved reason lists and start the inspection again. When no conflict stops it, the
 * operation goes to OperationExecutor, and flush hides the dialog, drops all state and unregisters
 * both receivers.
 */
package com.pridefen.uem.encryption.operations.conflictmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.dialog.BaseAlertTextDialog;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.ConflictInspector;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.ConflictInspectorsFactory;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictskipper.ConflictSkipperFactory;
import com.pridefen.uem.encryption.operations.executor.OperationExecutor;
import com.pridefen.uem.encryption.operations.interruption.MediaMountEventReceiver;
import com.pridefen.uem.encryption.operations.interruption.StorageUnmountListener;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

public class ConflictsResolver implements StorageUnmountListener {

    /**
     * These four actions reach conflictActionReceiver only as global broadcasts, because it is
     * registered on the application context rather than with LocalBroadcastManager.
     */
    public static final String ACTION_REINSPECT_CONFLICTS = "com.pridefen.uem.encryption.broadcast.ACTION_REINSPECT_CONFLICTS";
    public static final String ACTION_CONFLICT_RESOLVE = "com.pridefen.uem.encryption.broadcast.ACTION_CONFLICT_RESOLVE";
    public static final String ACTION_CONFLICT_SKIP = "com.pridefen.uem.encryption.broadcast.ACTION_CONFLICT_SKIP";
    public static final String ACTION_CONFLICT_CANCEL = "com.pridefen.uem.encryption.broadcast.ACTION_CONFLICT_CANCEL";

    /**
     * Key of the serializable ConflictReason carried by resolve and skip intents.
     */
    public static final String EXTRA_CONFLICT_REASON = "conflict_reason";

    private static volatile ConflictsResolver instance;

    /**
     * initForOperation sets operationTODO, itemsToProcess and both reason lists, and flush sets
     * them back to null, so they are non-null only while isInitialized is true.
     */
    private ProgressUtils.OperationType operationTODO;
    private List<AbstractProcessItem> itemsToProcess;
    /**
     * conflictsToSkip turns off the write permission and media checks and is handed to the
     * skipper; resolvedConflicts is consulted only for the under-operation check. A skip reply
     * adds its reason to both lists, a resolve reply only to resolvedConflicts.
     */
    private List<ConflictItem.ConflictReason> conflictsToSkip;
    private List<ConflictItem.ConflictReason> resolvedConflicts;


    private StorageType startedFromStorage;
    private boolean isInitialized;

    private MediaMountEventReceiver interruptReceiver;

    /**
     * Each action is compared in turn; the four strings differ, so at most one branch runs per
     * intent. Cancel resets item markers before flush because flush nulls itemsToProcess.
     */
    private BroadcastReceiver conflictActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_CONFLICT_CANCEL)) {
                resetItemMarkers();
                flush();
            }
            if (action.equals(ACTION_CONFLICT_RESOLVE)) {
                // If the extra is missing, null is added to the list; no check matches null, so
                // the same conflict is found and shown again.
                ConflictItem.ConflictReason conflict = (ConflictItem.ConflictReason) intent.getSerializableExtra(EXTRA_CONFLICT_REASON);
                resolvedConflicts.add(conflict);
                reinspectConflicts();
            }
            if (action.equals(ACTION_CONFLICT_SKIP)) {
                ConflictItem.ConflictReason conflict = (ConflictItem.ConflictReason) intent.getSerializableExtra(EXTRA_CONFLICT_REASON);
                conflictsToSkip.add(conflict);
                resolvedConflicts.add(conflict);
                reinspectConflicts();
            }
            if (action.equals(ACTION_REINSPECT_CONFLICTS)) {
                reinspectConflicts();
            }
        }
    };

    private ConflictsResolver() {
    }

    public static ConflictsResolver getInstance() {
        if (instance == null) {
            instance = new ConflictsResolver();
        }
        return instance;
    }

    /**
     * Builds fresh reason lists and registers both receivers, so each call is paired with one
     * flush, which unregisters them. The item list is copied, so later changes to the caller's
     * list do not reach this resolver, though the items themselves are shared.
     */
    public void initForOperation(ProgressUtils.OperationType operationToDo, List<? extends AbstractProcessItem> processItems, StorageType fromStorageType) {
        if (processItems == null) {
            throw new IllegalArgumentException("itemsToProcess can not be null");
        }

        if (operationToDo == null) {
            throw new IllegalArgumentException(" operationToDo can not be null");
        }

        conflictsToSkip = new ArrayList<>();
        resolvedConflicts = new ArrayList<>();
        this.operationTODO = operationToDo;
        this.itemsToProcess = new ArrayList<>(processItems);
        startedFromStorage = fromStorageType;
        registerConflictActionsReceiver();
        registerInterruptReceiver();
        setInitialized(true);
    }

    private void registerConflictActionsReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CONFLICT_CANCEL);
        intentFilter.addAction(ACTION_CONFLICT_SKIP);
        intentFilter.addAction(ACTION_REINSPECT_CONFLICTS);
        intentFilter.addAction(ACTION_CONFLICT_RESOLVE);
        EncryptionApplication.getAppContext().registerReceiver(conflictActionReceiver, intentFilter);
    }

    private void unregisterConflictsActionsReceiver() {
        EncryptionApplication.getAppContext().unregisterReceiver(conflictActionReceiver);
    }

    /**
     * Does nothing before initForOperation or after flush. The checks run in this order: items
     * under operation, write permission, media unmounted. The first conflict found returns with
     * all state kept, and a reply broadcast calls this method again. Example: after a skip of
     * NO_WRITE_PERMISSION the second check is passed over, and if the media check finds nothing,
     * the operation executes.
     */
    public void reinspectConflicts() {
        if (!isInitialized()) {
            return;
        }
        // Rename looks only at the first item's internal conflicts, so an empty item list throws
        // IndexOutOfBoundsException here. A busy folder ends the operation with an alert instead
        // of a resolve dialog.
        if (operationTODO.equals(ProgressUtils.OperationType.CLOUD_RENAME)) {
            if (itemsToProcess.get(0).getInternalConflicts().containsKey(ConflictItem.ConflictReason.CONTAINS_UNDER_OPERATION_ITEMS)) {
                String title = EncryptionApplication.getAppContext().getString(R.string.operation_rename);
                final String errorMessage = EncryptionApplication.getAppContext().getString(R.string.busy_files_in_operation_folder_message, EncryptionApplication.getAppContext().getString(R.string.operation_renamed));
                Bundle args = BaseAlertTextDialog.generateArgsBundle(title, errorMessage);
                // The alert request goes out as a global broadcast carrying the dialog type's
                // ordinal and the title and message bundle. flush then abandons the operation
                // without executing it.
                Intent i = new Intent("com.pridefen.uem.encryption.broadcasts.ACTION_DIALOG_REQUEST");
                i.putExtra("dialog_request_extra", BaseCPMListFragment.DialogRequests.BaseAlertDialog.ordinal());
                i.putExtras(args);
                EncryptionApplication.getAppContext().sendBroadcast(i);
                flush();
                return;
            }
        }


        if (resolvedConflicts == null || !resolvedConflicts.contains(ConflictItem.ConflictReason.CONTAINS_UNDER_OPERATION_ITEMS)) {
            ConflictInspector containsUnderOperationInspector = ConflictInspectorsFactory.getInstance().getConflictInspector(ConflictItem.ConflictReason.CONTAINS_UNDER_OPERATION_ITEMS);
            if (containsUnderOperationInspector.conflictExists(itemsToProcess)) {
                Intent conflict = containsUnderOperationInspector.getResolveRequestIntent(operationTODO, itemsToProcess);
                requestConflictResolveDialogShow(conflict);
                return;
            }
        }

        // Only a skip turns this check off; a resolve alone leaves it to the inspector to decide
        // whether the conflict still exists.
        if (conflictsToSkip == null || !conflictsToSkip.contains(ConflictItem.ConflictReason.NO_WRITE_PERMISSION)) {
            ConflictInspector noWritePermissionConflictInspector = ConflictInspectorsFactory.getInstance().getConflictInspector(ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
            if (noWritePermissionConflictInspector.conflictExists(itemsToProcess)) {
                Intent conflict = noWritePermissionConflictInspector.getResolveRequestIntent(operationTODO, itemsToProcess);
                requestConflictResolveDialogShow(conflict);
                return;
            }
        }

        if (conflictsToSkip == null || !conflictsToSkip.contains(ConflictItem.ConflictReason.MEDIA_UNMOUNTED)) {
            ConflictInspector mediaUnmountedInspector = ConflictInspectorsFactory.getInstance().getConflictInspector(ConflictItem.ConflictReason.MEDIA_UNMOUNTED);
            if (mediaUnmountedInspector.conflictExists(itemsToProcess)) {
                Intent conflict = mediaUnmountedInspector.getResolveRequestIntent(operationTODO, itemsToProcess);
                requestConflictResolveDialogShow(conflict);
                return;
            }
        }

        // Rename never reaches the skipper; other operations pass it the skipped reasons and the
        // items before execution.
        if (!operationTODO.equals(ProgressUtils.OperationType.CLOUD_RENAME)) {
            ConflictSkipperFactory.getInstance().buildConflictSkipper(operationTODO).skipConflicts(conflictsToSkip, itemsToProcess);
        }
        Log.i("encryption.execution", "Conflicts resolver, execution is performing");
        // Execution must come before flush, which nulls operationTODO and itemsToProcess.
        OperationExecutor.getInstance().execute(operationTODO, itemsToProcess);
        flush();
    }

    private void requestConflictResolveDialogShow(Intent conflictResolveIntent) {
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(conflictResolveIntent);
    }

    /**
     * Clears and nulls both lists, so a second flush without a new initForOperation throws
     * NullPointerException at resolvedConflicts.clear(). startedFromStorage is left as it is, so
     * getCurrentStorage still reports it afterwards.
     */
    private void flush() {
        requestHideResolveDialog();
        operationTODO = null;
        itemsToProcess = null;
        resolvedConflicts.clear();
        conflictsToSkip.clear();
        conflictsToSkip = null;
        resolvedConflicts = null;
        unregisterConflictsActionsReceiver();
        unregisterInterruptReceiver();
        setInitialized(false);
    }

    /**
     * Reads itemsToProcess, so callers run it before flush.
     */
    private void resetItemMarkers() {
        for (AbstractProcessItem item : itemsToProcess) {
            item.resetOperationMarker();
        }
    }

    private void registerInterruptReceiver() {
        interruptReceiver = new MediaMountEventReceiver(this);
        MediaMountEventReceiver.register(interruptReceiver, EncryptionApplication.getAppContext());
    }

    private void unregisterInterruptReceiver() {
        MediaMountEventReceiver.unregister(interruptReceiver, EncryptionApplication.getAppContext());
    }

    private boolean isInitialized() {
        return isInitialized;
    }

    private void setInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    /**
     * A null storage type only triggers a new inspection. Any other type abandons the operation:
     * item markers are reset, state is flushed and the dialog is asked to hide.
     */
    @Override
    public void onStorageUnmounted(StorageType type) {
        if (type == null) {
            reinspectConflicts();
            return;
        }
        if (this.startedFromStorage == StorageType.External) {
            conflictsToSkip.add(ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
        }
        setInitialized(false);
        resetItemMarkers();
        flush();
        requestHideResolveDialog();
    }

    @Override
    public StorageType getCurrentStorage() {
        return startedFromStorage;
    }

    private void requestHideResolveDialog() {
        // Sent locally to whatever shows the resolve dialog; flush sends it first, so every
        // operation that ends this way hides the dialog.
        final Intent i = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_HIDE_CONFLICT_RESOLVE_DIALOG");
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(i);
    }
}
