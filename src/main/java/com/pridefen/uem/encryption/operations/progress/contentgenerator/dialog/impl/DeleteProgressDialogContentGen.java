/*
 * Fills the deletion dialog. Unlike the other generators here, it reads the same count-based
 * progress lookup for both the message and the bar. It keeps the base actions, with request codes
 * 132 and 152.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.AbstractProgressDialogContentGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class DeleteProgressDialogContentGen extends AbstractProgressDialogContentGenerator {

    public DeleteProgressDialogContentGen(ProgressUtils.OperationType type) {
        super(type);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.operation_delete);
    }

    @Override
    public String getProgressMessage() {
        // With 0 of 3 items handled, the message shows 1 and 3, naming the item in progress.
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
        // Uses getGlobalProgressByType, not the in-bytes variant, so the bar follows the same
        // values as the message. Null or invalid data gives 0.
        ProgressItem progress = ProgressUtils.getGlobalProgressByType(context, operation);
        if (progress != null && progress.isProgressValid()) {
            return progress.getDefaultRelativeProgress();
        } else {
            return 0;
        }
    }
}
