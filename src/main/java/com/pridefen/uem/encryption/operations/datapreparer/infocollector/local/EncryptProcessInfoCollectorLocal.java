/*
 * Works out, for an encryption on local storage, which files under the selected item can be
 * encrypted and which raise conflicts. The walk honours the hidden-files preference, and each
 * visible file goes through a per-file check in a fixed order. A conflict is stored unless its
 * reason is a missing write permission, and the file is queued unless it is already marked busy by
 * an encryption. The queued names, paths, count and total size go into the fields shared with the
 * parent collector.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.local;

import com.pridefen.uem.encryption.application.EncryptionApplication;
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
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EncryptProcessInfoCollectorLocal extends AbstractProcessInfoCollectorLocal {


    public EncryptProcessInfoCollectorLocal(CachedPermissionChecker cachedPermissionChecker) {
        super(cachedPermissionChecker);
        // Set after super() so that the busy comparisons test against ENCRYPTION.
        operationTODO = ProgressUtils.OperationType.ENCRYPTION;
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
        if (PridefenFileUtils.isKitKatRestricted(itemHeader.getPath_on_device())) {
            return new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.KITKAT_RESTRICTION);
        }
        // A file already being encrypted is not reported as busy, so a second request does not
        // flood the user with conflicts for it.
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
        // Also reused per file so that hidden entries are filtered the same way the walker was
        // configured.
        boolean showAndProcessHiddenFiles = PreferenceUtils.isShowAndProcessHiden(EncryptionApplication.getAppContext());
        final FileWalker fileWalker = new FileWalker(showAndProcessHiddenFiles);
        fileWalker.walk(itemHeader.getPath_on_device());

        Map<String, String[]> map = fileWalker.getMap();
        Set<String> keySet = map.keySet();
        for (String parent : keySet) {

            // Unlike the decryption pass, the folder busy and cancel tests come before the mount
            // test here; the result is the same, because each one skips or stops.
            if (isFolderBusy(parent)) {
                continue;
            }
            if (isCanceled()) {
                break;
            }
            if (!MediaManager.getInstance().checkStorageMounted(new File(parent))) {
                continue;
            }

            List<String> falseList = new ArrayList<String>();

            // A parent mapped to null has nothing listed and is skipped.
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

                    // Counts visible files whether or not they end up queued.
                    filesInCurrentFolder++;
                    ConflictItem conflict = internalDoFileOperationSpecificProcess(currentInternalFile);
                    // A NO_WRITE_PERMISSION conflict is not stored, and the file goes to the else
                    // branch and is queued.
                    if (conflict != null && !conflict.getReason().equals(ConflictItem.ConflictReason.NO_WRITE_PERMISSION)) {
                        storeInternalConflict(conflict);
                    } else {
                        // Skips files already being encrypted, including the ones for which the
                        // check returned null for that reason.
                        if (!OperationUtils.getOperationFileBusyBy(currentInternalFile.getPath()).equals(operationTODO)) {
                            falseList.add(name);
                            filesToProcess.add(currentInternalFile.getPath());
                            // Adds File.length(), which is 0 for a path that no longer exists.
                            processableFolderOrFileSize += currentInternalFile.length();
                        }
                    }

                }
            }

            // Stores this parent's queued names as an array, and only when there are any.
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
