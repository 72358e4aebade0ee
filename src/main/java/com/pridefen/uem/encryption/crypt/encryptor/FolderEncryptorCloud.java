/*
 * Encrypts every file listed under a cloud process item, running one FileCrypt per device-side
 * copy and folding the per-file outcomes into one OperationResults. The item's own cloud path and
 * each mapped cloud folder carry an in-progress marker while their files are handled. Folder
 * markers are reset as each folder finishes. The root's markers and its per-file encryption
 * contract are cleared at the end. Each file gets its own ProgressFileUpdater chained to the
 * caller's updater.
 */
package com.pridefen.uem.encryption.crypt.encryptor;

import android.content.Context;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.crypt.FileCrypt;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.contractcollector.OperationPerFileContractHolder;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.OperationMarkerUtils;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.updater.ProgressFileUpdater;
import com.pridefen.uem.encryption.updater.ProgressUpdater;

import java.io.File;
import java.io.IOException;

public class FolderEncryptorCloud implements Encryptor {


    @Override
    public OperationResults performEncryption(AbstractProcessItem cryptItem, ProgressUpdater updater) {
        OperationResults result = OperationResults.RESULT_FAIL;
        EncryptionApplication app = EncryptionApplication.getApplication();

        OperationMarkerUtils.setInProgressMarker(cryptItem.getRunningOperation(), cryptItem.getPath_on_cloud());
        CloudHeader[] headers;

        // Keys are cloud folder paths and values are the headers of files under them; if the root
        // cloud path is itself a key, its marker is not reset inside the loop but after it.
        for (String cloudPath : cryptItem.getCloudFilesToFolderMap().keySet()) {
            OperationMarkerUtils.setInProgressMarker(cryptItem.getRunningOperation(), cloudPath);
            headers = cryptItem.getCloudFilesToFolderMap().get(cloudPath);

            for (CloudHeader header : headers) {
                // Null headers and headers without a device path are skipped before the cancel
                // check and leave the result untouched.
                if (null == header) {
                    continue;
                }
                String path = header.getPath_on_device();
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                // The break leaves only this folder's header loop; the outer loop still resets the
                // folder marker, and in the next folder the first header with a device path sets
                // the cancel result again.
                if (updater.isCanceled()) {
                    result = OperationResults.CANCEL_WHOLE_OPERATION;
                    break;
                }
                // Copies the item's upload-after-success flag onto the header before FileCrypt
                // receives it.
                header.setUploadAfterSuccessMainOperation(cryptItem.isUploadAfterSuccessMainOperation());
                File decryptedFile = new File(path);
                ProgressFileUpdater fileUpdater = new ProgressFileUpdater(app, decryptedFile.getPath(), updater.getOperation());
                fileUpdater.setHigherLevelUpdater(updater);
                FileCrypt fileCrypter = new FileCrypt(fileUpdater, header, cryptItem.getRunningOperation());
                try {
                    OperationResults currentResult = fileCrypter.crypt(true);
                    // A failure does not replace a result that is already positive, and any
                    // positive result other than RESULT_SUCCESS_NOT_MODIFIED upgrades it to
                    // RESULT_SUCCESS. Example: FAIL then SUCCESS gives SUCCESS, while SUCCESS then
                    // FAIL stays SUCCESS.
                    if (!result.isPositiveResult())
                        result = currentResult;
                    if (currentResult.isPositiveResult() && !currentResult.equals(OperationResults.RESULT_SUCCESS_NOT_MODIFIED))
                        result = OperationResults.RESULT_SUCCESS;
                } catch (IOException e) {
                    // An IOException leaves the result unchanged for this file, and the loop goes
                    // on to the next header.
                    e.printStackTrace();
                }
            }
            if (!cloudPath.equals(cryptItem.getPath_on_cloud())) {
                OperationMarkerUtils.resetOperationMarker(cloudPath);
            }
        }

        OperationMarkerUtils.resetInProgressMarker(cryptItem.getPath_on_cloud());
        OperationMarkerUtils.resetOperationMarker(cryptItem.getPath_on_cloud());

        // Runs after the markers are reset, on every path, cancel included.
        OperationPerFileContractHolder.getInstance().removeEncryptionContract(cryptItem.getPath_on_cloud());

        Log.i("pridefen.encryption", "Crypt of " + cryptItem.getPath_on_device() + " is finished, result is " + result);
        return result;
    }

    /**
     * Builds a CopyMoveUpdater that carries the caller's operation and start time, and installs it
     * as the long-operation updater of the cloud unit for the header's storage; it only sets up
     * progress reporting.
     */
    private void uploadAfterEncrypt(CloudHeader header, Context context, ProgressUpdater updater) {
        UploadDownloadBuffer operationBuffer = new UploadDownloadBuffer(header);
        CopyMoveUpdater uploadAfterEncrUpdater = new CopyMoveUpdater(context, updater.getOperation());
        uploadAfterEncrUpdater.setStartTime(updater.getStartTime());
        CloudUtils.getCloudManager(operationBuffer.getCloudStorage()).getCloudUnit().setLongOperationUpdater(uploadAfterEncrUpdater);
    }
}
