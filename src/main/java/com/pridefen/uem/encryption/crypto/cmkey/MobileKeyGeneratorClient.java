/*
 * Generates a full key set for a code phrase, one key for each KeyStrength whose bit length does
 * not exceed the strength stored in preferences. The generations run in parallel on a temporary
 * thread pool, and the 13_3 key ids they return are collected into a set. If any generation fails
 * or is interrupted, the whole call returns null instead of a partial set.
 */
package com.pridefen.uem.encryption.crypto.cmkey;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Client that generates a keyset related to the provided code phrase-password
 */

public class MobileKeyGeneratorClient {

    public static MobileKeyGeneratorClient getInstance() {
        return new MobileKeyGeneratorClient();
    }

    private MobileKeyGeneratorClient() {
    }

    public Set<KeyId> generateMobileKeys(String codePhrase) {
        Set<KeyId> keyIdSet = new HashSet<KeyId>();
        KeyStrength maxKeySetStrength = PreferenceUtils.getEncryptionKeyStrength(EncryptionApplication.getAppContext());
        KeyStrength[] arr = KeyStrength.values();
        Collection<Callable<KeyId>> tasks = new ArrayList<Callable<KeyId>>();

        for (KeyStrength s : arr) {
            if (s.getIntValue() <= maxKeySetStrength.getIntValue()) {
                tasks.add(KeyGenerateCallable.getInstance(s, codePhrase));
            }
        }

        // The pool has one thread per task so that all strengths run at once. If no strength
        // qualifies, the size is zero and newFixedThreadPool throws IllegalArgumentException.
        ExecutorService executor = Executors.newFixedThreadPool(tasks.size());

        try {
            // invokeAll blocks until every task has finished, so the get calls below do not wait.
            // Keys from finished tasks stay in KeyHolder even when this method later returns null.
            List<Future<KeyId>> results = executor.invokeAll(tasks);

            for (Future<KeyId> f : results) {
                KeyId key = f.get();
                if (key == null) return null;
                keyIdSet.add(key);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        } finally {
            // shutdownNow runs on every exit path, so the pool threads are released.
            executor.shutdownNow();
        }

        return keyIdSet;
    }
}
