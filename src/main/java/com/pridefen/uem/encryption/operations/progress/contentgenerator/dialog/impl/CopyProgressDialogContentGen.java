/*
 * Fills the copy dialog. The message counts files from the operation's global progress, the bar
 * reads the in-bytes lookup, and cancel goes through CancelOperationReceiver instead of the base
 * broadcast.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl;

import android.app.PendingIntent;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.CancelOperationReceiver;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.AbstractProgressDialogContentGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class CopyProgressDialogContentGen extends AbstractProgressDialogContentGenerator {

    public CopyProgressDialogContentGen(ProgressUtils.OperationType type) {
        super(type);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.operation_copying);
    }

    @Override
    public String getProgressMessage() {
        // Shows the file being worked on, counted from 1. With 2 of 5 done, the message gets 3 and
        // 5. With 5 of 5 done, it stays at 5 and 5 rather than 6.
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
        // Uses the in-bytes variant of the progress lookup, not the one the message uses. A
        // missing or invalid item gives 0.
        ProgressItem progress = ProgressUtils.getGlobalProgressByTypeInBytes(context, operation);
        if (progress != null && progress.isProgressValid()) {
            return progress.getDefaultRelativeProgress();
        } else {
            return 0;
        }
    }

    /**
     * Replaces the base broadcast, and its request code from the ID container, with the receiver's
     * own cancel intent.
     */
    @Override
    public PendingIntent getCancelAction() {
        return CancelOperationReceiver.getCancelActionIntent(EncryptionApplication.getAppContext(), operation);
    }
}
