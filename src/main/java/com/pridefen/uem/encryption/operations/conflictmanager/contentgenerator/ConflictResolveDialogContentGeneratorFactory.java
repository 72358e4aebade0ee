package com.pridefen.uem.encryption.operations.conflictmanager.contentgenerator;

import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

/**
 * Factory of conflict resolve dialog content generators
 */
public class ConflictResolveDialogContentGeneratorFactory
{

    private ConflictResolveDialogContentGeneratorFactory()
    {
        // Do nothing
    }

    /**
     * Returns a new factory on every call rather than a shared instance; the factory holds no
     * state.
     */
    public static final ConflictResolveDialogContentGeneratorFactory getInstance()
    {
        return new ConflictResolveDialogContentGeneratorFactory();
    }

    public ConflictResolveDialogContentGenerator getContentGenerator(
            ConflictItem.ConflictReason conflictReason,
            ProgressUtils.OperationType operationTODO,
            List<AbstractProcessItem> itemsToProcess
    )
    {
        // Reasons not listed below return null, so callers must check for it before building a
        // dialog.
        switch (conflictReason)
        {
            case NO_WRITE_PERMISSION:
                return new NoWritePermissionContentGenerator(operationTODO, itemsToProcess);

            case CONTAINS_UNDER_OPERATION_ITEMS:
                return new BusyItemsInsideContentGenerator(operationTODO);

            case MEDIA_UNMOUNTED:
                return new MediaUnmountedDialogContentGenerator(operationTODO, itemsToProcess);

            default:
                return null;
        }
    }
}
