/*
 * Builds the RSA key pairs for one subject from a password key and keeps the 1024-, 2048- and
 * 4096-bit keys together with their key ids. init runs one generation task per size on a
 * three-thread pool and picks how many sizes from the stored key-strength preference. A failed or
 * interrupted run leaves the previous keys in place. Callers then read a key or id by strength;
 * restrictKeySet drops sizes above a limit, and setCancelGenerate passes a cancel flag to stored
 * keys.
 */
package com.pridefen.uem.encryption.crypto.cmkey;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.engine.CryptUser;
import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CmKey {

    /**
     * Set on every init call, even one that fails or is cancelled.
     */
    private int nSubject;

    /**
     * Written by the worker tasks in init and copied into the key and id fields only when every
     * task succeeds. They are cleared before each init call starts its tasks.
     */
    private RsaKey tempKey1k;
    private RsaKey tempKey2k;
    private RsaKey tempKey4k;

    private KeyId tempKeyId1k;
    private KeyId tempKeyId2k;
    private KeyId tempKeyId4k;

    /**
     * Published keys; if at least one is non-null, isKeysGenerated returns true.
     */
    private RsaKey cryptionKey;
    private RsaKey cryption2kKey;
    private RsaKey cryption4kKey;

    private KeyId keyId;
    private KeyId keyId2k;
    private KeyId keyId4k;

    private boolean isCancelGenerate = false;


    public CmKey() {
    }

    public boolean isKeysGenerated() {
        return (cryptionKey != null) || (cryption2kKey != null) || (cryption4kKey != null);
    }

    /**
     * Blocks until every chosen task finishes, because invokeAll waits for all of them. Each task
     * writes only its own temp fields, so no two threads write the same field, and Future.get
     * makes those writes visible to this thread before they are copied.
     */
    public boolean init(final int nSubject, final byte[] passwordKey) {
        this.nSubject = nSubject;
        ExecutorService executor = Executors.newFixedThreadPool(3);

        // Each size has its own RsaKey instance, so the three generations can run at the same time
        // without sharing a key object.
        final RsaKey key = new RsaKey();

        Callable<Boolean> task1k = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                long starttime = System.currentTimeMillis();
                // PUBLIC_EXPONENT, 65537, is the usual RSA public exponent, used for all three sizes.
                boolean generated = key.generateKey(passwordKey, 1024, RsaKey.PUBLIC_EXPONENT);
                if (generated) {
                    tempKey1k = key;

                    // the mobile subject derives the key id from the SHA1 of the password key
                    if (nSubject == CryptUser.DP_CP_SUBJECT_MOBILE) {
                        MessageDigest messageDigest;
                        try {
                            messageDigest = MessageDigest.getInstance("SHA1");
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            // Returns false after tempKey1k is already set; success then turns
                            // false and the temp key is not published.
                            return false;
                        }
                        KeyId pKeyId4_0;
                        // The digest covers only the password key, so for a mobile subject the 1k,
                        // 2k and 4k ids share the same hash bytes and differ only in key length.
                        byte digestHash[] = messageDigest.digest(passwordKey);
                        pKeyId4_0 = new KeyId(digestHash);
                        pKeyId4_0.setKeyLenght(1024);
                        tempKeyId1k = pKeyId4_0;
                    } else {
                        // Other subjects get an id that holds only the key length.
                        tempKeyId1k = new KeyId();
                        tempKeyId1k.setKeyLenght(1024);
                    }
                }
                Log.i("pridefen.encryption", "1k key generation time is " + (System.currentTimeMillis() - starttime) + "ms");
                return generated;
            }
        };

        final RsaKey key2k = new RsaKey();
        Callable<Boolean> task2k = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                long starttime = System.currentTimeMillis();
                boolean generated = key2k.generateKey(passwordKey, 2048, RsaKey.PUBLIC_EXPONENT);
                if (generated) {

                    tempKey2k = key2k;
                    if (nSubject == CryptUser.DP_CP_SUBJECT_MOBILE) {
                        MessageDigest messageDigest;
                        try {
                            messageDigest = MessageDigest.getInstance("SHA1");
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            return false;
                        }
                        KeyId pKeyId4_0;
                        byte digestHash[] = messageDigest.digest(passwordKey);
                        pKeyId4_0 = new KeyId(digestHash);
                        pKeyId4_0.setKeyLenght(2048);

                        tempKeyId2k = pKeyId4_0;
                    } else {
                        tempKeyId2k = new KeyId();
                        tempKeyId2k.setKeyLenght(2048);
                    }
                }
                Log.i("pridefen.encryption", "2k key generation time is " + (System.currentTimeMillis() - starttime) + "ms");
                return generated;

            }
        };

        final RsaKey key4k = new RsaKey();
        Callable<Boolean> task4k = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                long starttime = System.currentTimeMillis();
                boolean generated = key4k.generateKey(passwordKey, 4096, RsaKey.PUBLIC_EXPONENT);
                if (generated) {

                    tempKey4k = key4k;
                    if (nSubject == CryptUser.DP_CP_SUBJECT_MOBILE) {
                        MessageDigest messageDigest;
                        try {
                            messageDigest = MessageDigest.getInstance("SHA1");
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            return false;
                        }
                        KeyId pKeyId4_0;
                        byte digestHash[] = messageDigest.digest(passwordKey);
                        pKeyId4_0 = new KeyId(digestHash);
                        pKeyId4_0.setKeyLenght(4096);

                        tempKeyId4k = pKeyId4_0;
                    } else {
                        tempKeyId4k = new KeyId();
                        tempKeyId4k.setKeyLenght(4096);
                    }
                }
                Log.i("pridefen.encryption", "4k key generation time is " + (System.currentTimeMillis() - starttime) + "ms");
                return generated;

            }
        };

        // The cancel flag is read once, before any task starts; returning here leaves the
        // published keys untouched.
        if (isCancelGenerate()) {
            return false;
        }


        Collection<Callable<Boolean>> invokeColection = new ArrayList<Callable<Boolean>>();
        KeyStrength strakeyLenght = PreferenceUtils.getEncryptionKeyStrength(EncryptionApplication.getAppContext());
        // Larger strengths also generate every smaller size; for example, k2048 runs the 1k and 2k
        // tasks. A value that reaches default adds no task: invokeAll returns an empty list,
        // success stays true, and all six published fields become null.
        switch (strakeyLenght) {
            case k1024:
                invokeColection.add(task1k);
                break;
            case k2048:
                invokeColection.add(task1k);
                invokeColection.add(task2k);
                break;
            case k4096:
                invokeColection.add(task1k);
                invokeColection.add(task2k);
                invokeColection.add(task4k);
                break;
            default:
                break;
        }
        tempKey1k = null;
        tempKey2k = null;
        tempKey4k = null;
        tempKeyId1k = null;
        tempKeyId2k = null;
        tempKeyId4k = null;
        boolean success = true;
        List<Future<Boolean>> futureList;
        try {
            futureList = executor.invokeAll(invokeColection);
            for (Future<Boolean> booleanFuture : futureList) {
                // One false result makes success false; a task that threw surfaces here as an
                // ExecutionException instead.
                success &= booleanFuture.get();
            }


            // All six fields are replaced together. Sizes not requested in this call are set to
            // null, as their temp fields were cleared.
            if (success) {
                cryptionKey = tempKey1k;
                cryption2kKey = tempKey2k;
                cryption4kKey = tempKey4k;
                keyId = tempKeyId1k;
                keyId2k = tempKeyId2k;
                keyId4k = tempKeyId4k;
            }
        } catch (InterruptedException e) {
            // An interruption while waiting leaves the published keys unchanged; shutdownNow below
            // then interrupts any task still running.
            e.printStackTrace();
            success = false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            success = false;
        }

        executor.shutdownNow();
        return success;
    }


    public int getSubject() {
        return nSubject;
    }


    /**
     * A null strength is not checked here, and a switch on a null enum throws
     * NullPointerException. A value that reaches default gets the 1k key, where getKeyId returns
     * null.
     */
    public RsaKey getCryptionKey(KeyStrength keyStr) {
        switch (keyStr) {
            case k1024:
                return cryptionKey;
            case k2048:
                return cryption2kKey;
            case k4096:
                return cryption4kKey;
            default:
                return cryptionKey;
        }
    }

    /**
     * Returns null for a null strength, for an unset size, or for a value that reaches default.
     */
    public KeyId getKeyId(KeyStrength strenght) {
        if (strenght == null) {
            return null;
        }

        switch (strenght) {
            case k1024:
                return keyId;
            case k2048:
                return keyId2k;
            case k4096:
                return keyId4k;
            default:
                return null;
        }
    }

    /**
     * Reaches only keys already published by a successful init; keys being built by a running init
     * are held in its locals and get no flag from here.
     */
    public void setCancelGenerate(boolean cancelGenerate) {
        isCancelGenerate = cancelGenerate;
        if (null != cryptionKey) {
            cryptionKey.setCancelGenerate(cancelGenerate);
        }
        if (null != cryption2kKey) {
            cryption2kKey.setCancelGenerate(cancelGenerate);
        }
        if (null != cryption4kKey) {
            cryption4kKey.setCancelGenerate(cancelGenerate);
        }
    }


    public boolean isCancelGenerate() {
        return isCancelGenerate;
    }

    /**
     * Drops every size above the given one, published and temp fields alike: k1024 keeps only the
     * 1k key and id, k2048 drops the 4k pair, and k4096 changes nothing. A null value throws
     * NullPointerException at the switch.
     */
    public void restrictKeySet(KeyStrength availableStrength) {
        switch(availableStrength){
            case k1024:
                cryption2kKey = null;
                keyId2k = null;
                tempKey2k = null;
                tempKeyId2k = null;

                cryption4kKey = null;
                keyId4k = null;
                tempKey4k = null;
                tempKeyId4k = null;
                break;
            case k2048:
                cryption4kKey = null;
                keyId4k = null;
                tempKey4k = null;
                tempKeyId4k = null;
                break;
        }
    }
}
