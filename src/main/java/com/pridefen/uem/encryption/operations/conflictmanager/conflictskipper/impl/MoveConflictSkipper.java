package com.pridefen.uem.encryption.operations.conflictmanager.conflictskipper.impl;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictskipper.AbstractConflictSkipper;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Conflict skipper for move operation
 */
public class MoveConflictSkipper extends AbstractConflictSkipper
{

    /**
     * Only busy files are added to the base unresolvable set for move. Files that are not
     * downloaded are not added here, unlike encryption.
     */
    @Override
    protected void initOperationUnresolvableConflicts()
    {
        super.initOperationUnresolvableConflicts();
        operationUnresolvableConflicts.add(ConflictItem.ConflictReason.FILE_IS_BUSY);
    }

    /**
     * Moves count the folders themselves as well as their files, so a folder is settled directory
     * by directory.
     */
    @Override
    public void handleItemWithdrawal(AbstractProcessItem itemToWithdraw)
    {
        Context context = EncryptionApplication.getAppContext();
        ProgressUtils.OperationType operationType = itemToWithdraw.getRunningOperation();
        if (itemToWithdraw.isFolder())
        {
            for (String dirPath : itemToWithdraw.getFoldersAndFilesToProcess().keySet())
            {
                // The +1 counts the directory itself along with its entries, e.g. a directory
                // listing 3 names adds 4 to both the total and the completed counters.
                long conflictsCount = itemToWithdraw.getFoldersAndFilesToProcess().get(dirPath).length + 1;

                ProgressUtils.addGlobalProgressByType(context, conflictsCount, operationType);
                ProgressUtils.addGlobalProgressCompleteByType(context, conflictsCount, operationType);

                // The directory and every entry under it are recorded with the withdrawn item's
                // own conflict reason, whatever that reason is.
                ProgressUtils.addConflictToHistoryWithoutProgress(context, new ConflictItem(dirPath, operationType,
                        itemToWithdraw.getDirectConflict().getReason()));

                for (String fileName : itemToWithdraw.getFoldersAndFilesToProcess().get(dirPath))
                {
                    File f = new File(dirPath, fileName);
                    ProgressUtils.addConflictToHistoryWithoutProgress(context, new ConflictItem(f.getPath(), operationType,
                            itemToWithdraw.getDirectConflict().getReason()));
                }
            }

            // Bytes are added once for the whole folder, after the loop, so that sizes are not
            // counted twice per directory.
            ProgressUtils.addGlobalProgressByTypeInBytes(context, itemToWithdraw.getProcessableFolderOrFileSize(), operationType);
            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context,
                    itemToWithdraw.getProcessableFolderOrFileSize(), operationType);
        }
        else
        {
            ProgressUtils.addGlobalProgressByType(context, 1, itemToWithdraw.getRunningOperation());
            ProgressUtils.addGlobalProgressCompleteByType(context, 1, itemToWithdraw.getRunningOperation());

            ProgressUtils.addGlobalProgressByTypeInBytes(context, itemToWithdraw.getTotalFolderOrFileSize(), itemToWithdraw
                    .getRunningOperation());
            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, itemToWithdraw.getTotalFolderOrFileSize(),
                    itemToWithdraw.getRunningOperation());

            // Unlike encryption, every direct conflict of a single file goes to the history, with
            // no reason filtered out.
            ProgressUtils.addConflictToHistoryWithoutProgress(context, itemToWithdraw.getDirectConflict());
        }
    }

    @Override
    protected void processInternalConflicts(List<AbstractProcessItem> excludedItems)
    {
        Context applicationContext = EncryptionApplication.getAppContext();
        for (AbstractProcessItem item : excludedItems)
        {
            if (item.isFolder() && item.getInternalConflicts() != null && item.getInternalConflicts().size() > 0)
            {
                for (ConflictItem.ConflictReason reason : item.getInternalConflicts().keySet())
                {
                    HashSet<ConflictItem> conflicts = item.getInternalConflicts().get(reason);
                    for (ConflictItem conflict : conflicts)
                    {
                        if (conflict.isFolder())
                        {
                            continue;
                        }

                        File f = new File(conflict.getSrcPath());

                        ProgressUtils.addGlobalProgressByType(applicationContext, 1L, conflict.getOperation());
                        ProgressUtils.addGlobalProgressCompleteByType(applicationContext, 1L, conflict.getOperation());

                        ProgressUtils.addGlobalProgressByTypeInBytes(applicationContext, f.length(), conflict.getOperation());
                        ProgressUtils.addGlobalProgressCompleteByTypeInBytes(applicationContext, f.length(), conflict.getOperation());

                        // Every internal file conflict is recorded here, with no reason excluded.
                        ProgressUtils.addConflictToHistoryWithoutProgress(applicationContext, conflict);
                    }
                }
            }
        }
    }
}
