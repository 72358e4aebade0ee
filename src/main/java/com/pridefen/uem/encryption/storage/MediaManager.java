/*
 * Reports whether internal or external storage is mounted and routes mount and unmount events to a
 * handler. Mount events always go to the general handler. Unmount events go to a storage-specific
 * handler only when that storage really reads as unmounted, and to the general handler otherwise.
 */
package com.pridefen.uem.encryption.storage;

import android.content.Context;
import android.os.Environment;
import android.support.v4.os.EnvironmentCompat;

import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.util.List;

public class MediaManager {

    private MediaManager() {}

    /**
     * Returns a new stateless instance on every call; no instance is shared.
     */
    public static MediaManager getInstance() {
        return new MediaManager();
    }

    public boolean checkStorageMounted(StorageType type) {
        // A null type counts as mounted, which makes handleStorageUnmounted pick the general
        // handler for it.
        if (type == null) {
            return true;
        }
        List<StorageUtils.StorageInfo> localStorages = null;
        switch (type) {
            case Internal:
                return  Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            case External:
                localStorages = StorageUtils.getStorageList();
                // External storage is taken to be the second entry of the storage list; with one
                // entry or fewer it reports not mounted.
                if (localStorages.size() > 1) {
                    String secondaryStorage = localStorages.get(1).path;
                    File s = new File(secondaryStorage);
                    return EnvironmentCompat.getStorageState(s).equals(Environment.MEDIA_MOUNTED);
                } else return false;
        }
        return true;
    }

    public boolean isMoreThenOneLocalStorageMounted() {
             return checkStorageMounted(StorageType.Internal) && checkStorageMounted(StorageType.External);
    }

    /**
     * A null path counts as not mounted, unlike a null StorageType above.
     */
    public boolean checkStorageMounted(File path) {
        if (path == null) {
            return false;
        }
        return EnvironmentCompat.getStorageState(path).equals(Environment.MEDIA_MOUNTED);
    }

    public void handleStorageMounted(Context context) {
        new GeneralMountEventHandler(context).onMount();
    }

    public void handleStorageUnmounted(Context context, StorageType storageType) {
        MediaMountEventHandler handler = null;
           // Example: an unmount event for External while the card still reads MEDIA_MOUNTED goes
           // to GeneralMountEventHandler, which then cleans only storages that really are
           // unmounted.
           if(checkStorageMounted(storageType)) {     //if this type of storage is still mounted
               handler = getMountEventHandler(context, null);   //General event handler
           } else {
               handler = getMountEventHandler(context, storageType);  //Concrete type handler
           }
        handler.onUnmount(true);
    }

    private MediaMountEventHandler getMountEventHandler(Context context, StorageType storageType) {
        if (context == null) {
            throw new IllegalArgumentException(" context invalid ");
        }
        if(storageType == null) {
            return new GeneralMountEventHandler(context);
        }
        switch (storageType) {
            case Internal: return new DeviceStorageMountEventHandler(context);
            case External : return new SDCardMountEventHandler(context);
        }
        return new GeneralMountEventHandler(context);
    }

}
