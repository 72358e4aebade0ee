/*
 * Removes, on a background worker thread, every bookmark or every decrypted-entry record tied to
 * one cloud storage. Callers use the two static helpers, which put the cloud and an action
 * constant into an intent and start the service. onHandleIntent reads both extras back, and the
 * switch hands the cloud to the matching delete method. Each delete method then notifies its
 * loader so that lists built from those records reload.
 */
package com.pridefen.uem.encryption.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.loader.BookmarksLoader;
import com.pridefen.uem.encryption.loader.DecryptedEntriesLoader;

/**
 * Service deletes all bookmarks or decrypted entries for corresponding cloud
 */
public class CloudUnlinkHandleService extends IntentService {

    /**
     * Chooses which record set to delete. It travels in the intent as a Serializable extra, so the
     * cast on read must match this type.
     */
    private enum UnlinkActions {
        DeleteBookmarkLinks, DeleteDecryptedLinks
    }

    /**
     * Extra keys shared by the static helpers that write the intent and by handleUnlinkAction,
     * which reads it.
     */
    private static final String KEY_ACTION_TYPE = "action_type";
    private static final String KEY_CLOUD_TYPE = "cloud_type";

    public CloudUnlinkHandleService() {
        super(CloudUnlinkHandleService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleUnlinkAction(intent);
    }

    private void handleUnlinkAction(Intent intent) {

        UnlinkActions intentAction = (UnlinkActions) intent
                .getSerializableExtra(KEY_ACTION_TYPE);

        CloudStorages storage = (CloudStorages) intent
                .getSerializableExtra(KEY_CLOUD_TYPE);

        switch (intentAction) {
            case DeleteBookmarkLinks:
                doDeleteBookmarks(storage);
                break;
            case DeleteDecryptedLinks:
                doDeleteDecrypted(storage);
                break;
        }
    }

    private void doDeleteBookmarks(CloudStorages storage) {
        BookmarksManager bmManager = new BookmarksManager(this);

        // Deletion runs before the notify call so that the loader reloads after the records are
        // gone.
        bmManager.deleteAllCloudBookmarks(storage);

        BookmarksLoader.notifyContentChanged(this);
    }

    private void doDeleteDecrypted(CloudStorages storage) {
        DecryptedEntriesManager decryptedManager = new DecryptedEntriesManager(this);
        decryptedManager.deleteAllCloudDecryptedEntries(storage);

        DecryptedEntriesLoader.notifyContentChanged(this);
    }

    /**
     * Returns at once; the deletion runs later on the service's worker thread, one queued intent
     * at a time.
     */
    public static void deleteCloudBookmarks(Context context, CloudStorages storage) {

        Intent intent = new Intent(context, CloudUnlinkHandleService.class);
        intent.putExtra(KEY_CLOUD_TYPE, storage);
        intent.putExtra(KEY_ACTION_TYPE, UnlinkActions.DeleteBookmarkLinks);
        context.startService(intent);
    }

    public static void deleteCloudDecrypted(Context context, CloudStorages storage) {

        Intent intent = new Intent(context, CloudUnlinkHandleService.class);
        intent.putExtra(KEY_CLOUD_TYPE, storage);
        intent.putExtra(KEY_ACTION_TYPE, UnlinkActions.DeleteDecryptedLinks);
        context.startService(intent);
    }

}
