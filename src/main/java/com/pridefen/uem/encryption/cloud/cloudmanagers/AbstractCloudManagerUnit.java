/*
 * Keeps a cloud storage's remote items and the app's local records in step: it downloads files
 * through a temporary path, deletes batches of items, and writes metadata and parent-folder
 * structure into the local database. Subclasses supply the storage-specific steps (loading
 * metadata, creating folders, the actual download and delete), and this class wraps them with
 * database bookkeeping, progress reporting and UI updates. All behaviour branches on the storage's
 * path type: Standard storages key items by cloud path, while Network storages key them by file ID
 * and parent-ID lists. The local mirror folder, storage type, root path and ORM builders all come
 * from the shared CloudManager. A download registers its temporary file in LongOperationsFilesORM
 * before the subclass transfer runs and removes that record afterwards.
 */
package com.pridefen.uem.encryption.cloud.cloudmanagers;

import android.content.Context;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudOperationsResultHandlingUtils;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.tasks.CloudOperationsUnitInterface;
import com.pridefen.uem.encryption.cloud.tasks.result.DownloadUploadResultBean;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntry;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.engines.delete.ClientFeedback;
import com.pridefen.uem.encryption.operations.engines.delete.CloudDeleteEngine;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.orm.model.LongOperationsFilesORM;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FilenameUtils;

/**
 * Abstract base for cloud manager units, holding the methods they share.
 */
public abstract class AbstractCloudManagerUnit implements CloudOperationsUnitInterface {

    /**
     * Source of the storage type, context, root path, local mirror folder and the builders that
     * turn cloud metadata into ORM rows; every method here depends on it.
     */
    protected final CloudManager myCloudManager;

    /**
     * Copied from the manager at construction and used for all database, file and broadcast calls.
     */
    protected Context mContext;

    //path of the temporary download destination file
    protected String operationTempFilePath;

    /**
     * Only read and written through the getter and setter below; no other method in this class
     * uses it.
     */
    CopyMoveUpdater longOperationUpdater;



    /**
     * The manager must already hold its context, because it is copied here once and not refreshed
     * later.
     */
    public AbstractCloudManagerUnit(CloudManager myCloudManager) {
        this.myCloudManager = myCloudManager;
        mContext = myCloudManager.mContext;
    }

    //<editor-fold desc="Base abstract methods">

    //<editor-fold desc="Load + InsertToDB + Download">
    @Override
    public abstract CloudFileProperties loadItemMeta(String cloudPath, String cloudId, boolean insertToDb);

    public abstract List<CloudFileProperties> loadFolderMetaList(String cloudPath, String cloudId, boolean clear_DB_Record) throws ESCloudOperationException;

    /**
     *
     * @param parentPath - parent folder
     * @param folderName - name of the folder to create
     * @return Object - Object of Cloud specific Class or null on error
     */
    protected abstract Object doCreateFolder(String parentPath, String folderName) throws ESCloudOperationException;

    /**
     * Called only from downloadFile, after the temporary file path has been recorded and before
     * that record is removed.
     */
    protected abstract DownloadUploadResultBean doDownloadFile(String cloudPath) ;


    /**
     * You are required to override this method to return result of operation (deleteFile)
     * @param cloudPath path to folder or file
     * @param isFolder true if the item is a folder
     * @param isSilent silent deletion flag
     */
    public abstract boolean doDeleteFile(String cloudPath, boolean isFolder, boolean isSilent) throws ESOperationException;

    //</editor-fold>

    //</editor-fold>


