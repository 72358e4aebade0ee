package com.pridefen.uem.encryption.operations.conflictmanager.conflictskipper.impl;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ConflictItem.ConflictReason;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictskipper.AbstractConflictSkipper;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Conflict skipper for encryption operation
 */
public class EncryptConflictSkipper extends AbstractConflictSkipper
{

    /**
     * Runs the base setup first so the shared unresolvable reasons stay in the set. Encryption
     * then also treats busy files and files that are not downloaded as unresolvable.
     */
    @Override
    protected void initOperationUnresolvableConflicts()
    {
        super.initOperationUnresolvableConflicts();
        operationUnresolvableConflicts.add(ConflictReason.FILE_IS_BUSY);
        operationUnresolvableConflicts.add(ConflictReason.FILE_IS_NOT_DOWNLOADED);
    }

    /**
     * Adds the same amount to both the total and the completed counters. A withdrawn item then
     * counts as finished and the overall progress can still reach 100%. A folder adds its file
     * count and processable size; a single file adds 1 and its total size.
     */
    @Override
    public void handleItemWithdrawal(AbstractProcessItem itemToWithdraw)
    {
        Context context = EncryptionApplication.getAppContext();
        if (itemToWithdraw.isFolder())
        {
            ProgressUtils.addGlobalProgressByType(
                    context,
                    itemToWithdraw.getFilesInCurrentFolder(),
                    itemToWithdraw.getRunningOperation()
            );

            ProgressUtils.addGlobalProgressCompleteByType(
                    context,
                    itemToWithdraw.getFilesInCurrentFolder(),
                    itemToWithdraw.getRunningOperation()
            );

            ProgressUtils.addGlobalProgressByTypeInBytes(
                    context,
                    itemToWithdraw.getProcessableFolderOrFileSize(),
                    itemToWithdraw.getRunningOperation()
            );

            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(
                    context,
                    itemToWithdraw.getProcessableFolderOrFileSize(),
                    itemToWithdraw.getRunningOperation()
            );

            // Only a folder refused for missing write permission gets a history entry for each of
            // its files. A folder withdrawn for any other reason writes no history entry in this
            // branch.
            if (itemToWithdraw.getDirectConflict().getReason().equals(ConflictReason.NO_WRITE_PERMISSION))
            {
                for (String filePath : itemToWithdraw.getFilesToProcess())
                {
                    ConflictItem conflictItem = new ConflictItem(
                            filePath,
                            itemToWithdraw.getRunningOperation(),
                            ConflictReason.NO_WRITE_PERMISSION
                    );

                    ProgressUtils.addConflictToHistoryWithoutProgress(context, conflictItem);
                }
            }
        }
        else
        {
            ProgressUtils.addGlobalProgressByType(
                    context,
                    1,
                    itemToWithdraw.getRunningOperation()
            );

            ProgressUtils.addGlobalProgressCompleteByType(
                    context,
                    1,
                    itemToWithdraw.getRunningOperation()
            );

            ProgressUtils.addGlobalProgressByTypeInBytes(
                    context,
                    itemToWithdraw.getTotalFolderOrFileSize(),
                    itemToWithdraw.getRunningOperation()
            );

            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(
                    context,
                    itemToWithdraw.getTotalFolderOrFileSize(),
                    itemToWithdraw.getRunningOperation()
            );

            // Files already encrypted with the current password are counted as done but are not
            // written to the conflict history.
            if (!itemToWithdraw.getDirectConflict().getReason().equals(ConflictReason.ENCRYPTED_WITH_CURRENT_PASSWORD))
            {
                ProgressUtils.addConflictToHistoryWithoutProgress(context, itemToWithdraw.getDirectConflict());
            }
        }
    }

    /**
     * Settles the progress for conflicts found inside excluded folders. Each non-folder conflict
     * counts as one finished file, weighted by its current size on disk. Items that are not
     * folders, or that have no internal conflicts, are passed over.
     */
    @Override
    protected void processInternalConflicts(List<AbstractProcessItem> excludedItems)
    {
        Context applicationContext = EncryptionApplication.getAppContext();
        for (AbstractProcessItem item : excludedItems)
        {
            if (item.isFolder() && item.getInternalConflicts() != null && item.getInternalConflicts().size() > 0)
            {
                for (ConflictReason reason : item.getInternalConflicts().keySet())
                {
                    HashSet<ConflictItem> conflicts = item.getInternalConflicts().get(reason);
                    for (ConflictItem conflict : conflicts)
                    {
                        // Folder conflicts add nothing to progress, which only counts files.
                        if (conflict.isFolder())
                        {
                            continue;
                        }

                        // File.length() gives 0 for a path that no longer exists, so a vanished
                        // file adds one to the count but no bytes.
                        File f = new File(conflict.getSrcPath());

                        ProgressUtils.addGlobalProgressByType(applicationContext, 1L, conflict.getOperation());
                        ProgressUtils.addGlobalProgressCompleteByType(applicationContext, 1L, conflict.getOperation());

                        ProgressUtils.addGlobalProgressByTypeInBytes(applicationContext, f.length(), conflict.getOperation());
                        ProgressUtils.addGlobalProgressCompleteByTypeInBytes(applicationContext, f.length(), conflict.getOperation());

                        // Same rule as for a withdrawn single file: files already encrypted with
                        // the current password stay out of the history.
                        if (!conflict.getReason().equals(ConflictReason.ENCRYPTED_WITH_CURRENT_PASSWORD))
                        {
                            ProgressUtils.addConflictToHistoryWithoutProgress(applicationContext, conflict);
                        }
                    }
                }
            }
        }
    }
}
