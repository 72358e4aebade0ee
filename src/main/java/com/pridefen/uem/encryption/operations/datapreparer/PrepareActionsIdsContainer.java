/*
 * Maps an operation type to the request code DataPreparer uses for its cancel PendingIntent,
 * giving each listed type a code of its own.
 */
package com.pridefen.uem.encryption.operations.datapreparer;

import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Class keeps cancel action ids for prepare operation types
 */
public class PrepareActionsIdsContainer {

    private int CANCEL_PREPARE_ENCRYPTION_ID = 10;
    private int CANCEL_PREPARE_DECRYPTION_ID = 11;
    private int CANCEL_PREPARE_DELETE_ID = 12;
    private int CANCEL_PREPARE_DOWNLOAD_ID = 13;
    private int CANCEL_PREPARE_UPLOAD_ID = 14;

    public int getCancelActionId(ProgressUtils.OperationType operationType) {
        // COPY, MOVE, OPEN, CLOUD_RENAME and any other unlisted type keep 0, so they all share one
        // request code.
        int id = 0;
        switch (operationType) {
            case ENCRYPTION:
                id = CANCEL_PREPARE_ENCRYPTION_ID;
                break;
            case DECRYPTION:
                id = CANCEL_PREPARE_DECRYPTION_ID;
                break;
            case DELETION:
                id = CANCEL_PREPARE_DELETE_ID;
                break;
            case DOWNLOAD:
                id = CANCEL_PREPARE_DOWNLOAD_ID;
                break;
            case UPLOAD:
                id = CANCEL_PREPARE_UPLOAD_ID;
                break;
        }
        return id;
    }
}