    /**
     *
     * @param cloudPath_fileId cloudPath for standard storages, fileID for network stirages
     * @return
     */
    @Override
    public DownloadUploadResultBean downloadFile(String cloudPath_fileId) throws ESCloudOperationException {
        //store name of destination file before downloading to cancel operation
        initializeTemporalFile(makeLocalFilePathFromCloudPathOrID((cloudPath_fileId), cloudPath_fileId));

        // The same value is passed as both the cloud path and the file name. For a Standard path
        // "/Docs/a.txt" with local folder "/sdcard/Cloud", the destination becomes
        // "/sdcard/Cloud/Docs/a.txt". For a Network ID "X1", it becomes "/sdcard/Cloud/X1/X1".
        DownloadUploadResultBean result = doDownloadFile(cloudPath_fileId);

        // Runs only if doDownloadFile returns normally, so the temporary-file record exists only
        // while the subclass transfer is in progress.
        removeTemporalFileInfoFromDB();

        return result;
    }


    /**
     * Deletes items one at a time through deleteFile and sorts failures by their cloud error. A
     * lost connection or an unlinked account turns every remaining item into a conflict. A missing
     * path cleans up the local copy, and any other error records a single conflict and moves on.
     */
    @Override
    public void deleteFiles(Collection<CloudFileProperties> selectedPaths, CopyMoveUpdater updater, boolean noAnswerYet) throws ESOperationException {
        // A copy of the selection. The current item stays at the head (peek) until it is handled,
        // so the connection and unlinked branches still see it when they drain the queue.
        LinkedBlockingQueue<CloudFileProperties> localItemsQueue = new LinkedBlockingQueue<>(selectedPaths);

        // Only filled by the connection and unlinked branches, which then empty the queue, so it
        // is written to history at most once per call.
        List<ConflictItem> conflictList = new ArrayList<>();

        // Batches progress broadcasts. With 12 successful deletions, broadcasts go out after the
        // 5th and 10th, and the last two rely on a later broadcast.
        int sendCount = 0;
        while (!localItemsQueue.isEmpty()) {
            CloudFileProperties currentItem = localItemsQueue.peek();

            // Cancelling drops all unprocessed items without recording them as conflicts.
            if (updater.isCanceled()) {
                localItemsQueue.clear();
                break;
            }

            try {
                deleteFile(currentItem.getPath(), currentItem.isDirectory(), false, false);

                // Polled only after deleteFile returns without throwing, so a failed item is still
                // at the head when the catch block runs.
                localItemsQueue.poll();
                updater.setProgressByType(1);

                if (++sendCount >= 5) {
                    ProgressUpdateMessagesReceiver.sendUpdate(mContext, ProgressUtils.OperationType.DELETION, updater.getStartTime());
                    sendCount = 0;
                }
            } catch (ESCloudOperationException ex) {
                ConflictItem.CloudError error = ex.getCloudError();
                switch (error) {
                    // The current item and every item still queued become conflicts and leave the
                    // queue. The queue is then empty, so the while loop ends after this pass.
                    case NO_INTERNET_CONNECTION:
                    case NO_CONNECT_TO_CLOUD:
                        for (CloudFileProperties properties : localItemsQueue) {
                            conflictList.add(new ConflictItem(properties.getPath(), FilenameUtils.getName(properties.getPath()), myCloudManager.cloudStorage, updater.getOperation(), error, ex.getMessage()));
                            localItemsQueue.remove();
                        }

                        ProgressUtils.addConflictsToHistoryWithoutProgress(mContext, conflictList, updater.getOperation());
                        ProgressUpdateMessagesReceiver.sendUpdate(mContext, ProgressUtils.OperationType.DELETION, updater.getStartTime());

                        break;
                    // Handled exactly like a lost connection: the whole remaining batch is
                    // abandoned as conflicts.
                    case ACCOUNT_UNLINKED:
                        for (CloudFileProperties properties : localItemsQueue) {
                            conflictList.add(new ConflictItem(properties.getPath(), FilenameUtils.getName(properties.getPath()), myCloudManager.cloudStorage, updater.getOperation(), error, ex.getMessage()));
                            localItemsQueue.remove();
                        }

                        ProgressUtils.addConflictsToHistoryWithoutProgress(mContext, conflictList, updater.getOperation());
                        ProgressUpdateMessagesReceiver.sendUpdate(mContext, ProgressUtils.OperationType.DELETION, updater.getStartTime());

                        break;
                    // The item no longer exists in the cloud, so its local mirror file, its
                    // metadata row and its cached state are removed, and processing continues with
                    // the next item.
                    case PATH_NOT_FOUND:
                        //remove from local db too
                        try {
                            boolean deleted = PridefenFileUtils.deleteFileByPath(myCloudManager.getCloudLocalFolderPath(mContext) + currentItem.getPath(), mContext);
                            // If deleteFileByPath returns false, the metadata and cached state are
                            // left in place.
                            if (deleted) {
                                CloudFileMetadataORM.deleteMetaByCloudPathOrId(mContext, myCloudManager.getCloudStorage(), currentItem.getPath());
                                EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder().removeState(currentItem.getPath());
                            }
                        } catch (FileNotFoundException e) {
                            // With no local file to delete, only the database row and cached state
                            // are cleared.
                            CloudFileMetadataORM.deleteMetaByCloudPathOrId(mContext, myCloudManager.getCloudStorage(), currentItem.getPath());
                            EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder().removeState(currentItem.getPath());
                        }
                        localItemsQueue.poll();
                        break;
                    // Any other error skips just this item. It is recorded as a one-item conflict,
                    // counted as complete in global progress, and broadcast immediately.
                    default:
                        localItemsQueue.poll();
                        List<ConflictItem> itemConflicts = new ArrayList<>();
                        itemConflicts.add(new ConflictItem(currentItem.getPath(), FilenameUtils.getName(currentItem.getPath()), myCloudManager.cloudStorage, updater.getOperation(), error, ex.getMessage()));
                        ProgressUtils.addConflictsToHistoryWithoutProgress(mContext, itemConflicts, updater.getOperation());
                        ProgressUtils.addGlobalProgressCompleteByType(mContext, itemConflicts.size(), ProgressUtils.OperationType.DELETION);
                        ProgressUpdateMessagesReceiver.sendUpdate(mContext, ProgressUtils.OperationType.DELETION, updater.getStartTime());
                        ex.printStackTrace();
                        break;
                }
            } finally {
                // Runs on every pass and adds the current size of conflictList; this is zero until
                // the connection or unlinked branch has filled it.
                ProgressUtils.addGlobalProgressCompleteByType(mContext, conflictList.size(), ProgressUtils.OperationType.DELETION);
            }
        }
    }



