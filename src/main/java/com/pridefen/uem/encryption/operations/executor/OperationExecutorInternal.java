/*
 * Contract for every executor: initForOperation must be called with the type and items before
 * execute runs the operation on them.
 */
package com.pridefen.uem.encryption.operations.executor;

import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

public interface OperationExecutorInternal {

    public void initForOperation(ProgressUtils.OperationType operationTODO, List<AbstractProcessItem> itemsToProcess);

    public void execute();
}
