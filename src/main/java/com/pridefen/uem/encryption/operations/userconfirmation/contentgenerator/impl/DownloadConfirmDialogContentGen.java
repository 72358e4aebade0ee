/*
 * Builds the title and message for the download confirmation. For one item, the text depends on
 * which conflict states its conflicts map holds; for several items, the message reports only how
 * many files are involved.
 */
package com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator.impl;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator.AbstractConfirmDialogContentGen;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

public class DownloadConfirmDialogContentGen extends AbstractConfirmDialogContentGen {

    public DownloadConfirmDialogContentGen(ProgressUtils.OperationType operationToDo) {
        super(operationToDo);
    }

    @Override
    public String getTitle() {
        return EncryptionApplication.getAppContext().getString(R.string.operation_downloading);
    }

    @Override
    public String getSpannableMessage(List<? extends ItemHeader> cloudItems) {
        String message = null;
        int resId = 0;
        if (cloudItems.size() <= 1) {
            ItemHeader cloudItemHeader = cloudItems.get(0);
            String fileName = cloudItemHeader.getName();
            // The two checks are not exclusive: when both conflict states are present, the
            // local-modification text wins because it is assigned second.
            if (cloudItemHeader.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.DifRevisionInCloud)) {
                resId = R.string.operation_download_new_in_cloud_confirmation;
            }
            if (cloudItemHeader.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.LocalFileModified)) {
                resId = R.string.operation_download_local_changed_confirmation;
            }
            // The file name is both the format argument of the chosen string and the span part
            // handed to addSpanPartToMessage.
            message = addSpanPartToMessage(EncryptionApplication.getAppContext().getString(resId, fileName), fileName);
        } else {
            int filesForOverride = cloudItems.size();
            // Uses a plain string resource with the count as its argument, so the wording stays
            // the same for every count above one.
            message = EncryptionApplication.getAppContext()
                    .getString(R.string.operation_download_multi_new_in_local_confirmation,
                            filesForOverride);
        }
        return message;
    }

}
