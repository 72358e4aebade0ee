package com.pridefen.uem.encryption.crypto.cmkey;

import android.content.Context;

import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.enums.KeyStrength;

/**
 * Api for managing application keys
 */
public interface KeyManagerApi {

    /**
     * Generates (all supported) keys using code phrase as seed for random
     *
     * @param seed - the seed
     */
    void generateNewKey(String seed);

    /**
     * Requests deletion of the keys
     */
    void requestKeyDeletion();

    /**
     * Cancels delete key request
     */
    void cancelDeleteKeyRequest();


    /**
     * Returns true when delete key request was sent
     * @return true if key deletion was requested
     */
    boolean isKeyDeletionRequested();

    /**
     * Indicates if application has a key
     *
     * @return true id there is an active mobile key
     */
    boolean hasActiveKey();

    /**
     * return true if key is genereting
     */
    boolean isGenerating();

    /**
     * Cancels key generation
     */
    void cancelKeyGeneration();


    /**
     * Deletes all held keys and notifies the UI
     *
     * @return true if key was deleted, else if opertaion fails
     */
    boolean deleteKey();


    /**
     * Deletes all held keys - no UI update
     *
     * @return true if key was deleted, else if opertaion fails
     */
    boolean deleteKeySilently();

    /**
     * Clears the content of pass_signature.txt
     */
    void reset(Context context);


    /**
     * Returns instance of RsaKey for specified strength from {@link KeyHolder}
     *
     * @param strength
     * @return the key or null if there is none
     */
    RsaKey getMobileKey(KeyStrength strength);


    /**
     * Returns instance of KeyId for specified strength from {@link KeyHolder}
     *
     * @param strength
     * @return the key id or null if there is none
     */
    KeyId getKeyId(KeyStrength strength);


    /**
     * Removes non single time keys longer than the given strength
     *
     * @param shouldLength
     */
    void restrictMobileKeysSet(KeyStrength shouldLength);


    /**
     * Returns the key for the strength from the preferences
     *
     * @return the key or null if there is none
     */
    RsaKey getActiveMobileKey();

    RsaKey getKeyById(KeyId keyId);

    void deleteSingleTimeKeys();
}
