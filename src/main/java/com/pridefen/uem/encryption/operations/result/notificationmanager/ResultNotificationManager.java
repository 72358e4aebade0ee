/*
 * Receives a broadcast requesting a result notification and passes it to the operation's
 * notification handler as a delayed message. onReceive checks the action, then the handler method
 * reads the finish time and operation type. It looks up that type's PostNotificationsHandler from
 * the application's operation manager and sends it MESSAGE_RESULT after 350 ms.
 */
package com.pridefen.uem.encryption.operations.result.notificationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.operations.progress.notificationManager.PostNotificationsHandler;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ResultNotificationManager extends BroadcastReceiver {
    public static final String ACTION_SHOW_OPERATION_RESULT_NOTIFICATION = "com.pridefen.uem.encryption.broadcast.ACTION_SHOW_OPERATION_RESULT_NOTIFICATION";
    public static final String EXTRA_OPERATION_TYPE = "operation_type";
    public static final String EXTRA_FINISH_TIME = "finish_time";


    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent must carry an action, because getAction() is dereferenced here.
        if(intent.getAction().equals(ACTION_SHOW_OPERATION_RESULT_NOTIFICATION)) {
            handleShowOperationResultNotificationRequest(intent);
        }
    }

    private void handleShowOperationResultNotificationRequest(Intent intent) {
        long finishTime = intent.getLongExtra(EXTRA_FINISH_TIME, 0);
        // The operation type extra is required; if it is missing, the ordinal() call below throws.
        ProgressUtils.OperationType operationType = (ProgressUtils.OperationType) intent.getSerializableExtra(EXTRA_OPERATION_TYPE);
        PostNotificationsHandler handler =  EncryptionApplication.getApplication().getOperationManager().getNotiifcationsPostManager().getPostNotificationHandler(operationType);
        // arg1 is 0, arg2 carries the type ordinal and obj the finish time boxed as a Long; a
        // missing finish time arrives as 0.
        Message msg = handler.obtainMessage(PostNotificationsHandler.MESSAGE_RESULT, 0, operationType.ordinal(), finishTime);
        handler.sendMessageDelayed(msg, 350);
    }
}
