package com.pridefen.uem.encryption.operations.conflictmanager.contentgenerator;

import android.app.PendingIntent;
import android.content.Intent;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.operations.conflictmanager.ConflictActionsIdsContainer;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Content generator for conflict resolve dialog in case containing of busy items
 */
public class BusyItemsInsideContentGenerator implements ConflictResolveDialogContentGenerator
{

    /**
     * Chooses the title, the message and the request codes of the pending intents.
     */
    private ProgressUtils.OperationType operationTODO;
    private ConflictActionsIdsContainer idsContainer;


    public BusyItemsInsideContentGenerator(ProgressUtils.OperationType operationTODO)
    {
        this.operationTODO = operationTODO;
        idsContainer = new ConflictActionsIdsContainer();
    }

    @Override
    public String getTitle()
    {
        String title;

        // Only deletion has its own title; every other operation shows the "unknown operation"
        // title.
        switch (operationTODO)
        {
            case DELETION:
                title = EncryptionApplication.getAppContext().getString(R.string.operation_delete);
                break;

            default:
                title = EncryptionApplication.getAppContext().getString(R.string.operation_unknown);
                break;
        }

        return title;
    }

    @Override
    public String getUserMessage()
    {
        // Stays null for any operation other than deletion, so callers must handle a missing
        // message.
        String userMessage = null;

        switch (operationTODO)
        {
            case DELETION:
                userMessage = EncryptionApplication.getAppContext().getString(R.string.busy_files_in_operation_user_message);
                break;
        }

        return userMessage;
    }

    @Override
    public String getResloveActionName()
    {
        return EncryptionApplication.getAppContext().getString(R.string.ok);
    }

    @Override
    public String getSkipActionName()
    {
        return EncryptionApplication.getAppContext().getString(R.string.skip_conflict_action_name);
    }

    @Override
    public String getCancelActionName()
    {
        return EncryptionApplication.getAppContext().getString(R.string.cancel);
    }

    @Override
    public PendingIntent getResolveAction()
    {
        // The reason extra tells the receiver which kind of conflict is being resolved.
        Intent resolveConflictIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CONFLICT_RESOLVE");
        resolveConflictIntent.putExtra("conflict_reason", ConflictItem.ConflictReason.CONTAINS_UNDER_OPERATION_ITEMS);
        // The request code is taken per operation, so intents for different operations stay
        // separate PendingIntents. With FLAG_UPDATE_CURRENT, a matching one gets its extras
        // replaced rather than a new one being made.
        int resolveActionId = idsContainer.getResolveActionId(operationTODO);
        return PendingIntent.getBroadcast(EncryptionApplication.getAppContext(),
                resolveActionId,
                resolveConflictIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public PendingIntent getSkipAction()
    {
        Intent skipConflictIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CONFLICT_SKIP");
        skipConflictIntent.putExtra("conflict_reason", ConflictItem.ConflictReason.CONTAINS_UNDER_OPERATION_ITEMS);
        int skipActionId = idsContainer.getSkipActionId(operationTODO);
        return PendingIntent.getBroadcast(EncryptionApplication.getAppContext(),
                skipActionId,
                skipConflictIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public PendingIntent getCancelAction()
    {
        // Cancel carries no conflict reason; the receiver cancels the operation whatever the
        // conflict was.
        Intent cancelIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CONFLICT_CANCEL");
        int cancelActionId = idsContainer.getCancelActionId(operationTODO);
        return PendingIntent.getBroadcast(EncryptionApplication.getAppContext(),
                cancelActionId,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
