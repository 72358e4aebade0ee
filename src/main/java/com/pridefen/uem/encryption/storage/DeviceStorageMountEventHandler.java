/*
 * Handles the loss of internal device storage. It refreshes the panel and, when asked to navigate
 * home, drops the cached internal storage navigation state and runs the unmount cleanup for
 * internal storage. It then sends the user to external storage if that is mounted, or to the cloud
 * manager section otherwise. Bookmark and decrypted-entry loaders are told their content changed
 * in every case.
 */
package com.pridefen.uem.encryption.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.loader.BookmarksLoader;
import com.pridefen.uem.encryption.loader.DecryptedEntriesLoader;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.service.StorageUnmountCleanUpService;

public class DeviceStorageMountEventHandler extends AbstractMountEventhandler {

    public DeviceStorageMountEventHandler(Context context) {
        super(context);
    }

    @Override
    public void onUnmount(boolean isNavigateHome) {


        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL"));
        // With isNavigateHome false, only the panel refresh and the loader notifications happen;
        // the cached state and cleanup are left untouched.
        if (isNavigateHome) {
            NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.InternalStorage, null);
            EncryptionApplication.getApplication().getNavigationCacheHolder().removeStorageState(key);
            StorageUnmountCleanUpService.cleanUpAfterStorageUnmounted(StorageType.Internal, context);

            if (MediaManager.getInstance().checkStorageMounted(StorageType.External)) {
                key = NavigationCacheKey.getinstance(UISection.ExternalStorage, null);
                Bundle storageCacheData = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
                // The cached external storage bundle is reused and given browse-into mode, the
                // external type and the history flag, so one navigate broadcast carries the saved
                // state with these fields.
                storageCacheData.putSerializable("navigation_type", NavigationType.BrowseInto);
                storageCacheData.putSerializable("storage_type", StorageType.External);
                storageCacheData.putBoolean("navigate_with_history", true);
                Intent intent = new Intent("com.PrideFenEncryption.ACTION_NAVIGATE_TO");
                intent.putExtras(storageCacheData);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                // External storage is not mounted here, so navigation falls back to the cloud
                // manager section.
                Intent intent = new Intent("com.PrideFenEncryption.ACTION_NAVIGATE_TO");
                intent.putExtra("navigation_direction", UISection.CloudManager);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        // Both loaders are notified whether or not navigation happened.
        BookmarksLoader.notifyContentChanged(context);
        DecryptedEntriesLoader.notifyContentChanged(context);
    }
}
