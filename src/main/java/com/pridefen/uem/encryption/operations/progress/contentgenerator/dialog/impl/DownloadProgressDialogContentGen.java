/*
 * Fills the download dialog. The message comes from the item count, the bar from the in-bytes
 * lookup, and cancel goes through CancelOperationReceiver. Hide keeps the base broadcast, whose
 * request code is 0 because the ID container lists no hide code for DOWNLOAD.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl;

import android.app.PendingIntent;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.CancelOperationReceiver;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.AbstractProgressDialogContentGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class DownloadProgressDialogContentGen extends AbstractProgressDialogContentGenerator {

    public DownloadProgressDialogContentGen(ProgressUtils.OperationType type) {
        super(type);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.operation_downloading);
    }

    @Override
    public String getProgressMessage() {
        // Falls back to the unavailable string when the lookup returns null or an invalid item.
        // Otherwise, 7 of 10 done shows as 8 and 10.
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
        // Reads the in-bytes lookup for the bar and returns 0 when no valid item exists.
        ProgressItem progress = ProgressUtils.getGlobalProgressByTypeInBytes(context, operation);
        if (progress != null && progress.isProgressValid()) {
            return progress.getDefaultRelativeProgress();
        } else {
            return 0;
        }
    }

    /**
     * Uses the receiver's cancel intent rather than the base one built with request code 135.
     */
    @Override
    public PendingIntent getCancelAction() {
        return CancelOperationReceiver.getCancelActionIntent(EncryptionApplication.getAppContext(), operation);
    }
}
