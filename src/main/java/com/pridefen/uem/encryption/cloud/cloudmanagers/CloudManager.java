/*
 * Serves as the shared base for per-cloud managers. Subclasses supply sign-in, metadata
 * conversion, the root path constant and cloud info generation. This class handles the local
 * mirror folder, the free-space check, cleanup after sign-out or a remote delete, and building
 * list items for the UI. Downloaded files live under the app data dir in "cloud_files/" plus the
 * storage enum name, and their metadata rows live in CloudFileMetadataORM, filtered by
 * cloudStorage. Most methods read mContext and cloudStorage, so both must be set first. Sign-out
 * clears preferences, stops queued items for this cloud, then deletes the local mirror and its
 * metadata, and state changes reach the UI through local broadcasts.
 */
package com.pridefen.uem.encryption.cloud.cloudmanagers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudInfo;
import com.pridefen.uem.encryption.cloud.CloudOperationsResultHandlingUtils;
import com.pridefen.uem.encryption.cloud.CloudUnlinkHandler;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.tasks.CloudOperationsUnitInterface;
import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsManagerInternal;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.orm.model.CloudParentIDsORM;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ImageUtils;
import com.pridefen.uem.encryption.utils.OutputStreamManager;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;

import org.apache.commons.io.FilenameUtils;

/**
 * Abstract class representing Cloud Storage related features
 */
public abstract class CloudManager  {

    /**
     * Action of the local broadcast sent by sendCloudInfoBroadcast; receivers read the storage and
     * the info object from the two extras declared below.
     */
    public static final String ACTION_CLOUD_INFO_UPDATE = "action_cloud_info_update";
    public static final String EXTRA_CLOUD_STORAGE = "extra_cloud_storage";
    public static final String EXTRA_CLOUD_INFO = "extra_cloud_info";

    /**
     * Relative folder under the app data dir; the storage enum name is appended to it, so each
     * cloud storage gets its own subfolder for downloaded files.
     */
    private  final String CLOUDS_LOCAL_DIR = "cloud_files/";
    protected final int EXP_BACK_OFF_RETRY_COUNT = 2;

    /**
     * Kilobyte
     */
    protected final static int KB = 1024;

    /**
     * Megabyte
     */
    protected final static int MB = KB * 1024;

    /**
     * Used for preferences, file utilities, ORM queries and broadcasts; the authorisation-error
     * broadcasts fall back to the application context when it is null, while the other methods use
     * it as set.
     */
    protected Context mContext;

    public CloudManager() {
    }

    /**
     * Selects the local subfolder, the preference entries, the ORM rows and, through getPathType,
     * whether entries are addressed by path (Standard) or by file id (Network).
     */
    protected CloudStorages cloudStorage;

    // total amount of Cloud Storage Space if known. In this case used toghether with freeCloudStorageSpace, otherwise all values in bytes
    protected long totalCloudStorageSpace;
    /**
     * Free space in bytes; set by subclasses and only returned here, and meaningful together with
     * the total when the total is known.
     */
    protected long freeCloudStorageSpace;
    /**
     * Cached account info; getCloudInfo regenerates it when it is null or no longer valid, and
     * signOutFromCloud clears it.
     */
    protected CloudInfo mCloudInfo;
    /**
     * Set by setCloudActivity and dropped to null at the end of signOutFromCloud.
     */
    protected MainEncryptionActivity cloudActivity;
    protected CloudOperationsUnitInterface cloudUnit;
    /*
    Cloud base Path to work with
    taken from preferences if stored there, otherwise the cloud's root path constant is used
     */
    protected String rootPath;

    public abstract void signInToCloud();

    public abstract AbstractCloudManagerUnit getCloudUnit();

    /**
     * Method that cleans all local Url in memory to previous account.
     */
    protected abstract void cleanPreviousAccountData(final String newAccountEmail);

    /**
     * This method need to be used to convert cloud exceptions to ESCloudOperationException
     *
     * @param e                  that indicates internal exceptions for Cloud operations with external library
     * @param isEncrExpected     if this operation expected encryption, for internal Enterprise Ecnryption logic
     * @param mOperationsFileCor
     */
    public abstract void convertCloudExceptionToEsException(final Exception e, boolean isEncrExpected, CopyMoveUpdater mOperationsFileCor)
            throws ESCloudOperationException;

    public abstract boolean isLinkedToCloud();