    /**
     * A variant that hands each item to CloudDeleteEngine and reports through ClientFeedback
     * instead of a CopyMoveUpdater. Errors are not sorted here; the engine and feedback object
     * carry the outcome.
     */
    public void deleteFiles(Collection<CloudFileProperties> selectedPaths, ClientFeedback feedback) throws ESOperationException {
        LinkedBlockingQueue<CloudFileProperties> localItemsQueue = new LinkedBlockingQueue<>(selectedPaths);

        //store these checks outside the loop
        CloudStorages currentCloud = myCloudManager.getCloudStorage();
        Context currentContext = myCloudManager.mContext;

        while (!localItemsQueue.isEmpty()) {
            CloudFileProperties currentItem = localItemsQueue.peek();

            if (feedback.isCanceled()) {
                localItemsQueue.clear();
                break;
            }


            // Looks the item up by path or ID in the local database, with no network call, to get
            // the local path the engine needs.
            CloudFileMetadataORM cloudItemMeta = CloudFileMetadataORM.getCloudMetaByPathOrId(currentContext, currentCloud, currentItem.getPath(), false);

            // Items with no row, or with metadata that is not valid, are dropped from the queue
            // without being deleted or reported.
            if (cloudItemMeta != null && cloudItemMeta.isMetadataValid()) {

                String localPath = cloudItemMeta.getLocal_path();

                CloudDeleteEngine.getInstance().delete(currentCloud, currentItem.getPath(), localPath, currentItem.isDirectory(), feedback);

                // The adapter entry is removed only when the engine reports success and the item
                // itself is marked deleted.
                if (feedback.getResult()) {
                    if (currentItem.isDeleted()) {
                        IconifiedTextRecyclerViewAdapter.removeCloudItem(currentContext, currentItem.getPath(), currentCloud);
                    }
                }
            }

            // Every examined item is polled whatever the outcome, so one item can never stall the
            // loop.
            localItemsQueue.poll();

        }
    }

