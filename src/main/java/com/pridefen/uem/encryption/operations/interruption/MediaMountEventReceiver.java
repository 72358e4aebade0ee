/*
 * Reports lost storage to a StorageUnmountListener when removable media is ejected or unmounted.
 * The static helpers attach the receiver to a Context with the filter from getIntetntFilter. On
 * each broadcast, the listener's current storage is checked through the MediaManager singleton,
 * and onStorageUnmounted is called if that storage is gone.
 */
package com.pridefen.uem.encryption.operations.interruption;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.storage.MediaManager;

public class MediaMountEventReceiver extends BroadcastReceiver {

    private StorageUnmountListener unmountListener;

    public MediaMountEventReceiver(StorageUnmountListener unmountListener) {
        this.unmountListener = unmountListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MediaManager mediaManager = MediaManager.getInstance();

        // When there is no current storage, the listener is told that storage null was unmounted.
        if (unmountListener.getCurrentStorage() == null) {
            unmountListener.onStorageUnmounted(null);
        }

        // The listener is asked for its current storage again, and it is notified only when
        // MediaManager reports that storage as not mounted.
        if (!mediaManager.checkStorageMounted(unmountListener.getCurrentStorage())) {
            unmountListener.onStorageUnmounted(unmountListener.getCurrentStorage());
        }
    }

    public static void register(MediaMountEventReceiver mediaMountEventReceiver, Context context) {
        try {
            context.registerReceiver(mediaMountEventReceiver, mediaMountEventReceiver.getIntetntFilter());
        } catch (Exception e) {
            // Failures are logged and swallowed, so after a failed registration the caller gets no
            // exception and no unmount callbacks.
            Log.e("pridefen.encryption", MediaMountEventReceiver.class.getSimpleName() + " register error " + e.getLocalizedMessage());
        }
    }

    public static void unregister(MediaMountEventReceiver mediaMountEventReceiver, Context context) {
        try {
            context.unregisterReceiver(mediaMountEventReceiver);
        } catch (Exception e) {
            Log.e("pridefen.encryption", MediaMountEventReceiver.class.getSimpleName() + " unregister error " + e.getLocalizedMessage());
        }
    }

    protected IntentFilter getIntetntFilter() {
        IntentFilter filterSdRemove = new IntentFilter();
        filterSdRemove.addAction(Intent.ACTION_MEDIA_EJECT);
        filterSdRemove.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI, and a filter with no data scheme would not match
        // intents that carry data.
        filterSdRemove.addDataScheme("file");
        return filterSdRemove;
    }
}
