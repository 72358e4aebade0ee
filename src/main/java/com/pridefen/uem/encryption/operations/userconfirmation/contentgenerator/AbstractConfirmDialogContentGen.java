/*
 * Base for dialog content generators. It supplies OK and Cancel labels and builds the
 * PendingIntents those buttons fire. Each PendingIntent broadcasts OperationConfirmer's confirm or
 * cancel action, limited to this app's package and carrying the operation type as an extra.
 */
package com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.operations.userconfirmation.OperationConfirmer;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public abstract class AbstractConfirmDialogContentGen implements ConfirmDialogContentGenerator {

    protected ProgressUtils.OperationType operationToDo;

    protected ConfirmActionsIdsContainer idsContainer;

    public AbstractConfirmDialogContentGen(ProgressUtils.OperationType operationToDo) {
        this.operationToDo = operationToDo;
        // getInstance returns a new container on every call. The ids it returns come from static
        // fields.
        idsContainer = ConfirmActionsIdsContainer.getInstance();
    }

    @Override
    public String getConfirmActionName() {
        return EncryptionApplication.getAppContext().getString(R.string.ok);
    }

    @Override
    public String getCancelActionName() {
        return EncryptionApplication.getAppContext().getString(R.string.cancel);
    }

    @Override
    public PendingIntent getConfirmAction() {
        Context appContext = EncryptionApplication.getAppContext();
        Intent confirmIntent = new Intent(OperationConfirmer.ACTION_CONFIRM_OPERATION_EXECUTION);
        confirmIntent.setPackage(appContext.getPackageName());
        confirmIntent.putExtra(OperationConfirmer.EXTRA_OPERATION, operationToDo);
        // The request code comes from idsContainer for this operation type. FLAG_UPDATE_CURRENT
        // makes a matching existing PendingIntent take the new extras instead of keeping old ones.
        return PendingIntent.getBroadcast(appContext, idsContainer.getConfirmActionId(operationToDo), confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public PendingIntent getCancelAction() {
        Context appContext = EncryptionApplication.getAppContext();
        Intent cancelIntent = new Intent(OperationConfirmer.ACTION_CANCEL_OPERATION_EXECUTION);
        cancelIntent.setPackage(appContext.getPackageName());
        cancelIntent.putExtra(OperationConfirmer.EXTRA_OPERATION, operationToDo);
        return PendingIntent.getBroadcast(appContext, idsContainer.getCancelActionId(operationToDo), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected String addSpanPartToMessage(String message, String spanPart){
        // Appends the span part after a "%%" separator; for example, "Delete" and "a.txt" give
        // "Delete%%a.txt".
        return message + "%%" + spanPart;
    }
}