    //<editor-fold desc="CloudUI&DB update code">
    protected void insertOperationResultToDB(Object currentMetadata, File localCTFile) {
        // Stores the result of a cloud operation (raw cloud metadata plus the local file) and its
        // parent structure. Nothing is stored unless this storage passes the local-preview link
        // check.
        boolean allowedForLocalPreview = CloudUtils.isLinkedToCloudLoclaCheck(myCloudManager.getCloudStorage());

        if (!allowedForLocalPreview) {
            return;
        }

        // The ORM row comes from the raw metadata, while the properties object supplies the path,
        // file ID and parent IDs used for the parent records.
        CloudFileMetadataORM currentItemORM = myCloudManager.constructCloudORMItemFromMeta(currentMetadata, true, true, localCTFile);

        CloudFileProperties currentItemProperties = myCloudManager.createCloudFilePropertiesFromMeta(currentMetadata);

        switch (myCloudManager.getCloudStorage().getPathType()) {
            case Standard:
                // For Standard storages the item row is written first, then one row for every
                // ancestor folder up to the root, then the item is added as a child of its direct
                // parent path.
                CloudFileMetadataORM.insertCloudFileMetaData(mContext, currentItemORM, false, null);

                List<CloudFileMetadataORM> allParentFolders = collectAllLevelParentFolders(currentItemProperties.getPath());

                CloudFileMetadataORM.insertCloudFoldersMetaDatas(mContext, allParentFolders, myCloudManager.cloudStorage);
                CloudFileMetadataORM.addCloudDirChild(mContext, FilenameUtils.getFullPathNoEndSeparator(currentItemProperties.getPath()), myCloudManager.cloudStorage, currentItemProperties.getPath());
                break;
            case Network:
                // For Network storages the direct parent IDs are expanded to every ancestor ID and
                // stored with the item. The item's file ID is then added as a child under each
                // direct parent ID.
                List<String> parent_ids = currentItemProperties.getParent_ids();
                List<String> allLevelParentIDs = new ArrayList<>(collectAllLevelParentsID(parent_ids));
                CloudFileMetadataORM.insertCloudFileMetaDataWithAllLevelsParentsIDs(mContext, currentItemORM, allLevelParentIDs, false);
                CloudFileMetadataORM.addCloudDirsChilds(mContext, parent_ids, myCloudManager.cloudStorage, currentItemProperties.getFile_id());
                break;
            default:
                break;
        }
    }

