/*
 * Static entry points that pass file encryption, decryption and state queries straight to
 * AutoCryptionEngine. Some use its shared getInstance, while three state queries take the engine
 * from the caller.
 */
package com.pridefen.uem.encryption.crypto.facade;

import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.operations.contractcollector.PerFileCryptionContract;
import com.pridefen.uem.encryption.updater.ProgressUpdater;

public class CPMFacade {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private CPMFacade(){}

    public static String encryptFileMultiMode(String filePath, ProgressUpdater progressUpdater, PerFileCryptionContract multiModeCryptionContract) {
        // Encryption goes through encryptFile, while decryption below calls the engine's
        // decryptFileMultiMode. Both return whatever String the engine returns.
        return AutoCryptionEngine.getInstance().encryptFile(filePath, progressUpdater, multiModeCryptionContract);
    }

    public static String decryptFileMultiMode(String filePath, ProgressUpdater progressUpdater, PerFileCryptionContract multiModeCryptionContract) {
        return AutoCryptionEngine.getInstance().decryptFileMultiMode(filePath, progressUpdater, multiModeCryptionContract);
    }

    /**
     * These three state queries run on the engine passed in rather than the singleton. Each maps
     * to the engine method of matching name.
     */
    public static int getFileCryptionState(AutoCryptionEngine encryptionEngine, String filePath) {
        return encryptionEngine.getFileCryptionState(filePath);
    }

    public static int getFileCryptionStateExtended(AutoCryptionEngine encryptionEngine, String filePath) {
        return encryptionEngine.getFileCryptionStateExtended(filePath);
    }

    public static int getFileCryptionStateFast(AutoCryptionEngine encryptionEngine, String filePath) {
        return encryptionEngine.getFileCryptionStateFast(filePath);
    }

    public static EncryptionMode getFileEncryptionMode(String filePath) {
        return AutoCryptionEngine.getInstance().getFileEncryptionMode(filePath);
    }

    public static int getFileCryptionStateByKeyId(String filePath, KeyId keyId){
        return AutoCryptionEngine.getInstance().getFileCryptionStateByKeyId(filePath, keyId);
    }
}
