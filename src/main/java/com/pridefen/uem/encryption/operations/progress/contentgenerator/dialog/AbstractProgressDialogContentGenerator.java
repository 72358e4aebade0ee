/*
 * Base class for the dialog content generators. It holds the operation type, the application
 * context and an ID container, and it builds the cancel and hide actions as broadcasts that carry
 * the operation type as an extra. Subclasses supply the title, the message and the progress value,
 * and some of them replace the cancel action.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public abstract class AbstractProgressDialogContentGenerator implements ProgressDialogContentGenerator {

    /**
     * Gives each operation its own request code, so that pending intents for different operations
     * stay separate.
     */
    protected ProgressDialogActionsIdsContainer idsContainer;
    protected ProgressUtils.OperationType operation;
    protected Context context;

    public AbstractProgressDialogContentGenerator(ProgressUtils.OperationType operation) {
        context = EncryptionApplication.getAppContext();
        this.operation = operation;
        this.idsContainer = new ProgressDialogActionsIdsContainer();
    }

    /**
     * With FLAG_UPDATE_CURRENT, a later call for the same operation matches the same action and
     * request code, so it returns the existing pending intent with its extras refreshed.
     */
    public PendingIntent getCancelAction() {
        Intent cancelActionIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_CANCEL_REQUEST");
        cancelActionIntent.putExtra("extra_operation_type", operation);
        int cancelActionId = idsContainer.getCancelActionId(operation);
        return PendingIntent.getBroadcast(EncryptionApplication.getAppContext(), cancelActionId,
                cancelActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Built like the cancel action, but with the hide action string and the hide request code.
     */
    public PendingIntent getHideAction() {
        Intent hideActionIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_DIALOG_HIDE_REQUEST");
        hideActionIntent.putExtra("extra_operation_type", operation);
        int hideActionId = idsContainer.getHideActionId(operation);
        return PendingIntent.getBroadcast(EncryptionApplication.getAppContext(), hideActionId,
                hideActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public String getHideActionName() {
        return context.getString(R.string.hide_button);
    }

    @Override
    public String getCancelActionName() {
        return context.getString(R.string.cancel);
    }
}
