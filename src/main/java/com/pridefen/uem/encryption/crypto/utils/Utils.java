/*
 * Static helpers for the crypto key code: hashing a password into a CmKeyBlob, a bounded prefix
 * comparison of byte arrays, and dropping an array's leading byte.
 */
package com.pridefen.uem.encryption.crypto.utils;

import com.pridefen.uem.encryption.crypto.cmkey.CmKeyBlob;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    // Method calculate password hash
    public static boolean calculatePasswordHash(byte[] passwordBuffer, CmKeyBlob keyBlob) {
        MessageDigest messageDigest = null;
        try {
            // If SHA1 is unavailable, the method returns false and leaves the blob's buffer
            // unchanged.
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        // The whole password array is hashed, producing 20 bytes that replace the blob's buffer.
        byte[] buffer = messageDigest.digest(passwordBuffer);
        keyBlob.setBuffer(buffer);
        return true;
    }

    // Method compare array
    public static boolean compareArrays(byte[] buffer1, byte[] buffer2, int size) {
        // A size larger than either array returns false instead of throwing; a size of 0 returns
        // true.
        if (buffer1.length < size || buffer2.length < size) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            if (buffer1[i] != buffer2[i]) {
                return false;
            }
        }

        return true;
    }

    // Method remove first element from byte array
    public static byte[] removeFirstElement(byte[] buffer) {
        // An empty input array gives a length of -1 here, which throws NegativeArraySizeException.
        byte[] rebuildedBuffer = new byte[buffer.length - 1];
        System.arraycopy(buffer, 1, rebuildedBuffer, 0, buffer.length - 1);
        return rebuildedBuffer;
    }
}
