/*
 * Maps an operation type to a new contract processor; getInstance builds a new factory on each
 * call, and no state is shared.
 */
package com.pridefen.uem.encryption.operations.contractcollector;

import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Provides the contract processor for the concrete operation
 */
public class ContractProcessorFactory {

    private ContractProcessorFactory() {}

    public static ContractProcessorFactory getInstance() {
        return new ContractProcessorFactory();
    }

    public ContractProcessor getContractProcessor(ProgressUtils.OperationType currentOperation) {
        // A null operation type makes this switch throw a NullPointerException, and a type other
        // than these two returns null.
        switch (currentOperation) {
            case DECRYPTION: {
                return new DecryptionContractProcessor();
            }
            case ENCRYPTION: {
                return new EncryptionContractProcessor();
            }
        }

        return null;
    }
}
