/*
 * Gathers the sizes, the files to process and the conflicts for one cloud item before an operation
 * runs on it. collectInfo stores the root header and branches on file or folder, then build packs
 * the accumulated fields into an ItemProcessInfo. A file gets its local size and one local
 * conflict check. A folder is first checked for busyness, then handed to the subclass hook, which
 * can call collectFolderProcessInfo to load each folder, record its processable files and recurse
 * depth-first into nested folders. Results accumulate in instance fields that collectInfo does not
 * reset, and cancel stops the recursion through a volatile flag and the current loader canceler.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.loader.CloudLoaderCanceler;
import com.pridefen.uem.encryption.cloud.loader.CloudLoaderUnit;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.CloudHeaderImpl;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.operations.progress.OperationCancelHandler;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.orm.model.CloudParentIDsORM;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class AbstractProcessInfoCollectorCloud implements ProcessInfoCollector {

    /**
     * Root item set by collectInfo; the helpers read the cloud type from it, so it must be set
     * before any collecting starts.
     */
    protected IconifiedListItemHeader itemHeader;
    /**
     * Files and folders to processing which are in local storage
     */
    protected HashMap<String, String[]> foldersAndFilesToProcess;
    /**
     * Files to processing which are cloud
     */
    protected HashMap<String, CloudHeader[]> cloudFilesToFolderMap;
    /**
     * List of files to processing
     */
    protected HashSet<String> filesToProcess;

    /**
     * Conflict on the root item itself: either from the single-file check or from a busy root
     * folder.
     */
    protected ConflictItem directConflict;

    /**
     * Conflicts found inside a folder tree, grouped by reason, with one set per reason.
     */
    protected HashMap<ConflictItem.ConflictReason, HashSet<ConflictItem>> internalConflicts;
    /**
     * Only the root-file path sets this here; for a folder it stays 0 unless a subclass sets it.
     */
    protected long totalSizeOfFileOrFolder;
    /**
     * Set by the subclass constructor and stamped on every conflict and on the built result.
     */
    protected ProgressUtils.OperationType operationTODO;
    /**
     * Incremented by subclasses for each file they count in the folder tree.
     */
    protected int filesInCurrentFolder;
    protected long processableSizeOfFileOrFolder;
    protected OperationCancelHandler cancelHandler;

    /**
     * Volatile so that a cancel from another thread is seen by the recursive collection loop.
     */
    private volatile boolean isCanceled = false;

    /**
     * Replaced for every folder visited, so cancel reaches the loader most recently started.
     */
    private CloudLoaderCanceler loadDataCanceler;

    public AbstractProcessInfoCollectorCloud() {
        filesToProcess = new HashSet<String>();
        cloudFilesToFolderMap = new HashMap<String, CloudHeader[]>();
        internalConflicts = new HashMap<ConflictItem.ConflictReason, HashSet<ConflictItem>>();
    }

    /**
     * The header must be assigned first, because every step of collectInfoIntern reads it.
     */
    public ItemProcessInfo collectInfo(IconifiedListItemHeader pItemHeader) {
        itemHeader = pItemHeader;
        collectInfoIntern();
        return build();
    }

    private void collectInfoIntern() {
        doInitAsCloudFileOrFolder();
    }

    private void doInitAsCloudFileOrFolder() {
        ItemHeader cloudHeader = itemHeader;

        if (cloudHeader.isFolder()) {
            doRootFolderProcessing();
        } else {
            doRootFileProcessing();

        }

    }

    private void doRootFileProcessing() {

        // For a single file the total and processable sizes are the same; a 2048-byte local copy
        // sets both to 2048.
        long processableSizeOfFile = totalSizeOfFileOrFolder = doCalulateItemTotalSize();

        processableSizeOfFileOrFolder = processableSizeOfFile;

        // The conflict check uses the device path, so a file without a local copy is judged by the
        // subclass rule for an empty path.
        directConflict = checkCloudFileForInLocalConflictState(itemHeader.getPath_on_device(), itemHeader);
    }

    protected void doRootFolderProcessing() {
        // A busy root folder yields only a direct conflict and returns, leaving the sizes at 0 and
        // no files collected.
        if (isFolderBusy(itemHeader.getPath_on_cloud())) {
            directConflict = new ConflictItem(itemHeader.getPath_on_cloud(), operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY);
            return;
        }
        CloudHeader cloudHeader = itemHeader.getCloudHeader();
        doCloudFolderProcessing(itemHeader, cloudHeader);
    }

    protected abstract void doCloudFolderProcessing(ItemHeader pItemHeader, CloudHeader cloudHeader);

    protected abstract void accountFileProcessInfo(String localFilePath);

    protected abstract ConflictItem checkCloudFileForInLocalConflictState(String pLocalFilePath, ItemHeader pItemHeader);

    protected abstract ConflictItem checkCloudFileForInCloudConflictState(String pCloloudFilePath);

    protected abstract CloudHeader[] getProcessableFilesOfCurrentFolder(CloudHeader pheader);

    /**
     * Recreates the map if it is null, then adds the conflict to the set for its reason; two
     * FILE_IS_BUSY conflicts land in the same set.
     */
    protected void storeInternalConflict(ConflictItem pConflict) {
        if (internalConflicts == null) {
            internalConflicts = new HashMap<ConflictItem.ConflictReason, HashSet<ConflictItem>>();
        }
        HashSet<ConflictItem> conflict = internalConflicts.get(pConflict.getReason());
        if (conflict == null) {
            conflict = new HashSet<ConflictItem>();
            internalConflicts.put(pConflict.getReason(), conflict);
        }
        conflict.add(pConflict);
    }

    protected ItemProcessInfo build() {
        return new ItemProcessInfo(totalSizeOfFileOrFolder, processableSizeOfFileOrFolder, filesInCurrentFolder,
                filesToProcess, foldersAndFilesToProcess, cloudFilesToFolderMap, directConflict, internalConflicts, operationTODO);
    }

    /**
     * Folders are sized from their local mirror: Standard clouds by the mirror directory, Network
     * clouds by summing the local files named in the child metadata. A file is sized by its device
     * copy, 0 when that path is null or missing.
     */
    private long doCalulateItemTotalSize() {
        Context context = EncryptionApplication.getAppContext();
        if (itemHeader.isFolder()) {

            if (itemHeader.getCloudType().getPathType().equals(CloudPathType.Standard)) {

                String cloudFolderPath = CloudUtils.getCloudLocalFolderPath(context, itemHeader.getCloudType())
                        + itemHeader.getPath_on_cloud();
                File cloudFolder = new File(cloudFolderPath);
                // FileUtils.sizeOf throws for a nonexistent path, so a missing or non-directory
                // mirror is reported as 0 first.
                if (!cloudFolder.isDirectory() || !cloudFolder.exists()) {
                    return 0;
                }

                return FileUtils.sizeOf(cloudFolder);
            } else {
                final File cloudLocalRootFolder = new File(CloudUtils.getCloudLocalFolderPath(context, itemHeader.getCloudType()));

                List<String> foderContentMetadataAbsolutePaths = CloudParentIDsORM.getAllLevelChildMetaLocalPathes(context,
                        itemHeader.getPath_on_cloud());

                if (foderContentMetadataAbsolutePaths.size() == 0) {
                    return 0;
                }

                long size = 0;

                // Metadata entries whose local file is absent add nothing, so the sum covers only
                // downloaded content.
                for (String folderContentMetadataAbsolutePath : foderContentMetadataAbsolutePaths) {
                    File f = new File(folderContentMetadataAbsolutePath);
                    if (!f.exists()) {
                        continue;
                    }

                    size += f.length();
                }

                return size;
            }
        } else {

            if (itemHeader.getPath_on_device() == null) {
                return 0;
            }

            File file = new File(itemHeader.getPath_on_device());
            if (!file.exists()) {
                return 0;
            }
            return file.length();
        }
    }

    /**
     * Loads the folder content, collects its processable files and recurses into its nested folders.
     */
    protected void collectFolderProcessInfo(CloudHeader pIdOfProcessableFolder) {

        // A new canceler per folder lets cancel interrupt whichever load is currently running.
        loadDataCanceler = new CloudLoaderCanceler();

        CloudLoaderUnit loader = new CloudLoaderUnit(pIdOfProcessableFolder.getCloudType(), pIdOfProcessableFolder.getPath_on_cloud(),
                false, loadDataCanceler);
        // Loading must finish before the hook below runs, because the processable files are read
        // from the metadata stored by this load.
        loader.loadDataOnFullDepth();

        CloudHeader[] filesOfCurrentFolder = getProcessableFilesOfCurrentFolder(pIdOfProcessableFolder);

        // A null result means the folder contributes no entry to the map.
        if (filesOfCurrentFolder != null) {
            cloudFilesToFolderMap.put(pIdOfProcessableFolder.getPath_on_cloud(), filesOfCurrentFolder);
        }

        // Only direct child folders are listed; deeper levels are reached through the recursive
        // call below.
        List<CloudHeader> nestedFoldersOfCurrentFolder = getFirstLevelNestedFoldersOfCurrentFolder(pIdOfProcessableFolder);

        if (nestedFoldersOfCurrentFolder != null && !nestedFoldersOfCurrentFolder.isEmpty()) {

            for (CloudHeader cloudNestedFolderHeader : nestedFoldersOfCurrentFolder) {
                // Cancellation is checked before and after the busy lookup so a cancel issued
                // meanwhile stops the walk at once.
                if (isCanceled()) {
                    return;
                }

                // A busy nested folder is skipped with its whole subtree and, unlike a busy root,
                // records no conflict.
                if (isFolderBusy(cloudNestedFolderHeader.getPath_on_cloud())) {
                    continue;
                }
                if (isCanceled()) {
                    return;
                }

                collectFolderProcessInfo(cloudNestedFolderHeader);

            }

        }
    }

    /**
     * Standard clouds address items by cloud path and Network clouds by file ID; any other path
     * type gives null.
     */
    protected String getCloudDependentNestedFileOrFolderPath(CloudFileMetadataORM pMetadataOfCloudFileOrFolder) {
        switch (pMetadataOfCloudFileOrFolder.getCloudStorage().getPathType()) {
            case Standard:
                return pMetadataOfCloudFileOrFolder.getCloud_path();
            case Network:
                return pMetadataOfCloudFileOrFolder.getFile_id();
            default:
                break;
        }
        return null;
    }

    /**
     * Delegates to OperationUtils, which tracks the paths held by running operations.
     */
    protected boolean isFolderBusy(String foldersPath) {
        return OperationUtils.isBusy(foldersPath);
    }

    private List<CloudFileMetadataORM> getNestedFoldersInfoFromDb(String pParentPathOrId) {
        return getAllNestedFoldersIdOrPathesFromDB(pParentPathOrId, itemHeader.getCloudType());
    }

    /**
     * Builds child headers from the folder metadata of one parent, skipping invalid entries and
     * path types other than Network or Standard. The parent must be a CloudHeaderImpl, since it is
     * cast to extend its ID and visible paths.
     */
    private List<CloudHeader> getFirstLevelNestedFoldersOfCurrentFolder(CloudHeader parentFolderPath) {
        CloudStorages cloudType = itemHeader.getCloudType();
        List<CloudHeader> nestedFolders = new ArrayList<CloudHeader>();

        List<CloudFileMetadataORM> folders = getFirstLevelNestedFolders(parentFolderPath.getPath_on_cloud());

        if (folders == null || folders.isEmpty()) {
            return nestedFolders;
        }

        for (CloudFileMetadataORM cloudFolderMetadata : folders) {
            if (!cloudFolderMetadata.isMetadataValid()) {
                continue;
            }

            CloudHeaderImpl parentHeader = (CloudHeaderImpl) parentFolderPath;

            if (cloudType.getPathType().equals(CloudPathType.Network)) {
                // Network clouds also extend the parent's chain of IDs with the child's file ID.
                nestedFolders.add(new CloudHeaderImpl(cloudFolderMetadata.getTitle(), getCloudDependentNestedFileOrFolderPath(cloudFolderMetadata),
                        cloudFolderMetadata.getLocal_path(), parentHeader.getDeeperLevelPathOfIDs(cloudFolderMetadata.getFile_id()),
                        ((CloudHeaderImpl) parentFolderPath).getDeeperLevelUserVissiblePath(cloudFolderMetadata.getTitle()), cloudType));
            } else if (cloudType.getPathType().equals(CloudPathType.Standard)) {
                // Standard clouds need no ID chain, so null is passed for it.
                nestedFolders.add(new CloudHeaderImpl(cloudFolderMetadata.getTitle(), getCloudDependentNestedFileOrFolderPath(cloudFolderMetadata),
                        cloudFolderMetadata.getLocal_path(), null,
                        ((CloudHeaderImpl) parentFolderPath).getDeeperLevelUserVissiblePath(cloudFolderMetadata.getTitle()), cloudType));
            }
        }

        return nestedFolders;
    }

    private List<CloudFileMetadataORM> getFirstLevelNestedFolders(String parentFolderPathOrID) {
        List<CloudFileMetadataORM> nestedFolders = CloudFileMetadataORM.getCloudFoldersMetaByParentPathOrID(
                EncryptionApplication.getAppContext(), itemHeader.getCloudType(), parentFolderPathOrID);
        return nestedFolders;
    }

    /**
     * Queries every folder level below the parent, by path for Standard clouds and by parent ID
     * for Network clouds; other types give null.
     */
    private List<CloudFileMetadataORM> getAllNestedFoldersIdOrPathesFromDB(String parentPathOrId, CloudStorages cloudType) {
        Context appContext = EncryptionApplication.getAppContext();

        switch (cloudType.getPathType()) {
            case Standard:
                return CloudFileMetadataORM.getAllLevelCloudFoldersByParentPath(appContext, cloudType, parentPathOrId);
            case Network:
                return CloudFileMetadataORM.getAllLevelChildFoldersByParentFolderID(appContext, cloudType, parentPathOrId);
            default:
                break;
        }

        return null;

    }

    /**
     * Same lookup rule for the files directly inside one folder; null for other path types.
     */
    protected List<CloudFileMetadataORM> getMetaDatasOfNestedFilesOfCurrentFolder(String parentFolderPathOrId, CloudStorages cloudType) {
        Context appContext = EncryptionApplication.getAppContext();

        switch (cloudType.getPathType()) {
            case Standard:
                return CloudFileMetadataORM.getCloudFileMetaByParentPath(appContext, cloudType, parentFolderPathOrId);
            case Network:
                return CloudFileMetadataORM.getCloudFileMetaByParentID(appContext, cloudType, parentFolderPathOrId);
            default:
                break;
        }
        return null;
    }

    @Override
    public void cancel() {
        // The flag is set before the loader is stopped, so the loops see the cancel once the
        // current load returns.
        isCanceled = true;
        // No loader exists before the first folder was collected
        if (loadDataCanceler != null) {
            loadDataCanceler.cancelLoad();
        }
    }

    @Override
    public boolean isCanceled() {
        return isCanceled;
    }
}
