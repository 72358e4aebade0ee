/*
 * Static helpers that look up the cloud manager for a CloudStorages value and forward calls to it
 * or to its cloud unit, and that map each storage to its icons. Nearly every method starts with
 * getCloudManager, so the switch there decides which backend serves a call. Folder listing retries
 * with exponential back-off, while folder creation and renaming run on a CloudCommonNetworkTask
 * and return at once. The local-state checks compare rows from CloudFileMetadataORM with files on
 * disk. When a row is missing they throw ESCloudOperationException, marked ACCOUNT_UNLINKED or
 * ERROR_IN_LOCAL_DB depending on the manager's link state.
 */
package com.pridefen.uem.encryption.cloud;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.cloudmanagers.BoxManager;
import com.pridefen.uem.encryption.cloud.cloudmanagers.CloudManager;
import com.pridefen.uem.encryption.cloud.cloudmanagers.DropboxManager2;
import com.pridefen.uem.encryption.cloud.cloudmanagers.GoogleDriveManager;
import com.pridefen.uem.encryption.cloud.cloudmanagers.MagentaCloudManager;
import com.pridefen.uem.encryption.cloud.cloudmanagers.OneDriveManager;
import com.pridefen.uem.encryption.cloud.cloudmanagers.YandexDiskCloudManager;
import com.pridefen.uem.encryption.cloud.interfaces.LoadDataCanceler;
import com.pridefen.uem.encryption.cloud.tasks.CloudCommonNetworkTask;
import com.pridefen.uem.encryption.cloud.tasks.simpleoperations.CommonCloudOperations;
import com.pridefen.uem.encryption.cloud.tasks.simpleoperations.CreateFolderCloudOperation;
import com.pridefen.uem.encryption.cloud.tasks.simpleoperations.DeleteCloudFileOperation;
import com.pridefen.uem.encryption.cloud.tasks.simpleoperations.RenameCloudFileOperation;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class CloudUtils {

    /**
     * Attaches the given activity to the chosen manager, then starts that manager's sign-in flow.
     */
    public static void linkToCloud(CloudStorages cloudStorage, AppCompatActivity activityForResult) {
        CloudManager manager = getCloudManager(cloudStorage);
        manager.setCloudActivity(activityForResult);
        if (manager != null) {
            manager.signInToCloud();
        }
    }

    /**
     * Delegates sign-out to the manager for the storage.
     */
    public static void unlinkCloud(CloudStorages cloudStorage) {
        CloudManager manager = getCloudManager(cloudStorage);
        manager.signOutFromCloud();
    }

    /**
     * Returns false when the switch in getCloudManager maps no manager; otherwise the manager
     * decides. That answer can differ from the preference flag read by isLinkedToCloudLoclaCheck.
     */
    public static boolean isLinkedToCloud(CloudStorages cloudStorage) {
        CloudManager manager = getCloudManager(cloudStorage);
        if (manager == null) {
            return false;
        } else {
            return manager.isLinkedToCloud();
        }
    }

    /**
     * Reads only the stored preference flag for the storage and never calls a manager.
     */
    public static boolean isLinkedToCloudLoclaCheck(CloudStorages cloudStorage) {
        return PreferenceUtils.isCloudLinked(EncryptionApplication.getAppContext(), cloudStorage);
    }

    /**
     * Stops at the first storage whose preference flag is unset, so the result is true only when
     * every CloudStorages value is flagged as linked.
     */
    public static boolean isAllCloudsLinkedLocalCheck() {
        for (CloudStorages cloudStorages : CloudStorages.values()) {
            if (!isLinkedToCloudLoclaCheck(cloudStorages)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each listed storage gets its storage drawable through ContextCompat; a value missing from
     * the switch leaves the result null.
     */
    public static Drawable getStorageDrawable(CloudStorages cloudStorages, Context context) {
        Drawable drawable = null;
        switch (cloudStorages) {
            case BOX:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_box_storage);
                break;
            case DROPBOX:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_dropbox_storage);
                break;
            case GOOGLE_DRIVE:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_googledrive_storage);
                break;
            case ONEDRIVE:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_onedrive_storage);
                break;
            case MAGENTACLOUD:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_magenta_storage);
                break;
            case YANDEX_DISK:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_yandexdisk_storage);
                break;
        }
        return drawable;
    }

    /**
     * Returns the navigation icon resource, a different set from getStorageDrawable; an unmatched
     * value yields 0.
     */
    public static int getStorageIconResId(CloudStorages cloudStorages) {
        int resId = 0;
        switch (cloudStorages) {
            case BOX:
                resId = R.drawable.ic_navigate_box;
                break;
            case DROPBOX:
                resId = R.drawable.ic_navigate_dropbox;
                break;
            case GOOGLE_DRIVE:
                resId = R.drawable.ic_navigate_google_drive;
                break;
            case MAGENTACLOUD:
                resId = R.drawable.ic_navigate_magenta;
                break;
            case ONEDRIVE:
                resId = R.drawable.ic_navigate_onedrive;
                break;
            case YANDEX_DISK:
                resId = R.drawable.ic_navigate_yandexdisk;
                break;
        }
        return resId;
    }

    /**
     * Lists one folder's items with up to six attempts, retrying only errors that ask for
     * back-off. Success on any attempt ends the loop with that attempt's list.
     */
    public static List<CloudFileProperties> loadFolderMetaList(CloudStorages cloudStorage, String pathOrId, boolean canUseCache)
            throws ESCloudOperationException {
        Random random = new Random();
        boolean retry = true;
        int numRetries = 0;
        List<CloudFileProperties> loadResult = new ArrayList<>();
        // retries with exponential back-off when the error allows it
        while (retry && numRetries < 6) {
            try {
                loadResult = CloudUtils.getCloudManager(cloudStorage).getCloudUnit().loadFolderMetaList(pathOrId, canUseCache);
                retry = false;
            } catch (ESCloudOperationException e) {
                // The exception is rethrown at once if it does not request back-off or if five
                // retries have already been spent, so the sixth failure always propagates.
                if (numRetries >= 5 || !e.isUseExpBackOff()) {
                    throw e;
                }
                retry = true;
                numRetries++;
                // The base wait doubles with each retry: 2000 ms after the first failure, then
                // 4000, 8000, 16000 and 32000 ms.
                int waitTime = (1 << numRetries) * 1000;
                try {
                    // Adds 0 to 1000 ms of random jitter, so the first wait lies between 2000 and
                    // 3000 ms. An interrupt during the wait stops retrying and rethrows the load
                    // error rather than the InterruptedException.
                    Thread.sleep(waitTime + random.nextInt(1001));
                } catch (InterruptedException e1) {
                    throw e;
                }
            }
        }
        return loadResult;
    }

    /**
     * Lists the storage's root folder using the manager's root path, with a single attempt and no
     * back-off, unlike loadFolderMetaList. The catch passes the error on unchanged.
     */
    public static List<CloudFileProperties> loadCoreFileList(CloudStorages cloudStorage, boolean canUseCache) throws ESCloudOperationException {
        CloudManager cloudManager = getCloudManager(cloudStorage);
        List<CloudFileProperties> rootCloudFiles = new ArrayList<>(10);
        try {
            rootCloudFiles = cloudManager.getCloudUnit().loadFolderMetaList(cloudManager.getRootPath(), canUseCache);
        } catch (ESCloudOperationException e) {
            throw e;
        }
        return rootCloudFiles;
    }

    /**
     * Looks an item up by its own path or id.
     */
    public static CloudFileProperties loadItemMeta(CloudStorages cloudStorage, String pathOrId, boolean canUseCache) throws ESCloudOperationException {
        return getCloudManager(cloudStorage).getCloudUnit().loadItemMeta(pathOrId, canUseCache);
    }

    /**
     * Looks an item up by its parent path or id plus its name, for storages where the item's own
     * path or id is not known.
     */
    public static CloudFileProperties loadItemMeta(CloudStorages cloudStorage, String parentPathOrId, String itemName, boolean canUseCache) throws ESCloudOperationException {
        return getCloudManager(cloudStorage).getCloudUnit().loadItemMeta(parentPathOrId, itemName, canUseCache);
    }

    /**
     * Collects children from every level below the folder; the canceler lets the caller stop a
     * long walk.
     */
    public static List<CloudFileProperties> loadFolderMetaListWithChildFiles(CloudStorages cloudStorage, String pathOrId, LoadDataCanceler canceler) throws ESCloudOperationException {
        return getCloudManager(cloudStorage).getCloudUnit().loadAllLevelChildCloudFilePropertiesByParentPathOrID(pathOrId, canceler);
    }

    /**
     * Same folder listing, but the cloud unit includes only children that have been downloaded
     * locally.
     */
    public static List<CloudFileProperties> loadFolderMetaListWithChildOnlyDownloadedFiles(CloudStorages cloudStorage, String parentPathOrId) throws ESCloudOperationException {
        CloudManager cloudManager = getCloudManager(cloudStorage);
        List<CloudFileProperties> rootCloudFiles = new ArrayList<>();
        try {
            rootCloudFiles = cloudManager.getCloudUnit().loadFolderCloudFilePropertiesListWithChildOnlyDownloadedFiles(parentPathOrId);
        } catch (ESCloudOperationException e) {
            throw e;
        }
        return rootCloudFiles;
    }

    /**
     * Builds a create-folder operation and starts it on a background task. The method returns
     * before that task finishes, so the constant false return carries no outcome.
     */
    public static boolean createDirectory(CloudStorages cloudStorage, String parentFolderPath, String newDirectoryName) {
        CommonCloudOperations commonCloudOperations = new CreateFolderCloudOperation(CloudUtils.getCloudManager(cloudStorage), newDirectoryName, parentFolderPath);
        // The operation type is set both on the operation and on the task that runs it.
        commonCloudOperations.longOperationType = ProgressUtils.OperationType.CLOUD_CREATE_FOLDER;
        new CloudCommonNetworkTask(commonCloudOperations, ProgressUtils.OperationType.CLOUD_CREATE_FOLDER).execute(null, null);
        return false;
    }

    public static void renameCloudFile(IconifiedListItem itemToRename, String newItemName) {
        // The variable has the base operation type, so the rename-specific setters below need the
        // casts.
        CommonCloudOperations renameOperation = new RenameCloudFileOperation(CloudUtils.getCloudManager(itemToRename.getCloudStorageType()));
        ((RenameCloudFileOperation) renameOperation).setNewName(newItemName);
        ((RenameCloudFileOperation) renameOperation).setItemToRename(itemToRename);
        renameOperation.longOperationType = ProgressUtils.OperationType.CLOUD_RENAME;
        // The item's cloud path is the task's execute argument, and the new name and item travel
        // inside the operation.
        new CloudCommonNetworkTask(renameOperation, ProgressUtils.OperationType.CLOUD_RENAME).execute(itemToRename.getPath_on_cloud());
    }

    public static String getCloudRootPath(CloudStorages cloudStorage) {
        return getCloudManager(cloudStorage).getRootPath();
    }

    public static String getCloudLocalFolderPath(Context context, CloudStorages cloudStorages) {
        return getCloudManager(cloudStorages).getCloudLocalFolderPath(context);
    }

    public static CloudInfo getCloudInfo(CloudStorages cloudStorage) throws ESCloudOperationException {
        return getCloudManager(cloudStorage).getCloudInfo();
    }

    public static CloudInfo getCloudInfoWithoutConnect(CloudStorages cloudStorage) {
        return getCloudManager(cloudStorage).getCloudInfoWithoutConnect();
    }

    public static String getCloudAccountEmail(CloudStorages cloudStorage) {
        return getCloudManager(cloudStorage).getCloudAccountEmail();
    }

    /**
     * Each case returns the instance given by that manager's getInstance. Any per-manager state,
     * such as the activity set in linkToCloud, is therefore seen by every caller for that storage.
     * A storage without a case yields null.
     */
    public static CloudManager getCloudManager(CloudStorages cloudStorage) {
        CloudManager cloudManager = null;
        switch (cloudStorage) {
            case DROPBOX:
                cloudManager = DropboxManager2.getInstance();
                break;
            case YANDEX_DISK:
                cloudManager = YandexDiskCloudManager.getInstance();
                break;
            case BOX:
                cloudManager = BoxManager.getInstance();
                break;
            case ONEDRIVE:
                cloudManager = OneDriveManager.getInstance();
                break;
            case GOOGLE_DRIVE:
                cloudManager = GoogleDriveManager.getInstance();
                break;
            case MAGENTACLOUD:
                cloudManager = MagentaCloudManager.getInstance();
                break;

        }
        return cloudManager;
    }

    /**
     * Treats a downloaded file as edited when its on-disk modification time is later than the date
     * stored in its metadata row.
     */
    public static boolean isCloudFileEdited(Context context, CloudStorages cloudStorage, String pathOrID) throws ESCloudOperationException {
        CloudFileMetadataORM metaFromDB = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(context, cloudStorage, pathOrID);
        if (metaFromDB != null) {
            String localFilePath = metaFromDB.getLocal_path();
            if (!StringUtils.isEmpty(localFilePath)) {
                File localFile = new File(localFilePath);
                if (localFile.exists()) {
                    long localModifiedDate = localFile.lastModified();
                    long serverFileModifiedDate = metaFromDB.getLocalFileCreationDate();
                    // Strictly greater means edited: a stored 1000 with a file time of 1500 gives
                    // true, while equal times give false.
                    if (localModifiedDate > serverFileModifiedDate) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // A stored path that no longer exists on disk is reported as
                    // LOCAL_FILE_NOT_EXISTS rather than as unedited.
                    throw new ESCloudOperationException(ConflictItem.CloudError.LOCAL_FILE_NOT_EXISTS, " local file not exist", false, false);
                }
            }else {
                throw new ESCloudOperationException(ConflictItem.CloudError.LOCAL_FILE_NOT_EXISTS, " local file path is null", false, false);
            }
        }else {
            // With no row for the item, the error is ACCOUNT_UNLINKED if the manager reports no
            // link, and ERROR_IN_LOCAL_DB otherwise.
            if (!CloudUtils.getCloudManager(cloudStorage).isLinkedToCloud()) {
                throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " entry from DB is null", false, false);
            }
            throw new ESCloudOperationException(ConflictItem.CloudError.ERROR_IN_LOCAL_DB, " entry from DB is null", false, false);
        }
    }

    public static boolean isRevisionEquals(CloudStorages cloudStorages, String pathOrId, String localRev) {
        // Revision comparison is left entirely to the manager for the storage.
        return getCloudManager(cloudStorages).isRevisionEquals(pathOrId, localRev);
    }

    /**
     * Only DELETION produces an operation, bound to the storage's manager; every other type
     * returns null.
     */
    public static CommonCloudOperations makeCommonCloudOperations(ProgressUtils.OperationType operationType, CloudStorages cloudStorage) {
        CommonCloudOperations cloudCommonOperation = null;
        switch (operationType) {
            case DELETION:
                cloudCommonOperation = new DeleteCloudFileOperation(CloudUtils.getCloudManager(cloudStorage));
                break;
        }
        return cloudCommonOperation;
    }

    /**
     * @return (String)the path to the renamed element
     */
    public static String renameLocalVersionOfCloudFile(String pathOrID, String newItemName, CloudStorages cloudStorage, Context context) throws ESCloudOperationException {
        // Renames the local copy of a cloud item and returns the new path. It returns null when
        // nothing on disk was renamed.
        CloudFileMetadataORM fileMeta = CloudFileMetadataORM.getCloudMetaByPathOrId(context, cloudStorage, pathOrID, false);
        // A missing row is classified the same way as in isCloudFileEdited before anything is
        // touched on disk.
        if (fileMeta == null) {
            if (!CloudUtils.getCloudManager(cloudStorage).isLinkedToCloud()) {
                throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " entry from DB is null", false, false);
            } else {
                throw new ESCloudOperationException(ConflictItem.CloudError.ERROR_IN_LOCAL_DB, " entry from DB is null", false, false);
            }
        }

        String newItemPath = null;
        // folders of storages with standard paths are renamed inside the local cloud folder
        if (fileMeta != null && fileMeta.isDirectory() && fileMeta.getCloudStorage().getPathType() == CloudPathType.Standard) {
            String newName = null;
            String absolutePath = null;
            // The folder's local location is the storage's local cloud folder path joined directly
            // with the stored cloud path.
            File folderInCloudFolder = new File(CloudUtils.getCloudLocalFolderPath(context, cloudStorage) + fileMeta.getCloud_path());
            if (folderInCloudFolder.exists()) {
                absolutePath = fileMeta.getCloud_path();
                newName = newItemName;
                // A failed rename is reported the same way as on the file branch below.
                if (!PridefenFileUtils.renameFileOrFolder(folderInCloudFolder, newItemName, context)) {
                    Log.e("encryption.FILE", cloudStorage + ": Error in renaming local cloud folder :" + pathOrID);
                    throw new ESCloudOperationException(ConflictItem.CloudError.INTERNAL_APPLICATION_ERROR, " Error in renaming local cloud folder", false);
                }
                // The new path keeps the directory of the cloud path and swaps in the new name.
                // For example, "/docs/old" renamed to "new" gives "/docs/" + "new" = "/docs/new".
                newItemPath = FilenameUtils.getFullPath(absolutePath) + newName;
                return  newItemPath;
            }
        }

        // Files, and folders with no local copy under the cloud folder, reach this branch. It acts
        // only on downloaded items that have a stored local path.
        if (fileMeta != null && fileMeta.isDownloaded() && fileMeta.getLocal_path() != null) {
            File fileInCloudFolder = new File(fileMeta.getLocal_path());
            // If the stored local file is gone, nothing is renamed and null is returned without a
            // log entry.
            if (fileInCloudFolder.exists()) {
                if (!PridefenFileUtils.renameFileOrFolder(fileInCloudFolder, newItemName, context)) {
                    Log.e("encryption.FILE", cloudStorage + ": Error in renaming local cloud file :" + pathOrID);
                    throw new ESCloudOperationException(ConflictItem.CloudError.INTERNAL_APPLICATION_ERROR, " Error in renaming local cloud file", false);
                } else {
                    String localItemPath = fileMeta.getLocal_path();
                    // The rename helper is given the bare new name, so the path returned here adds
                    // back the local file's extension.
                    String localFileExtension = PridefenFileUtils.getExtensionIncludingPEextension(localItemPath);
                    if (localFileExtension != null && !localFileExtension.isEmpty()) {
                        // Handles extensions returned with or without a leading dot. For local
                        // path "/x/a.txt" and new name "b", both ".txt" and "txt" give "/x/b.txt".
                        if (localFileExtension.startsWith(".")) {
                            newItemPath = FilenameUtils.getFullPath(localItemPath) + newItemName + localFileExtension;
                        } else {
                            newItemPath = FilenameUtils.getFullPath(localItemPath) + newItemName + "." + localFileExtension;
                        }
                    } else {
                        // With no extension, the result is the old directory plus the new name.
                        newItemPath = FilenameUtils.getFullPath(localItemPath) + newItemName;
                    }
                }
            }
        } else {
            // Items that are not downloaded or have no local path are only logged, and null is
            // returned.
            Log.e("encryption.FILE", cloudStorage + ": Error in renaming local cloud file :" + pathOrID + " local file not found");
        }
        return newItemPath;
    }
}
