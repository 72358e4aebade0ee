/*
 * Fills the encryption dialog for both ENCRYPTION and UPLOAD_AFTER_ENCRYPTION, using the type it
 * was built with for every lookup. It keeps the base cancel and hide broadcasts.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.AbstractProgressDialogContentGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class EncryptProgressDialogContentGen extends AbstractProgressDialogContentGenerator {

    public EncryptProgressDialogContentGen(ProgressUtils.OperationType type) {
        super(type);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.operation_encryption);
    }

    @Override
    public String getProgressMessage() {
        // For UPLOAD_AFTER_ENCRYPTION, this reads that type's global progress, not the ENCRYPTION
        // entry.
        ProgressItem progress = ProgressUtils.getGlobalProgressByType(context, operation);
        if (progress != null && progress.isProgressValid()) {
            int currentFileNumber = (int) progress.getProgress();
            int totalFileNumber = (int) progress.getTotalProgress();
            if (currentFileNumber != totalFileNumber) {
                // Turns the completed count into the position of the current item, so 0 of 2 shows
                // as 1 and 2.
                currentFileNumber += 1;
            }
            return context.getString(R.string.generic_progress_message, currentFileNumber, totalFileNumber);
        } else {
            return context.getString(R.string.progress_info_unavailable);
        }
    }

    @Override
    public int getCurrentProgress() {
        // The bar uses the in-bytes lookup. A null or invalid item leaves it at 0.
        ProgressItem progress = ProgressUtils.getGlobalProgressByTypeInBytes(context, operation);
        if (progress != null && progress.isProgressValid()) {
            return progress.getDefaultRelativeProgress();
        } else {
            return 0;
        }
    }
}
