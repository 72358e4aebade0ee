package com.pridefen.uem.encryption.enums;

/**
 * Only two kinds here; unlike StorageType there is no cloud constant.
 */
public enum FileStorageType {
    /**
     * Internal storage type
     */
    Internal,
    /**
     * External storage type
     */
    External
}
