/*
 * Prepares and starts a copy of local items. Each one goes onto the shared copy queue, and its
 * file count and processable size are added to the global copy progress. Copying starts only if
 * that progress has a nonzero total. Cloud items are not prepared here.
 */
package com.pridefen.uem.encryption.operations.executor.impl;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.executor.AbstractExecutor;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.queue.CopyQueue;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.util.concurrent.BlockingQueue;

public class CopyExecutor extends AbstractExecutor  {

    @Override
    protected void prepareCloudForExecution() {
        //NOP
    }

    @Override
    public void prepareLocalForExecution() {
        Context context = EncryptionApplication.getAppContext();
        BlockingQueue<CopyMoveBuffer> copyQueue = CopyQueue.getInstance().getQueue();

        for (AbstractProcessItem item: localItems) {
            // Each local item must also be a CopyMoveBuffer, or the cast throws ClassCastException
            // before any progress is counted for it.
            copyQueue.add(CopyMoveBuffer.class.cast(item));

            if (item.isFolder()){
                for (String header_user_path: item.getFoldersAndFilesToProcess().keySet()) {
                    String[] localFiles = item.getFoldersAndFilesToProcess().get(header_user_path);
                    // Each folder entry counts itself plus its files: a folder whose map holds
                    // entries with 3 and 0 files adds 4 + 1 = 5 units.
                    int total = localFiles.length + 1;
                    ProgressUtils.addGlobalProgressByType(context, total, operationTODO);
                }
            } else {
                ProgressUtils.addGlobalProgressByType(context, 1, operationTODO);
            }

            // Bytes are added for files and folders alike, once per item.
            ProgressUtils.addGlobalProgressByTypeInBytes(context, item.getProcessableFolderOrFileSize(), operationTODO);
        }

    }

    @Override
    protected void executeImpl() {
        EncryptionApplication application = (EncryptionApplication) EncryptionApplication.getAppContext();

        ProgressItem progressItem = ProgressUtils.getGlobalProgressByType(application, operationTODO);
        // A missing or zero global total leaves nothing to copy, so the items are unlocked and
        // copying is not started.
        if (progressItem == null || progressItem.getTotalProgress() == 0) {
            clearProgressCache(application);
            return;
        }

        application.getOperationManager().startCopying();
        Log.i("encryption.execution", getClass().getSimpleName() + ": execution is performed");
    }

    @Override
    protected void flush() {
        operationTODO = null;
        itemsToProcess = null;
        cloudItems = null;
        localItems = null;
    }
}
