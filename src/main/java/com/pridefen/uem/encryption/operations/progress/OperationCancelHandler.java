/*
 * Turns an operation type into calls on the application's operation manager. These calls stop a
 * running operation, report whether it was canceled, and set or clear a per-type "cancel queried"
 * flag. The class keeps no state of its own: each method looks up the application and its
 * operation manager on every call, so any instance behaves the same and callers can create one
 * when needed. Cancel-queried flags exist only for encryption, decryption and deletion; for other
 * types the flag setters do nothing and the query returns false.
 */
package com.pridefen.uem.encryption.operations.progress;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class OperationCancelHandler {

    /**
     * Types that match no case fall to default, and nothing is stopped for them.
     */
    public void handleOperationCancelation(ProgressUtils.OperationType operationType) {

        final EncryptionApplication mApp = (EncryptionApplication) EncryptionApplication.getAppContext();

        switch (operationType) {
            // Encryption and upload-after-encryption take the same path: the key manager's pending
            // key-deletion request is canceled first, then encryption is stopped.
            case ENCRYPTION:
                KeyManager.getInstance().cancelDeleteKeyRequest();
                mApp.getOperationManager().stopEncryption();
                break;

            case UPLOAD_AFTER_ENCRYPTION:
                KeyManager.getInstance().cancelDeleteKeyRequest();
                mApp.getOperationManager().stopEncryption();
                break;

            case DECRYPTION:
                mApp.getOperationManager().stopDecryption();
                break;

            case COPY:
                mApp.getOperationManager().stopCopying();
                break;

            case MOVE:
                mApp.getOperationManager().stopMoving();
                break;

            case UPLOAD:
                mApp.getOperationManager().stopUploading();
                break;

            case DOWNLOAD:
                mApp.getOperationManager().stopDownloading();
                break;

            case OPEN:
                mApp.getOperationManager().stopOpening();
                break;

            // Deletion covers both local and cloud removal, so both are stopped together.
            case DELETION:
                mApp.getOperationManager().stopDeleting();
                mApp.getOperationManager().stopCloudDeleting();
                break;

            default:
                break;
        }
    }

    /**
     * Delegates to the operation manager and logs the answer on each call.
     */
    public boolean isOperationCanceled(ProgressUtils.OperationType operationType){

        EncryptionApplication mApp = (EncryptionApplication) EncryptionApplication.getAppContext();
        boolean canceled = mApp.getOperationManager().isOperationCanceled(operationType);
        Log.i("encryption.long_update", getClass().getSimpleName() + ", is canceled request received, canceled = " + canceled);

        return canceled;
    }

    public boolean isOperationCancelQuered(ProgressUtils.OperationType operationType){
        EncryptionApplication mApp = (EncryptionApplication) EncryptionApplication.getAppContext();

        switch (operationType) {
            case ENCRYPTION:
                return mApp.getOperationManager().isEncryptCancelQueried();

            case DECRYPTION:
                return mApp.getOperationManager().isDecryptCancelQueried();

            // Deletion counts as queried when either the local or the cloud flag is set.
            case DELETION:
                return mApp.getOperationManager().isDeleteCancelQueried()
                        || mApp.getOperationManager().isDeleteCloudCancelQueried();

            default:
                return false;
        }
    }

    /**
     * Deletion sets the local and cloud flags together, which matches the either-flag test in
     * isOperationCancelQuered.
     */
    public void setOperationCancelQueredFlag(ProgressUtils.OperationType operationType){
        EncryptionApplication mApp = (EncryptionApplication) EncryptionApplication.getAppContext();

        switch (operationType) {
            case ENCRYPTION:
                mApp.getOperationManager().setEncryptCancelQueried(true);
                break;

            case DECRYPTION:
                mApp.getOperationManager().setDecryptCancelQueried(true);
                break;

            case DELETION:
                mApp.getOperationManager().setDeleteCancelQueried(true);
                mApp.getOperationManager().setDeleteCloudCancelQueried(true);


            default:
                break;
        }
    }

    /**
     * Clears the same flags that setOperationCancelQueredFlag sets, so a set followed by a reset
     * leaves isOperationCancelQuered false for that type.
     */
    public void resetOperationCancelQueredFlag(ProgressUtils.OperationType operationType){
        EncryptionApplication mApp = (EncryptionApplication) EncryptionApplication.getAppContext();

        switch (operationType) {
            case ENCRYPTION:
                mApp.getOperationManager().setEncryptCancelQueried(false);
                break;

            case DECRYPTION:
                mApp.getOperationManager().setDecryptCancelQueried(false);
                break;

            case DELETION:
                mApp.getOperationManager().setDeleteCancelQueried(false);
                mApp.getOperationManager().setDeleteCloudCancelQueried(false);
            default:
                break;
        }
    }
}
