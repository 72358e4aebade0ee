/*
 * Deletes files and folder trees on a cloud storage, guided by locally stored cloud metadata.
 * delete chooses between the folder and file routes. deleteCloudFloder walks the stored child list
 * depth-first and deletes children before the folder itself. deleteCloudFile checks preconditions,
 * looks up metadata and asks the cloud unit to delete. Failures go to CloudDeleteExceptionsHandler
 * and lower the client's result, and every attempted item ticks progress once. Cancellation is
 * checked only between children, never during a single deletion.
 */
package com.pridefen.uem.encryption.operations.engines.delete;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;

public class CloudDeleteEngine {

    private CloudDeleteEngine() {
    }

    /**
     * Returns a new instance on every call; the engine keeps no state between calls.
     */
    public static CloudDeleteEngine getInstance() {
        return new CloudDeleteEngine();
    }

    /**
     * Deletes cloud file from cloud
     *
     * @param cloud      - an 'enum' with which cloud we working(e.x. GoogleDrive, DropBox)
     * @param cloudPath  - path to cloud file what should be deleted
     * @param localPath  - path to local file
     * @param client     - an implementation for communication between client and operation
     * @param isLastFile - indicates if this file was last in package
     */
    public void deleteCloudFile(CloudStorages cloud, String cloudPath, String localPath, ClientFeedback client, boolean isLastFile) {
        if (cloud == null) {
            throw new IllegalArgumentException(" cloud can not be null");
        }
        if (cloudPath == null) {
            throw new IllegalArgumentException(" cloudPath can not be null");
        }

        Context context = EncryptionApplication.getAppContext();

        // If no metadata is stored for cloudPath, the isDirectory call below throws, and that is
        // handled in the catch block like any other failed item.
        try {
            CloudPreconditionsChecker checker = new CloudPreconditionsChecker(cloud, cloudPath,localPath);
            checker.check();

            CloudFileMetadataORM metadataORM = CloudFileMetadataORM.getCloudMetaByPathOrId(context, cloud, cloudPath, false);

            CloudUtils.getCloudManager(cloud).getCloudUnit()
                    .deleteFile(cloudPath, metadataORM.isDirectory(), false, false);

        } catch (Exception e) {

            // isLastFile is passed on so that an unlinked-account conflict can mark the end of a
            // package.
            CloudDeleteExceptionsHandler.getInstance().handleException(e, cloud, cloudPath, isLastFile);

            if (client != null) {
                client.resetResult();
            }
        } finally {
            // Runs on success and on failure alike, so with a client each call counts as exactly
            // one processed item.
            if (client != null) {
                client.incrementProgress();
            }
        }
    }

    /**
     * Children come from stored metadata, not from a live cloud listing. A child path with no
     * stored record is skipped silently.
     */
    public void deleteCloudFloder(CloudStorages cloud, String cloudPath, ClientFeedback client) {
        Context context = EncryptionApplication.getAppContext();
        CloudFileMetadataORM metadataORM = CloudFileMetadataORM.getCloudFolderMetaByPathOrId(context, cloud, cloudPath, false);
        if (metadataORM != null && metadataORM.getChildPathsOrIDs() != null && metadataORM.getChildPathsOrIDs().size() > 0) {
            for (String path : metadataORM.getChildPathsOrIDs()) {
                // Ends the loop early, and the check after the loop then also leaves this folder
                // undeleted.
                if (client != null && client.isCanceled()){
                    break;
                }
                CloudFileMetadataORM childMetadataORM = CloudFileMetadataORM.getCloudMetaByPathOrId(context, cloud, path, false);
                if (childMetadataORM == null){
                    continue;
                }
                if (childMetadataORM.isDirectory()) {
                    deleteCloudFloder(cloud, childMetadataORM.getActualPath_on_cloud(), client);
                } else {
                    deleteCloudFile(cloud, childMetadataORM.getActualPath_on_cloud(), childMetadataORM.getLocal_path(), client, false);
                }
            }
        }
        if (client != null && client.isCanceled()){
            return;
        }
        // The folder itself is deleted last, with isLastFile true. The precondition check rejects
        // it with FOLDER_IS_NOT_EMPTY if the cloud still lists children, for example after a child
        // failed.
        deleteCloudFile(cloud, cloudPath, null, client, true);
    }

    /**
     * isFolder alone chooses the route. localPath is not used for folders, whose children supply
     * their own local paths from metadata.
     */
    public void delete(CloudStorages cloud, String cloudPath, String localPath, boolean isFolder, ClientFeedback client) {
        if (isFolder) {
            deleteCloudFloder(cloud, cloudPath, client);
        } else {
            deleteCloudFile(cloud, cloudPath, localPath, client, false);
        }
    }
}
