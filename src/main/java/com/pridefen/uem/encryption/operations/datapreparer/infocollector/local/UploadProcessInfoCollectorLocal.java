/*
 * Checks a local file or folder tree before an upload and records what can be uploaded. Each file
 * that passes every check is added to the inherited path list, the folder-contents map and the
 * byte total. For each file that fails, the first failing check becomes a ConflictItem. The folder
 * walk runs the per-file check on each visible child, so single files and folder contents follow
 * the same rules and fill the same counters. Header-level collection is left to the superclass.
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
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Implements methods which used to collect info about uploading on device operation.
 * 
 */
public class UploadProcessInfoCollectorLocal
        extends AbstractProcessInfoCollectorLocal {

    public UploadProcessInfoCollectorLocal(CachedPermissionChecker cachedPermissionChecker) {
        super(cachedPermissionChecker);
        // Set in the constructor so every ConflictItem built below carries the upload operation
        // type.
        operationTODO = ProgressUtils.OperationType.UPLOAD;
    }
    
    @Override
    public ItemProcessInfo collectInfo(IconifiedListItemHeader itemHeader) {
        return super.collectInfo(itemHeader);
    }

    @Override
    protected ConflictItem internalDoFileOperationSpecificProcess(File file) {
        // Checks run in a fixed order, and the first one that fails decides the single reason
        // reported. A file that is both encrypted and busy is reported as ALREADY_ENCRYPTED. The
        // first two conflicts carry the header's path; the later ones carry the file's own path.
        if (!file.exists()) {
            return new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.FILE_NOT_EXISTS);
        }

        if (PridefenFileUtils.isKitKatRestricted(itemHeader.getPath_on_device())) {
            return new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.KITKAT_RESTRICTION);
        }

        AutoCryptionEngine.getInstance();
        if (CryptoUtils.isFileEncrypted(file)) {
            return new ConflictItem(file.getPath(), operationTODO, ConflictItem.ConflictReason.ALREADY_ENCRYPTED);
        }

        if (OperationUtils.isBusy(file.getPath())) {
            return new ConflictItem(file.getPath(), operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY);
        }

        // Permission is checked last; null means the file passed every check.
        if (!hasWritePermission()) {
            return new ConflictItem(file.getPath(), operationTODO, ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
        }
        return null;
    }

    @Override
    protected void doInternalLocalFolderOperationSpecificProcess(File folder) {

        AutoCryptionEngine.getInstance();
        // Read once so the walker and the hidden-file filter below use the same setting.
        boolean showAndProcessHiden =
                PreferenceUtils.isShowAndProcessHiden(EncryptionApplication.getAppContext());
        FileWalker walker = new FileWalker(showAndProcessHiden);
        walker.walk(itemHeader.getPath_on_device());
        // Maps each folder path the walker found to the names of its entries; each name is joined
        // back to its folder path below.
        Map<String, String[]> fileFolderMap = walker.getMap();
        Set<String> itemKeySet = fileFolderMap.keySet();

        for (String path : itemKeySet) {
            // Busy folders are skipped whole, so their files are neither counted nor reported as
            // conflicts.
            if (isFolderBusy(path)) {
                continue;
            }
            // Cancellation is polled per folder and per file, and whatever was gathered before it
            // is kept.
            if (isCanceled()) {
                break;
            }
            ArrayList<String> processableFolders = new ArrayList<String>();

            String[] itemFileList = fileFolderMap.get(path);

            if (itemFileList == null) {
                continue;
            }

            for (String element : itemFileList) {
                if (isCanceled()) {
                    break;
                }
                File innerFile = new File(path, element);

                if (innerFile.isHidden() && !showAndProcessHiden) {
                    continue;
                }

                // The count is taken before the check, so conflicting files count too. Three
                // visible files with one already encrypted add 3 here, add 2 to filesToProcess
                // with their lengths summed, store one conflict and put the two good names in the
                // map.
                filesInCurrentFolder++;

                // check file
                ConflictItem innerConflictItem = internalDoFileOperationSpecificProcess(innerFile);
                if (innerConflictItem == null) {
                    processableFolders.add(element);
                    filesToProcess.add(innerFile.getPath());
                    processableFolderOrFileSize += innerFile.length();
                } else {
                    storeInternalConflict(innerConflictItem);
                }

            }
            // Only folders with at least one processable file get an entry. A cancel in mid-folder
            // still stores the names gathered so far.
            if (processableFolders.size() > 0) {
                foldersAndFilesToProcess.put(path,
                        processableFolders.toArray(new String[processableFolders.size()]));
            }

        }

    }

    /**
     * Per-item collection does nothing here and always returns null.
     */
    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem processItem) {
        // do nothing
        return null;
    }

}
