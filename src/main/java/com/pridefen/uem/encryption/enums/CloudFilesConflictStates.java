/*
 * Lists the conflict states a cloud file can be in, each flagged with whether an operation on that
 * file needs approval while the conflict stands; only None needs no approval.
 */
package com.pridefen.uem.encryption.enums;

import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;

public enum CloudFilesConflictStates {
    None(false),
    DifRevisionInCloud(true),
    NoVersionInCloud(true),
    LocalFileModified(true),;

    /**
     * Fixed per constant by the constructor and read through isNeedOperationApproveInConflicts.
     */
    private boolean needOperationApproveInConflicts;
    private ArrayList<ProgressUtils.OperationType> operationsThatNeedApprovedInConflicts;

    CloudFilesConflictStates(boolean needOperationApproveInConflicts) {
        this.needOperationApproveInConflicts = needOperationApproveInConflicts;
    }

    public boolean isNeedOperationApproveInConflicts() {
        return needOperationApproveInConflicts;
    }

    public ArrayList<ProgressUtils.OperationType> getOperationsThatNeedApprovedInConflicts() {
        return operationsThatNeedApprovedInConflicts;
    }
}
