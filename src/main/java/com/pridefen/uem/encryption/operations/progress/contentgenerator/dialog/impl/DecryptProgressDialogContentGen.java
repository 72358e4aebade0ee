/*
 * Fills the decryption dialog from the operation's global progress. It keeps the base cancel and
 * hide broadcasts, with request codes 131 and 151.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.AbstractProgressDialogContentGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class DecryptProgressDialogContentGen extends AbstractProgressDialogContentGenerator {

    public DecryptProgressDialogContentGen(ProgressUtils.OperationType type) {
        super(type);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.operation_decryption);
    }

    @Override
    public String getProgressMessage() {
        ProgressItem progress = ProgressUtils.getGlobalProgressByType(context, operation);
        if (progress != null && progress.isProgressValid()) {
            // Both counts are cast to int. The increment is skipped only when the two are equal,
            // so a finished run of four files shows 4 of 4.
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
        // The bar value comes from the in-bytes lookup. Null or invalid data yields 0.
        ProgressItem progress = ProgressUtils.getGlobalProgressByTypeInBytes(context, operation);
        if (progress != null && progress.isProgressValid()) {
            return progress.getDefaultRelativeProgress();
        } else {
            return 0;
        }
    }
}