    /**
     * Same storage steps as the raw-metadata overload, but the row is built from
     * CloudFileProperties and the given conflict state is saved with a Standard item. The Network
     * branch does not pass conflictState on.
     */
    public void insertOperationResultToDB(CloudFileProperties currentItemProperties, String conflictState, File localCTFile) {


        boolean allowedForLocalPreview = CloudUtils.isLinkedToCloudLoclaCheck(myCloudManager.getCloudStorage());

        if (!allowedForLocalPreview) {
            return;
        }

            CloudFileMetadataORM currentItemORM = new CloudFileMetadataORM(true, myCloudManager.getCloudStorage(), currentItemProperties, true, localCTFile);
            Log.d("encryption.UI", getClass().getSimpleName() + " CLUIU PU onUpload success ORM update save " + currentItemORM.getTitle() + " local_path: " + currentItemORM.getLocal_path() + " saveTime = " + currentItemORM.getSaveTime());


        switch (myCloudManager.getCloudStorage().getPathType()) {
            case Standard:
                CloudFileMetadataORM.insertCloudFileMetaData(mContext, currentItemORM, false, conflictState);

                List<CloudFileMetadataORM> allParentFolders = collectAllLevelParentFolders(currentItemProperties.getPath());

                CloudFileMetadataORM.insertCloudFoldersMetaDatas(mContext, allParentFolders, myCloudManager.cloudStorage);
                CloudFileMetadataORM.addCloudDirChild(mContext, FilenameUtils.getFullPathNoEndSeparator(currentItemProperties.getPath()), myCloudManager.cloudStorage, currentItemProperties.getPath());
                break;
            case Network:
                List<String> parent_ids = currentItemProperties.getParent_ids();
                List<String> allLevelParentIDs = new ArrayList<>(collectAllLevelParentsID(parent_ids));
                CloudFileMetadataORM.insertCloudFileMetaDataWithAllLevelsParentsIDs(mContext, currentItemORM, allLevelParentIDs, false);
                CloudFileMetadataORM.addCloudDirsChilds(mContext, parent_ids, myCloudManager.cloudStorage, currentItemProperties.getFile_id());
                break;
            default:
                break;
        }


        }

    /**
     * Handles an item that the cloud reports as missing. If a regular local copy still exists, the
     * item is kept and flagged NoVersionInCloud in both the database and the UI. Otherwise the row
     * and the UI entry are removed.
     */
    protected void processUIandDBforFileNotFoundException(String localPath, String cloudPath, boolean isFolder) {
        File localFile = null;

        if (!TextUtils.isEmpty(localPath)) {
            localFile = new File(localPath);
        }

        // An empty or null local path, a missing file, or a directory all lead to removal rather
        // than a conflict flag.
        if (localFile != null && localFile.exists() && !localFile.isDirectory()) {
            CloudFileMetadataORM.addCloudFileConflictState(mContext, cloudPath, myCloudManager.getCloudStorage(), CloudFilesConflictStates.NoVersionInCloud);

            CloudOperationsResultHandlingUtils.sendCloudUiUpdateWithConflictState(myCloudManager.getCloudStorage(), cloudPath, isFolder, CloudFilesConflictStates.NoVersionInCloud);
        } else {
            CloudFileMetadataORM.deleteMetaByCloudPathOrId(mContext, myCloudManager.getCloudStorage(), cloudPath);
            CloudOperationsResultHandlingUtils.sendCloudUiUpdateRemoveItem(cloudPath, myCloudManager.getCloudStorage());
        }

        // The cached state is cleared in both cases, so the next display of the item recomputes
        // it.
        EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder().removeState(cloudPath);
    }

    //</editor-fold>

