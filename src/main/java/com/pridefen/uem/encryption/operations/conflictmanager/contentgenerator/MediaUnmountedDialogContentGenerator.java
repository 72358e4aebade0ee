package com.pridefen.uem.encryption.operations.conflictmanager.contentgenerator;

import android.app.PendingIntent;
import android.content.Intent;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.operations.conflictmanager.ConflictActionsIdsContainer;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.ConflictInspector;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.ConflictInspectorsFactory;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

/**
 * Content generator for conflict resolve dialog in case media unmount during operation
 */
public class MediaUnmountedDialogContentGenerator implements ConflictResolveDialogContentGenerator
{
    private ProgressUtils.OperationType operationTODO;
    private MediaManager mediaManager;
    private ConflictInspector inspector;
    private List<AbstractProcessItem> itemsToProcess;
    private ConflictActionsIdsContainer idsContainer;

    /**
     * The inspector is fixed to the media-unmounted reason. It decides whether anything is left
     * that could be skipped.
     */
    public MediaUnmountedDialogContentGenerator(ProgressUtils.OperationType operationTODO, List<AbstractProcessItem> itemsToProcess)
    {
        this.operationTODO = operationTODO;
        mediaManager = MediaManager.getInstance();
        inspector = ConflictInspectorsFactory.getInstance().getConflictInspector(ConflictItem.ConflictReason.MEDIA_UNMOUNTED);
        this.itemsToProcess = itemsToProcess;
        idsContainer = new ConflictActionsIdsContainer();
    }

    @Override
    public String getTitle()
    {
        String title;

        switch (operationTODO)
        {
            case DELETION:
                title = EncryptionApplication.getAppContext().getString(R.string.operation_delete);
                break;

            case ENCRYPTION:
                title = EncryptionApplication.getAppContext().getString(R.string.operation_encryption);
                break;

            case DECRYPTION:
                title = EncryptionApplication.getAppContext().getString(R.string.operation_decryption);
                break;

            case COPY:
                title = EncryptionApplication.getAppContext().getString(R.string.operation_copying);
                break;

            case MOVE:
                title = EncryptionApplication.getAppContext().getString(R.string.operation_moving);
                break;

            default:
                title = EncryptionApplication.getAppContext().getString(R.string.operation_unknown);
                break;
        }

        return title;
    }

    /**
     * Picks the message by checking whether every item to process is affected by the unmount.
     */
    @Override
    public String getUserMessage()
    {
        String userMessage = inspector.isAllInConflict(itemsToProcess) ? EncryptionApplication
                .getAppContext().getString(R.string.media_unmounted_dialog_message_nothing_to_skip) : EncryptionApplication
                .getAppContext().getString(R.string.media_unmounted_dialog_message_skip_available);

        return userMessage;
    }

    /**
     * An unmounted medium cannot be fixed from the dialog, so there is no resolve action. Both its
     * name and its intent are null.
     */
    @Override
    public String getResloveActionName()
    {
        return null;
    }

    @Override
    public String getSkipActionName()
    {
        // When every item is in conflict there is nothing left to skip, so the skip button is
        // hidden by returning null.
        return inspector.isAllInConflict(itemsToProcess) ? null : EncryptionApplication.getAppContext().getString(
                R.string.skip_conflict_action_name);
    }

    @Override
    public String getCancelActionName()
    {
        // With nothing to skip the only button is "OK"; otherwise the button cancels the whole
        // operation.
        return inspector.isAllInConflict(itemsToProcess) ? EncryptionApplication.getAppContext().getString(R.string.ok)
                : EncryptionApplication.getAppContext().getString(R.string.cancel_operation_button_name);
    }

    @Override
    public PendingIntent getResolveAction()
    {
        return null;
    }

    @Override
    public PendingIntent getSkipAction()
    {
        // Must agree with getSkipActionName(). Both check the items again on each call rather than
        // keeping the result.
        if (inspector.isAllInConflict(itemsToProcess))
        {
            return null;
        }

        Intent skipConflictIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CONFLICT_SKIP");
        // The reason extra lets the receiver skip only the items hit by the unmount.
        skipConflictIntent.putExtra("conflict_reason", ConflictItem.ConflictReason.MEDIA_UNMOUNTED);
        int skipActionId = idsContainer.getSkipActionId(operationTODO);
        return PendingIntent.getBroadcast(EncryptionApplication.getAppContext(), skipActionId, skipConflictIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public PendingIntent getCancelAction()
    {
        // The cancel broadcast is built the same way whether the button reads "OK" or "cancel
        // operation".
        Intent cancelIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CONFLICT_CANCEL");
        int cancelActionId = idsContainer.getCancelActionId(operationTODO);
        return PendingIntent
                .getBroadcast(EncryptionApplication.getAppContext(), cancelActionId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
