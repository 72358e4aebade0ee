/*
 * Implements CryptionCore with no behaviour: initCryptionCore does nothing and performOperation
 * returns false.
 */
package com.pridefen.uem.encryption.crypto.engine;

import com.pridefen.uem.encryption.exceptions.ESOperationException;

public class EncryptionCore implements CryptionCore {

    @Override public void initCryptionCore() throws ESOperationException {

    }

    @Override public boolean performOperation() throws ESOperationException {
        return false;
    }
}
