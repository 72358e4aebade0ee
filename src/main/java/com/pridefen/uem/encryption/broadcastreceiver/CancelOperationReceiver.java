/*
 * Cancels a running operation chosen by an enum ordinal in the intent: it posts a canceling
 * notification stamped with that operation's start time, then calls the matching stop method on
 * the application's operation manager. Only COPY, MOVE, UPLOAD, DOWNLOAD and OPEN have stop calls;
 * other types still get the notification and the log line. Senders either wrap the intent in a
 * PendingIntent for a progress action or broadcast it directly.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.ProgressDialogActionsIdsContainer;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.CancelingNotificationBuilder;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Class responsible for particular user command - cancel particular operation
 */
public class CancelOperationReceiver extends BroadcastReceiver {

    public static final String ACTION_CANCEL_OPERATION = "com.pridefen.uem.encryption.broadcasts.ACTION_CANCEL_OPERATION";
    public static final String EXTRA_OPERATION = "operation_to_cancel";


    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to 0, the first OperationType constant.
        int operation = intent.getIntExtra(EXTRA_OPERATION, 0);
        ProgressUtils.OperationType type = ProgressUtils.OperationType.values()[operation];
        EncryptionApplication application = EncryptionApplication.getApplication();
        long startTime = EncryptionApplication.getApplication().getOperationManager().getOperationStartTime(type);
        postCancelingNotification(startTime, type);
        switch (type) {
            case COPY: {
                application.getOperationManager().stopCopying();
                break;
            }
            case MOVE: {
                application.getOperationManager().stopMoving();
                break;
            }
            case UPLOAD: {
                application.getOperationManager().stopUploading();
                break;
            }
            case DOWNLOAD: {
                application.getOperationManager().stopDownloading();
                break;
            }
            case OPEN: {
                application.getOperationManager().stopOpening();
                break;
            }
        }
        Log.i("encryption.long_update", getClass().getSimpleName() + " cancel " + type.name() + " was received");
    }

    private void postCancelingNotification(long startTime, ProgressUtils.OperationType type) {
        new CancelingNotificationBuilder(startTime, type).buildAndPost();
    }

    public static PendingIntent getCancelActionIntent(Context context, ProgressUtils.OperationType operationType) {
        Intent cancelIntent = new Intent(ACTION_CANCEL_OPERATION);
        cancelIntent.putExtra(EXTRA_OPERATION, operationType.ordinal());
        ProgressDialogActionsIdsContainer container = new ProgressDialogActionsIdsContainer();
        // Each operation type gets its own request code from the container, so pending intents for
        // different types stay distinct, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing one with the same code.
        return PendingIntent.getBroadcast(context, container.getCancelActionId(operationType), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void requestOperationCancelation(Context context, ProgressUtils.OperationType operationType){
        Intent cancelIntent = new Intent(ACTION_CANCEL_OPERATION);
        cancelIntent.putExtra(EXTRA_OPERATION, operationType.ordinal());
        // This is an ordinary broadcast, not a local one, which matches
        // GlobalBroadcastReceiversHolder registering this receiver with
        // application.registerReceiver rather than LocalBroadcastManager.
        context.sendBroadcast(cancelIntent);
    }
}
