/*
 * Receives ACTION_SHOW_OPERATION_RESULT broadcasts, reads the finish time and operation type index
 * from their extras, and hands them to ResultUIRequestBuilder. The intent that builder returns is
 * sent through LocalBroadcastManager, so only receivers registered with it inside this process get
 * the dialog request.
 */
package com.pridefen.uem.encryption.operations.result.dialogmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ResultDialogManager extends BroadcastReceiver {

    public static final String ACTION_SHOW_OPERATION_RESULT = "com.pridefen.uem.encryption.broadcast.ACTION_SHOW_OPERATION_RESULT";
    public static final String EXTRA_FINISH_TIME = "finish_time";
    public static final String EXTRA_OPERATION_TYPE = "operation_type";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.getAction().equals(ACTION_SHOW_OPERATION_RESULT)) {
            handleShowOperationResult(intent);
        }
    }

    private void handleShowOperationResult(Intent intent) {
        // An absent extra gives a finish time of 0.
        long finishTime = intent.getIntExtra(EXTRA_FINISH_TIME, 0);
        // The extra is an enum ordinal: an absent extra selects the first constant, and an index
        // past the last constant throws ArrayIndexOutOfBoundsException.
        ProgressUtils.OperationType operationType = ProgressUtils.OperationType.values()[intent.getIntExtra(EXTRA_OPERATION_TYPE, 0)];

        ResultUIRequestBuilder builder = new ResultUIRequestBuilder(finishTime, operationType);

        Intent directIntent = builder.buildResultDialogDirectIntent();
        // The intent is sent only when the builder returns one.
        if (directIntent != null) {
            LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext())
                    .sendBroadcast(directIntent);
        }

    }
}
