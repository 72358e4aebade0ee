/*
 * Declares the two operations of a cryption core, both able to throw ESOperationException.
 */
package com.pridefen.uem.encryption.crypto.engine;

import com.pridefen.uem.encryption.exceptions.ESOperationException;

public interface CryptionCore {
    void initCryptionCore() throws ESOperationException;
    boolean performOperation() throws ESOperationException;
}
