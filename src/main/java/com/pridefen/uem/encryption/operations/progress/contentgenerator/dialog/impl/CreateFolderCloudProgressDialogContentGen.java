/*
 * Fills the cloud folder-creation dialog. The message uses the file count, the bar uses the
 * in-bytes lookup, and cancel goes through CancelOperationReceiver rather than the base broadcast.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl;

import android.app.PendingIntent;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.CancelOperationReceiver;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.AbstractProgressDialogContentGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class CreateFolderCloudProgressDialogContentGen extends AbstractProgressDialogContentGenerator {

    public CreateFolderCloudProgressDialogContentGen(ProgressUtils.OperationType type) {
        super(type);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.operation_create_folder);
    }

    @Override
    public String getProgressMessage() {
        // If the item is null or invalid, the unavailable-progress string is shown instead of
        // numbers. Otherwise a count of 0 of 1 shows as 1 of 1.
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
        // Returns 0, an empty bar, whenever no valid in-bytes progress item exists for this type.
        ProgressItem progress = ProgressUtils.getGlobalProgressByTypeInBytes(context, operation);
        if (progress != null && progress.isProgressValid()) {
            return progress.getDefaultRelativeProgress();
        } else {
            return 0;
        }
    }

    /**
     * The ID container lists no cancel code for CLOUD_CREATE_FOLDER, so the base intent would use
     * request code 0. This override builds the cancel intent through the receiver instead.
     */
    @Override
    public PendingIntent getCancelAction() {
        return CancelOperationReceiver.getCancelActionIntent(EncryptionApplication.getAppContext(), operation);
    }
}
