/*
 * Sends local and cloud items to the one encryption queue, with cloud items added first because
 * the base class prepares them first. Each item's file count and processable size are added to the
 * global encryption progress. Encryption starts only when that progress exists and has a nonzero
 * total; otherwise every item's marker is reset.
 */
package com.pridefen.uem.encryption.operations.executor.impl;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.executor.AbstractExecutor;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.queue.EncryptQueueNew;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.concurrent.BlockingQueue;

public class EncryptExecutor extends AbstractExecutor {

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
        BlockingQueue<AbstractProcessItem> encryptQueue = EncryptQueueNew.getInstance().getQueue();

        for (AbstractProcessItem item: localItems) {
            encryptQueue.add(item);

            if (item.isFolder()){
                // A folder adds the size of its files-to-process collection, e.g. 7 files add 7; a
                // single file adds 1 whatever its size.
                int total = item.getFilesToProcess().size();
                ProgressUtils.addGlobalProgressByType(context, total, operationTODO);
            } else {
                ProgressUtils.addGlobalProgressByType(context, 1, operationTODO);
            }

            // Bytes are added from the processable size for files and folders alike.
            ProgressUtils.addGlobalProgressByTypeInBytes(context, item.getProcessableFolderOrFileSize(), operationTODO);
        }

    }

    @Override
    protected void prepareCloudForExecution() {
        Context context = EncryptionApplication.getAppContext();
        BlockingQueue<AbstractProcessItem> encryptQueue = EncryptQueueNew.getInstance().getQueue();

        for (AbstractProcessItem item : cloudItems) {
            // Cloud items join the same queue as local ones and are counted the same way.
            encryptQueue.add(item);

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
        // A missing or zero global total means there is nothing to encrypt, so the items are
        // unlocked instead of starting encryption.
        if (progressItem == null || progressItem.getTotalProgress() == 0) {
            clearProgressCache(application);
            return;
        }

        application.getOperationManager().startEncryption();
        Log.i("encryption.execution", "EncryptExecutor: execution is performed");
    }
}
