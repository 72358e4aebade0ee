/*
 * Clears what the app holds for one cloud storage after it is unlinked. handleCloudUnlink sends a
 * local broadcast carrying the storage type. When registered for that action, onReceive asks the
 * navigation panel to refresh and deletes that cloud's bookmarks and decrypted files through
 * CloudUnlinkHandleService. It then drops that cloud's navigation cache state, scroll positions
 * and expanded folder-tree nodes.
 */
package com.pridefen.uem.encryption.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.foldertree.TreeNodeCacheHolder;
import com.pridefen.uem.encryption.navigationpannel.engine.NavigationScrollInfoHolder;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.service.CloudUnlinkHandleService;

public class CloudUnlinkHandler extends BroadcastReceiver {

    public final static String ACTION_HANDLE_CLOUD_UNLINK = "com.pridefen.uem.encryption.broadcasts.ACTION_HANDLE_CLOUD_UNLINK";
    public final static String EXTRA_CLOUD_TYPE = "cloud_type";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read back as the enum that handleCloudUnlink stored; a missing extra gives null.
        CloudStorages cloudType = (CloudStorages) intent.getSerializableExtra(EXTRA_CLOUD_TYPE);
        Intent updatePanelIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL");
        // LocalBroadcastManager queues delivery on the main thread, so panel listeners run after
        // this method has finished the cleanup below, not partway through it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(updatePanelIntent);
        CloudUnlinkHandleService.deleteCloudBookmarks(context, cloudType);
        CloudUnlinkHandleService.deleteCloudDecrypted(context, cloudType);
        // The key pairs the Cloud section with this storage type, so other clouds' saved states
        // stay in place.
        NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.Cloud, cloudType);
        EncryptionApplication.getApplication().getNavigationCacheHolder().removeStorageState(key);
        NavigationScrollInfoHolder.getInstance().getCloudScrollInfoProvider(cloudType).clearScrollCacheInfo();
        TreeNodeCacheHolder.getInstance().clearExpandedCacheForStorage(StorageType.Cloud, cloudType);
    }

    public static void handleCloudUnlink(Context context, CloudStorages cloudType) {
        Intent intent = new Intent(CloudUnlinkHandler.ACTION_HANDLE_CLOUD_UNLINK);
        intent.putExtra(CloudUnlinkHandler.EXTRA_CLOUD_TYPE, cloudType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
