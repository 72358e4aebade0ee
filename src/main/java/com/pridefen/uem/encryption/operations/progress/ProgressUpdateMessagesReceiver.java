/*
 * Routes operation progress broadcasts and cancel broadcasts to the notification layer and to the
 * cancel handler. One instance is created when the class loads. Its constructor registers two
 * receivers: one on the local broadcast manager for status updates sent by sendUpdate and
 * sendFinishUpdate, and one on the application context for cancel requests. A status update
 * reaches the progress notifications manager only while the operation manager does not report that
 * operation type as canceled. A cancel request is passed to the notifications manager first, and
 * then OperationCancelHandler stops the operation.
 */
package com.pridefen.uem.encryption.operations.progress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.notificationManager.ProgressNotificationsManager;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.Map;

public class ProgressUpdateMessagesReceiver {

    /**
     * Intent extra keys: the operation type is stored as a Serializable enum and the start time as
     * a long. The finished flag is a boolean that only sendFinishUpdate sets.
     */
    public static final String EXTRA_OPERATION_TYPE = "extra_operation_type";
    public static final String EXTRA_OPERATION_START_TIME = "extra_operation_start_time";
    public static final String EXTRA_FINISHED = "extra_operation_finished";

    private Map<ProgressUtils.OperationType, Long> recentlyCanceledOperations;

    public static final String ACTION_OPERATION_STATUS_UPDATE = "com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_STATUS_UPDATE";
    public static final String ACTION_OPERATION_CANCEL_REQUEST = "com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_CANCEL_REQUEST";

    /**
     * Because creation is eager, the receivers are registered the first time the class is touched,
     * so the application context must already be available at that point.
     */
    private static volatile ProgressUpdateMessagesReceiver instance = new ProgressUpdateMessagesReceiver();

    private BroadcastReceiver operationUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("encryption.long_update", getClass().getSimpleName() + " onReceive  " + action);
            // The filter admits only this action, yet the check still guards the dispatch.
            if (action.equals(ACTION_OPERATION_STATUS_UPDATE)) {
                handleOperationStatusUpdate(intent);
            }
        }
    };

    private BroadcastReceiver operationCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The instanceof test rejects intents whose type extra is missing or of another class,
            // so the cast in handleOperationCancelRequest cannot fail for any intent that passes.
            if(ACTION_OPERATION_CANCEL_REQUEST.equals(action)
                    && intent.getSerializableExtra(EXTRA_OPERATION_TYPE) instanceof ProgressUtils.OperationType){
                handleOperationCancelRequest(intent);
            }
        }
    };

    public static final ProgressUpdateMessagesReceiver getInstance(){
        return instance;
    }

    private ProgressUpdateMessagesReceiver(){
        // Status updates travel over the in-process local broadcast manager, while cancel requests
        // arrive through a receiver registered on the application context.
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext())
                .registerReceiver(operationUpdatesReceiver,
                        getReceivingOperationEventsFilter());

        // From API 33 a context-registered receiver must declare whether it is exported.
        // Registering it as not exported keeps other apps from delivering cancel requests to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            EncryptionApplication.getAppContext().registerReceiver(operationCancelReceiver, getReceivingOperationCancelEventsFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            EncryptionApplication.getAppContext().registerReceiver(operationCancelReceiver, getReceivingOperationCancelEventsFilter());
        }
    }

    private IntentFilter getReceivingOperationEventsFilter(){
        IntentFilter operationUpdateFilter = new IntentFilter();
        operationUpdateFilter.addAction(ACTION_OPERATION_STATUS_UPDATE);
        // Priority only affects ordered delivery; the maximum value puts this receiver first
        // there.
        operationUpdateFilter.setPriority(Integer.MAX_VALUE);

        return operationUpdateFilter;
    }

    private IntentFilter getReceivingOperationCancelEventsFilter(){
        IntentFilter operationCancelFilter = new IntentFilter();
        operationCancelFilter.addAction(ACTION_OPERATION_CANCEL_REQUEST);
        operationCancelFilter.setPriority(Integer.MAX_VALUE);

        return operationCancelFilter;
    }

    public static void sendUpdate(Context context, ProgressUtils.OperationType operationType, long startTime){
        Intent updateIntent = new Intent(ACTION_OPERATION_STATUS_UPDATE);
        updateIntent .putExtra(EXTRA_OPERATION_TYPE,operationType);
        updateIntent.putExtra(EXTRA_OPERATION_START_TIME, startTime);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(updateIntent);
    }

    /**
     * Builds the same intent as sendUpdate plus the finished flag. It goes through the same
     * receiver and is handled on the same path.
     */
    public static void sendFinishUpdate(Context context, ProgressUtils.OperationType operationType,long startTime,boolean finished){
        Intent updateIntent = new Intent(ACTION_OPERATION_STATUS_UPDATE);
        updateIntent.putExtra(EXTRA_OPERATION_TYPE, operationType);
        updateIntent.putExtra(EXTRA_OPERATION_START_TIME, startTime);
        updateIntent.putExtra(EXTRA_FINISHED, finished);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(updateIntent);

    }

    /**
     * Updates for an operation the manager reports as canceled are dropped, so progress events
     * that arrive after a cancel never reach the notifications manager.
     */
    public void handleOperationStatusUpdate(Intent updateIntent){
        ProgressUtils.OperationType  operationType = ( ProgressUtils.OperationType )updateIntent.getSerializableExtra(EXTRA_OPERATION_TYPE);
        if(new OperationCancelHandler().isOperationCanceled(operationType)){
            return;
        } else {
            ProgressNotificationsManager.getInstance().handleProgressUpdateEvent(updateIntent);
        }
    }

    /**
     * Order matters here: the notifications manager sees the request before the operation is
     * stopped.
     */
    public void handleOperationCancelRequest(Intent intent){
        Log.i("encryption.execution", getClass().getSimpleName() + " NCT handleOperationCancelRequest");
        ProgressNotificationsManager.getInstance().handleOperationCancelRequest(intent);
        new OperationCancelHandler().handleOperationCancelation(
                (ProgressUtils.OperationType) intent.getSerializableExtra(EXTRA_OPERATION_TYPE));
    }

}
