/*
 * Builds the title and message for the upload confirmation. For one item, the text is chosen from
 * its cloud conflict states; for several items, the message reports only the file count.
 */
package com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator.impl;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator.AbstractConfirmDialogContentGen;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

public class UploadConfirmDialogContentGen extends AbstractConfirmDialogContentGen {

    public UploadConfirmDialogContentGen(ProgressUtils.OperationType operationToDo) {
        super(operationToDo);
    }

    @Override
    public String getTitle() {
        return EncryptionApplication.getAppContext().getString(R.string.operation_uploading);
    }

    @Override
    public String getSpannableMessage(List<? extends ItemHeader> cloudItemsFoOperation) {
        String message = null;
        int resId = 0;
        // Reads the first element, so callers pass at least one item.
        if (cloudItemsFoOperation.size() <= 1) {
            String fileName = cloudItemsFoOperation.get(0).getName();
            ItemHeader cloudItem = cloudItemsFoOperation.get(0);
            if (cloudItem.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.DifRevisionInCloud)) {
                resId = R.string.operation_upload_override_confirmation;
            }
            // Checked after the different-revision case, so an item holding both states gets the
            // restore text rather than the override text.
            if (cloudItem.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.NoVersionInCloud)) {
                resId = R.string.operation_upload_restore_confirmation;
            }
            // The file name serves both as the format argument and as the span part passed to
            // addSpanPartToMessage.
            message = addSpanPartToMessage(EncryptionApplication.getAppContext().getString(resId, fileName), fileName);
        } else {
            // The count fills a plain string resource, so the same wording is used for any number
            // of files above one.
            int filesForOverride = cloudItemsFoOperation.size();
            message = EncryptionApplication.getAppContext()
                    .getString(R.string.operation_upload_multi_override_confirmation,
                            filesForOverride);
        }
        return message;
    }

}
