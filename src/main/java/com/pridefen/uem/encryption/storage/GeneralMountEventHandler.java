/*
 * Unmount handling that checks both local storage types itself. For each of external and internal
 * storage that is found not mounted, it drops that storage's cached navigation state and runs its
 * cleanup, then refreshes the panel. isNavigateHome is ignored, so no navigation broadcast is
 * sent.
 */
package com.pridefen.uem.encryption.storage;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.service.StorageUnmountCleanUpService;

public class GeneralMountEventHandler extends AbstractMountEventhandler{

    public GeneralMountEventHandler(Context context) {
        super(context);
    }

    @Override
    public void onUnmount(boolean isNavigateHome) {
         // The two checks run independently, so one call can clean both storages, or neither when
         // both still read as mounted.
         if(!MediaManager.getInstance().checkStorageMounted(StorageType.External)) {
             NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.ExternalStorage, null);
             EncryptionApplication.getApplication().getNavigationCacheHolder().removeStorageState(key);
             StorageUnmountCleanUpService.cleanUpAfterStorageUnmounted(StorageType.External, context);
         }
         if(!MediaManager.getInstance().checkStorageMounted(StorageType.Internal)) {
             NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.InternalStorage, null);
             EncryptionApplication.getApplication().getNavigationCacheHolder().removeStorageState(key);
             StorageUnmountCleanUpService.cleanUpAfterStorageUnmounted(StorageType.Internal, context);
         }
        // Sent after the cleanups, so the panel is refreshed once any removed state is already
        // gone.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL"));
    }
}
