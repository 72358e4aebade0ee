/*
 * Works out, for a deletion on local storage, which files under the selected item will be deleted
 * and which conflicts to report. It walks the tree with FileWalker, always including hidden files,
 * and runs a per-file check on each entry. Unlike the encryption collectors, a file with a
 * conflict is still queued, and its conflict is stored alongside it. Only files already marked
 * busy by a deletion are left out. The results go into the fields shared with the parent
 * collector.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.local;

import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.executors.FileWalker;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeleteProcessInfoCollectorLocal extends AbstractProcessInfoCollectorLocal {
    public DeleteProcessInfoCollectorLocal(CachedPermissionChecker cachedPermissionChecker) {
        super(cachedPermissionChecker);
        // Set after super() so that the busy comparisons test against DELETION.
        operationTODO = ProgressUtils.OperationType.DELETION;
    }


    @Override
    public ItemProcessInfo collectInfo(IconifiedListItemHeader header) {
        return super.collectInfo(header);
    }

    @Override
    protected ConflictItem internalDoFileOperationSpecificProcess(final File file) {
        if (!MediaManager.getInstance().checkStorageMounted(file)) {
            return new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.MEDIA_UNMOUNTED);
        }
        if (!file.exists()) {
            return new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.FILE_NOT_EXISTS);
        }
        if (PridefenFileUtils.isKitKatRestricted(itemHeader.getPath_on_device())) {
            return new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.KITKAT_RESTRICTION);
        }
        // Returns null for files already being deleted, which the caller then drops from the
        // queue.
        if (OperationUtils.getOperationFileBusyBy(file.getPath()).equals(operationTODO)) {
            return null;
        }
        if (OperationUtils.isBusy(file.getPath())) {
            return new ConflictItem(file.getPath(), operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY);
        }

        if (!hasWritePermission()) {
            return new ConflictItem(file.getPath(), operationTODO, ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
        }
        return null;
    }

    @Override
    protected void doInternalLocalFolderOperationSpecificProcess(final File currentFolder) {
        AutoCryptionEngine.getInstance();
        // Fixed to true, so deletion ignores the hidden-files preference and the loop below has no
        // hidden filter.
        boolean showAndProcessHiddenFiles = true;
        final FileWalker fileWalker = new FileWalker(showAndProcessHiddenFiles);
        fileWalker.walk(itemHeader.getPath_on_device());

        Map<String, String[]> map = fileWalker.getMap();
        Set<String> keySet = map.keySet();

        for (String parent : keySet) {
            // Parents on unmounted storage are skipped without any conflict.
            if (!MediaManager.getInstance().checkStorageMounted(new File(parent))) {
                continue;
            }

            if (isFolderBusy(parent)) {
                continue;
            }
            // A cancel request ends the whole pass, and entries already built for earlier parents
            // remain.
            if (isCanceled()) {
                break;
            }

            List<String> falseList = new ArrayList<String>();

            String[] fileList = map.get(parent);

            if (fileList == null) {
                continue;
            }

            for (String name : fileList) {
                if (isCanceled()) {
                    break;
                }
                if (OperationUtils.getOperationFileBusyBy(name).equals(operationTODO)) {
                    continue;
                }

                File currentInternalFile = new File(parent, name);
                // Counts every walked file that is not skipped as busy, before the check runs.
                filesInCurrentFolder++;
                // The check runs before the busy test so that its result can be stored after the
                // file is queued.
                ConflictItem conflict = internalDoFileOperationSpecificProcess(currentInternalFile);
                if (OperationUtils.getOperationFileBusyBy(currentInternalFile.getPath()).equals(operationTODO)) {
                    continue;
                }
                // Queued whatever the check returned; for example, a file on a KitKat-restricted
                // path is both queued and reported.
                falseList.add(name);
                filesToProcess.add(currentInternalFile.getPath());
                processableFolderOrFileSize += currentInternalFile.length();

                // Any reason, including NO_WRITE_PERMISSION, is stored; nothing is filtered out
                // the way the encryption collectors do it.
                if (conflict != null) {
                    storeInternalConflict(conflict);
                }
            }

            // Parents with no queued names are left out of the map.
            if (falseList.size() > 0) {
                foldersAndFilesToProcess.put(parent, falseList.toArray(new String[falseList.size()]));
            }
        }

    }

    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem item) {
        return null;
    }
}
