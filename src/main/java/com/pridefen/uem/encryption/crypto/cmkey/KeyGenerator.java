/*
 * Turns a code phrase into an RSA key pair and registers it in KeyHolder under two KeyId entries
 * that share one RsaKey. The phrase is hashed into a CmKeyBlob, and that buffer seeds the native
 * prime generation in RsaKey. One id is a hash over a fixed little-endian blob holding the public
 * modulus. The other is a hash of the seed buffer that carries the first id's 13_3 hash, so a
 * search by 13_3 hash finds both.
 */
package com.pridefen.uem.encryption.crypto.cmkey;

import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.crypto.utils.Utils;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Creates a RSA key accordingly to the given strength parameters<br>
 * Returns the KeyId instance it was created with
 * <p/>
 * May be used for creating regular <b>Mobile keys</b> or 13_3 keys
 */
public class KeyGenerator {

    private static volatile KeyGenerator instance;

    private KeyGenerator() {
    }

    public static KeyGenerator getInstance() {
        if (instance == null) {
            instance = new KeyGenerator();
        }
        return instance;
    }

    /**
     * Builds the 13_3 id before the seed-derived id because the second copies the first's 13_3
     * hash. Returns the 13_3 id, or null if RsaKey.generateKey reports failure; in that case
     * nothing is stored.
     */
    public KeyId generate(String codePhrase, KeyStrength strength, boolean singleTimeKey) {
        if (codePhrase == null) {
            throw new IllegalArgumentException(" codePhrase can not be null");
        }
        if (strength == null) {
            throw new IllegalArgumentException(" strength can not be null ");
        }

        RsaKey key = new RsaKey();
        CmKeyBlob kb = new CmKeyBlob();
        Utils.calculatePasswordHash(codePhrase.getBytes(), kb);
        boolean rc = key.generateKey(kb.getBuffer(), strength.getIntValue(), RsaKey.PUBLIC_EXPONENT);
        if (rc) {
            // Creates 13.3 key id
            KeyId keyId13_3 = create13_3KeyId(key.getModulus().toByteArray(),
                    RsaKey.PUBLIC_EXPONENT, strength, singleTimeKey);
            // puts new key into holder
            KeyHolder.getInstance().putKey(keyId13_3, key);
            // Hashes the seed buffer again, not the modulus, so this id depends only on the phrase
            // and strength.
            KeyId keyID=createKeyId(kb.getBuffer(),strength,singleTimeKey);
            keyID.setKeyHash13_3(keyId13_3.getKeyHash13_3());
            KeyHolder.getInstance().putKey(keyID, key);
            return keyId13_3;
        }

        return null;
    }

    /**
     * Produces the hash of the given bytes wrapped in a KeyId, tagged with the strength's bit
     * length and the single-time flag.
     */
    private KeyId createKeyId(byte[] modulesBytes, KeyStrength strength,
                              boolean singleTimeKey) {
        //creates key hash
        CmKeyBlob kb = new CmKeyBlob();
        Utils.calculatePasswordHash(modulesBytes, kb);
        KeyId keyId = new KeyId(kb.getBuffer());
        keyId.setKeyLenght(strength.getIntValue());
        keyId.setSingleTimeKey(singleTimeKey);
        return keyId;

    }

    /**
     * Serializes a header and the modulus in little-endian order and hashes the result. The layout
     * is one type byte, one minor byte, two zero bytes, then four 4-byte ints (algorithm, key tag,
     * modulus bit length, public exponent), followed by the modulus bytes.
     */
    private KeyId create13_3KeyId(byte[] modulesBytes, int pubLength, KeyStrength strength,
                                  boolean singleTimeKey) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(baos);
        byte[] type = {6};
        byte[] eightMinor = {2};
        byte[] align = {0, 0};

        final int algID = 0xa400;
        final int keyID = 0x31415352;
        byte[] module = Utils.removeFirstElement(modulesBytes);

        // The BigInteger bytes are big-endian, so reversing them gives the little-endian modulus
        // the blob expects.
        ArrayUtils.reverse(module);

        //Module length in bits
        int bitLengthModules = module.length * 8;

        try {
            out.write(type);
            out.write(eightMinor);
            out.write(align);

            out.writeInt(algID);
            out.writeInt(keyID);

            out.writeInt(bitLengthModules);
            out.writeInt(pubLength);
            out.write(module);
            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        //creates key hash
        CmKeyBlob kb = new CmKeyBlob();
        Utils.calculatePasswordHash(baos.toByteArray(), kb);
        KeyId keyId13_3 = new KeyId(kb.getBuffer());
        keyId13_3.setKeyLenght(strength.getIntValue());
        keyId13_3.setSingleTimeKey(singleTimeKey);
        // The same hash buffer is used both for the constructor and as the 13_3 hash;
        // KeyManager.getKeyId13_3 relies on these two being equal.
        keyId13_3.setKeyHash13_3(kb.getBuffer());

        return keyId13_3;
    }


}
