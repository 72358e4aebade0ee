/*
 * Works out, for a move on local storage, which files under the selected item can be moved and
 * which raise conflicts, checking both the source and the destination. There are two folder
 * passes. The File-based pass queues every visible file not already being moved, because its
 * per-file check always returns null. The buffer-based pass builds a CopyMoveBuffer for each file,
 * runs the source and destination check on it, and writes the results into the caller's buffer
 * instead of the collector's own map. That buffer is then added to
 * foldersAndFilesAsAbstractProcessItemsToProcess for the move to consume.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoveProcessInfoCollectorLocal extends AbstractProcessInfoCollectorLocalWithDest {
    public MoveProcessInfoCollectorLocal(CachedPermissionChecker cachedPermissionChecker) {
        super(cachedPermissionChecker);
        // Set after super() so that the busy comparisons test against MOVE.
        operationTODO = ProgressUtils.OperationType.MOVE;
    }

    @Override
    public ItemProcessInfo collectInfo(IconifiedListItemHeader header) {
        return super.collectInfo(header);
    }

    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem item) {
        return super.collectInfo(item);
    }

    @Override
    protected ConflictItem internalDoFileOperationSpecificProcess(final ItemWithDestinationPath name) {
        File file = null;
        File file2 = null;
        if (!TextUtils.isEmpty(name.getSrcPath())) {
            file = new File(name.getSrcPath());
        }
        if (!TextUtils.isEmpty(name.getDestinationPath())) {
            file2 = new File(name.getDestinationPath());
        }
        if (file == null || !file.exists()) {
            return new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.FILE_NOT_EXISTS);
        }
        if (file != null && file2 != null) {
            if (!MediaManager.getInstance().checkStorageMounted(file)) {
                return new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.MEDIA_UNMOUNTED);
            } else if (!MediaManager.getInstance().checkStorageMounted(file2)) {
                // This conflict names the destination path, while a source mount failure names the
                // selected item.
                return new ConflictItem(name.getDestinationPath(), operationTODO, ConflictItem.ConflictReason.MEDIA_UNMOUNTED);
            } else {
                // A source already being moved returns null instead of FILE_IS_BUSY.
                if (OperationUtils.getOperationFileBusyBy(file.getPath()).equals(operationTODO)) {
                    return null;
                }
                if (OperationUtils.isBusy(file.getPath())) {
                    return new ConflictItem(file.getPath(), operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY);
                }

                if (!hasWritePermission()) {
                    return new ConflictItem(file.getPath(), operationTODO, ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
                }


                // Checked only after the source permission passes, so a missing source permission
                // hides a missing destination permission.
                if (!hasWritePermissionDest()) {
                    return new ConflictItem(name.getDestinationPath(), operationTODO, ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
                }

                return null;
            }
        }
        return null;
    }

    @Override
    protected void doInternalLocalFolderOperationSpecificProcess(final File currentFolder) {
        boolean showAndProcessHiddenFiles = PreferenceUtils.isShowAndProcessHiden(EncryptionApplication.getAppContext());
        final FileWalker fileWalker = new FileWalker(showAndProcessHiddenFiles);
        fileWalker.walk(itemHeader.getPath_on_device());

        Map<String, String[]> map = fileWalker.getMap();
        Set<String> keySet = map.keySet();
        for (String parent : keySet) {

            // Cancel is tested first here, before the folder busy and mount tests.
            if (isCanceled()) {
                break;
            }

            if (isFolderBusy(parent)) {
                continue;
            }
            if (!MediaManager.getInstance().checkStorageMounted(new File(parent))) {
                continue;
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
                File currentInternalFile = new File(parent, name);
                if (!currentInternalFile.isHidden() || showAndProcessHiddenFiles) {

                    filesInCurrentFolder++;
                    ConflictItem conflict = internalDoFileOperationSpecificProcess(currentInternalFile);
                    // This branch is not reached from this pass, because the File overload never
                    // returns a conflict.
                    if (conflict != null && !conflict.getReason().equals(ConflictItem.ConflictReason.NO_WRITE_PERMISSION)) {
                        storeInternalConflict(conflict);
                    } else {
                        if (!OperationUtils.getOperationFileBusyBy(currentInternalFile.getPath()).equals(operationTODO)) {
                            falseList.add(name);
                            filesToProcess.add(currentInternalFile.getPath());
                            processableFolderOrFileSize += currentInternalFile.length();
                        }
                    }

                }
            }

            if (falseList.size() > 0) {
                foldersAndFilesToProcess.put(parent, falseList.toArray(new String[falseList.size()]));
            }
        }

    }

    @Override
    protected void doInternalLocalFolderOperationSpecificProcess(final ItemWithDestinationPath itemWithDestinationPath) {
        CopyMoveBuffer api = (CopyMoveBuffer) itemWithDestinationPath;
        boolean showAndProcessHiddenFiles = PreferenceUtils.isShowAndProcessHiden(EncryptionApplication.getAppContext());

        final FileWalker fileWalker = new FileWalker(showAndProcessHiddenFiles);
        fileWalker.walk(itemHeader.getPath_on_device());

        Map<String, String[]> map = fileWalker.getMap();
        Set<String> keySet = map.keySet();

        // Counts only queued files, unlike filesInCurrentFolder, which also counts files that have
        // conflicts.
        int filesCount = 0;
        for (String parent : keySet) {
            if (isCanceled()) {
                break;
            }
            if (isFolderBusy(parent)) {
                continue;
            }
            if (!MediaManager.getInstance().checkStorageMounted(new File(parent))) {
                continue;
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
                File currentInternalFile = new File(parent, name);

                if (!currentInternalFile.isHidden() || showAndProcessHiddenFiles) {
                    filesInCurrentFolder++;

                    // Each file gets its own buffer whose source is the file's path and whose
                    // destination is api's destination as given; for example, the file /a/b/x.txt
                    // moved to /dst is checked as the pair /a/b/x.txt and /dst.
                    CopyMoveBuffer copyMoveBuffer = new CopyMoveBuffer(currentInternalFile.getPath(), api.getDst(), currentInternalFile.length(), false, false);
                    ConflictItem conflict = internalDoFileOperationSpecificProcess(copyMoveBuffer);

                    // Any conflict, including NO_WRITE_PERMISSION, keeps the file out of the
                    // queue, which is stricter than the other passes.
                    if (conflict == null) {
                        falseList.add(name);
                        filesToProcess.add(currentInternalFile.getPath());
                        processableFolderOrFileSize += currentInternalFile.length();
                        filesCount++;
                    } else {
                        storeInternalConflict(conflict);
                    }

                }
            }


            if (falseList.size() > 0) {
                // The local map is api's own map, which shadows the collector's field, so the
                // results of this pass land in the buffer.
                Map<String, String[]> foldersAndFilesToProcess = api.getFoldersAndFilesToProcess();
                foldersAndFilesToProcess.put(parent, falseList.toArray(new String[falseList.size()]));
            }
        }


        api.setFilesToProcess(filesToProcess);
        api.setSize(0L);
        // Hands over filesCount, the number of queued files.
        api.setFileInFolderToProcess(filesCount);


        // Copy the Map.
        HashMap<String, String[]> copiedInternalMap = new HashMap<String, String[]>(fileWalker.getMap());
        api.setFilesAndFoldersToProcess(copiedInternalMap);

        // Registers the filled buffer as a process item for the later move step.
        foldersAndFilesAsAbstractProcessItemsToProcess.add(api);
    }


    @Override
    protected ConflictItem internalDoFileOperationSpecificProcess(final File file) {
        return null;
    }
}
