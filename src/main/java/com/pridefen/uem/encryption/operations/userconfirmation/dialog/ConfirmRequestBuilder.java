/*
 * Packs a confirmation request into an Intent. The operation type given at construction selects a
 * content generator from ConfirmContentGeneratorFactory. That generator's title, message, button
 * labels and confirm and cancel actions go into extras under the keys
 * GenericConfirmOperationDialog reads from its arguments. A second request with a different action
 * and no extras asks for the dialog to be hidden.
 */
package com.pridefen.uem.encryption.operations.userconfirmation.dialog;

import android.content.Intent;
import android.os.Bundle;

import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator.ConfirmContentGeneratorFactory;
import com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator.ConfirmDialogContentGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

public class ConfirmRequestBuilder {

    private ProgressUtils.OperationType operationToDo;

    public ConfirmRequestBuilder(ProgressUtils.OperationType operationToDo) {
        this.operationToDo = operationToDo;
    }

    /**
     * Each call asks the factory for a generator again; only getSpannableMessage sees the items,
     * since the other getters take no arguments.
     */
    public Intent buildOperationConfirmationDirectRequest(List<? extends ItemHeader> operationsItems) {
        Intent request = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_CONFIRMATION_DIALOG");
        ConfirmDialogContentGenerator confirmDialogContentGenerator =
                ConfirmContentGeneratorFactory.getInstance().getContentGenerator(operationToDo);
        Bundle data = new Bundle();
        data.putString(GenericConfirmOperationDialog.KEY_TITLE, confirmDialogContentGenerator.getTitle());
        data.putString(GenericConfirmOperationDialog.KEY_SPANNABLE_MESSAGE,
                confirmDialogContentGenerator.getSpannableMessage(operationsItems));
        data.putString(GenericConfirmOperationDialog.KEY_CONFIRM_ACTION_NAME,
                confirmDialogContentGenerator.getConfirmActionName());
        data.putString(GenericConfirmOperationDialog.KEY_CANCEL_ACTION_NAME,
                confirmDialogContentGenerator.getCancelActionName());
        // Stored as parcelables because the dialog reads them back as PendingIntent objects and
        // sends them on a positive click or on dismissal.
        data.putParcelable(GenericConfirmOperationDialog.KEY_CONFIRM_ACTION,
                confirmDialogContentGenerator.getConfirmAction());
        data.putParcelable(GenericConfirmOperationDialog.KEY_CANCEL_ACTION,
                confirmDialogContentGenerator.getCancelAction());
        request.putExtras(data);
        return request;
    }

    public Intent buildHideConfirmDialogRequest() {
        Intent request = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_HIDE_CONFIRMATION_DIALOG");
        return request;
    }
}
