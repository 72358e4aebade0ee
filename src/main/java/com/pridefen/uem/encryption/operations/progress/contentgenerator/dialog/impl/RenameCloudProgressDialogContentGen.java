/*
 * Supplies the title, file-count message, cancel intent and bar value that a progress dialog shows
 * for a cloud rename. Nothing is cached, so each call reads fresh global progress from
 * ProgressUtils for the operation type given to the constructor. File counts feed the text
 * message, and the byte-based progress item feeds the bar.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl;

import android.app.PendingIntent;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.CancelOperationReceiver;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.AbstractProgressDialogContentGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class RenameCloudProgressDialogContentGen extends
        AbstractProgressDialogContentGenerator {

    public RenameCloudProgressDialogContentGen(
            ProgressUtils.OperationType operation) {
        super(operation);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.operation_rename);
    }

    @Override
    public String getProgressMessage() {
        String result = null;

        int currentFile;
        int totalFiles;

        ProgressItem globalProgress = ProgressUtils.getGlobalProgressByType(
                context, operation);
        // When the progress item is null or not valid, the dialog shows the "unavailable" string
        // instead of counts.
        if (globalProgress != null && globalProgress.isProgressValid()) {
            currentFile = (int) globalProgress.getProgress();
            totalFiles = (int) globalProgress.getTotalProgress();
            // Example: with 2 of 5 done the message reads 3 of 5, and with 5 of 5 it stays 5 of 5
            // instead of reaching 6 of 5.
            if (currentFile != totalFiles) {

                // count the file in progress, unless all files are done
                currentFile = currentFile + 1;

            }
            result = context.getString(R.string.generic_progress_message,
                    currentFile, totalFiles);
        } else {
            result = context.getString(R.string.progress_info_unavailable);
        }

        return result;
    }

    /**
     * The intent is built with the application context rather than the inherited context field,
     * and it is keyed by this dialog's operation type.
     */
    @Override
    public PendingIntent getCancelAction() {
        return CancelOperationReceiver.getCancelActionIntent(
                EncryptionApplication.getAppContext(), operation);
    }

    @Override
    public int getCurrentProgress() {
        // The bar stays at 0 when byte progress is missing or invalid. Otherwise it uses the
        // item's default relative scale, not the fixed maximum of 100 used by notifications.
        int currentProgress = 0;
        ProgressItem itemProgress = ProgressUtils
                .getGlobalProgressByTypeInBytes(context, operation);
        if (itemProgress != null && itemProgress.isProgressValid()) {
            currentProgress = itemProgress.getDefaultRelativeProgress();
        }
        return currentProgress;
    }

}