    //<editor-fold desc="Delete Bookmark and Decrypted">
    public void updateBookmarkAndDecryptedWithNewFileIDAndCloudPathInTheDB(String oldKey, boolean isFolder, CloudFileProperties currentItemProperties, boolean recalculateLocalPath) {
        // Moves a bookmark and a decrypted entry from oldKey to the item's new key: the cloud path
        // for Standard storages, or the file ID for Network storages. Both lookups use oldKey, and
        // either may be absent.
        BookmarksManager manager = new BookmarksManager(mContext);
        DecryptedEntriesManager managerDecrypted = new DecryptedEntriesManager(mContext);

        BMark bMark = manager.getCloudBookmark(myCloudManager.getCloudStorage(), oldKey);
        DecryptedEntry decryptedEntry = managerDecrypted.getCloudDecryptedEntry(myCloudManager.getCloudStorage(), oldKey);

        switch (myCloudManager.getCloudStorage().getPathType()) {
            case Standard:
                // The device path is changed by replacing every occurrence of oldKey. For example,
                // "/sdcard/Cloud/A/x.txt" with oldKey "/A/x.txt" and new path "/B/x.txt" becomes
                // "/sdcard/Cloud/B/x.txt". This change is made on the in-memory object only.
                if (bMark != null) {
                    if (recalculateLocalPath) {
                        //set new_Cloud_Path as local_Path too
                        bMark.setPath_on_device(bMark.getPath_on_device().replace(oldKey, currentItemProperties.getPath()));
                    }

                    // The update call runs only when the stored cloud path differs from the new
                    // key, ignoring case. A key that differs only in letter case leaves the record
                    // unchanged.
                    if (!bMark.getPath_on_cloud().equalsIgnoreCase(currentItemProperties.getPath())) {
                        manager.updateBookmarkPathOnCloud(bMark, currentItemProperties.getPath());
                    }
                }

                if (decryptedEntry != null) {
                    if (recalculateLocalPath) {
                        decryptedEntry.setPath_on_device(decryptedEntry.getPath_on_device().replace(oldKey, currentItemProperties.getPath()));
                    }

                    if (!decryptedEntry.getPath_on_cloud().equalsIgnoreCase(currentItemProperties.getPath())) {
                        managerDecrypted.updateDecryptEntryPathOnCloud(decryptedEntry, currentItemProperties.getPath());
                    }
                }
                break;
            // Same steps as the Standard branch, with the file ID used as both the new cloud key
            // and the replacement text in the device path.
            case Network:
                if (bMark != null) {
                    if (recalculateLocalPath) {
                        //set new_Cloud_Path as local_Path too
                        bMark.setPath_on_device(bMark.getPath_on_device().replace(oldKey, currentItemProperties.getFile_id()));
                    }

                    if (!bMark.getPath_on_cloud().equalsIgnoreCase(currentItemProperties.getFile_id())) {
                        manager.updateBookmarkPathOnCloud(bMark, currentItemProperties.getFile_id());
                    }
                }

                if (decryptedEntry != null) {
                    if (recalculateLocalPath) {
                        decryptedEntry.setPath_on_device(decryptedEntry.getPath_on_device().replace(oldKey, currentItemProperties.getFile_id()));
                    }

                    if (!decryptedEntry.getPath_on_cloud().equalsIgnoreCase(currentItemProperties.getFile_id())) {
                        managerDecrypted.updateDecryptEntryPathOnCloud(decryptedEntry, currentItemProperties.getFile_id());
                    }
                }
                break;
            default:
                break;
        }
    }
    //</editor-fold>

    //<editor-fold desc="getters and setters">
    public CopyMoveUpdater getLongOperationUpdater() {
        return longOperationUpdater;
    }

    public void setLongOperationUpdater(CopyMoveUpdater longOperationUpdater) {
        this.longOperationUpdater = longOperationUpdater;
    }

    //</editor-fold>


    //<editor-fold desc="Helpers">

    //<editor-fold desc="Temporal file management">
    private void initializeTemporalFile(String destinationPath) {
        // Only one temporary path is held per instance, so removeTemporalFileInfoFromDB clears
        // whichever path was set most recently.
        operationTempFilePath = getDestDownloadTempFilePath(destinationPath);
        LongOperationsFilesORM.insertLongOperationsFileORM(mContext, operationTempFilePath); //add entry into database
    }

    /**
     * @param destFilePath - path to destination file
     * @return path to temp file with extension .downl
     */
    public static String getDestDownloadTempFilePath(String destFilePath) {
        File newFile = new File(destFilePath);
        File parentDir = newFile.getParentFile();
        // The name is a hidden file built from the hash code of the destination file name. For
        // "/sdcard/Cloud/Docs/a.txt" the result is "/sdcard/Cloud/Docs/.<hash>.downl", where
        // <hash> is the decimal hashCode of "a.txt" and can carry a minus sign.
        String tempFilePath = parentDir.getPath() + "/." + String.valueOf(new File(destFilePath).getName().hashCode()) + ".downl";

        return new File(tempFilePath).getPath();
    }