    /**
     * Creates {@link CloudFileProperties} from specific metadata object of each of supported Cloud Storages - GoogleDrive, Dropbox, etc...
     *
     * @param meta metadata retrieved for certain Cloud Storage
     * @return instance of {@link CloudFileProperties} object representing general file properties of cloud entries
     */
    public abstract CloudFileProperties createCloudFilePropertiesFromMeta(final Object meta);

    /**
     * Finalizes the authentication process
     */
    public abstract void finishAuthentication();

    /**
     * Constructs {@link CloudFileMetadataORM} object from specific metadata object
     *
     * @param savePath            local path to file (full with file name!)
     * @param isExpectedEncrypted indicates if specific meta object is already encrypted (or expected encryption)
     * @param isDownloaded        indicates if {@link CloudFileMetadataORM} by default is for cloud file which is not downloaded. This parameter changes it.
     */
    public abstract CloudFileMetadataORM constructCloudORMItemFromMeta(final Object meta, boolean isDownloaded, boolean isExpectedEncrypted, File savePath);

    /**
     * We use default path field from {@link CloudFileProperties} combined with cloudStorage as a key for {@link CloudFileMetadataORM}
     *
     * @param fileProperties meta info hold by {@link CloudFileProperties} that represents certain cloudyfile
     * @param savePath       local path as a destination where current file was downloaded
     */
    public CloudFileMetadataORM constructCloudORMItemFromCloudFileProperties(CloudFileProperties fileProperties, boolean isDownloaded, boolean isDecrypted, File savePath) {
        // Builds the row straight from the generic properties, the storage and the local
        // destination, without any cloud-specific metadata object.
        CloudFileMetadataORM fileMetadataORM = new CloudFileMetadataORM(isDownloaded, cloudStorage, fileProperties, isDecrypted, savePath);
        return fileMetadataORM;
    }

    /**
     * Creates local directory in app directory for saving cloud files
     *
     * @param context the ApplicationContext
     * @return the new directory full path
     */
    public String createLocalCloudDirectory(Context context) throws ESOperationException {
        // Data dir lookup errors propagate to the caller unchanged; only a successful lookup
        // reaches the directory creation.
        String result = "";

        // Create directory for saving Cloud files if it does not exist
        String directoryPath = "";
        try {
            directoryPath = StorageUtils.getDataDir(context);
        } catch (ESOperationException e) {
            throw e;
        }

        // Creates data dir/cloud_files/<storage name> and returns whatever path the file utility
        // reports for it.
        result = PridefenFileUtils.doCreateDirectory(context, directoryPath, CLOUDS_LOCAL_DIR + cloudStorage.name());

        return result;
    }

    public String getCloudLocalFolderPath(Context context) throws ESOperationException {
        String localFolderPath = "";
        try {
            // A missing app data dir is turned into a cloud error carrying
            // APP_DATA_DIR_NOT_AVAILABLE, so cloud callers can treat it as a cloud operation
            // failure; any other reason is rethrown as it came.
            localFolderPath = StorageUtils.getDataDir(context);
        } catch (ESOperationException e) {
            if (e.getOperationConflictReason().equals(ConflictItem.ConflictReason.APP_DATA_DIR_NOT_AVAILABLE))
                throw new ESCloudOperationException(ConflictItem.CloudError.APP_DATA_DIR_NOT_AVAILABLE, e.getMessage(), true, false);
            throw e;
        }

        // The expected folder is the data dir plus "/" plus the cloud files dir plus the storage
        // name. If it is missing, the path returned is whatever createLocalCloudDirectory produces.
        localFolderPath += "/" + CLOUDS_LOCAL_DIR + cloudStorage.name();
        File localCloudFile = new File(localFolderPath);

        // When the path is missing, or exists as a plain file, the folder is created, so calling
        // this method can create the directory as a side effect.
        if (!(localCloudFile.exists() && localCloudFile.isDirectory())) {
            localFolderPath = createLocalCloudDirectory(context);
        }

        return localFolderPath;
    }

