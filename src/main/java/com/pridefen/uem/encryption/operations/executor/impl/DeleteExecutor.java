/*
 * Queues deletion of local and cloud items and starts both deleters. Local items go onto the
 * delete queue as device paths, while cloud items are grouped by storage type into one cloud
 * operation per type that has items. Progress counts each file, and each folder entry plus its
 * files, and the byte counter receives the same counts. Unlike the other executors, executeImpl
 * has no empty-progress check and always starts both local and cloud deletion.
 */
package com.pridefen.uem.encryption.operations.executor.impl;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.tasks.simpleoperations.CommonCloudOperations;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.executor.AbstractExecutor;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.queue.DeleteCloudQueue;
import com.pridefen.uem.encryption.queue.DeleteQueue;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class DeleteExecutor extends AbstractExecutor {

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
        BlockingQueue<String> filesToDelete = DeleteQueue.getInstance().getQueue();

        for (AbstractProcessItem localItem : localItems) {

            // Only the top-level path is queued; a folder's contents are counted below but not
            // queued one by one.
            filesToDelete.add(localItem.getPath_on_device());

            /*IF ITEM IS FOLDER*/
            if (localItem.isFolder()) {
                /*FOR EVERY FOLDER INSIDE FOLDER TO DELETE*/
                Map<String, String[]> foldersAndFilesToProcess = localItem.getFoldersAndFilesToProcess();
                for (String header_user_path : foldersAndFilesToProcess.keySet()) {
                    String[] localFiles = foldersAndFilesToProcess.get(header_user_path);
                    // Per folder entry the count is its files plus one for the entry itself, e.g.
                    // 2 files give 3; a plain file gives 1.
                    long total = localFiles.length + 1;

                    ProgressUtils.addGlobalProgressByType(context, total, operationTODO);
                    // The byte progress receives the same count as the item progress, so both
                    // totals stay equal.
                    ProgressUtils.addGlobalProgressByTypeInBytes(context, total, operationTODO);
                }
                /*IF ITEM IS FILE*/
            } else {
                ProgressUtils.addGlobalProgressByType(context, 1, operationTODO);
                ProgressUtils.addGlobalProgressByTypeInBytes(context, 1, operationTODO);
            }
        }
        // The logged number is top-level local items, not files.
        Log.i("pridefen.encryption", getClass().getSimpleName() + " execution is prepared, " + localItems.size() + " items were added to the queue");
    }

    @Override
    protected void prepareCloudForExecution() {

        Context context = EncryptionApplication.getAppContext();

        // Scans every cloud item once per storage type to build one batch per type; a type with no
        // items creates no operation.
        for (CloudStorages cloudType : CloudStorages.values()) {

            ArrayList<CloudFileProperties> filesToDelete = new ArrayList<CloudFileProperties>();

            for (AbstractProcessItem cloudItem : cloudItems) {
                if (!cloudItem.getCloudType().equals(cloudType)) {
                    continue;
                }

                // Only the cloud path, name, total size and folder flag come from the item; the
                // other fields are null or 0.
                filesToDelete.add(new CloudFileProperties(cloudItem.getPath_on_cloud(), cloudItem.getName(), null, cloudItem.getTotalFolderOrFileSize(), cloudItem.isFolder(), 0, null));
            }

            if (filesToDelete.size() > 0) {
                // One operation object per storage type, built for this operation type, carries
                // that type's whole batch on the cloud delete queue.
                CommonCloudOperations commonCloudOperations = CloudUtils.makeCommonCloudOperations(operationTODO, cloudType);
                commonCloudOperations.setElementsForProcess(filesToDelete);
                BlockingQueue<CommonCloudOperations> delCloudQueue = DeleteCloudQueue.getInstance().getQueue();
                delCloudQueue.add(commonCloudOperations);
            }
        }

        // Progress is added in a second pass after all batches are queued, from each folder's
        // cloud header map: a subfolder with 5 headers adds 6.
        for (AbstractProcessItem cloudItem : cloudItems) {
            /*IF ITEM IS FOLDER*/
            if (cloudItem.isFolder()) {
                /*FOR EVERY FOLDER INSIDE FOLDER TO DELETE*/
                Map<String, CloudHeader[]> cloudFilesToFolderMap = cloudItem.getCloudFilesToFolderMap();
                for (String path : cloudFilesToFolderMap.keySet()) {
                    CloudHeader[] headers = cloudFilesToFolderMap.get(path);
                    long total = headers.length + 1;

                    ProgressUtils.addGlobalProgressByType(context, total, operationTODO);
                    ProgressUtils.addGlobalProgressByTypeInBytes(context, total, operationTODO);
                }
            /*IF ITEM IS FILE*/
            } else {
                ProgressUtils.addGlobalProgressByType(context, 1, operationTODO);
                ProgressUtils.addGlobalProgressByTypeInBytes(context, 1, operationTODO);
            }
        }
    }

    @Override
    protected void executeImpl() {
        EncryptionApplication application = (EncryptionApplication) EncryptionApplication.getAppContext();
        // Both start regardless of whether this run put anything on their queues.
        application.getOperationManager().startDeleting(false);
        application.getOperationManager().startCloudDeleting(false);
    }

}
