/*
 * Handles the broadcast that dismisses a finished operation's result notification. onReceive
 * copies the finish time and, when present, the operation type into fields; for
 * ACTION_HIDE_OPERATION_RESULT it derives a notification id from the finish time and has
 * ResultNotificationBuilder delete it.
 */
package com.pridefen.uem.encryption.operations.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.operations.result.notificationmanager.ResultNotificationBuilder;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class UserFeedBackManger extends BroadcastReceiver {
    public static final String ACTION_HIDE_OPERATION_RESULT = "com.pridefen.uem.encryption.broadcast.ACTION_HIDE_OPERATION_RESULT";
    public static final String EXTRA_FINISH_TIME = "finish_time";
    public static final String EXTRA_OPERATION_TYPE = "operation_type";

    long finishTime;
    ProgressUtils.OperationType operationType;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        finishTime = intent.getLongExtra(EXTRA_FINISH_TIME, 0);
        // operationType is replaced only when the extra is present; otherwise the field keeps its
        // current value.
        if (intent.getExtras().containsKey(EXTRA_OPERATION_TYPE)) {
            operationType = (ProgressUtils.OperationType) intent.getSerializableExtra(EXTRA_OPERATION_TYPE);
        }
        if (action.equals(ACTION_HIDE_OPERATION_RESULT)) {
            handleHideOperationResultRequest(intent);
        }

    }

    private void handleHideOperationResultRequest(Intent intent) {
        long finishTime = intent.getLongExtra(EXTRA_FINISH_TIME, 0);
        int id = ProgressUtils.generateIdFromTime(finishTime);
        // A finish time of 0 means the extra was absent, so no notification is deleted.
        if (finishTime == 0) {
            return;
        }
        deleteNotification(id);
    }


    private void deleteNotification(int id) {
        // Uses the fields set in onReceive, so it relies on onReceive having run first.
        ResultNotificationBuilder notificationBuilder = new ResultNotificationBuilder(operationType, finishTime);
        notificationBuilder.deleteNotification(id);
    }
}
