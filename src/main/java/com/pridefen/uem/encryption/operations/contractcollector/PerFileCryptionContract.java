/*
 * Pairs a key id with an encryption mode for one file, and OperationPerFileContractHolder stores
 * it under that file's path. The constructor rejects a null for either field, so equals and
 * hashCode can use both fields without null checks. Two contracts are equal when their modes are
 * the same reference and their key ids are equal.
 */
package com.pridefen.uem.encryption.operations.contractcollector;

import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.crypto.engine.KeyId;

/**
 * Describes some info about one file: the keyId and the encryption mode
 * to be used for operations made with this file.
 */
public class PerFileCryptionContract {

    private EncryptionMode encryptionMode;

    private KeyId keyId;

    public PerFileCryptionContract(KeyId keyId, EncryptionMode encryptionMode) {
        if (keyId == null) {
            throw new IllegalArgumentException(" keyId can not be null");
        }
        if (encryptionMode == null) {
            throw new IllegalArgumentException(" encryptionMode can not be null");
        }
        this.encryptionMode = encryptionMode;
        this.keyId = keyId;
    }

    public EncryptionMode getEncryptionMode() {
        return encryptionMode;
    }

    public KeyId getKeyId() {
        return keyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PerFileCryptionContract)) return false;

        PerFileCryptionContract that = (PerFileCryptionContract) o;

        if (encryptionMode != that.encryptionMode) return false;
        return keyId.equals(that.keyId);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal contracts always produce
        // equal hash codes.
        int result = encryptionMode.hashCode();
        result = 31 * result + keyId.hashCode();
        return result;
    }
}
