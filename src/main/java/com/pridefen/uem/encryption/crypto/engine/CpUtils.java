package com.pridefen.uem.encryption.crypto.engine;

/**
 * Maps the subject of a file ACE (CryptUser.DP_CP_SUBJECT_*) to its encryption type flag
 * (CryptUser.ET_*).
 */
public class CpUtils {

    /**
     * DP_CP_SUBJECT_MOBILE (4), the subject of the ACE written with the user's key, gives
     * ET_MOBILE (8), the state CryptionMetadata.getCryptionState reports for a file this app can
     * decrypt. An invalid or unknown subject gives ET_UNDEFINED.
     */
    public static int getTypeBySubject(short subject) {
        switch (subject) {
            case CryptUser.DP_CP_SUBJECT_EVERYONE:
                return CryptUser.ET_COMMON;
            case CryptUser.DP_CP_SUBJECT_MASTER:
                return CryptUser.ET_MASTER;
            case CryptUser.DP_CP_SUBJECT_INDIVIDUAL:
                return CryptUser.ET_INDIVIDUAL;
            case CryptUser.DP_CP_SUBJECT_MOBILE:
                return CryptUser.ET_MOBILE;
            case CryptUser.DP_CP_SUBJECT_GROUP:
                return CryptUser.ET_GROUP;
            default:
                return CryptUser.ET_UNDEFINED;
        }
    }
}
