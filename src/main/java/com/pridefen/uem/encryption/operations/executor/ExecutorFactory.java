/*
 * Lazily created singleton that maps an operation type to an executor, creating a new executor on
 * every call so no per-run fields are shared between runs.
 */
package com.pridefen.uem.encryption.operations.executor;

import com.pridefen.uem.encryption.operations.executor.impl.CloudRenameExecutor;
import com.pridefen.uem.encryption.operations.executor.impl.CopyExecutor;
import com.pridefen.uem.encryption.operations.executor.impl.DecryptExecutor;
import com.pridefen.uem.encryption.operations.executor.impl.DeleteExecutor;
import com.pridefen.uem.encryption.operations.executor.impl.EncryptExecutor;
import com.pridefen.uem.encryption.operations.executor.impl.MoveExecutor;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ExecutorFactory {

    private static volatile ExecutorFactory instance;

    private ExecutorFactory() {
    }

    public static final ExecutorFactory getInstance() {
        if (instance == null) {
            instance = new ExecutorFactory();
        }

        return instance;
    }

    /**
     * Returns a fresh executor for DELETION, ENCRYPTION, DECRYPTION, COPY, MOVE or CLOUD_RENAME;
     * any other type falls out of the switch and yields null, so callers must pass one of these
     * six.
     */
    public OperationExecutorInternal buildExecutor(ProgressUtils.OperationType operation) {
        switch (operation) {
            case DELETION:
                return new DeleteExecutor();
            case ENCRYPTION:
                return new EncryptExecutor();
            case DECRYPTION:
                return new DecryptExecutor();
            case COPY:
                return new CopyExecutor();
            case MOVE:
                return new MoveExecutor();
            case CLOUD_RENAME:
                return new CloudRenameExecutor();
        }

        return null;
    }
}
