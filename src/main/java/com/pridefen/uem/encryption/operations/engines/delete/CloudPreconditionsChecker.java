/*
 * Decides whether a cloud item may be deleted, and throws ESOperationException with a
 * ConflictReason name when it may not. First, a path that is busy with a non-deletion operation is
 * refused if it is in DeleteSkipList. Then, for a folder whose stored metadata is valid, the
 * children are loaded from the cloud and deletion is refused if any exist.
 */
package com.pridefen.uem.encryption.operations.engines.delete;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.interfaces.LoadDataCanceler;
import com.pridefen.uem.encryption.cloud.loader.CloudLoaderCanceler;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

public class CloudPreconditionsChecker {
    private String cloudPath;
    private String localPath;
    private CloudStorages cloud;
    /**
     * Created once per checker and handed to the folder listing call, which can use it to stop
     * loading.
     */
    private LoadDataCanceler loadDataCanceler;

    public CloudPreconditionsChecker(CloudStorages cloud, String cloudPath,String localPath) {
        if (cloud == null){
            throw new IllegalArgumentException(" cloud can not be null");
        }
        if (cloudPath == null){
            throw new IllegalArgumentException(" cloud path can not be null");
        }
        this.cloudPath = cloudPath;
        this.cloud = cloud;
        this.localPath = localPath;
        loadDataCanceler = new CloudLoaderCanceler();
    }


    public void check() throws ESOperationException {

        // The local path is tested only when the cloud path is not busy. A null localPath skips
        // that test.
        if (OperationUtils.isBusy(cloudPath)) {
            if (!OperationUtils.getOperationFileBusyBy(cloudPath).equals(ProgressUtils.OperationType.DELETION)) {
                // A busy file blocks deletion only if it is listed in DeleteSkipList; otherwise
                // the check passes. Both branches look up the skip list by cloudPath, not by
                // localPath.
                if (DeleteSkipList.getInstance().isInSkipList(cloudPath)) {
                    throw new ESOperationException(ConflictItem.ConflictReason.FILE_IS_BUSY.name(), " File " + cloudPath + " is busy by another operation");
                }
            }
        } else if (localPath != null && OperationUtils.isBusy(localPath)) {
            if (!OperationUtils.getOperationFileBusyBy(localPath).equals(ProgressUtils.OperationType.DELETION)) {
                if (DeleteSkipList.getInstance().isInSkipList(cloudPath)) {
                    throw new ESOperationException(ConflictItem.ConflictReason.FILE_IS_BUSY.name(), " File " + cloudPath + " is busy by another operation");
                }
            }
        }

        Context context = EncryptionApplication.getAppContext();

        //-------------  FOLDER IS NOT EMPTY CHECK ---------------------------

        CloudFileMetadataORM metadataORM = CloudFileMetadataORM.getCloudMetaByPathOrId(context, cloud, cloudPath, false);

        // An item whose stored metadata is missing, is not a folder, or is not valid skips the
        // emptiness check.
        if (metadataORM != null && metadataORM.isDirectory() && metadataORM.isMetadataValid()) {
            // This is a live cloud listing. A null result is treated the same as an empty folder.
            List<CloudFileProperties> list = CloudUtils.loadFolderMetaListWithChildFiles(cloud, cloudPath, loadDataCanceler);
            if (list != null && list.size() > 0) {
                throw new ESOperationException(ConflictItem.ConflictReason.FOLDER_IS_NOT_EMPTY.name(), " Folder + " + metadataORM.getTitle() + "is not empty");
            }
        }
    }

}
