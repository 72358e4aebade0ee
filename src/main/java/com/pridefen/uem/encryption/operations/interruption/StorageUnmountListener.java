/*
 * Callback contract that supplies the storage in use and receives notice when it is unmounted.
 */
package com.pridefen.uem.encryption.operations.interruption;

import com.pridefen.uem.encryption.enums.StorageType;

public interface StorageUnmountListener {

    public void onStorageUnmounted(StorageType storageType);

    public StorageType getCurrentStorage();

}
