/*
 * Lists the top-level storage kinds (device, external and cloud), each mapped to a string resource
 * that getStorageName turns into its display name through the given Context.
 */
package com.pridefen.uem.encryption.enums;

import android.content.Context;

import com.pridefen.uem.encryption.R;

public enum StorageType implements StorageName {
    Internal(R.string.device_storage_name),
    External(R.string.external_storage_name),
    Cloud(R.string.cloud_storage);

    private final int storageNameId;

    StorageType(int storageNameId) {
        this.storageNameId = storageNameId;
    }

    @Override
    public String getStorageName(Context context) {
        return context.getString(storageNameId);
    }

    public int getStorageNameResId() {
        return storageNameId;
    }
}
