/*
 * Maps an operation type to the request codes used when building the PendingIntents for the
 * confirm and cancel buttons. There is one pair of codes per supported operation.
 */
package com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator;

import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ConfirmActionsIdsContainer {

    private static int CONFIRM_UPLOAD_ACTION_ID = 210;
    private static int CANCEL_UPLOAD_ACTION_ID = 230;

    private static int CONFIRM_DOWNLOAD_ACTION_ID = 310;
    private static int CANCEL_DOWNLOAD_ACTION_ID = 330;

    private static int CONFIRM_DELETE_ACTION_ID = 210;
    private static int CANCEL_DELETE_ACTION_ID = 230;

    private ConfirmActionsIdsContainer(){}

    public static ConfirmActionsIdsContainer getInstance(){
        return new ConfirmActionsIdsContainer();
    }

    /**
     * For DELETION this returns 210. Any type other than UPLOAD, DOWNLOAD or DELETION falls
     * through the switch and returns 0.
     */
    public int getConfirmActionId(ProgressUtils.OperationType operationToDo){
        switch (operationToDo){
            case UPLOAD:
                return CANCEL_UPLOAD_ACTION_ID;
            case DOWNLOAD:
                return CANCEL_DOWNLOAD_ACTION_ID;
            case DELETION:
                return CONFIRM_DELETE_ACTION_ID;
        }
        return 0;
    }

    /**
     * Returns 230 for UPLOAD, 330 for DOWNLOAD and 230 for DELETION. Any other type returns 0.
     */
    public int getCancelActionId(ProgressUtils.OperationType operationToDo){
        switch (operationToDo){
            case UPLOAD:
                return CANCEL_UPLOAD_ACTION_ID;
            case DOWNLOAD:
                return CANCEL_DOWNLOAD_ACTION_ID;
            case DELETION:
                return CANCEL_DELETE_ACTION_ID;
        }
        return 0;
    }
}