    private void removeTemporalFileInfoFromDB() {
        // Removes the record for operationTempFilePath as it was set by the latest
        // initializeTemporalFile call.
        LongOperationsFilesORM.deleteLongOperationsFile(mContext, operationTempFilePath);
    }
    //</editor-fold>

    public String makeLocalFilePathFromCloudPathOrID(String cloudPath_fileID, String fileName) {
        // Resolves and, if needed, creates the local folder first, then adds the file name. The
        // resulting path is where a download's temporary file is placed.
        String translatedFolderPath = getCloudLocalChildFolderFullPath(mContext, cloudPath_fileID);

        String destFilePath = "";

        switch (myCloudManager.getCloudStorage().getPathType()) {
            case Standard:
                // For Standard storages the file name is taken from the cloud path, and the folder
                // part is already in translatedFolderPath.
                destFilePath = translatedFolderPath + FilenameUtils.getName(cloudPath_fileID);
                break;
            case Network:
                // For Network storages each ID gets its own subfolder, with the given name as the
                // file inside it.
                destFilePath = translatedFolderPath + "/" + fileName;
                break;
        }

        return destFilePath;
    }

    /**
     * Maps a cloud path or ID to a folder under the local mirror root and creates it if it is
     * missing. If it can be neither found nor created, the mirror root itself is returned.
     */
    public String getCloudLocalChildFolderFullPath(Context context, String cloudPath_fileID) {
        String translatedFolderPath = "";

        switch (myCloudManager.getCloudStorage().getPathType()) {
            case Standard:
                // Standard storages keep the cloud folder structure. For "/Docs/a.txt" the folder
                // part is "/Docs/", which gives "<root>//Docs/" before slashes are collapsed.
                translatedFolderPath = myCloudManager.getCloudLocalFolderPath(context) + "/" + FilenameUtils.getFullPath(cloudPath_fileID);
                break;
            case Network:
                // For Network storages the whole ID becomes a folder name under the root.
                translatedFolderPath = myCloudManager.getCloudLocalFolderPath(context) + "/" + cloudPath_fileID;
                break;
        }

        // Collapses each pair of slashes left by the joins above. For example, "<root>//Docs/"
        // becomes "<root>/Docs/".
        translatedFolderPath = translatedFolderPath.replaceAll("//", "/");
        File translatedFolder = new File(translatedFolderPath);

        // mkdirs is tried only when the path is not already an existing directory. The root
        // fallback is used only when that creation fails.
        if (!(translatedFolder.exists() && translatedFolder.isDirectory()) && !translatedFolder.mkdirs()) {
            translatedFolderPath = myCloudManager.getCloudLocalFolderPath(context);
        }

        return translatedFolderPath;
    }

    //<editor-fold desc="Metadata structure collectors">

    //<editor-fold desc="StandardCloudParent">
     protected List<CloudFileMetadataORM> collectAllLevelParentFolders(String cloudChildPath) {
        // Builds one folder row for each ancestor of a Standard cloud path, up to and including
        // the root. Each row records only its direct child. With root "/", "/A/B/c.txt" gives
        // "/A/B" (child "/A/B/c.txt"), "/A" (child "/A/B") and "/" (child "/A").
        List<CloudFileMetadataORM> allLevelParentsMeta = new ArrayList<>();

        // Compared ignoring case. The loop ends only when the walk reaches a path that equals the
        // manager's root path.
        while (!cloudChildPath.equalsIgnoreCase(myCloudManager.getRootPath())) {
            String parentCloudPath = FilenameUtils.getFullPathNoEndSeparator(cloudChildPath);
            String parentTitle = FilenameUtils.getName(parentCloudPath);

            CloudFileMetadataORM parentMeta = new CloudFileMetadataORM(false, myCloudManager.getCloudStorage(), parentCloudPath, parentTitle, System.currentTimeMillis(), null, 0L, null, true, false, 0L, false, null);
            // Each row claims exactly one child. The database insert that receives these rows is
            // responsible for combining them with existing children.
            parentMeta.setChildItemsCount(1);
            parentMeta.getChildPathsOrIDs().add(cloudChildPath);

            allLevelParentsMeta.add(parentMeta);

            cloudChildPath = parentCloudPath;
        }

        return allLevelParentsMeta;
    }
    //</editor-fold>

