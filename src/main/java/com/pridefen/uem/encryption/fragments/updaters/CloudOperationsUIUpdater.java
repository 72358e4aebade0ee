/*
 * Turns local broadcasts about cloud file operations into in-place changes of a fragment's list.
 * The constructor registers a receiver for one action. Each received intent names its operations
 * through marker extras and carries its data under the key constants below. The receiver takes the
 * adapter, layout manager, current folder and activity from the attached FragmentListApiProvider,
 * applies the changes, and tells the activity which folder changed. While no fragment is attached
 * or its loader is still working, intents are parked in a queue exposed by getCloudItemsUIupdates;
 * unregisterCloudUIUpdateReceiver stops the listening.
 */
package com.pridefen.uem.encryption.fragments.updaters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.interfaces.TreeStructureChangeListener;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class CloudOperationsUIUpdater {

    /**
     * The only action the receiver is registered for, so senders use it and put one or more of the
     * marker extras below on the intent.
     */
    public static final String CLOUD_UI_UPDATE_INTENT_ACTION =
            "cloud_ui_update_intent_action";
    public static final String CLOUD_UI_UPDATE_INTENT_CONTENT_ITEM =
            "cloud_ui_update_intent_content_item";
    public static final String CLOUD_UI_UPDATE_INTENT_CONTENT_ITEMS =
            "cloud_ui_update_intent_content_items";
    public static final String COMMON_UI_UPDATE_INTENT_CONTENT_OLD_PATH_ON_CLOUD =
            "common_ui_update_intent_content_old_path_on_cloud";
    public static final String COMMON_UI_UPDATE_INTENT_CONTENT_OLD_PATHS_ON_CLOUD =
            "common_ui_update_intent_content_old_paths_on_cloud";
    public static final String CLOUD_UI_UPDATE_INTENT_CONTENT_NEW_PATH =
            "cloud_ui_update_intent_content_new_path";
    public static final String CLOUD_UI_UPDATE_INTENT_CONTENT_NEW_LOCAL_FILE_PATH =
            "cloud_ui_update_intent_content_new_local_file_path";
    public static final String CLOUD_UI_UPDATE_INTENT_CONTENT_CLOUD_STORAGE =
            "cloud_ui_update_intent_content_cloud_storage";
    public static final String COMMON_UI_UPDATE_INTENT_CONTENT_NEW_TITLE =
            "common_ui_update_intent_content_new_title";
    public static final String COMMON_UI_UPDATE_INTENT_CONTENT_NEW_SIZE =
            "cloud_ui_update_intent_content_new_size";
    public static final String COMMON_UI_UPDATE_INTENT_CONTENT_NEW_DATE =
            "cloud_ui_update_intent_content_new_date";
    public static final String COMMON_UI_UPDATE_INTENT_CONTENT_IS_ENCRYPTED =
            "common_ui_update_intent_content_is_encrypted";
    public static final String COMMON_UI_UPDATE_RENAME =
            "common_ui_update_rename";
    public static final String COMMON_UI_UPDATE_INTENT_CONTENT_IS_DIRECTORY =
            "common_ui_update_intent_content_is_directory";
    public static final String COMMON_UI_UPDATE_INTENT_CONTENT_IS_DOWNLOADED =
            "common_ui_update_intent_content_is_downloaded";

    /**
     * This key and the remove, replace, add, add-conflict-state and rename keys act as markers:
     * the receiver only tests hasExtra, so any stored value selects the operation.
     */
    public static final String CLOUD_UI_UPDATE_ENCRYPT_DECRYPT =
            "cloud_ui_update_encrypt_decrypt";

    public static final String CLOUD_UI_UPDATE_REMOVE =
            "cloud_ui_update_remove";
    public static final String CLOUD_UI_UPDATE_REPLACE =
            "cloud_ui_update_replace";

    public static final String CLOUD_UI_UPDATE_ADD =
            "cloud_ui_update_add";
    public static final String CLOUD_UI_UPDATE_ADD_CONFLICT_STATE =
            "cloud_ui_update_add_conflict_state";
    public static final String COMMON_UI_UPDATE_INTENT_CONTENT_NEW_CONFLICT =
            "common_ui_update_intent_content_new_conflict";
    /**
     * Read as a boolean that defaults to false and passed to the adapter's insertItems as its
     * force flag.
     */
    public static final String CLOUD_UI_UPDATE_ADD_FORCE_INSERT =
            "cloud_ui_update_add_force_insert";
    public static final String COMMON_UI_UPDATE_INTENT_CONTENT_NEW_CONFLICTS =
            "common_ui_update_intent_content_new_conflicts";
    /**
     * Read as a boolean that defaults to false; scrolling happens only when exactly one item is
     * added.
     */
    public static final String CLOUD_UI_UPDATE_SCROLL_TO_NEW_ITEM =
            "scrall_to_new_item";

    /**
     * The target of all updates. When it is null the updater is detached, and incoming intents are
     * queued instead of applied.
     */
    private FragmentListApiProvider fragment;
    protected BroadcastReceiver cloudOperationsUiUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("encryption.UI", "COUIU.onReceive()");
            // With no fragment attached, the intent is kept for later instead of being lost.
            if(fragment == null) {
                Log.w("encryption.UI", "COUIU.onReceive() fragment == null");
                cloudItemsUIupdates.add(intent);
                Log.d("encryption.UI", "COUIU. intent added to the UI updates queue");
                return;
            }

            // postpone updates until the loader has finished
            if(!fragment.isLoaderFinishedWork()) {
                cloudItemsUIupdates.add(intent);
                Log.d("encryption.UI", "COUIU. intent added to the UI updates queue");
                return;
            }
            Log.d("encryption.UI", "COUIU. fragment.isLoaderFinishedWork = true");

            // A missing adapter drops the intent; unlike the two cases above, it is not queued.
            IconifiedTextRecyclerViewAdapter adapter = fragment.getAdapter();
            if(adapter==null) {
                Log.w("encryption.UI", "COUIU. onReceive() adapter in fragment " +
                        fragment.getClass().getSimpleName() + " == null");
                return;
            }
            LinearLayoutManager layoutManager = fragment.getLayoutManager();
            File currentFolder = fragment.getCurrentFolder();
            TreeStructureChangeListener mainActivity = fragment.getMainActivity();

            // The operations are not exclusive. One intent may carry several markers, and they run
            // in this fixed order: conflict state, add, rename, replace, remove, encrypt/decrypt.
            if(intent.hasExtra(CLOUD_UI_UPDATE_ADD_CONFLICT_STATE)) {
                IconifiedListItem itemToUpdate = intent.getParcelableExtra(
                        CLOUD_UI_UPDATE_INTENT_CONTENT_ITEM);
                // The conflict state is applied only when the item extra is present; the new state
                // may still be null if its own extra is missing.
                if(itemToUpdate!=null) {
                    CloudFilesConflictStates newState = (CloudFilesConflictStates)
                            intent.getSerializableExtra(
                                    COMMON_UI_UPDATE_INTENT_CONTENT_NEW_CONFLICT);
                    adapter.addItemCloudConflictState(itemToUpdate, newState);
                }
            }

            if(intent.hasExtra(CLOUD_UI_UPDATE_ADD)) {
                ArrayList<IconifiedListItem> addedItems = intent.getParcelableArrayListExtra(
                        CLOUD_UI_UPDATE_INTENT_CONTENT_ITEMS);
                boolean force = intent.getBooleanExtra(CLOUD_UI_UPDATE_ADD_FORCE_INSERT,
                        false);
                adapter.insertItems(addedItems, force);
                boolean scrollToNewItem = intent.getBooleanExtra(
                        CLOUD_UI_UPDATE_SCROLL_TO_NEW_ITEM, false);
                // For example, adding one folder scrolls to its adapter position, while adding
                // three items leaves the scroll position unchanged.
                if(scrollToNewItem && addedItems.size() == 1) {
                    layoutManager.scrollToPosition(adapter.getItemPosition(addedItems.get(0)));
                }

                // The activity is told about the folder being shown, not about the added item's
                // path.
                if(currentFolder!=null) {
                    mainActivity.onFolderInsideWasCreated(currentFolder.getPath());;
                }
            }

            if(intent.hasExtra(COMMON_UI_UPDATE_RENAME)) {
                Log.d("encryption.UI", "COUIU COMMON_UI_UPDATE_RENAME");
                // The fragment's loader-content flag is switched off before the adapter renames
                // the item in place.
                fragment.setListUpdateContentFromLoader(false);
                String oldPathOnCloud = intent.getStringExtra(
                        COMMON_UI_UPDATE_INTENT_CONTENT_OLD_PATH_ON_CLOUD);
                String newTitle = intent.getStringExtra(COMMON_UI_UPDATE_INTENT_CONTENT_NEW_TITLE);
                CloudStorages cloudStorage = (CloudStorages) intent.getSerializableExtra(
                        CLOUD_UI_UPDATE_INTENT_CONTENT_CLOUD_STORAGE);
                // Missing extras fall back to false for the flags and to 0 for the modification
                // date.
                Boolean isDirectory = intent.getBooleanExtra(
                        COMMON_UI_UPDATE_INTENT_CONTENT_IS_DIRECTORY, false);
                Long contentModificationDate = intent.getLongExtra(
                        COMMON_UI_UPDATE_INTENT_CONTENT_NEW_DATE, 0);
                Boolean isDownloaded = intent.getBooleanExtra(
                        COMMON_UI_UPDATE_INTENT_CONTENT_IS_DOWNLOADED, false);
                adapter.renameCloudItem(oldPathOnCloud, newTitle, cloudStorage, isDirectory,
                        contentModificationDate, isDownloaded);

                if(currentFolder!=null) {
                    mainActivity.onFolderContentsChanged(currentFolder.getPath());
                }
            }

            if(intent.hasExtra(CLOUD_UI_UPDATE_REPLACE)) {
                // A single item and a list may both be present on one intent, and both are
                // applied.
                if(intent.hasExtra(CLOUD_UI_UPDATE_INTENT_CONTENT_ITEM)) {
                    IconifiedListItem item = intent.getParcelableExtra(
                            CLOUD_UI_UPDATE_INTENT_CONTENT_ITEM);
                    Log.d("encryption.UI", "COUIU. onReceive() " + item.getTitle() );
                    // When the old cloud path is given, the adapter receives it together with the
                    // item; otherwise it receives the item alone.
                    if(intent.hasExtra(COMMON_UI_UPDATE_INTENT_CONTENT_OLD_PATH_ON_CLOUD)){
                        String oldItemCloudPath = intent.getStringExtra(
                                COMMON_UI_UPDATE_INTENT_CONTENT_OLD_PATH_ON_CLOUD);
                        adapter.replaceItemByCloudAndPath(item, oldItemCloudPath);
                    } else {
                        adapter.replaceItemByCloudAndPath(item);
                    }

                }
                if(intent.hasExtra(CLOUD_UI_UPDATE_INTENT_CONTENT_ITEMS)) {
                    ArrayList<IconifiedListItem> items = intent.getParcelableArrayListExtra(
                            CLOUD_UI_UPDATE_INTENT_CONTENT_ITEMS);
                    // Each item in the list is replaced without an old path.
                    for(IconifiedListItem item : items) {
                        adapter.replaceItemByCloudAndPath(item);
                    }
                }
                if(currentFolder!=null) {
                    mainActivity.onFolderContentsChanged(currentFolder.getPath());
                }
            }

            if(intent.hasExtra(CLOUD_UI_UPDATE_REMOVE)) {
                // Single and multiple removals read the same cloud storage extra.
                if(intent.hasExtra(COMMON_UI_UPDATE_INTENT_CONTENT_OLD_PATH_ON_CLOUD)) {
                    String cloudPath = intent.getStringExtra(
                            COMMON_UI_UPDATE_INTENT_CONTENT_OLD_PATH_ON_CLOUD);
                    CloudStorages cloudStorage = (CloudStorages) intent.getSerializableExtra(
                            CLOUD_UI_UPDATE_INTENT_CONTENT_CLOUD_STORAGE);
                    Log.d("encryption.UI", getClass().getSimpleName() +
                            " COUIU CLOUD_UI_UPDATE_REMOVE received, item cloud path = " + cloudPath);
                    adapter.removeItem(cloudPath, cloudStorage);
                }
                if(intent.hasExtra(COMMON_UI_UPDATE_INTENT_CONTENT_OLD_PATHS_ON_CLOUD)) {
                    ArrayList<String> cloudPaths = intent.getStringArrayListExtra(
                            COMMON_UI_UPDATE_INTENT_CONTENT_OLD_PATHS_ON_CLOUD);
                    CloudStorages cloudStorage = (CloudStorages) intent.getSerializableExtra(
                            CLOUD_UI_UPDATE_INTENT_CONTENT_CLOUD_STORAGE);
                    adapter.removeItems(cloudPaths, cloudStorage);
                }
                // If the removals left the adapter empty, fragment.updateItems is called to
                // refresh the list.
                if(adapter.getItemCount()==0) {
                    fragment.updateItems();
                    Log.i("encryption.UI", getClass().getSimpleName() +
                            " adapter: last item in list deleted, loader restart initiated");
                }

                if(currentFolder!=null) {
                    mainActivity.onFolderContentsChanged(currentFolder.getPath());
                }
            }

            // Updates the crypt status and file properties of the item found by its new cloud
            // path. The date and size default to 0 and the encrypted flag to false. Unlike the
            // other operations, this one does not notify the activity.
            if(intent.hasExtra(CLOUD_UI_UPDATE_ENCRYPT_DECRYPT)) {
                final String cloudPath = intent.getStringExtra(
                        CLOUD_UI_UPDATE_INTENT_CONTENT_NEW_PATH);
                final String localPath = intent.getStringExtra(
                        CLOUD_UI_UPDATE_INTENT_CONTENT_NEW_LOCAL_FILE_PATH);
                final long lastModified = intent.getLongExtra(
                        COMMON_UI_UPDATE_INTENT_CONTENT_NEW_DATE, 0);
                final long folderSize = intent.getLongExtra(
                        COMMON_UI_UPDATE_INTENT_CONTENT_NEW_SIZE, 0);
                final boolean hasEncryptedSignature = intent.getBooleanExtra(
                        COMMON_UI_UPDATE_INTENT_CONTENT_IS_ENCRYPTED, false);
                adapter.updateItemCryptStatusAndFileProperties(
                        cloudPath, localPath, lastModified, folderSize, hasEncryptedSignature);
            }
        }
    };
    /**
     * Unbounded and thread-safe; intents wait here in arrival order until someone drains them
     * through the getter.
     */
    protected LinkedBlockingQueue<Intent> cloudItemsUIupdates;

    /**
     * Because registration happens in the constructor, the updater listens as soon as it exists,
     * even if null is passed as the fragment.
     */
    public CloudOperationsUIUpdater(FragmentListApiProvider fragment) {
        this.fragment = fragment;
        cloudItemsUIupdates = new LinkedBlockingQueue<Intent>();

        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).registerReceiver(
                cloudOperationsUiUpdateReceiver,
                new IntentFilter(CloudOperationsUIUpdater.CLOUD_UI_UPDATE_INTENT_ACTION));
    }

    public LinkedBlockingQueue<Intent> getCloudItemsUIupdates() {
        return cloudItemsUIupdates;
    }

    /**
     * Passing null detaches the fragment, so later intents are queued. A non-null fragment takes
     * effect from the next received intent; queued intents are not replayed here.
     */
    public void setFragment(FragmentListApiProvider fragment) {
        this.fragment = fragment;
    }

    /**
     * After this call the receiver gets no further intents, and any queued intents stay in the
     * queue.
     */
    public void unregisterCloudUIUpdateReceiver() {
        LocalBroadcastManager.getInstance(EncryptionApplication.getApplication()).
                unregisterReceiver(cloudOperationsUiUpdateReceiver);
    }
}
