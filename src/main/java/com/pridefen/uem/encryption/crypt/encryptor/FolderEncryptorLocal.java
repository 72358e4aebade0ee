/*
 * Encrypts every file under a local process item's folders, running one FileCrypt per file and
 * folding the outcomes into one OperationResults. The item's device path and each folder carry an
 * in-progress marker while they are processed. Folder markers reset as each folder ends, and the
 * root's markers reset after all folders. Each per-file updater is chained to the caller's updater
 * and copies its start time.
 */
package com.pridefen.uem.encryption.crypt.encryptor;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypt.FileCrypt;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.OperationMarkerUtils;
import com.pridefen.uem.encryption.updater.ProgressFileUpdater;
import com.pridefen.uem.encryption.updater.ProgressUpdater;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class FolderEncryptorLocal implements Encryptor {


    @Override
    public OperationResults performEncryption(AbstractProcessItem cryptItem, ProgressUpdater updater) {
        OperationResults result = OperationResults.RESULT_FAIL;
        EncryptionApplication app = EncryptionApplication.getApplication();

        OperationMarkerUtils.setInProgressMarker(cryptItem.getRunningOperation(), cryptItem.getPath_on_device());
        String[] fileList;

        // Keys are folder paths and values are the file names in them; each name is resolved
        // relative to its folder key.
        for (String folder : cryptItem.getFoldersAndFilesToProcess().keySet()) {
            OperationMarkerUtils.setInProgressMarker(cryptItem.getRunningOperation(), folder);
            fileList = cryptItem.getFoldersAndFilesToProcess().get(folder);

            for (String filename : fileList) {
                // Cancel is checked before the empty-name skip, and the break ends only this
                // folder's loop; the next folder's first entry sets the cancel result again.
                if (updater.isCanceled()) {
                    result = OperationResults.CANCEL_WHOLE_OPERATION;
                    break;
                }
                if (StringUtils.isEmpty(filename))
                    continue;
                File decryptedFile = new File(folder, filename);
                ProgressFileUpdater fileUpdater = new ProgressFileUpdater(app, decryptedFile.getPath(), cryptItem.getRunningOperation());
                fileUpdater.setStartTime(updater.getStartTime());
                fileUpdater.setHigherLevelUpdater(updater);
                FileCrypt fileCrypter = new FileCrypt(fileUpdater, cryptItem.getRunningOperation());
                try {
                    OperationResults currentResult = fileCrypter.crypt(true);
                    // The result is folded as in the cloud encryptor: a failure does not replace a
                    // positive result, and any positive result other than
                    // RESULT_SUCCESS_NOT_MODIFIED becomes RESULT_SUCCESS. If no file is crypted
                    // and nothing is cancelled, the result stays RESULT_FAIL.
                    if (!result.isPositiveResult())
                        result = currentResult;
                    if (currentResult.isPositiveResult() && !currentResult.equals(OperationResults.RESULT_SUCCESS_NOT_MODIFIED))
                        result = OperationResults.RESULT_SUCCESS;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The root's operation marker is reset only after the loop, together with its
            // in-progress marker.
            if (!folder.equals(cryptItem.getPath_on_device())) {
                OperationMarkerUtils.resetOperationMarker(folder);
            }
        }
        OperationMarkerUtils.resetInProgressMarker(cryptItem.getPath_on_device());
        OperationMarkerUtils.resetOperationMarker(cryptItem.getPath_on_device());
        Log.i("encryption.cr.operation", "Crypt of " + cryptItem.getPath_on_device() + " is finished, result is " + result);
        return result;
    }
}
