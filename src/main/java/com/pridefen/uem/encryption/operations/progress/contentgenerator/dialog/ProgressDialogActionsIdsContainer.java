/*
 * Maps an operation type to a fixed request code for the cancel or hide pending intent of its
 * dialog. This keeps intents of different operations that share an action from being merged by
 * Android. Both lookups return 0 for any type they don't list.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog;

import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ProgressDialogActionsIdsContainer {

    /**
     * <b>Make sure all IDs within enclosing class unique. There are used for dialog actions.</b>
     */
    private int CANCEL_ENCRYPT_OPERATION_ID = 130;
    /**
     * Cancel codes run from 130 to 137. Each hide code below is its cancel code plus 20, so
     * opening goes from 137 to 157.
     */
    private int CANCEL_DECRYPT_OPERATION_ID = 131;
    private int CANCEL_DELETE_OPERATION_ID  = 132;
    private int CANCEL_COPY_OPERATION_ID    = 133;
    private int CANCEL_MOVE_OPERATION_ID    = 134;
    private int CANCEL_DOWNLOAD_OPERATION_ID = 135;
    private int CANCEL_UPLOAD_OPERATION_ID   = 136;
    private int CANCEL_OPEN_OPERATION_ID = 137;
    private int HIDE_ENCRYPT_OPERATION_ID    = 150;
    private int HIDE_DECRYPT_OPERATION_ID = 151;
    private int HIDE_DELETE_OPERATION_ID = 152;
    private int HIDE_COPY_OPERATION_ID = 153;
    private int HIDE_MOVE_OPERATION_ID = 154;
    private int HIDE_OPEN_OPERATION_ID = 157;

    /**
     * Cancel codes exist for ENCRYPTION, DECRYPTION, DELETION, COPY, MOVE, DOWNLOAD, UPLOAD and
     * OPEN. Any other type, such as UPLOAD_AFTER_ENCRYPTION or CLOUD_RENAME, falls to 0 and shares
     * that request code.
     */
    public int getCancelActionId(ProgressUtils.OperationType operation){
        int actionId;
        // A null operation throws NullPointerException here, because switching on a null enum
        // does.
        switch (operation) {
            case ENCRYPTION:
                actionId = CANCEL_ENCRYPT_OPERATION_ID;
                break;
            case DECRYPTION:
                actionId = CANCEL_DECRYPT_OPERATION_ID;
                break;
            case DELETION:
                actionId = CANCEL_DELETE_OPERATION_ID;
                break;
            case COPY:
                actionId = CANCEL_COPY_OPERATION_ID;
                break;
            case MOVE:
                actionId = CANCEL_MOVE_OPERATION_ID;
                break;
            case DOWNLOAD:
                actionId = CANCEL_DOWNLOAD_OPERATION_ID;
                break;
            case UPLOAD:
                actionId = CANCEL_UPLOAD_OPERATION_ID;
                break;
            case OPEN:
                actionId = CANCEL_OPEN_OPERATION_ID;
                break;
            // 0 lies outside both code ranges, so it never matches the code of a listed operation.
            default:
                actionId = 0;
        }
        return actionId;
    }

    /**
     * Only ENCRYPTION, DECRYPTION, DELETION, COPY, MOVE and OPEN have hide codes. Every other type gets 0, so
     * those types all use the same request code.
     */
    public int getHideActionId(ProgressUtils.OperationType operation){
        int actionId;
        // As in getCancelActionId, a null operation throws NullPointerException at this switch.
        switch (operation) {
            case ENCRYPTION:
                actionId = HIDE_ENCRYPT_OPERATION_ID;
                break;
            case DECRYPTION:
                actionId = HIDE_DECRYPT_OPERATION_ID;
                break;
            case DELETION:
                actionId = HIDE_DELETE_OPERATION_ID;
                break;
            case COPY:
                actionId = HIDE_COPY_OPERATION_ID;
                break;
            case MOVE:
                actionId = HIDE_MOVE_OPERATION_ID;
                break;
            case OPEN:
                actionId = HIDE_OPEN_OPERATION_ID;
                break;
            default:
                actionId = 0;
        }
        return actionId;
    }
}
