/*
 * Holds the shared numeric constants for the cryption format: key blob version, magic values and
 * types, block and field size limits, algorithm ids, access-entry subject ids, encryption-state
 * flags, and compatibility and build versions. The code here uses only a few of them.
 * AbstractCryptionCore stores DP_CP_ALGORITHM_AES. DocumentFileDecryptor matches ET_MOBILE, looks
 * up DP_CP_SUBJECT_MOBILE and falls back to ET_NONE.
 */
package com.pridefen.uem.encryption.crypto.engine;

public class CryptUser {

    public static final byte CUR_BLOB_VERSION = 0x02;

    public static final int RSAPUBKEY_MAGIC_PRIVATE = 0x32415352;
    public static final int RSAPUBKEY_MAGIC_PUBLIC = 0x31415352;

    public static final byte PUBLIC_KEY_BLOB = 0x06;
    public static final byte PRIVATE_KEY_BLOB = 0x07;

    public static final int CALG_RSA_KEYX = 0x0000A400;

    public static final int DP_CP_CRYPTION_BLOCK_SIZE = 512;
    public static final int DP_CP_FILE_ACE_DATA_MAX_LENGTH = 128;
    public static final int DP_CP_KEY_ID_MAX_SIZE = 68;
    public static final int SECURITY_MAX_SID_SIZE = 68;
    public static final int DP_CP_MAX_CIPHER_BLOCK_SIZE = 16;

    /**
     * Algorithm ids. AbstractCryptionCore casts the AES id to short when storing it in the
     * metadata.
     */
    public static final int DP_CP_ALGORITHM_XOR = 0;
    public static final int DP_CP_ALGORITHM_AES = 1;
    public static final int DP_CP_ALGORITHM_BLOWFISH = 2;
    public static final int DP_CP_ALGORITHM_3DES = 3;
    public static final int DP_CP_ALGORITHM_GOST = 4;

    public static final int DP_CP_ALGORITHM_DEFAULT = 255;

    /**
     * Subject ids used to select a file access entry from the metadata.
     */
    public static final int DP_CP_SUBJECT_INVALID = 0;
    public static final int DP_CP_SUBJECT_EVERYONE = 1;
    public static final int DP_CP_SUBJECT_MASTER = 2;
    public static final int DP_CP_SUBJECT_INDIVIDUAL = 3;
    public static final int DP_CP_SUBJECT_MOBILE = 4;
    public static final int DP_CP_SUBJECT_GROUP = 5;

    /**
     * Encryption states as reported by the metadata. DocumentFileDecryptor decrypts only ET_MOBILE
     * and assumes ET_NONE when the metadata cannot be read.
     */
    public static final int ET_DISABLED   = 0;
    public static final int ET_NONE       = 0x01;
    public static final int ET_COMMON     = 0x02;
    public static final int ET_INDIVIDUAL = 0x04;
    public static final int ET_MOBILE     = 0x08;
    public static final int ET_GROUP      = 0x10;
    public static final int ET_MASTER     = 0x20;
    public static final int ET_UNDEFINED  = 0x30;

    /**
     * The current compatibility version equals VERSION_1.
     */
    public static final int DP_CRYPTION_COMPATABILITY_VERSION_0 = 0;
    public static final int DP_CRYPTION_COMPATABILITY_VERSION_1 = 1;
    public static final int DP_CRYPTION_COMPATABILITY_VERSION = 1;
    public static final int DP_CRYPTION_BUILD_VERSION = 1;

    public static final int DP_PE_CRYPTION_COMPATABILITY_VERSION_1 = 1;
    public static final int DP_PE_CRYPTION_COMPATABILITY_VERSION = 1;
    public static final int DP_PE_CRYPTION_BUILD_VERSION = 1;
}
