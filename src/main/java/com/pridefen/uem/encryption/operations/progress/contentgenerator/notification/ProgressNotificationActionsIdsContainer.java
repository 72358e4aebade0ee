/*
 * Maps operation types to fixed action ids for showing a progress view and for showing an
 * activity. Only encryption, decryption and deletion have ids. Any other type returns 0.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.notification;

import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ProgressNotificationActionsIdsContainer {
    private int SHOW_ENCRYPT_PROGRESS_ID = 170;
    private int SHOW_DECRYPT_PROGRESS_ID = 171;
    private int SHOW_DELETE_PROGRESS_ID = 172;

    private int SHOW_ACTIVITY_ENCRYPT_ID = 190;
    private int SHOW_ACTIVITY_DECRYPT_ID = 191;
    private int SHOW_ACTIVITY_DELETE_ID = 192;

    /**
     * Upload after encryption shares the encryption id, 170. Types not listed get 0.
     */
    public int getShowProgressActionId(ProgressUtils.OperationType operationType) {

        int actionId = 0;
        switch (operationType) {
            case ENCRYPTION:
                actionId = SHOW_ENCRYPT_PROGRESS_ID;
                break;
            case UPLOAD_AFTER_ENCRYPTION:
                actionId = SHOW_ENCRYPT_PROGRESS_ID;
                break;
            case DECRYPTION:
                actionId = SHOW_DECRYPT_PROGRESS_ID;
                break;
            case DELETION:
                actionId = SHOW_DELETE_PROGRESS_ID;
                break;
            default:
                break;
        }
        return actionId;
    }


    /**
     * Unlike getShowProgressActionId, upload after encryption has no case here, so it returns 0
     * rather than 190.
     */
    public int getShowActivityId(ProgressUtils.OperationType operationType) {
        int actionId = 0;
        switch (operationType) {
            case ENCRYPTION:
                actionId = SHOW_ACTIVITY_ENCRYPT_ID;
                break;
            case DECRYPTION:
                actionId = SHOW_ACTIVITY_DECRYPT_ID;
                break;
            case DELETION:
                actionId = SHOW_ACTIVITY_DELETE_ID;
                break;
            default:
                break;
        }
        return actionId;
    }
}
