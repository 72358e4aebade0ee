/*
 * Starts an operation named by an enum ordinal in a local broadcast. startOperation puts the
 * type's ordinal under EXTRA_OPERATION and sends it through LocalBroadcastManager. onReceive maps
 * the ordinal back through values() and calls the matching start method on the application's
 * operation manager.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;

public class StartOperationReceiver extends BroadcastReceiver{

    public static final String ACTION_START_OPERATION = "com.pridefen.uem.encryption.broadcasts.ACTION_START_OPERATION";
    public static final String EXTRA_OPERATION = "operation_to_start";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields 0, the first constant, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException; sender and receiver rely on the same enum order.
        OperationType operation = OperationType.values()[intent.getIntExtra(EXTRA_OPERATION, 0)];
        EncryptionApplication encryptionApplication = EncryptionApplication.getApplication();
        switch (operation) {
            case COPY:
                encryptionApplication.getOperationManager().startCopying();
                break;
            case MOVE:
                encryptionApplication.getOperationManager().startMoving();
                break;
            case DOWNLOAD:
                encryptionApplication.getOperationManager().startDownloading();
                break;
            case UPLOAD:
                encryptionApplication.getOperationManager().startUploading();
                break;
            case UPLOAD_AFTER_ENCRYPTION:
                // Only the silent upload start receives the operation type as an argument.
                encryptionApplication.getOperationManager().startUploadingSilent(operation);
                break;
            case OPEN:
                encryptionApplication.getOperationManager().startOpening();
                break;
            // Types without a case here are received and ignored.
            default:
                break;
        }
    }


    public static void startOperation(Context context, OperationType operation) {
        Intent intent = new Intent(ACTION_START_OPERATION);
        intent.putExtra(EXTRA_OPERATION, operation.ordinal());
        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
