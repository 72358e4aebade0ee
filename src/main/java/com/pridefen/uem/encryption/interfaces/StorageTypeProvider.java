/*
 * Reports a StorageType and asks for the storage list to be refreshed.
 */
package com.pridefen.uem.encryption.interfaces;

import com.pridefen.uem.encryption.enums.StorageType;

public interface StorageTypeProvider {

    StorageType getStorageType();

    void updateStorageList();
}
