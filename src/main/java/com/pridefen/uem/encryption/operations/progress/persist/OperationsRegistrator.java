/*
 * Contract for recording, clearing and listing started long operations by type;
 * LongOperationsRegistrator implements it over the database.
 */
package com.pridefen.uem.encryption.operations.progress.persist;

import android.content.Context;

import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;

import java.util.List;

public interface OperationsRegistrator {
    void registerOperation(Context appContext, OperationType operationType, long startTime);

    void unregisterOperation(Context appContext, OperationType operationType);

    List<OperationEntry> getRegisteredOperations(Context context);
}
