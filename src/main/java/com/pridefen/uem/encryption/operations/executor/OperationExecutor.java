/*
 * Entry point that runs one operation: it asks the factory for the executor matching the type,
 * hands it the items, runs it synchronously on the calling thread and then clears its own copy of
 * the type and items.
 */
package com.pridefen.uem.encryption.operations.executor;

import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

/**
 * Class for executing items for different operations,
 * use STRATEGY template to define, which of STRATEGY to choose
 */
public class OperationExecutor {

    private static volatile OperationExecutor instance;
    private ProgressUtils.OperationType operationTODO;
    private List<AbstractProcessItem> itemsToProcess;

    private OperationExecutor() {
    }

    public static final OperationExecutor getInstance() {
        if (instance == null) {
            instance = new OperationExecutor();
        }
        return instance;
    }

    /**
     * The type must be one the factory maps, because the returned executor is used without a null
     * check; the fields hold values only while this call runs.
     */
    public void execute(ProgressUtils.OperationType operationTODO, List<AbstractProcessItem> itemsToProcess) {
        this.operationTODO = operationTODO;
        this.itemsToProcess = itemsToProcess;

        OperationExecutorInternal executor = ExecutorFactory.getInstance().buildExecutor(operationTODO);
        executor.initForOperation(operationTODO, itemsToProcess);
        /*EXECUTE THE EXECUTOR*/
        executor.execute();

        flush();
    }

    private void flush() {
        this.operationTODO = null;
        this.itemsToProcess = null;
    }

}
