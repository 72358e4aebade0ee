/*
 * Names the supported cloud storages, pairing each with a string resource for its display name and
 * a CloudPathType. getStorageName turns the resource into text through a Context, so the name
 * follows the device locale.
 */
package com.pridefen.uem.encryption.enums;

import android.content.Context;

import com.pridefen.uem.encryption.R;

public enum CloudStorages implements StorageName {
    BOX(R.string.box, CloudPathType.Network),
    DROPBOX(R.string.dropbox, CloudPathType.Standard),
    GOOGLE_DRIVE(R.string.google_drive, CloudPathType.Network),
    MAGENTACLOUD(R.string.magenta_cloud, CloudPathType.Standard),
    ONEDRIVE(R.string.onedrive, CloudPathType.Network),
    YANDEX_DISK(R.string.yandex_disk, CloudPathType.Standard);

    private final CloudPathType pathType;
    private final int storageNameId;

    CloudStorages(int storageNameId, CloudPathType pathType) {
        this.pathType = pathType;
        this.storageNameId = storageNameId;
    }

    /**
     * Needs a live Context, because only here is the id turned into text; callers without one can
     * keep the id from getStorageNameResId instead.
     */
    @Override
    public String getStorageName(Context context) {
        return context.getString(storageNameId);
    }

    public int getStorageNameResId() {
        return storageNameId;
    }

    public CloudPathType getPathType() {
        return pathType;
    }

}
