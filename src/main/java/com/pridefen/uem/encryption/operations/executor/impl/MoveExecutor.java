/*
 * Prepares and starts a move of local items. Each one goes onto the shared move queue, and its
 * file count and processable size are added to the global move progress. Moving starts only if
 * that progress has a nonzero total. Cloud items are not prepared here.
 */
package com.pridefen.uem.encryption.operations.executor.impl;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.executor.AbstractExecutor;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.queue.MoveQueue;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.util.concurrent.BlockingQueue;

public class MoveExecutor extends AbstractExecutor {

    @Override
    protected void prepareCloudForExecution() {
        //NOP
    }

    @Override
    public void prepareLocalForExecution() {
        Context context = EncryptionApplication.getAppContext();
        BlockingQueue<CopyMoveBuffer> queue = MoveQueue.getInstance().getQueue();

        for (AbstractProcessItem item: localItems) {
            // Each local item must also be a CopyMoveBuffer, or the cast throws ClassCastException
            // before its progress is counted.
            queue.add(CopyMoveBuffer.class.cast(item));

            if (item.isFolder()){
                for (String header_user_path: item.getFoldersAndFilesToProcess().keySet()) {
                    String[] localFiles = item.getFoldersAndFilesToProcess().get(header_user_path);
                    // Each folder entry counts itself plus its files: entries holding 2 and 5
                    // files add 3 + 6 = 9 units.
                    int total = localFiles.length + 1;
                    ProgressUtils.addGlobalProgressByType(context, total, operationTODO);
                }
            } else {
                ProgressUtils.addGlobalProgressByType(context, 1, operationTODO);
            }
            ProgressUtils.addGlobalProgressByTypeInBytes(context, item.getProcessableFolderOrFileSize(), operationTODO);
        }
    }

    @Override
    protected void executeImpl() {
        EncryptionApplication application = (EncryptionApplication) EncryptionApplication.getAppContext();
        ProgressItem progressItem = ProgressUtils.getGlobalProgressByType(application, operationTODO);
        // A missing or zero global total leaves nothing to move, so the items are unlocked and
        // moving is not started.
        if (progressItem == null  || progressItem.getTotalProgress() == 0) {
            clearProgressCache(application);
            return;
        }

        application.getOperationManager().startMoving();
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
