/*
 * Reacts to media broadcasts. Unmount and eject both pass the provider's current storage type to
 * MediaManager's unmount handler, and mount calls its mount handler. All three then refresh the
 * provider's storage list, and any other action is only logged.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.interfaces.StorageTypeProvider;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.storage.MediaManager;

public class SdCardReceiver extends BroadcastReceiver {

    /**
     * Supplies the storage type passed on unmount and receives the list refresh; set once in the
     * constructor.
     */
    StorageTypeProvider mStorageTypeProvider;

    public SdCardReceiver(StorageTypeProvider storageTypeProvider) {
        mStorageTypeProvider = storageTypeProvider;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		MediaManager mediaManager = MediaManager.getInstance();
		if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			mediaManager.handleStorageUnmounted(context, mStorageTypeProvider.getStorageType());
            mStorageTypeProvider.updateStorageList();
		} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			mediaManager.handleStorageMounted(context);
            mStorageTypeProvider.updateStorageList();
		} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
			mediaManager.handleStorageUnmounted(context, mStorageTypeProvider.getStorageType());
            mStorageTypeProvider.updateStorageList();
		} else {
			Log.i("encryption.SYSTEM", "media event intent: " + intent.toString());
		}

    }
}
