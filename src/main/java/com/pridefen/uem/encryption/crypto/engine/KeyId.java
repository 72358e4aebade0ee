/*
 * Holds a key identifier: a hash byte array together with a key length and a single-time flag,
 * which are the only fields equals and hashCode compare, so two ids with equal hash bytes, length
 * and flag match whatever their source, subject or second hash. The buffer constructor copies its
 * array, while setKeyHash keeps the caller's array, and clone builds a fresh instance through that
 * constructor and copies the remaining attributes over.
 */
package com.pridefen.uem.encryption.crypto.engine;

import java.util.Arrays;

public class KeyId implements Cloneable {

    private byte[] keyHash;
    private int length;

    public final static int MAX_KEY_ID_LENGTH = 68;

    public final static int MAX_KEY_DATA_LENGTH = 2048;

    //default parameters
    private short hashOffset = 7;
    private byte source = 1;
    private int keyLenght;
    private byte[] keyHash13_3;
    private boolean singleTimeKey = false;
    private short subject = CryptUser.DP_CP_SUBJECT_MOBILE;


    public KeyId() {
        this.keyHash = new byte[20];
        this.length = keyHash.length;
        // -1 marks an unknown length; the buffer constructor leaves this field at 0 instead.
        this.keyLenght = -1;
    }

    public KeyId(byte[] buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException(" buffer can not be null");
        }
        if (buffer.length == 0) {
            throw new IllegalArgumentException(" bufLength can not be equal 0");
        }
        this.length = buffer.length;
        this.keyHash = buffer.clone();
    }

    public int getLength() {
        return length;
    }

    public short getHashOffset() {
        return hashOffset;
    }

    public byte getSource() {
        return source;
    }

    public byte[] getKeyHash() {
        return keyHash;
    }

    /**
     * Is -1 for a KeyId created without a buffer
     */
    public int getKeyLenght() {
        return keyLenght;
    }

    public void setSource(byte source) {
        this.source = source;
    }


    public void setKeyHash(byte[] hash) {
        if (hash == null) {
            throw new IllegalArgumentException(" hash can not be null");
        }
        // The array is stored, not copied, so later writes by the caller change this id and its
        // hashCode.
        this.keyHash = hash;
        this.length = hash.length;
    }

    public byte[] getKeyHash13_3() {
        return keyHash13_3;
    }

    public void setKeyHash13_3(byte[] keyHash13_3) {
        this.keyHash13_3 = keyHash13_3;
    }


    public void setKeyLenght(int keyLenght) {
        this.keyLenght = keyLenght;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyId)) return false;

        KeyId keyId = (KeyId) o;

        if (keyLenght != keyId.keyLenght) return false;
        if (singleTimeKey != keyId.singleTimeKey) return false;
        if (!Arrays.equals(keyHash, keyId.keyHash)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal ids always produce equal hash
        // codes.
        int result = Arrays.hashCode(keyHash);
        result = 31 * result + keyLenght;
        result = 31 * result + (singleTimeKey ? 1 : 0);
        return result;
    }

    public boolean isSingleTimeKey() {
        return singleTimeKey;
    }

    public void setSingleTimeKey(boolean singleTimeKey) {
        this.singleTimeKey = singleTimeKey;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        super.clone();
        // The buffer constructor clones keyHash, so the copy owns its hash array; keyHash13_3 is
        // passed by reference and stays shared; hashOffset has no setter and keeps its default of
        // 7.
        KeyId keyId = new KeyId(keyHash);
        keyId.setKeyLenght(keyLenght);
        keyId.setSource(source);
        keyId.setSingleTimeKey(singleTimeKey);
        keyId.setKeyHash13_3(keyHash13_3);
        keyId.setSubject(subject);
        return keyId;
    }

    public short getSubject() {
        return subject;
    }

    public void setSubject(short subject) {
        // Accepts 0 through 5 inclusive; for example 6 or -1 throw IllegalArgumentException and
        // leave the current subject unchanged.
        if (subject < 0 ||subject > 5) {
            throw new IllegalArgumentException(" subject exceeds limit");
        }
        this.subject = subject;
    }
}
