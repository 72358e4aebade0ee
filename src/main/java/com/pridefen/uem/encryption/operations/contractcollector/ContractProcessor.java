package com.pridefen.uem.encryption.operations.contractcollector;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyGenerator;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.crypto.cmkey.MobileKeyGeneratorClient;
import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.util.List;

/**
 * Defines logic for processing contract data depending on
 * specific case (encryption/decryption)
 */
public abstract class ContractProcessor {

    /**
     * Defines cryption contract application to provided items
     * @param itemsToBeProcessed
     * @param encryptionContract
     */
    public final void applyCryptContract(List<AbstractProcessItem> itemsToBeProcessed,
                                         EncryptionContract encryptionContract) {
        // The contract must not be null. The default path saves mode and strength as preferences
        // and regenerates the device key, and assigns no per-file contract to the items.
        if (encryptionContract.doSetAsDefault()) {
            PreferenceUtils.setEncryptionMode(encryptionContract.getEncryptionMode());
            // Strength is stored by ordinal, so reordering KeyStrength changes what a saved value
            // means.
            PreferenceUtils.setEncryptionKeyStrength(EncryptionApplication.getAppContext(),
                    encryptionContract.getEncryptionKeyContract().getKeyStrength().ordinal());
            // delete existing key to regenerate a new one with contract data
            KeyManager.getInstance().deleteKey();
            // Runs after deleteKey(), so the regenerated key comes from the newly entered code
            // phrase.
            MobileKeyGeneratorClient.getInstance()
                    .generateMobileKeys(encryptionContract.getEncryptionKeyContract().getCodePhrase());
        } else {
            // Per-file path: one key is generated from the code phrase and strength, and every
            // item below shares the same PerFileCryptionContract.
            KeyId keyId = KeyGenerator.getInstance()
                    .generate(encryptionContract.getEncryptionKeyContract().getCodePhrase(),
                            encryptionContract.getEncryptionKeyContract().getKeyStrength(), true);
            PerFileCryptionContract perFileCryptionContract = new PerFileCryptionContract(keyId, encryptionContract.getEncryptionMode());
            applyPerFileContract(itemsToBeProcessed, perFileCryptionContract);
        }
    }

    /**
     * Concrete perfom functionality to perform per file contract setting
     * @param itemsToBeProcessed
     * @param perFileCryptionContract
     */
    protected abstract void applyPerFileContract(List<AbstractProcessItem> itemsToBeProcessed,
                                                 PerFileCryptionContract perFileCryptionContract);


}
