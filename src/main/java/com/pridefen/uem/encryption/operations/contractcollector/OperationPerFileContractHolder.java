package com.pridefen.uem.encryption.operations.contractcollector;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

/**
 * Singleton class that designed to be a holder for some info which related to one file.
 * Holder represents itself as  a map with key FILEPATH and value CONTRACT
 * Contract is a some kind of object, which contains needed info for one file.
 * Contracts are kept until removeEncryptionContract() or clearEncryptionContracts() is called.
 */
public class OperationPerFileContractHolder {

    private static volatile OperationPerFileContractHolder instance;

    private Map<String, PerFileCryptionContract> contracts;

    private OperationPerFileContractHolder() {
        // ConcurrentHashMap lets contracts be added and removed from different threads without
        // extra locking. It rejects null keys and values, so add checks both first to throw a
        // clearer exception.
        contracts = new ConcurrentHashMap<>();
    }

    public static synchronized OperationPerFileContractHolder getInstance() {
        if (instance == null) {
            instance = new OperationPerFileContractHolder();
        }
        return instance;
    }

    /**
     * Put encrypotion contract which is related to fileaPath to holder.
     * Till removeEncryptionContract() or clearEncryptionContracts() are not called, encryption contract will be hold in holder.
     * @throws IllegalArgumentException - if any of params are null
     */
    public void addPerFileCryptionContract(String filePath, PerFileCryptionContract perFileCryptionContract) {
        if (filePath == null) {
            throw new IllegalArgumentException(" file path can not be null");
        }
        if (perFileCryptionContract == null) {
            throw new IllegalArgumentException(" perFileCryptionContract can not be null");
        }
        // Replaces any earlier contract for the same path. Paths are matched as exact strings, so
        // two spellings of one file are two entries.
        contracts.put(filePath, perFileCryptionContract);
    }

    /**
     * Return encrypotion contract which is related to fileaPath, or null if there is none.
     */
    public PerFileCryptionContract getPerFileEncryptionContract(String fileAbsolutePathForPendingOperation) {
        // A null path throws NullPointerException here, because the map rejects null keys.
        return contracts.get(fileAbsolutePathForPendingOperation);
    }

    public boolean hasContractForFile(String filePath) {
        return contracts.containsKey(filePath);
    }

    /**
     * Remove from holder contract which is related to filePath
     */
    public void removeEncryptionContract(String filePath) {
        // Removing a path that has no contract does nothing.
        contracts.remove(filePath);
    }

    /**
     * Removes all contracts from holder.
     */
    public void clearEncryptionContracts() {
        contracts.clear();
    }

}
