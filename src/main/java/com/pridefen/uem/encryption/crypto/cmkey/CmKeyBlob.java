/*
 * Holds a byte buffer, keeping a copy of the array handed to setBuffer.
 */
package com.pridefen.uem.encryption.crypto.cmkey;

public class CmKeyBlob {
    private byte[] buffer;

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer.clone();
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
