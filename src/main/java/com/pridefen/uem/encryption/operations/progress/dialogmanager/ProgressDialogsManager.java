/*
 * Process-wide single instance that keeps the set of operation types whose progress dialogs must
 * not be shown, and hands that set to a new ProgressDialogUpdateHandler for each progress update.
 * A type is added only when the receiver gets ACTION_OPERATION_DIALOG_HIDE_REQUEST. It is removed
 * when a dialog is requested from the notification, when the operation is cancelled, or when
 * removeOperationFromBannedDialogs is called. The receiver is registered on the application
 * context when the instance is first created.
 */
package com.pridefen.uem.encryption.operations.progress.dialogmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.HashSet;

public class ProgressDialogsManager {

    public static final String ACTION_OPERATION_DIALOG_HIDE_REQUEST = "com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_DIALOG_HIDE_REQUEST";
    private static volatile ProgressDialogsManager instance;

    /**
     * The filter holds only the hide-request action, so the action check is a guard rather than a
     * branch between actions.
     */
    private BroadcastReceiver operationUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_OPERATION_DIALOG_HIDE_REQUEST)) {
                handleDialogHideRequest(intent);
            }
        }
    };
    private ProgressUtils.OperationType operationCurrentlyShowing;
    /**
     * Set semantics: adding a type that is already present, or removing one that is absent,
     * changes nothing.
     */
    private HashSet<ProgressUtils.OperationType> bannedDialogsToDisplay = new HashSet<ProgressUtils.OperationType>();

    private ProgressDialogsManager() {
        // From API 33 the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts sent from
        // within the app; older levels use the two-argument registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            EncryptionApplication.getAppContext().registerReceiver(operationUpdatesReceiver, getReceivingOperationEventsFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            EncryptionApplication.getAppContext().registerReceiver(operationUpdatesReceiver, getReceivingOperationEventsFilter());
        }
    }

    /**
     * Created lazily; the first call also registers the broadcast receiver.
     */
    public final static ProgressDialogsManager getInstance() {
        if (instance == null) {
            instance = new ProgressDialogsManager();
        }
        return instance;
    }

    private IntentFilter getReceivingOperationEventsFilter() {
        IntentFilter operationEventsFilter = new IntentFilter();
        operationEventsFilter.addAction(ACTION_OPERATION_DIALOG_HIDE_REQUEST);
        return operationEventsFilter;
    }

    public void handleProgressUpdateEvent(Intent intent) {
        // A fresh handler is made for each event, and the same set is passed by reference, so the
        // handler's removals change the state kept here.
        new ProgressDialogUpdateHandler(intent).handle(bannedDialogsToDisplay);
    }

    /**
     * Lifts the ban so the next update of this type may show its dialog again.
     */
    public void handleDialogShowFromNotifRequest(Intent intent) {
        ProgressUtils.OperationType operation = (ProgressUtils.OperationType) intent.getSerializableExtra("extra_operation_type");
        bannedDialogsToDisplay.remove(operation);
    }

    private void handleDialogHideRequest(Intent intent) {
        ProgressUtils.OperationType operation = (ProgressUtils.OperationType) intent.getSerializableExtra("extra_operation_type");
        bannedDialogsToDisplay.add(operation);
    }

    public void handleOperationCancelRequest(Intent intent) {
        ProgressUtils.OperationType operation = (ProgressUtils.OperationType) intent.getSerializableExtra("extra_operation_type");
        bannedDialogsToDisplay.remove(operation);
    }

    public void removeOperationFromBannedDialogs(ProgressUtils.OperationType operation) {
        bannedDialogsToDisplay.remove(operation);
        Log.i("encryption.long_update", operation + " was removed from banned dialogs");
    }
}
