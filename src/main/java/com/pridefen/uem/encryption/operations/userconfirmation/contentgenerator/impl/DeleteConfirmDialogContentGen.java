/*
 * Builds the title and message for the delete confirmation. The message is picked by item count
 * and, for a single item, by whether that item is a folder; ConfirmRequestBuilder puts the result
 * into the dialog request.
 */
package com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator.impl;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator.AbstractConfirmDialogContentGen;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

public class DeleteConfirmDialogContentGen extends AbstractConfirmDialogContentGen {

    public DeleteConfirmDialogContentGen(ProgressUtils.OperationType operationToDo) {
        super(operationToDo);
    }

    @Override
    public String getTitle() {
        return EncryptionApplication.getAppContext().getString(R.string.operation_delete);
    }

    @Override
    public String getSpannableMessage(List<? extends ItemHeader> operationsItems) {
        String spannableMessage = null;
        // Reads the first element, so callers pass at least one item; the item's name fills the
        // folder or file text and is also given to addSpanPartToMessage as the part to mark.
        if (operationsItems.size() <= 1) {
            boolean anElementInFolder = operationsItems.get(0).isFolder();
            String singleElementName = operationsItems.get(0).getName();
            int resId;
            if (anElementInFolder) {
                resId = R.string.folder_will_be_deleted;
            } else {
                resId = R.string.file_will_be_deleted;
            }
            spannableMessage =
                    addSpanPartToMessage(EncryptionApplication.getAppContext().getString(resId, singleElementName),
                            singleElementName);
        } else {
            int itemsCount = operationsItems.size();
            // The count is passed twice, once to pick the plural form and once as the format
            // argument, so 3 items select the form for 3 with 3 filled in.
            spannableMessage = EncryptionApplication.getAppContext().getResources()
                    .getQuantityString(R.plurals.items_will_be_deleted, itemsCount,
                            itemsCount);
        }
        return spannableMessage;
    }
}
