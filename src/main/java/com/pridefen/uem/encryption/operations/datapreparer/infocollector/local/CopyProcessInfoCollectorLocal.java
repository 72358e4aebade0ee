/*
 * Prepares a local copy. A single item is checked for source existence, mounted storage at both
 * ends, busy state and destination write permission, and the first failure becomes its conflict.
 * For a folder, the buffer-based overload walks the tree with FileWalker and builds a per-file
 * buffer to the same destination. It runs the single-file checks on each buffer, records accepted
 * files in the buffer and conflicts in internalConflicts, then appends the buffer to the inherited
 * list. The File-based overloads run no per-file checks, so only busy, mount and hidden filters
 * apply there.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.local;

import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.executors.FileWalker;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.operations.processitem.ItemWithDestinationPath;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CopyProcessInfoCollectorLocal extends AbstractProcessInfoCollectorLocalWithDest {

    public CopyProcessInfoCollectorLocal(CachedPermissionChecker cachedPermissionChecker) {
        super(cachedPermissionChecker);
        operationTODO = ProgressUtils.OperationType.COPY;
    }

    @Override
    public ItemProcessInfo collectInfo(IconifiedListItemHeader processableItem) {
        return super.collectInfo(processableItem);
    }

    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem processableItemWithDest) {
        return super.collectInfo(processableItemWithDest);
    }

    @Override
    protected ConflictItem internalDoFileOperationSpecificProcess(ItemWithDestinationPath item) {
        // Empty paths leave the File null, which the checks below treat as absent.
        File source = null, destination = null;
        if (!TextUtils.isEmpty(item.getSrcPath())) {
            source = new File(item.getSrcPath());
        }
        if (!TextUtils.isEmpty(item.getDestinationPath())) {
            destination = new File(item.getDestinationPath());
        }
        ConflictItem conflictReason = null;
        // A missing or empty source ends the checks with FILE_NOT_EXISTS.
        if(source == null || !source.exists()){
            conflictReason = new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.FILE_NOT_EXISTS);
            return conflictReason;
        }

        // With no destination, the mount, busy and permission checks are skipped and null is
        // returned.
        if (source != null && destination !=null) {
            if (!MediaManager.getInstance().checkStorageMounted(source)) {
                conflictReason = new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.MEDIA_UNMOUNTED);
                return conflictReason;
            }
            if (!MediaManager.getInstance().checkStorageMounted(destination)) {
                conflictReason = new ConflictItem(item.getDestinationPath(), operationTODO, ConflictItem.ConflictReason.MEDIA_UNMOUNTED);
                return conflictReason;
            }
            // A source the copy already holds yields no conflict; checked before isBusy so only
            // other operations produce FILE_IS_BUSY.
            if (OperationUtils.getOperationFileBusyBy(source.getPath()).equals(operationTODO)) {
                return null;
            }

            if (OperationUtils.isBusy(source.getPath())) {
                conflictReason = new ConflictItem(source.getPath(), operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY);
                return conflictReason;
            }
            // hasWritePermissionDest reads the collector's itemWithDest, not this method's item,
            // so every nested file is checked against the root destination.
            if (!hasWritePermissionDest()) {
                conflictReason = new ConflictItem(item.getDestinationPath(), operationTODO, ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
                return conflictReason;
            }
        }
        return conflictReason;
    }

    /**
     * Returns no conflict, so in the folder walk below every visible file reaches the else branch.
     */
    @Override
    protected ConflictItem internalDoFileOperationSpecificProcess(File file) {
        return null;
    }

    @Override
    protected void doInternalLocalFolderOperationSpecificProcess(File fileForProcess) {
        // The user preference decides both how the walker lists entries and whether hidden files
        // are skipped below.
        boolean isHiddenAndProcessable = PreferenceUtils.isShowAndProcessHiden(EncryptionApplication.getAppContext());
        FileWalker walker = new FileWalker(isHiddenAndProcessable);
        walker.walk(itemHeader.getPath_on_device());
        Map<String, String[]> filesAndFoldersToCopy = walker.getMap();
        // Busy or unmounted folders are skipped whole: their files are neither counted nor
        // reported.
        for (String folderForOperation : filesAndFoldersToCopy.keySet()) {
            if (isFolderBusy(folderForOperation)) {
                continue;
            }
            if (isCanceled()) {
                return;
            }
            if (!MediaManager.getInstance().checkStorageMounted(new File(folderForOperation))) {
                continue;
            }
            ArrayList<String> filwNamesToProcess = new ArrayList<>();

            String[] nestedNames = filesAndFoldersToCopy.get(folderForOperation);
            if (nestedNames == null) {
                continue;
            }
            for (String name : nestedNames) {
                if (isCanceled()) {
                    // Leaves only the inner loop; the outer loop returns at its next cancel check.
                    break;
                }
                File file = new File(folderForOperation, name);
                if (file.isHidden() && !isHiddenAndProcessable) {
                    continue;
                }
                // Counts every visible file, including ones later rejected or skipped.
                filesInCurrentFolder++;
                ConflictItem conflictReason = internalDoFileOperationSpecificProcess(file);
                // NO_WRITE_PERMISSION conflicts are not stored, so such files are treated as
                // accepted.
                if (conflictReason != null && !conflictReason.getReason().equals(ConflictItem.ConflictReason.NO_WRITE_PERMISSION)) {
                    storeInternalConflict(conflictReason);
                } else {
                    if (OperationUtils.getOperationFileBusyBy(file.getPath()).equals(operationTODO)) {
                        continue;
                    }
                    filwNamesToProcess.add(name);
                    filesToProcess.add(file.getPath());
                    processableFolderOrFileSize += file.length();
                }
            }
            // Only folders with at least one accepted name enter the map.
            if (filwNamesToProcess.size() > 0) {
                foldersAndFilesToProcess.put(folderForOperation, filwNamesToProcess.toArray(new String[filwNamesToProcess.size()]));
            }
        }
    }

    @Override
    protected void doInternalLocalFolderOperationSpecificProcess(ItemWithDestinationPath processItem) {
        // Requires the destination item to be a CopyMoveBuffer.
        CopyMoveBuffer buffer = (CopyMoveBuffer)processItem;

		boolean isHiddenAndProcessable = PreferenceUtils.isShowAndProcessHiden(EncryptionApplication.getAppContext());
        FileWalker walker = new FileWalker(isHiddenAndProcessable);
        walker.walk(itemHeader.getPath_on_device());
        Map<String, String[]> filesAndFoldersToCopy = walker.getMap();
		int filesCountToProcess = 0;

        for (String folderForOperation : filesAndFoldersToCopy.keySet()) {
            if (isCanceled()) {
                break;
            }
            if(isFolderBusy(folderForOperation) ||
                    !MediaManager.getInstance().checkStorageMounted(new File(folderForOperation))){
                continue;
            }
			ArrayList<String> filwNamesToProcess = new ArrayList<>();

            String[] nestedNames = filesAndFoldersToCopy.get(folderForOperation);
            if (nestedNames == null) {
                continue;
            }
            for (String name : nestedNames) {
                if(isCanceled()){
                    break;
                }
                File file = new File(folderForOperation, name);
                if (file.isHidden() && !isHiddenAndProcessable) {
                    continue;
                }
				filesInCurrentFolder++;
                // Each file gets a buffer aimed at the folder item's destination, sized by its own
                // length.
                CopyMoveBuffer fileBuffer = new CopyMoveBuffer(file.getPath(), buffer.getDst(), file.length(), false, false);
                ConflictItem conflictReason = internalDoFileOperationSpecificProcess(fileBuffer);
                // Accepted files are also counted in filesCountToProcess. Example: three visible
                // files with one busy elsewhere give filesInCurrentFolder 3 and
                // filesCountToProcess 2.
                if (conflictReason == null) {
                    filwNamesToProcess.add(name);
                    filesToProcess.add(file.getPath());
                    processableFolderOrFileSize += file.length();
					filesCountToProcess++;
                } else {
                    storeInternalConflict(conflictReason);
                }
            }
            if (filwNamesToProcess.size() > 0) {
                buffer.getFoldersAndFilesToProcess().put(folderForOperation, filwNamesToProcess.toArray(new String[filwNamesToProcess.size()]));
            }
        }
        // The collector's filesToProcess set is passed to the buffer.
        buffer.setFilesToProcess(filesToProcess);
        buffer.setSize(0);
		// Only accepted files are counted here, unlike filesInCurrentFolder.
		buffer.setFileInFolderToProcess(filesCountToProcess);
        // Holds the full walker listing, unfiltered by conflicts, in a new map; the accepted names
        // sit in getFoldersAndFilesToProcess.
        buffer.setFilesAndFoldersToProcess(new HashMap<String, String[]>(walker.getMap()));
        // Must come last, so the buffer in the list already holds its file set and counts.
        foldersAndFilesAsAbstractProcessItemsToProcess.add(buffer);
    }


}
