/*
 * Process-wide store of the RSA keys generated in this session, keyed by KeyId. KeyGenerator adds
 * entries and KeyManager reads, filters and removes them. The map is a ConcurrentHashMap, so its
 * individual calls can run from different threads.
 */
package com.pridefen.uem.encryption.crypto.cmkey;

import com.pridefen.uem.encryption.crypto.engine.KeyId;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Thread-safe!
 * Holds keys <i>generated</i> in current application session
 */

class KeyHolder {
    private static volatile KeyHolder instance;
    private ConcurrentHashMap<KeyId, RsaKey> keyChain = new ConcurrentHashMap<KeyId, RsaKey>();

    private KeyHolder() {
    }

    /**
     * Double-checked locking: the volatile field plus the re-read inside the lock ensure that only
     * one instance is created, even when several threads call at once.
     */
    public static KeyHolder getInstance() {
        KeyHolder local = instance;
        if (local == null) {
            synchronized (KeyHolder.class) {
                local = instance;
                if (local == null) {
                    local = new KeyHolder();
                    instance = local;
                }
            }
        }
        return local;
    }

    public void putKey(KeyId keyId, RsaKey rsaKey) {
        if (keyId == null) {
            throw new IllegalArgumentException(" keyId can not be null");
        }
        if (rsaKey == null) {
            throw new IllegalArgumentException(" key can not be null");
        }
        keyChain.put(keyId, rsaKey);
    }

    public RsaKey getKey(KeyId keyId) {
        if (keyId == null) {
            throw new IllegalArgumentException("keyId can not be null");
        }
        return keyChain.get(keyId);
    }

    /**
     * Returns clones of the ids in a new set, so callers can change them without touching the
     * map's keys. An id that cannot be cloned is left out of the result.
     */
    public Set<KeyId> keysAvailable() {
        Set<KeyId> result = new HashSet<KeyId>();
        for (KeyId key : keyChain.keySet()) {
            try {
                result.add((KeyId) key.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void removeKey(KeyId key) {
        if (key == null) {
            throw new IllegalArgumentException(" key id can not be null");
        }
        keyChain.remove(key);
    }

    /**
     * Unlike keysAvailable, this returns the live map keys, not copies. Arrays.equals treats two
     * null arrays as equal, so a null argument matches the ids that have no 13_3 hash.
     */
    public ArrayList<KeyId> searchKeyIdsByKeyHash13_3(byte[] keyHash) {
        ArrayList<KeyId> keyIds = new ArrayList<>();
        for (KeyId keyId : keyChain.keySet()) {
            if (Arrays.equals(keyId.getKeyHash13_3(), keyHash)) {
                keyIds.add(keyId);
            }
        }
        return keyIds;
    }

    protected boolean hasKey(KeyId keyId) {
        return keyChain.containsKey(keyId);
    }
}
