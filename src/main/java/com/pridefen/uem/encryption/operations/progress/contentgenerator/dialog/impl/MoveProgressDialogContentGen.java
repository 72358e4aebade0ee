/*
 * Fills the move dialog. The message counts files, the bar reads the in-bytes lookup, and cancel
 * uses CancelOperationReceiver while hide keeps the base broadcast with request code 154.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl;

import android.app.PendingIntent;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.CancelOperationReceiver;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.AbstractProgressDialogContentGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class MoveProgressDialogContentGen extends AbstractProgressDialogContentGenerator {

    public MoveProgressDialogContentGen(ProgressUtils.OperationType type) {
        super(type);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.operation_moving);
    }

    @Override
    public String getProgressMessage() {
        // A null or invalid item gives the unavailable string. With 1 of 4 moved, the message
        // reads 2 and 4, and the last file stays at 4 of 4.
        ProgressItem progress = ProgressUtils.getGlobalProgressByType(context, operation);
        if (progress != null && progress.isProgressValid()) {
            int currentFileNumber = (int) progress.getProgress();
            int totalFileNumber = (int) progress.getTotalProgress();
            if (currentFileNumber != totalFileNumber) {
                currentFileNumber += 1;
            }
            return context.getString(R.string.generic_progress_message, currentFileNumber, totalFileNumber);
        } else {
            return context.getString(R.string.progress_info_unavailable);
        }
    }

    @Override
    public int getCurrentProgress() {
        // Bar value from the in-bytes progress, or 0 when that progress is missing or invalid.
        ProgressItem progress = ProgressUtils.getGlobalProgressByTypeInBytes(context, operation);
        if (progress != null && progress.isProgressValid()) {
            return progress.getDefaultRelativeProgress();
        } else {
            return 0;
        }
    }

    /**
     * Replaces the base cancel broadcast, which would have used request code 134.
     */
    @Override
    public PendingIntent getCancelAction() {
        return CancelOperationReceiver.getCancelActionIntent(EncryptionApplication.getAppContext(), operation);
    }
}