    //<editor-fold desc="NetworkCloudParent">
    protected List<String> collectAllLevelParentsID(List<String> allParentIDs) {
        // Expands direct parent IDs into every ancestor ID. Ancestors are read from the database
        // where a row exists; otherwise they are loaded from the cloud and stored. Returns an
        // empty list for null input.
        List<String> allLevelParentsID = new ArrayList<>();

        // A set, so an ancestor reached through several parents appears once. The order of the
        // returned list is not defined.
        Set<String> IDsCollector = new HashSet<>();

        if (allParentIDs != null) {
            IDsCollector.addAll(allParentIDs);

            for (String cloudID : allParentIDs) {
                // Reaching the root ID stops the loop. Any IDs listed after it were already added
                // to the set but are not walked.
                if (cloudID.equalsIgnoreCase(myCloudManager.getRootPath())) {
                    break;
                }

                CloudFileMetadataORM metadataFromBD = CloudFileMetadataORM.getCloudFileMetaByID(mContext, myCloudManager.getCloudStorage(), cloudID, false);

                // Unknown parent: its metadata is fetched from the cloud and stored as a folder
                // row. If properties come back, that ID and, unless it is the root, its own
                // ancestors are added through recursion.
                if (metadataFromBD == null) {
                    CloudFileProperties properties = loadItemMeta(cloudID, true);
                    CloudFileMetadataORM metadataFromProperties = myCloudManager.constructCloudORMItemFromCloudFileProperties(properties, true, false, null);

                    CloudFileMetadataORM.insertCloudFolderMetaDatas(mContext, metadataFromProperties, myCloudManager.getCloudStorage());

                    if (properties != null) {
                        IDsCollector.add(properties.getFile_id());

                        if (!properties.getFile_id().equalsIgnoreCase(myCloudManager.getRootPath())) {
                            IDsCollector.addAll(collectAllLevelParentsID(properties.getParent_ids()));
                        }
                    }

                } else {
                    // Known parent: its ancestors are taken from stored rows only, with no cloud
                    // call.
                    List<String> allLevelParentsIDs = collectAllLevelParentsIDFromBD(metadataFromBD.getFile_id());
                    IDsCollector.addAll(allLevelParentsIDs);
                }

            }
        }

        // Copies the deduplicated IDs into the list that is returned.
        allLevelParentsID.addAll(IDsCollector);

        return allLevelParentsID;
    }

    /**
     * Depth-first walk over stored parent IDs. The walk stops at any ID without a row, and the
     * returned list can contain repeats, which the caller's set removes.
     */
    private List<String> collectAllLevelParentsIDFromBD(String cloudID) {
        List<String> allCloudIDs = new ArrayList<>();

        CloudFileMetadataORM metadataFromBD = CloudFileMetadataORM.getCloudFileMetaByID(mContext, myCloudManager.getCloudStorage(), cloudID, false);

        if (metadataFromBD != null) {
            allCloudIDs.addAll(metadataFromBD.getParentsIDs());

            for (String parentID : metadataFromBD.getParentsIDs()) {
                allCloudIDs.addAll(collectAllLevelParentsIDFromBD(parentID));
            }
        }

        return allCloudIDs;
    }
    //</editor-fold>

    //</editor-fold>


    public abstract boolean isFileFolderNameExists(String cloudPath, String title, boolean isFolder);
    //</editor-fold>
}
