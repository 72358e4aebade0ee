/*
 * Handles the loss of external (SD card) storage. Unlike the internal storage handler, it always
 * drops the cached external navigation state, runs the external cleanup and refreshes the panel;
 * only the navigation step depends on isNavigateHome. When navigating home, it browses into
 * internal storage if that is mounted, and into the cloud manager section otherwise. Loaders are
 * then notified and the end of the handling is logged.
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
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.service.StorageUnmountCleanUpService;

public class SDCardMountEventHandler extends AbstractMountEventhandler {


    public SDCardMountEventHandler(Context context) {
        super(context);
    }

    @Override
    public void onUnmount(boolean isNavigateHome) {
        // Cleanup runs before the navigation decision, so the external state is removed whatever
        // the flag says.
        NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.ExternalStorage, null);
        EncryptionApplication.getApplication().getNavigationCacheHolder().removeStorageState(key);
        StorageUnmountCleanUpService.cleanUpAfterStorageUnmounted(StorageType.External, context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL"));

        if (isNavigateHome) {
            if (MediaManager.getInstance().checkStorageMounted(StorageType.Internal)) {
                key = NavigationCacheKey.getinstance(UISection.InternalStorage, null);
                // The cached internal storage bundle is given browse-into mode, the internal type
                // and the history flag, and sent as a single navigate broadcast.
                Bundle storageCacheData = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
                storageCacheData.putSerializable("navigation_type", NavigationType.BrowseInto);
                storageCacheData.putSerializable("storage_type", StorageType.Internal);
                storageCacheData.putBoolean("navigate_with_history", true);
                Intent intent = new Intent("com.PrideFenEncryption.ACTION_NAVIGATE_TO");
                intent.putExtras(storageCacheData);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                // Internal storage is not mounted here, so the cloud manager section is the
                // target.
                Intent intent = new Intent("com.PrideFenEncryption.ACTION_NAVIGATE_TO");
                intent.putExtra("navigation_direction", UISection.CloudManager);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        // Both loaders are notified whether or not navigation happened.
        BookmarksLoader.notifyContentChanged(context);
        DecryptedEntriesLoader.notifyContentChanged(context);

        Log.i("pridefen.encryption", getClass().getSimpleName() + " onUnmout() is finished");
    }
}
