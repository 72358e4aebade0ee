/*
 * Gathers what an upload of a cloud folder involves: the folder's files that already have a local
 * copy, counted and sized from that copy, plus conflicts for files that were never downloaded or
 * are busy in another operation. getProcessableFilesOfCurrentFolder drives the work. It loads
 * metadata through getMetaDatasOfNestedFilesOfCurrentFolder, screens each record with
 * checkCloudFileForInLocalConflictState, turns accepted records into child headers, and calls
 * accountFileProcessInfo, which updates counters inherited from the base class. Cancellation is
 * checked before loading and before each record.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.CloudHeaderImpl;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadProcessInfoCollectorCloud extends AbstractProcessInfoCollectorCloud {

    public UploadProcessInfoCollectorCloud() {
        // Set in the constructor so every later check tags conflicts with UPLOAD and can recognise
        // files already reserved by an upload.
        operationTODO = ProgressUtils.OperationType.UPLOAD;
    }

    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem processItem) {
        return null;
    }

    @Override
    protected ConflictItem checkCloudFileForInLocalConflictState(String path, ItemHeader metaData) {
        // An empty local path leaves nothing to read from, so the item is reported as
        // NOT_DOWNLOADED with an empty message.
        if (TextUtils.isEmpty(path)) {
            ConflictItem item = new ConflictItem(metaData.getPath_on_cloud(), metaData.getName(),
                    metaData.isFolder(), metaData.getCloudType(), operationTODO,
                    ConflictItem.CloudError.NOT_DOWNLOADED, "");
            return item;
        }
        // Checked before isBusy so that only files held by a different operation reach the
        // FILE_IS_BUSY branch; a file already reserved by an upload yields no conflict.
        if (OperationUtils.getOperationFileBusyBy(metaData.getPath_on_cloud()).equals(operationTODO)) {
            return null;
        }
        if (OperationUtils.isBusy(metaData.getPath_on_cloud())) {
            ConflictItem item = new ConflictItem(metaData.getPath_on_cloud(), metaData.getName(),
                    metaData.getCloudType(), operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY,
                    "file is busy in other operation");
            return item;
        }
        return null;
    }

    @Override
    protected ConflictItem checkCloudFileForInCloudConflictState(String metaData) {
        return null;
    }

    @Override
    public void accountFileProcessInfo(String path) {
        File destinationPath = new File(path);
        // Adds one accepted file to the count, its path to the set and its on-disk length to the
        // total; File.length gives 0 for a missing file, so such a file adds nothing to the size.
        filesInCurrentFolder++;
        filesToProcess.add(destinationPath.getPath());
        processableSizeOfFileOrFolder += destinationPath.length();
    }

    @Override
    protected void doCloudFolderProcessing(ItemHeader itemHeader, CloudHeader cloudMetadata) {
        collectFolderProcessInfo(cloudMetadata);
    }

    @Override
    protected CloudHeader[] getProcessableFilesOfCurrentFolder(CloudHeader itemHeader) {
        // A canceled run yields an empty array, while missing metadata or no accepted files yield
        // null.
        if (isCanceled()) {
            return new CloudHeader[0];
        }
        // Reads the collector's root itemHeader field, not the parameter of the same name, so
        // every nested level uses the root's cloud type.
        CloudStorages cloudType = this.itemHeader.getCloudType();
        List<CloudFileMetadataORM> metas = getMetaDatasOfNestedFilesOfCurrentFolder(itemHeader.getPath_on_cloud(), cloudType);
        if (metas == null) {
            return null;
        }
        List<CloudHeader> headers = new ArrayList<CloudHeader>();
        for (CloudFileMetadataORM meta : metas) {
            if (isCanceled()) {
                return new CloudHeader[0];
            }
            // Invalid records are dropped silently: neither counted nor reported as conflicts.
            if (!meta.isMetadataValid()) {
                continue;
            }
            String localPath = meta.getLocal_path();
            // A record with a conflict is stored in internalConflicts and is not turned into a
            // header.
            ConflictItem conflict = checkCloudFileForInLocalConflictState(localPath, meta.getListItemHeader());
            if (conflict != null) {
                storeInternalConflict(conflict);
            } else {
                // Files an upload already holds are skipped, so they are neither returned nor
                // counted again.
                if (OperationUtils.getOperationFileBusyBy(meta.getActualPath_on_cloud()).equals(operationTODO)) {
                    continue;
                }
                // The cast requires the folder header passed in to be a CloudHeaderImpl, since the
                // child paths are derived from it.
                CloudHeaderImpl cloudMetadata = (CloudHeaderImpl) itemHeader;
                String name = meta.getTitle();
                String path_on_cloud = getCloudDependentNestedFileOrFolderPath(meta);

                // Only storages with Network path type carry a path of IDs; for others it stays
                // null.
                String path_of_ids = cloudType.getPathType().equals(CloudPathType.Network)
                        ?
                        cloudMetadata.getDeeperLevelPathOfIDs(meta.getFile_id()) : null;
                String vissible_path = cloudMetadata.getDeeperLevelUserVissiblePath(name);

                CloudHeaderImpl header =
                        new CloudHeaderImpl(name, path_on_cloud, localPath, path_of_ids, vissible_path, cloudType);
                headers.add(header);
                // Counted by its local path because the upload reads the local copy, so the size
                // comes from the file on the device.
                accountFileProcessInfo(localPath);
            }
        }
        // An empty result is reported as null, the same as missing metadata.
        if (headers.isEmpty()) {
            return null;
        }
        return headers.toArray(new CloudHeader[headers.size()]);
    }


    @Override
    protected List<CloudFileMetadataORM> getMetaDatasOfNestedFilesOfCurrentFolder(String path, CloudStorages cloudStorage) {
        Context context = EncryptionApplication.getAppContext();
        List<CloudFileMetadataORM> files = null;
        // The lookup key depends on the path type: Standard storages match by parent path, Network
        // storages by parent ID, so path must be in the matching form; any other type returns
        // null.
        switch (cloudStorage.getPathType()) {
            case Standard:
                files = CloudFileMetadataORM.getCloudFileMetaDownloadedByParentPath(context, cloudStorage, path);
                break;
            case Network:
                files = CloudFileMetadataORM.getCloudFileMetaDownloadedByParentID(context, cloudStorage, path);
                break;
            default:
                break;
        }
        return files;
    }


}