    /**
     * Requests the cloud meta of the file and compares its revision with the given one.
     * It requests the cloud meta of the file here and it takes long time
     *
     * @param cloudPath       path on cloud
     * @param lastRevisionStr the previous revision of cloudyfile
     * @return TRUE if revision string are equals, FALSE if not equals
     */
    public boolean isRevisionEquals(String cloudPath, String lastRevisionStr) {
        // Stays false on any cloud error, so a path that no longer exists on the cloud reads as
        // "revision not equal".
        boolean result = false;
        try {
            AbstractCloudManagerUnit unit = getCloudUnit();
            // Loads the current meta over the network through the subclass unit; lastRevisionStr
            // must not be null, since equalsIgnoreCase is called on it.
            CloudFileProperties loaded = unit.loadItemMeta(cloudPath, false);
            result = lastRevisionStr.equalsIgnoreCase(loaded.getRevision());
        } catch (ESCloudOperationException ex) {
            if (ex.getCloudError().equals(ConflictItem.CloudError.PATH_NOT_FOUND)) {

            }
        }

        return result;
    }

    public void signOutFromCloud() {

        // The link flag and the stored account email are cleared before any cleanup, so later
        // lookups of this storage's preferences see it as unlinked.
        PreferenceUtils.setCloudStorageIsLinked(mContext, cloudStorage, false);
        PreferenceUtils.setCloudAccountEmail(mContext, cloudStorage, null);
        if (mCloudInfo != null) {
            mCloudInfo.clearInfo();
        }

        // "release" last linked accountEmail
        CloudUnlinkHandler.handleCloudUnlink(mContext, cloudStorage);
        // Queued items for this cloud are marked not to process before their local files and
        // metadata are deleted on the next line, so queued work no longer acts on the files being
        // removed.
        removeItemsFromStateCacheOnCloudSignOut();
        deleteAllLocalFilesAndMetadata();

        // The activity reference is released last, after all cleanup that may still broadcast to
        // the UI.
        cloudActivity = null;
    }

