/*
 * Holds one access entry of a file's encryption metadata: a KeyId and a data blob sized by key
 * strength. read parses an entry from a stream, and write or getAsBytesToWrite emit it in the same
 * layout, sized by getSizeInBytes. There are two layouts. The compact one has subject, hash
 * length, hash, data length and data. The extended one adds a hash offset, key source and key
 * length, and write chooses it when the key length exceeds 1024.
 */
package com.pridefen.uem.encryption.crypto.metadata;

import com.pridefen.uem.encryption.crypto.engine.CryptUser;
import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.crypto.utils.BigToLittleEndian;
import com.pridefen.uem.encryption.enums.KeyStrength;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FileAce {
	private KeyId keyId;
	private byte[] data;
	private int nDataLength;
	private boolean keyInstalled;

    /**
     * Data buffer sizes in bytes for 1024-, 2048- and 4096-bit keys. read ignores them and allows
     * up to 2048.
     */
    private static final int FILE_ACE_DATA_MAX_LENGTH = 128;
    private static final int FILE_ACE_2K_DATA_MAX_LENGTH = 256;
    public static final int FILE_ACE_4K_DATA_MAX_LENGTH = 512;


    public FileAce() {
		keyId = new KeyId();
		data = new byte[FILE_ACE_DATA_MAX_LENGTH];
		keyInstalled = false;
	}

    public FileAce(KeyStrength keyStrength) {
        keyId = new KeyId();
        switch (keyStrength){
            case k1024:
                data = new byte[FILE_ACE_DATA_MAX_LENGTH];break;
            case k2048:
                data = new byte[FILE_ACE_2K_DATA_MAX_LENGTH];break;
            case k4096:
                data = new byte[FILE_ACE_4K_DATA_MAX_LENGTH];break;
        }
        nDataLength = data.length;
        keyInstalled = false;
    }

	@SuppressWarnings("static-access")
	boolean read(DataInputStream dis, short format) {
		try {
			short subj = (short) dis.readUnsignedByte();
			keyId.setSubject(subj);

			if (format > 0) {
				int hashLen = BigToLittleEndian.toShort(dis.readShort());
				if (hashLen < 0 || hashLen > 68)
					return false;

				// In the extended header the stored hash length includes the extra fields, so the
				// offset ex is subtracted to get the real hash size. For example, a stored 32 with
				// ex 12 leaves a 20-byte hash.
				if (subj == CryptUser.DP_CP_SUBJECT_MOBILE && hashLen > 20) {
					short ex = BigToLittleEndian.toShort(dis.readShort());
					byte ks = dis.readByte();
					keyId.setSource(ks);
					int klen = (BigToLittleEndian.toInt(dis.readInt()));
					keyId.setKeyLenght(klen);
					hashLen = hashLen - ex;
					if (hashLen < 0)
						return false;
				}

				keyId.setKeyHash(new byte[hashLen]);
				dis.readFully(keyId.getKeyHash(), 0, hashLen);
			}

            int dataLength = BigToLittleEndian.toShort(dis.readShort());

            nDataLength = dataLength;
            if (dataLength < 0 || dataLength > 2048) {
                return false;
            }

            data = new byte[dataLength];

            dis.readFully(data, 0, dataLength);
            // Only a fully read entry is marked installed; both constructors start it false.
            setKeyInstalled(true);


            return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@SuppressWarnings("static-access")
    void write(ByteBuffer ssb) {


        ssb.put((byte) keyId.getSubject());
        if (keyId.getKeyLenght() > 1024) { // 1k
            // The length field adds the hash offset, which read subtracts back out.
            ssb.putShort(BigToLittleEndian.toShort((short) (keyId.getLength() + keyId.getHashOffset())));
            ssb.putShort(BigToLittleEndian.toShort(keyId.getHashOffset()));
            ssb.put(keyId.getSource());
            ssb.putInt(BigToLittleEndian.toInt(keyId.getKeyLenght()));
            ssb.put(keyId.getKeyHash());
            ssb.putShort(BigToLittleEndian.toShort((short) nDataLength));
            ssb.put(data);
        } else {
            ssb.putShort(BigToLittleEndian.toShort((short) keyId.getLength()));
            ssb.put(keyId.getKeyHash());
            ssb.putShort(BigToLittleEndian.toShort((short) nDataLength));
            ssb.put(data);
        }
    }

	public int getSizeInBytes() {
		int kiSize = 0;
		int dataSize = 0;
		if (keyId.getKeyLenght() > KeyStrength.k1024.getIntValue()) {
			// Extended layout: 1 subject + 2 length + 2 offset + 1 source + 4 key length + 2 data
			// length = 12, plus hash and data. A 20-byte hash with 256 data bytes gives 288.
			kiSize = 1 + 2 + 2 + 1 + 4 + keyId.getKeyHash().length + 2;
            dataSize = data.length;
		} else {
			// Compact layout: 5 plus hash and data, so a 20-byte hash with 128 data bytes gives
			// 153.
			kiSize = 1 + 2 + keyId.getKeyHash().length + 2;
            dataSize = data.length;
		}
		return kiSize + dataSize;
	}



	public byte[] getAsBytesToWrite() {
		// The buffer is sized exactly, so the puts below must match getSizeInBytes byte for byte.
		// The returned array is the buffer's backing array.
		ByteBuffer ssb = ByteBuffer.allocate(getSizeInBytes());

		ssb.put((byte) keyId.getSubject());
		if (keyId.getKeyLenght() > 1024) { // 1k
			ssb.putShort(BigToLittleEndian.toShort((short) (keyId.getLength() + keyId.getHashOffset())));
			ssb.putShort(BigToLittleEndian.toShort(keyId.getHashOffset()));
			ssb.put(keyId.getSource());
			ssb.putInt(BigToLittleEndian.toInt(keyId.getKeyLenght()));
			ssb.put(keyId.getKeyHash());
            ssb.putShort(BigToLittleEndian.toShort((short) nDataLength));
            ssb.put(data);
		} else {
			ssb.putShort(BigToLittleEndian.toShort((short) keyId.getLength()));
			ssb.put(keyId.getKeyHash());
            ssb.putShort(BigToLittleEndian.toShort((short) nDataLength));
            ssb.put(data);
		}
		return ssb.array();
	}

    public int getnDataLength() {
        return nDataLength;
    }

	public KeyId getKeyId() {
		return keyId;
	}

    public byte[] getData() {
        return data;
    }


    public void setKeyId(KeyId keyId) {
        if ( keyId == null) throw new IllegalArgumentException(" key id can not be null");
        this.keyId = keyId;
    }

    /**
     * Compares nDataLength, KeyId and data contents, but not keyInstalled.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileAce)) return false;

        FileAce fileAce = (FileAce) o;

        if (nDataLength != fileAce.nDataLength) return false;
        if (keyId != null ? !keyId.equals(fileAce.keyId) : fileAce.keyId != null) return false;
        return Arrays.equals(data, fileAce.data);

    }

    @Override
    public int hashCode() {
        int result = nDataLength;
        result = 31 * result + (keyId != null ? keyId.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(data);
        return result;
    }

    public boolean isKeyInstalled() {
        return keyInstalled;
    }

    public void setKeyInstalled(boolean keyInstalled) {
        this.keyInstalled = keyInstalled;
    }
}
