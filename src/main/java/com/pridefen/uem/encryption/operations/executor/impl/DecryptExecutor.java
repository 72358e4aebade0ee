/*
 * Sends local and cloud items to the one decryption queue, with cloud items added first because
 * the base class prepares them first. Each item's file count and processable size are added to the
 * global decryption progress. Decryption starts only when that progress exists and has a nonzero
 * total; otherwise every item's marker is reset.
 */
package com.pridefen.uem.encryption.operations.executor.impl;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.operations.executor.AbstractExecutor;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.queue.DecryptQueueNew;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.concurrent.BlockingQueue;

public class DecryptExecutor extends AbstractExecutor {

    @Override
    protected void flush() {
        operationTODO = null;
        itemsToProcess = null;
        cloudItems = null;
        localItems = null;
    }

    @Override
    protected void prepareLocalForExecution() {
        Context context = EncryptionApplication.getAppContext();
        BlockingQueue<AbstractProcessItem> decryptQueue = DecryptQueueNew.getInstance().getQueue();

        for (AbstractProcessItem item: localItems) {
            decryptQueue.add(item);

            if (item.isFolder()){
                // A folder counts only its files, not itself as copy and move do: a folder with 4
                // files adds 4, and a single file adds 1.
                int total = item.getFilesToProcess().size();
                ProgressUtils.addGlobalProgressByType(context, total, operationTODO);
            } else {
                ProgressUtils.addGlobalProgressByType(context, 1, operationTODO);
            }

            ProgressUtils.addGlobalProgressByTypeInBytes(context, item.getProcessableFolderOrFileSize(), operationTODO);
        }
    }

    @Override
    protected void prepareCloudForExecution() {
        Context context = EncryptionApplication.getAppContext();
        BlockingQueue<AbstractProcessItem> decryptQueue = DecryptQueueNew.getInstance().getQueue();

        for (AbstractProcessItem item: cloudItems) {
            // Cloud items are queued and counted exactly as local ones; only the source list
            // differs.
            decryptQueue.add(item);

            if (item.isFolder()){
                int total = item.getFilesToProcess().size();
                ProgressUtils.addGlobalProgressByType(context, total, operationTODO);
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
        // A missing or zero global total means there is nothing to decrypt, so the items are
        // unlocked instead of starting decryption.
        if (progressItem == null || progressItem.getTotalProgress() == 0) {
            clearProgressCache(application);
            return;
        }

        // Reached only after every item is queued and counted by both prepare steps.
        application.getOperationManager().startDecryption();
    }
}
