/*
 * Exposes when an operation started and when it finished, as long values.
 */
package com.pridefen.uem.encryption.operations.operationsmanager;

public interface OperationExecutionInfo {

    public long getOperationStartTime();

    public long getOperationFinishTime();
}
