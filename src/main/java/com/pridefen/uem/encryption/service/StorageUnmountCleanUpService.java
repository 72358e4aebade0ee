/*
 * Deletes the bookmarks and decrypted-entry records that belong to an unmounted storage. The
 * static helper passes the storage as its enum ordinal in the start intent. onHandleIntent maps
 * the ordinal back, deletes both record sets, notifies each loader whose set changed, and sends a
 * local panel-update broadcast when anything was removed.
 */
package com.pridefen.uem.encryption.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.loader.BookmarksLoader;
import com.pridefen.uem.encryption.loader.DecryptedEntriesLoader;

public class StorageUnmountCleanUpService  extends IntentService {

    /**
     * Holds StorageType.ordinal(), so the sender and the service must share the same enum order.
     */
    public static final String STORAGE_ORDINAL = "unmounted_storage_ordinal";


    public StorageUnmountCleanUpService() {
        super(StorageUnmountCleanUpService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // -1 marks a missing extra, and such intents are ignored.
        int ordinal = intent.getIntExtra(STORAGE_ORDINAL, -1);

        if (ordinal < 0) {
            return;
        }

        // For example, ordinal 1 selects the second StorageType constant.
        StorageType storage = StorageType.values()[ordinal];

        if (storage == null) {
            return;
        }

        int bookmarksDeleted = new BookmarksManager(this).deleteBookmarksByStorageType(storage);

        // Loaders are notified only when rows were removed. For example, 0 bookmarks and 3 entries
        // trigger only the decrypted-entries loader and the panel broadcast.
        if (bookmarksDeleted > 0) {
            BookmarksLoader.notifyContentChanged(this);
        }

        int itemsDeleted = new DecryptedEntriesManager(this).deleteDecryptedEntriesByStorage(storage);

        if (itemsDeleted > 0) {
            DecryptedEntriesLoader.notifyContentChanged(this);
        }

        if (itemsDeleted > 0 || bookmarksDeleted > 0) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL"));
        }
    }

    /**
     * Rejects null arguments with an IllegalArgumentException before starting the service.
     */
    public static void cleanUpAfterStorageUnmounted(StorageType storage, Context context) {

        if (storage == null) {
            throw new IllegalArgumentException("storage can not be empty");
        }

        if (context == null) {
            throw new IllegalArgumentException("context can not be empty");
        }

        Intent intent = new Intent(context, StorageUnmountCleanUpService.class);
        intent.putExtra(STORAGE_ORDINAL, (storage.ordinal()));
        context.startService(intent);
    }
}
