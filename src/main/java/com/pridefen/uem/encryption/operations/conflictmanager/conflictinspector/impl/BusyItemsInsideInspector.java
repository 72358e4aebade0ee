/*
 * Detects a folder being deleted that holds items already busy with another operation, and packs
 * the dialog content for that case into an intent. Only conflictExists and getResolveRequestIntent
 * do real work; the per-item and all-items checks always report no conflict.
 */
package com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.impl;

import android.content.Intent;
import android.os.Bundle;

import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.ConflictInspector;
import com.pridefen.uem.encryption.operations.conflictmanager.contentgenerator.ConflictResolveDialogContentGenerator;
import com.pridefen.uem.encryption.operations.conflictmanager.contentgenerator.ConflictResolveDialogContentGeneratorFactory;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

public class BusyItemsInsideInspector implements ConflictInspector {

    @Override
    public boolean conflictExists(List<AbstractProcessItem> items) {
        for (AbstractProcessItem item : items) {
            // An item counts only if it is a folder under DELETION whose internal-conflicts map
            // has a FILE_IS_BUSY key; the null and empty checks come first so keySet is never
            // called on a null map. The first match ends the loop, and an empty list yields false.
            if (item.isFolder() && item.getRunningOperation().equals(ProgressUtils.OperationType.DELETION) && item.getInternalConflicts() != null && !item.getInternalConflicts().isEmpty() && item.getInternalConflicts().keySet().contains(ConflictItem.ConflictReason.FILE_IS_BUSY)){
                return true;
            }
        }
        return false;
    }

    @Override
    public Intent getResolveRequestIntent(ProgressUtils.OperationType operationType, List<AbstractProcessItem> items) {
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_CONFLICT_RESOLVE_DIALOG");
        // Content comes from the generator for CONTAINS_UNDER_OPERATION_ITEMS rather than
        // FILE_IS_BUSY, fed the caller's operation type and items.
        ConflictResolveDialogContentGenerator contentGenerator = ConflictResolveDialogContentGeneratorFactory.getInstance().getContentGenerator(ConflictItem.ConflictReason.CONTAINS_UNDER_OPERATION_ITEMS, operationType, items);
        Bundle args = new Bundle();
        args.putString("title", contentGenerator.getTitle());
        args.putString("user_message", contentGenerator.getUserMessage());
        args.putString("resolve_action_name", contentGenerator.getResloveActionName());
        args.putString("skip_action_name", contentGenerator.getSkipActionName());
        args.putString("cancel_action_name", contentGenerator.getCancelActionName());
        // The three actions go in as parcelables beside their display names, all under fixed keys
        // in one bundle that becomes the intent's extras.
        args.putParcelable("resolve_action", contentGenerator.getResolveAction());
        args.putParcelable("cancel_action", contentGenerator.getCancelAction());
        args.putParcelable("skip_action", contentGenerator.getSkipAction());
        intent.putExtras(args);
        return intent;
    }

    @Override
    public boolean isAllInConflict(List<AbstractProcessItem> items) {
        return false;
    }

    @Override
    public boolean isInConflict(AbstractProcessItem item) {
        return false;
    }
}
