/*
 * Wraps one key generation for a single strength and code phrase so it can be handed to an
 * executor, as MobileKeyGeneratorClient does with one task per strength. Both arguments are
 * checked for null when the task is built, not when it runs.
 */
package com.pridefen.uem.encryption.crypto.cmkey;

import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.enums.KeyStrength;

import java.util.concurrent.Callable;

public class KeyGenerateCallable implements Callable<KeyId>{

    private KeyStrength strength;

    private String codePhrase;

    public static KeyGenerateCallable getInstance(KeyStrength strength, String codePhrase) {
        return new KeyGenerateCallable(strength, codePhrase);
    }

    private KeyGenerateCallable(KeyStrength strength, String codePhrase) {

        if (strength == null) {
            throw new IllegalArgumentException(" strength can not be null");
        }
        if (codePhrase == null) {
            throw new IllegalArgumentException(" code phrase can not be null");
        }
        this.strength = strength;
        this.codePhrase = codePhrase;
    }

    @Override
    public KeyId call() throws Exception {
        // Always generates a reusable key (singleTimeKey false) and returns the 13_3 key id, or
        // null when generation fails.
        return KeyGenerator.getInstance().generate(codePhrase, strength, false);
    }

}
