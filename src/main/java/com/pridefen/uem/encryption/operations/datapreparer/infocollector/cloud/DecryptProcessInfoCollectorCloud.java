/*
 * Specializes cloud info collection for decryption. Conflicts are only local: a file with no local
 * path counts as not downloaded, and a file busy with another operation counts as busy. Folder
 * processing takes the encryption contract of the root cloud path and attaches it to each nested
 * file that has none. Files already being decrypted are left out silently, and bulk items produce
 * no info.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.contractcollector.OperationPerFileContractHolder;
import com.pridefen.uem.encryption.operations.contractcollector.PerFileCryptionContract;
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

/**
 * Collects processInfo for Decryption of Cloud Files
 */
public class DecryptProcessInfoCollectorCloud extends AbstractProcessInfoCollectorCloud {

    /**
     * Contract of the root folder, fetched once before the tree is walked and reused for every
     * file found.
     */
    private PerFileCryptionContract encryptionContract;

    public DecryptProcessInfoCollectorCloud() {
        operationTODO = ProgressUtils.OperationType.DECRYPTION;
    }

    @Override
    protected ConflictItem checkCloudFileForInLocalConflictState(String pLocalFilePath, ItemHeader pItemHeader) {
        Log.i("encryption.cr.update", ("DecryptPrepare, checking " + pLocalFilePath + " for conflict"));

        // An empty local path means the file has no local copy, so a not-downloaded conflict is
        // built from the cloud header instead.
        if (TextUtils.isEmpty(pLocalFilePath)) {
            Context appContext = EncryptionApplication.getAppContext();
            pLocalFilePath = appContext.getString(R.string.unreachable_path);
            return new ConflictItem(pItemHeader.getPath_on_cloud(), pItemHeader.getName(), pItemHeader.isFolder(),
                    pItemHeader.getCloudType(), operationTODO, ConflictItem.ConflictReason.FILE_IS_NOT_DOWNLOADED, "");
        }

        File localFileChecked = new File(pLocalFilePath);

        // A file already held by a decryption is part of an ongoing decrypt and counts as no
        // conflict.
        if (OperationUtils.getOperationFileBusyBy(localFileChecked.getPath()).equals(operationTODO)) {
            return null;
        }
        // Held by any other operation, the file is reported as busy.
        if (OperationUtils.isBusy(localFileChecked.getPath())) {
            return new ConflictItem(localFileChecked.getPath(), operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY);
        }
        return null;
    }

    @Override
    protected ConflictItem checkCloudFileForInCloudConflictState(String pCloloudFilePath) {
        // Decryption checks no conflict on the cloud side.
        return null;
    }

    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem pItemHeader) {
        return null;
    }

    @Override
    protected void doCloudFolderProcessing(ItemHeader pItemHeader, CloudHeader cloudHeader) {
        // The contract must be read before the recursion starts, because
        // getProcessableFilesOfCurrentFolder copies it to each file.
        encryptionContract = OperationPerFileContractHolder.getInstance().getPerFileEncryptionContract(pItemHeader.getPath_on_cloud());
        collectFolderProcessInfo(cloudHeader);
    }

    @Override
    protected CloudHeader[] getProcessableFilesOfCurrentFolder(CloudHeader pheader) {
        // On cancel an empty array is returned, so the caller still stores an empty entry for this
        // folder.
        if (isCanceled()) {
            return new CloudHeader[0];
        }

        CloudStorages cloudType = itemHeader.getCloudType();
        List<CloudFileMetadataORM> metadatasOfNestedFilesOfCurrentFolder = getMetaDatasOfNestedFilesOfCurrentFolder(pheader.getPath_on_cloud(),
                cloudType);
        // A null list comes from an unsupported path type and leaves the folder without an entry.
        if (metadatasOfNestedFilesOfCurrentFolder == null) {
            return null;
        }

        ArrayList<CloudHeader> cloudFileHeaders = new ArrayList<CloudHeader>();

        ConflictItem inLocalConflict;
        String localFileAbsolutePath;

        for (CloudFileMetadataORM cloudFileMetadata : metadatasOfNestedFilesOfCurrentFolder) {
            if (isCanceled()) {
                return new CloudHeader[0];
            }

            if (!cloudFileMetadata.isMetadataValid()) {
                continue;
            }
            localFileAbsolutePath = cloudFileMetadata.getLocal_path();

            inLocalConflict = checkCloudFileForInLocalConflictState(localFileAbsolutePath, cloudFileMetadata.getListItemHeader());

            // Conflicting files raise filesInCurrentFolder but add nothing to filesToProcess or
            // the processable size.
            if (inLocalConflict != null) {
                filesInCurrentFolder++;
                storeInternalConflict(inLocalConflict);
            } else {
                // Files already being decrypted are skipped without being counted or getting a
                // header.
                if (OperationUtils.getOperationFileBusyBy(localFileAbsolutePath).equals(operationTODO)) {
                    continue;
                }

                CloudHeaderImpl parentHeader = (CloudHeaderImpl) pheader;

                String title = cloudFileMetadata.getTitle();
                String path = getCloudDependentNestedFileOrFolderPath(cloudFileMetadata);
                // Only Network clouds carry the chain of IDs; Standard ones pass null.
                String pathOfIds = cloudType.getPathType().equals(CloudPathType.Network) ? parentHeader.getDeeperLevelPathOfIDs(cloudFileMetadata
                        .getFile_id()) : null;

                String userVisiblePath = parentHeader.getDeeperLevelUserVissiblePath(title);
                cloudFileHeaders.add(new CloudHeaderImpl(title, path, localFileAbsolutePath, pathOfIds, userVisiblePath, cloudType));
                accountFileProcessInfo(localFileAbsolutePath);
            }

            // The root contract is attached even to conflicting files with a local path, but a
            // file that already has a contract keeps it.
            if (encryptionContract != null && !TextUtils.isEmpty(localFileAbsolutePath)) {
                if (!OperationPerFileContractHolder.getInstance().hasContractForFile(localFileAbsolutePath)) {
                    OperationPerFileContractHolder.getInstance().addPerFileCryptionContract(localFileAbsolutePath, encryptionContract);
                }
            }
        }

        // An empty list becomes null, so folders with nothing processable get no map entry.
        if (cloudFileHeaders.isEmpty()) {
            return null;
        }

        return cloudFileHeaders.toArray(new CloudHeader[cloudFileHeaders.size()]);
    }

    @Override
    protected void accountFileProcessInfo(String localFilePath) {
        // File.length gives 0 for a missing file, so such a file is counted and listed but adds no
        // bytes.
        File file = new File(localFilePath);
        filesInCurrentFolder++;

        filesToProcess.add(file.getPath());
        processableSizeOfFileOrFolder += file.length();
    }
}
