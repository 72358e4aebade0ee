/*
 * Validates a local file before it is deleted, and throws ESOperationException carrying a
 * ConflictReason name at the first rule that fails. The rules run in this order: the storage is
 * mounted, the file exists, a directory is empty, and the file is not busy with another operation
 * while listed in DeleteSkipList.
 */
package com.pridefen.uem.encryption.operations.engines.delete;

import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;

public class PreconditionsChecker {
    private File fileToCheck;

    public PreconditionsChecker(File fileToCheck) {
        if (fileToCheck == null){
            throw new IllegalArgumentException(" file can not be null");
        }
        this.fileToCheck = fileToCheck;
    }


    public void check() throws ESOperationException {

        // Mounting is checked first, so a file on unmounted media reports MEDIA_UNMOUNTED rather
        // than FILE_NOT_EXISTS.
        if (!MediaManager.getInstance().checkStorageMounted(fileToCheck)) {
            throw new ESOperationException(ConflictItem.ConflictReason.MEDIA_UNMOUNTED.name(), " File " + fileToCheck.getPath() + " is on not mounted media");
        }

        if (!fileToCheck.exists()) {
            throw new ESOperationException(ConflictItem.ConflictReason.FILE_NOT_EXISTS.name(), " File " + fileToCheck.getPath() + " is not exists");
        }

        if (fileToCheck.isDirectory()) {
            // A null listing, as on an I/O error, counts as empty and lets the check pass.
            String[] list = fileToCheck.list();
            if (list != null && list.length > 0) {
                throw new ESOperationException(ConflictItem.ConflictReason.FOLDER_IS_NOT_EMPTY.name(), "Folder" + fileToCheck.getPath() + " is not empty");
            }
        }

        if (OperationUtils.isBusy(fileToCheck.getPath())) {
            // A file that is busy with another deletion is not treated as a conflict.
            if (!OperationUtils.getOperationFileBusyBy(fileToCheck.getPath()).equals(ProgressUtils.OperationType.DELETION)) {
                if (DeleteSkipList.getInstance().isInSkipList(fileToCheck.getPath())) {
                    throw new ESOperationException(ConflictItem.ConflictReason.FILE_IS_BUSY.name(), " File " + fileToCheck.getPath() + " is busy by another operation");
                }
            }
        }
    }
}
