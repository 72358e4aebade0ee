/*
 * Checks whether a cloud storage is involved in running operations, and removes temporary files
 * recorded for long operations.
 */
package com.pridefen.uem.encryption.operations.operationsmanager;

import com.pridefen.uem.encryption.enums.CloudStorages;

public interface OperationsHelper {
    public boolean isFilesOfCloudInRunningOperations(CloudStorages cloudType);

    public void deleteTempLongOperationsFiles();

    public void interruptLongOperations(Enum operation);
}
