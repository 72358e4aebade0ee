/*
 * Wraps one operation-progress Intent: the constructor reads the operation type and the value of
 * extra_operation_start_time, and creates a ProgressUIRequestsBuilder for that type. Its private
 * steps turn a completed operation into UI requests: a broadcast to hide the progress dialog and a
 * local broadcast asking to show the operation result. The caller passes in the HashSet of
 * operation types whose dialogs are banned. ProgressDialogsManager owns this set, and it is
 * changed here in place.
 */
package com.pridefen.uem.encryption.operations.progress.dialogmanager;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.HashSet;

public class ProgressDialogUpdateHandler {

    private Intent operationIntent;
    private ProgressUIRequestsBuilder uiRequestBuilder;
    private ProgressUtils.OperationType operation;
    /**
     * Filled from extra_operation_start_time, or 0 when that extra is absent. It is the key for
     * the result-summary lookup and is sent as finish_time.
     */
    private long finishTime;

    public ProgressDialogUpdateHandler(Intent operationIntent) {
        this.operationIntent = operationIntent;
        initOperationParams();
    }

    public void handle(HashSet<ProgressUtils.OperationType> bannedDialogsToDisplay) {
    }

    /**
     * If the operation is in the banned set, the ban is lifted and no request is sent. For
     * example, with OPEN banned, a completed OPEN only removes OPEN from the set. Otherwise the
     * dialog is hidden and the ban is cleared as well, so the next run of the same type can show
     * its dialog.
     */
    private void handleOperationCompleteState(HashSet<ProgressUtils.OperationType> bannedDialogsToDisplay) {
        if (isOperationBannedToDisplay(bannedDialogsToDisplay)) {
            removeOperationFromBannedSet(bannedDialogsToDisplay);
            return;
        }
        requestHideProgressDialog();

        // A stored summary found for finishTime counts as success, so the result screen is
        // requested only when none is found.
        if (!isOperationCompleteSucessfull()) {
            requestResultsToShow();
        }

        removeOperationFromBannedSet(bannedDialogsToDisplay);
    }

    private boolean isOperationBannedToDisplay(HashSet<ProgressUtils.OperationType> bannedDialogsToDisplay) {
        return bannedDialogsToDisplay.contains(operation);
    }

    private void requestProgressDialogToShow() {
        Intent progrDialogUpdateIntent = uiRequestBuilder.buildProgressDialogDirectIntent();
        EncryptionApplication.getAppContext().sendBroadcast(progrDialogUpdateIntent);
        Log.i("encryption.long_update", "show progress dialog request was sent");
    }

    private void requestHideProgressDialog() {
        Intent hideProgressDialogIntent = uiRequestBuilder.buildHideProgressDialogIntent();
        EncryptionApplication.getAppContext().sendBroadcast(hideProgressDialogIntent);
        Log.i("encryption.long_update", "hide progress dialog request was sent");
    }

    /**
     * The operation goes out as its enum ordinal, so the receiver must map it back by the ordinal
     * of the same enum.
     */
    private void requestResultsToShow() {
        Intent showUpdateIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_OPERATION_RESULT");
        showUpdateIntent.putExtra("finish_time", finishTime);
        showUpdateIntent.putExtra("operation_type", operation.ordinal());
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(showUpdateIntent);
    }

    /**
     * Completion is signalled by the presence of the extra alone; its value is not read.
     */
    private boolean isOperationComplete() {
        return operationIntent.hasExtra("extra_operation_finished");
    }

    private boolean isOperationCompleteSucessfull() {
        boolean isHaveOperationResultsSummary = OperationResultSummary.retrieveResultSummary(EncryptionApplication.getAppContext(), finishTime) != null;
        return isHaveOperationResultsSummary;
    }

    /**
     * Without extra_operation_type, operation is null and the builder is created with null.
     */
    private void initOperationParams() {
        operation = (ProgressUtils.OperationType) operationIntent.getSerializableExtra("extra_operation_type");
        finishTime = operationIntent.getLongExtra("extra_operation_start_time", 0);
        uiRequestBuilder = new ProgressUIRequestsBuilder(operation);
    }

    private void removeOperationFromBannedSet(HashSet<ProgressUtils.OperationType> bannedDialogsToDisplay) {
        bannedDialogsToDisplay.remove(operation);
        Log.d("encryption.long_update", this.getClass().getSimpleName() + " " + operation + " removed from banned set");
    }
}