    // When clouds logs out, we need to take away all its downloaded files from memory (amount of them may be great)
    public void deleteAllLocalFilesAndMetadata() {
        String storageDirPath = null;
        try {
            // A failure to resolve the folder is only logged; the metadata deletion below still
            // runs. If the folder was missing, this call creates it just before it is deleted.
            storageDirPath = getCloudLocalFolderPath(mContext);
        } catch (ESOperationException e) {
            Log.w("encryption.FILE", getClass().getSimpleName() + "  deleteAllLocalFilesAndMetadata() error: " + e.getMessage());
        }

        if (!(TextUtils.isEmpty(storageDirPath))) {
            File storageDir = new File(storageDirPath);
            if (storageDir.exists()) {
                try {
                    PridefenFileUtils.deleteFileByPath(storageDirPath, mContext);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Metadata rows are removed whether or not the file deletion above succeeded; Network
        // storages also keep parent-id rows, which are removed too.
        CloudFileMetadataORM.deleteMetaByCloud(mContext, cloudStorage);
        if (cloudStorage.getPathType().equals(CloudPathType.Network))
            CloudParentIDsORM.deleteMetaByCloud(mContext, cloudStorage);
        DecryptedEntriesManager manager = new DecryptedEntriesManager(mContext);
        // Runs after the files are gone, so decrypted entries that pointed into the deleted folder
        // are pruned as no longer existing.
        manager.deleteDecryptedEntriesForNotExistingFiles();
    }

    /**
     * Descriptors are closed first so the local file is no longer held open when it is deleted.
     * When the action handles the UI itself, the local file is kept.
     */
    protected void handleOperationFinish(final boolean isUIHandledByAction,
                                         final OutputStreamManager mOutputManager, final String localFilePath) {
        if (null != mOutputManager) {
            mOutputManager.closeDescriptors();
        }

        if (!isUIHandledByAction) {
            deleteLocalFileOnOperationFailure(localFilePath);
        }

    }

    /**
     * Deletes the file, then its parent folder if that folder is now empty. For example,
     * ".../cloud_files/X/tmp/a.txt" removes a.txt and then ".../cloud_files/X/tmp" if nothing else
     * is left in it. A null path does nothing.
     */
    protected void deleteLocalFileOnOperationFailure(String localFilePath) {
        String pathToDelete;
        boolean result = false;
        if (localFilePath != null) {
            try {
                result = PridefenFileUtils.deleteFileByPath(localFilePath, mContext);
                Log.i("encryption.cloudfiles", getClass().getSimpleName() + " Deleting temp file on operation failure. Storage: " + cloudStorage + " File: " + localFilePath + " result = " + result);
                // Gives the parent folder without a trailing separator; for a bare file name it is
                // empty, and then no folder is considered for deletion.
                pathToDelete = FilenameUtils.getFullPathNoEndSeparator(localFilePath);
                File tmpDirectory = null;
                if (!TextUtils.isEmpty(pathToDelete))
                    tmpDirectory = new File(pathToDelete);
                // remove the parent directory if it was left empty
                if (tmpDirectory != null && tmpDirectory.isDirectory()) {
                    // list() returns null on an I/O error, so the null check comes before reading
                    // its length.
                    if (tmpDirectory.list() != null && tmpDirectory.list().length == 0) {
                        PridefenFileUtils.deleteFileByPath(pathToDelete, mContext);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cleans up local state after a file was deleted on the cloud: the downloaded copy, its
     * metadata, the state cache entry, bookmarks, decrypted entries, and finally the UI list.
     */
    public void handleFileDeleteSuccess(String cloudPath) {
        CloudFileMetadataORM fileMetaObject = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(mContext, cloudStorage, cloudPath);
        if (fileMetaObject != null) {
            try {
                PridefenFileUtils.deleteFileByPath(fileMetaObject.getLocal_path(), mContext);
                // For Network storages the whole parent folder of the local copy is deleted, not
                // only when it is empty.
                if (cloudStorage.getPathType().equals(CloudPathType.Network))
                    // deleting parent dirs tried to create
                    PridefenFileUtils.deleteFileByPath(FilenameUtils.getFullPathNoEndSeparator(fileMetaObject.getLocal_path()), mContext);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }


        // Runs even when no downloaded copy was found, so a metadata row without a local file is
        // removed as well.
        CloudFileMetadataORM.deleteMetaByCloudPathOrId(mContext, cloudStorage, cloudPath);
        EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder().removeState(cloudPath);

        BookmarksManager manager = new BookmarksManager(mContext);
        // Only a bookmark on the deleted cloud path is looked up; when one exists, its children
        // are removed with it.
        BMark bookmark = manager.getCloudBookmark(getCloudStorage(), cloudPath);
        if (bookmark != null) {
            manager.deleteBookmarkAndChilds(bookmark);
        }

        DecryptedEntriesManager decManager = new DecryptedEntriesManager(mContext);
        decManager.deleteDecryptedCloudEntry(cloudPath, cloudStorage);

        // The UI is told to drop the item only after all local records are gone.
        CloudOperationsResultHandlingUtils.sendCloudUiUpdateRemoveItem(cloudPath, cloudStorage);
    }

    public CloudStorages getCloudStorage() {
        return cloudStorage;
    }

    public void setCloudStorage(CloudStorages cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    public String getRootPath() {
        // Resolved lazily: the cached field, then the stored root folder preference, then the
        // subclass constant. Once non-empty, the value is kept for the life of this object.
        if (TextUtils.isEmpty(rootPath)) {
            rootPath = PreferenceUtils.getCloudStorageRootFolderID(mContext, cloudStorage);
            if (TextUtils.isEmpty(rootPath))
                rootPath = getRootPathConstant();
        }
        return rootPath;
    }

    protected abstract String getRootPathConstant();

    public long getTotalCloudStorageSpace() {
        return totalCloudStorageSpace;
    }

    public long getFreeCloudStorageSpace() {
        return freeCloudStorageSpace;
    }

    /**
     * Never returns null, and never calls generateCloudInfo, so no network request is made; before
     * the first load it returns a fresh empty CloudInfo.
     */
    public CloudInfo getCloudInfoWithoutConnect() {
        if (mCloudInfo == null) {
            return new CloudInfo();
        } else {
            return mCloudInfo;
        }
    }

    public CloudInfo getCloudInfo() {
        CloudInfo result = null;

        // Regenerates when there is no cached info or it is invalid, then returns whatever
        // generateCloudInfo left in mCloudInfo.
        if (mCloudInfo == null || !mCloudInfo.isInfoValid()) {
            generateCloudInfo();
            result = mCloudInfo;
        } else {
            result = mCloudInfo;
        }

        return result;
    }

    protected abstract void generateCloudInfo();

    /**
     * Prefers the email from the loaded info and falls back to the email stored in preferences for
     * this storage.
     */
    public String getCloudAccountEmail() {
        if (mCloudInfo != null && !TextUtils.isEmpty(mCloudInfo.getEmail()))
            return mCloudInfo.getEmail();
        else
            return PreferenceUtils.getCloudStorageAccountEmail(mContext, cloudStorage);
    }

    public void setCloudActivity(AppCompatActivity cloudActivity) {
        // The cast requires a MainEncryptionActivity; any other AppCompatActivity throws
        // ClassCastException here.
        this.cloudActivity = (MainEncryptionActivity) cloudActivity;
    }

    public boolean isEnoughSpaceForLocalFile(CloudFileProperties item) throws ESCloudOperationException {
        return isEnoughSpaceForLocalFile(item.getSize());
    }

    /**
     * Keeps a 3% margin on usable space: with 1,000,000 bytes usable the limit is 970,000, so a
     * 970,000-byte item fails (strict comparison) and a 969,999-byte one passes. Resolving the
     * folder may create it.
     */
    public boolean isEnoughSpaceForLocalFile(long itemSize) throws ESCloudOperationException {
        String storageDirPath = getCloudLocalFolderPath(mContext);
        // An empty folder path cannot be measured, so it is reported as an unavailable app data
        // dir.
        if (TextUtils.isEmpty(storageDirPath)) {
            throw new ESCloudOperationException(ConflictItem.CloudError.APP_DATA_DIR_NOT_AVAILABLE, " cloud local folder path = " + storageDirPath, false, false);
        }

        File dataDir = new File(storageDirPath);
        long available = dataDir.getUsableSpace();
        return available * 0.97 > itemSize;
    }

    /**
     * Uses the revision already held in the properties, so unlike the path overload it makes no
     * network request; the properties' revision must not be null.
     */
    public boolean isRevisionEquals(CloudFileProperties cloudFile, String lastRevisionStr) {
        return cloudFile.getRevision().equalsIgnoreCase(lastRevisionStr);
    }


    protected void sendCloudInfoBroadcast() {
        Intent intentLocalState = new Intent(ACTION_CLOUD_INFO_UPDATE);
        intentLocalState.putExtra(EXTRA_CLOUD_INFO, mCloudInfo);
        intentLocalState.putExtra(CloudManager.EXTRA_CLOUD_STORAGE, cloudStorage);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentLocalState);

        Log.i("encryption.UI", getClass().getSimpleName() + ": navigation panel update initiated by CloudManager");
    }

    /**
     * Helper method to handle construction
     * iconified list item from CloudFileProperties
     *
     * @param cloudFileProperties cloud file properties
     * @param iconCache           cache will be used to store icons, may be null!
     */
    public IconifiedListItem constructListItemFromCloudFileProperties(CloudFileProperties cloudFileProperties, HashMap<String, Drawable> iconCache, boolean checkLocalMeta) {
        // The default file icon also sets the size to which every mime-type icon is scaled.
        Drawable folder = ContextCompat.getDrawable(mContext, R.drawable.ic_folder_empty);

        Drawable icon = ContextCompat.getDrawable(mContext, R.drawable.ic_file_unknownfile);

        IconifiedListItem.Builder builder = new IconifiedListItem.Builder();

        // Standard storages identify the item by path and Network storages by file id; other path
        // types leave the cloud path unset.
        switch (cloudStorage.getPathType()) {
            case Standard:
                builder.path_on_cloud(cloudFileProperties.getPath());
                break;
            case Network:
                builder.path_on_cloud(cloudFileProperties.getFile_id());
                break;
        }
        builder.title(cloudFileProperties.getTitle());
        builder.cloudTitle(cloudFileProperties.getTitle());
        builder.date(DisplayUtils.getDateForFolderFormatted(cloudFileProperties.getLastModifDateLong()));
        builder.folder(cloudFileProperties.isDirectory());
        builder.type(IconifiedListItem.ItemsType.Cloud);
        builder.storageType(StorageType.Cloud);
        builder.cloudStorageType(cloudStorage);

        // A zero modification date means none is known, and the summary then shows no date text.
        String date_text = cloudFileProperties.getLastModifDateLong() == 0L ? "" : DisplayUtils.getDateForFolderFormatted(cloudFileProperties.getLastModifDateLong());

        if (cloudFileProperties.isDirectory()) {
            builder.summary(date_text);
            builder.decryptable(true);
            builder.icon(folder);
            builder.downloaded(false);
        } else {
            builder.size(cloudFileProperties.getSize());
            // Files of negative size get only the date as summary; otherwise it reads like
            // "<date>, <readable size>".
            builder.summary(cloudFileProperties.getSize() >= 0L ? date_text + ", " + PridefenFileUtils.humanReadableByteCount(cloudFileProperties.getSize()) : date_text);

            String fileType = cloudFileProperties.getMIMEType();

            Drawable d = null;
            // Icons are cached per MIME type when a cache is given. Package archive icons are
            // never put in the cache, so they are resolved on every call.
            if (iconCache != null && iconCache.containsKey(fileType)) {
                d = iconCache.get(fileType);
            } else {
                d = PridefenFileUtils.getDrawableByMimeType(mContext, fileType);
                if (!fileType.equals("application/vnd.android.package-archive") && iconCache != null)
                    iconCache.put(fileType, d);
            }
            // Resolved icons are scaled to the default icon's intrinsic size; if none was found,
            // the default icon is used as is.
            builder.icon(d != null ? ImageUtils.resizeDrawable(d, icon.getIntrinsicWidth(), icon.getIntrinsicHeight()) : icon);
        }
        builder.storageIconRes(StorageUtils.getStorageIcon(StorageType.Cloud, cloudStorage));
        IconifiedListItem item = builder.build();
        item.setGlobalMeta(cloudFileProperties);
        if (checkLocalMeta) {
            // Looks up a downloaded copy of this entry; a row without a local path is treated as
            // not downloaded and leaves the item as built.
            CloudFileMetadataORM fileMetaObject = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(mContext, cloudStorage, cloudFileProperties.getPath());
            if (fileMetaObject != null && !TextUtils.isEmpty(fileMetaObject.getLocal_path())) {
                File localFile = new File(fileMetaObject.getLocal_path());
                if (localFile.exists()) {
                    // The file's modification time is compared with the time recorded at download.
                    // If they differ, the item is marked LocalFileModified and its local meta and
                    // date come from the file itself; otherwise they come from the stored
                    // metadata.
                    if (localFile.lastModified() != fileMetaObject.getLocalFileCreationDate()) {
                        item.addConflictState(CloudFilesConflictStates.LocalFileModified);
                        item.setDate(DisplayUtils.getDateForFolderFormatted(localFile.lastModified()));
                        item.setLocalMeta(new CloudFileProperties(item.getPath_on_cloud(), cloudFileProperties.getTitle(), fileMetaObject.getRevision(), localFile.length(), cloudFileProperties.isDirectory(), localFile.lastModified(), cloudFileProperties.getMIMEType()));
                    } else {
                        item.setDate(DisplayUtils.getDateForFolderFormatted(fileMetaObject.getLastModifDate()));
                        item.setLocalMeta(new CloudFileProperties(item.getPath_on_cloud(), cloudFileProperties.getTitle(), fileMetaObject.getRevision(), fileMetaObject.getSize(), cloudFileProperties.isDirectory(), fileMetaObject.getLastModifDate(), cloudFileProperties.getMIMEType()));
                    }

                    // A stored revision that differs from the cloud's marks a newer cloud version;
                    // this state can coexist with LocalFileModified.
                    if (!fileMetaObject.getRevision().equalsIgnoreCase(cloudFileProperties.getRevision())) {
                        item.addConflictState(CloudFilesConflictStates.DifRevisionInCloud);
                    }

                    // Size, title and summary of a downloaded item reflect the local copy, while
                    // the cloud title is kept separately.
                    item.setIsDownloaded(true);
                    item.setSize(localFile.length());
                    item.setTitle(fileMetaObject.getTitle());
                    item.setTitleCloud(cloudFileProperties.getTitle());
                    if (!item.isFolder())
                        item.setSummary(item.getDate() + ", " + PridefenFileUtils.humanReadableByteCount(localFile.length()));
                    item.setPath_on_device(fileMetaObject.getLocal_path());
                } else {
                    // The row exists but the file is gone, so the item is shown as not downloaded
                    // and no device path is set here.
                    item.setIsDownloaded(false);
                }
            }
        }

        // The encryption checks below only run for items that have a local path.
        if (item.getPath_on_device() != null) {
            String localPath = item.getPath_on_device();
            AutoCryptionEngine engine = AutoCryptionEngine.getInstance();
            int cryptionState = CPMFacade.getFileCryptionStateFast(engine, localPath);

            // Only cryption states above 32 are kept as the extra state; 32 and below are stored
            // as 0.
            item.setExtraCryptState((cryptionState > 32) ? cryptionState : 0);

            EncryptionMode mode = CPMFacade.getFileEncryptionMode(localPath);

            item.setEncryptionMode(mode);

            // An ".espe" file whose encryption mode could not be read gets its icon from the file
            // path instead of its MIME type.
            if (mode == null && item.getTitle().endsWith(".espe")) {
                item.setIcon(ImageUtils.getIconByFilePath(item.getPath_on_device()));
            }
        }

        return item;
    }

    /**
     * Helper method to handle construction
     * iconified list item from object meta of various cloud storages
     *
     * @param objectMeta cloud specific object meta
     */
    public IconifiedListItem constructListItemFromMeta(Object objectMeta) {
        // Converts through the subclass, then builds the item with local metadata checks on and no
        // icon cache.
        CloudFileProperties properties = createCloudFilePropertiesFromMeta(objectMeta);
        IconifiedListItem item = constructListItemFromCloudFileProperties(properties, null, true);
        return item;
    }

    protected void throwCloudLinkedIntent() {
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CLOUD_LINKED_SUCCESS");
        // The storage is sent as its enum ordinal, so receivers must map it back with the same
        // enum order.
        intent.putExtra("cloud", cloudStorage.ordinal());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    protected void throwCloudAuthorisationErrorIntent() {
        if (mContext == null) {
            // Falls back to the application context so the broadcast can still be sent when no
            // context was set.
            mContext = EncryptionApplication.getAppContext();
        }
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CLOUD_AUTHORISATION_ERROR");
        intent.putExtra("cloud", cloudStorage.ordinal());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    protected void throwCloudAuthorisationErrorIntent(Bundle extraBundle) {
        if (mContext == null) {
            mContext = EncryptionApplication.getAppContext();
        }
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CLOUD_AUTHORISATION_ERROR");
        intent.putExtra("cloud", cloudStorage.ordinal());
        intent.putExtra("extra_bundle", extraBundle);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Unlike the overload above, the given bundle is merged into the intent's own extras rather
     * than nested, and a flag asks receivers to show the navigation error dialog.
     */
    protected void throwCloudAuthorisationErrorIntentWithDialog(Bundle extraBundle) {
        if (mContext == null) {
            mContext = EncryptionApplication.getAppContext();
        }
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CLOUD_AUTHORISATION_ERROR");
        intent.putExtra("cloud", cloudStorage.ordinal());
        intent.putExtra("show_cloud_navig_error_dialog", true);
        intent.putExtras(extraBundle);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Walks every running operation type and collects the cloud and device paths of this storage's
     * queued items, so their cached states can be removed.
     */
    public void removeItemsFromStateCacheOnCloudSignOut() {
        OperationsManagerInternal manager = EncryptionApplication.getApplication().getOperationManager();
        ArrayList<ProgressUtils.OperationType> runningOperations = manager.getRunningOperations();
        ArrayList<String> pathsToRemoveOnCloud = new ArrayList<String>();
        ArrayList<String> pathsToRemoveOnDevice = new ArrayList<String>();
        for (ProgressUtils.OperationType type : runningOperations) {
            // For OPEN, the single cached open item's cloud path is collected without checking
            // which cloud it belongs to.
            if (type.equals(ProgressUtils.OperationType.OPEN)) {
                UploadDownloadBuffer item = manager.getCacheHolder().getCloudOpenItem();
                if (item != null) {
                    pathsToRemoveOnCloud.add(item.getPath_on_cloud());
                }
            } else {
                Queue queue = manager.getOperationQueue(type, false);
                if (queue != null && !queue.isEmpty()) {
                    for (AbstractProcessItem item : (Queue<AbstractProcessItem>) queue) {
                        // Matching items are marked not to process, with ACCOUNT_UNLINKED as the
                        // reason, so the queue skips them instead of running them against an
                        // unlinked account.
                        if (cloudStorage.equals(item.getCloudType())) {
                            item.setDoNotProcess();
                            item.setNotProcessByConflictReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
                            pathsToRemoveOnCloud.add(item.getPath_on_cloud());
                            pathsToRemoveOnDevice.add(item.getPath_on_device());
                        }
                    }
                }
            }
            // The cache removal runs once per operation type. The cloud list is cleared after each
            // pass, but the device list is not, so device paths gathered for earlier types are
            // passed again on later passes.
            manager.getCacheHolder().getStateCacheHolder().removeMany(pathsToRemoveOnCloud);
            manager.getCacheHolder().getStateCacheHolder().removeMany(pathsToRemoveOnDevice);
            pathsToRemoveOnCloud.clear();
        }
    }

}
