/*
 * Background loader that turns the stored bookmarks into a sorted list of display items for a file
 * list screen. Each load waits for any running marking operation to finish and reads the bookmarks
 * from BookmarksManager. It then deletes invalid bookmarks, hides hidden local files unless that
 * preference is on, refreshes stale downloaded flags, and builds a folder or file item for each
 * remaining bookmark, wrapping the sorted items as the directories of a FileSystemContents. A
 * local broadcast observer registered on start makes the loader reload when notifyContentChanged
 * is called, and each delivered result is released once it is replaced, canceled or reset.
 */
package com.pridefen.uem.encryption.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.ImageUtils;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

public class BookmarksLoader extends AbstractESLoader {
    /**
     * Action used both for the observer's intent filter and by notifyContentChanged, so senders
     * and this loader must share it exactly.
     */
    public static final String BOOKMARKS_CONTENT_CHANGED     = "com.pridefen.uem.encryption.broadcast.BOOKMARKS_CONTENT_CHANGED";

    private String internalStorage;
    private String sdCard;

    /**
     * Bookmarks of the current load; loadData replaces it with the manager's set, and the sift
     * methods remove entries from it before any items are built.
     */
    private HashSet<BMark> bMarks;
    /**
     * Items built in the current load, emptied by initForLoading and handed to the result as its
     * directories.
     */
    private List<IconifiedListItem> itemsList;

    private BookmarksChangesObserver observer;
    private BroadcastReceiver contentChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onContentChanged();
        }
    };

    public BookmarksLoader(Context context) {
        super(context);

        internalStorage = context.getResources().getString(R.string.device_storage_name);
        sdCard = context.getResources().getString(R.string.external_storage_name);
    }

    /**
     * Hands over any cached result at once. It registers the change observer only on the first
     * start, and forces a new load when a change arrived while stopped or nothing has been loaded
     * yet.
     */
    @Override
    protected void onStartLoading() {
        if (data != null)
            deliverResult(data);

        if (observer == null) {
            observer = new BookmarksChangesObserver();
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(observer, new IntentFilter(BOOKMARKS_CONTENT_CHANGED));
        }

        if (takeContentChanged() || data == null)
            forceLoad();

        super.onStartLoading();
    }

    /**
     * Resets per-load state. It reads the show-hidden preference used by the hidden-file filter
     * and the current storage list, and empties both collections so a reload does not mix in the
     * previous run's entries.
     */
    private void initForLoading() {
        showHidden = PreferenceUtils.isShowAndProcessHiden(appContext);
        storages = StorageUtils.getStorageList();

        //clean old, reloaded data
        if(bMarks == null) {
            bMarks = new HashSet<BMark>();
        } else {
            bMarks.clear();
        }

        if(itemsList == null) {
            itemsList = new ArrayList<>();
        } else {
            itemsList.clear();
        }
    }

    /**
     * load bookmarks from the bookmarks manager
     */
    private void loadData() {
        BookmarksManager bookmarksManager = BookmarksManager.getInstance(appContext);
        // Replaces the set emptied in initForLoading with the set returned by the manager; all
        // later removals in this load act on that returned set.
        bMarks = bookmarksManager.getBookmarks();
    }

    /**
     * Builds a bookmark item for a folder, or returns null so buildItemsList skips it. A bookmark
     * with no user-visible path is also deleted from the manager, while a cloud bookmark whose
     * cloud properties cannot be found is only skipped for this load.
     */
    private IconifiedListItem buildFolderListItem(BMark bMark) {
        String path_on_device = bMark.getUser_visible_path();

        if(TextUtils.isEmpty(path_on_device)) {
            //invalid bookmark
            BookmarksManager.getInstance(appContext).deleteBookmark(bMark);
            return null;
        }

        File dirFile = new File(path_on_device);

        // Looks up the operation type holding this path, which goes into the item's operation
        // field.
        ProgressUtils.OperationType busyBy = OperationUtils.getOperationFileBusyBy(dirFile.getPath());

        File parentFile = dirFile.getParentFile();
        int storageIconRes = StorageUtils.getStorageIcon(bMark.getStorageType(), bMark.getCloudType());
        // The shown location is the parent directory, translated for the bookmark's storage and
        // cloud type, while the title below is the folder's own name.
        String short_vissible_path = StorageUtils.getPathToDisplay(parentFile.getPath(), bMark.getStorageType(), bMark.getCloudType(), appContext);

        CloudFileProperties cloudFileProperties = null;
        if (bMark.getCloudType() != null) {
            String cloud_path = bMark.getPath_on_cloud();
            // A missing cloud path is only logged; the metadata lookup still runs with null.
            if(cloud_path == null) Log.e("pridefen.encryption", "Building cloud bookmark: cloud_path == null");
            cloudFileProperties = CloudFileMetadataORM.getCloudFilePropertiesByCloudPathOrID(getContext(), bMark.getCloudType(), cloud_path, bMark.isFolder(), false);

            if(cloudFileProperties == null)
                return null;
        }

        IconifiedListItem.Builder builder = new IconifiedListItem.Builder();
        builder.icon(emptyFolderIcon)
                .title(dirFile.getName())
                .path_on_device(bMark.getPath_on_device())
                .folder(true)
                .operation(busyBy)
                .decryptable(true)
                .bookmarked(true)
                .storageIconRes(storageIconRes)
                .short_vissible_path(short_vissible_path)
                .storageType(bMark.getStorageType())
                .cloudStorageType(bMark.getCloudType())
                .path_on_cloud(bMark.getPath_on_cloud())
                .cloudConflictStates(bMark.getCloudConflictStatesHashSet())
                .path_of_IDs(bMark.getPath_of_IDs())
                .globalMeta(cloudFileProperties)
                .user_visible_path(bMark.getUser_visible_path())
                .type(IconifiedListItem.ItemsType.Bookmark);

        return builder.build();
    }

    /**
     * Builds a bookmark item for a file. For a local copy it reads the encryption state and mode,
     * and a Permanent mode swaps the name-based icon for one taken from the file path. For a cloud
     * bookmark, metadata found without cloud properties yields null and the item is skipped.
     * Missing metadata still builds the item, with no cloud title and no global metadata.
     */
    private IconifiedListItem buildFileListItem(BMark bMark) {
        String nameFolder=bMark.getName();
        Drawable lastIcon = getDrawableForFileName(nameFolder);
        int extra_state = 0;
        EncryptionMode encryptionMode=null;
        File file = null;

        if(!TextUtils.isEmpty(bMark.getPath_on_device())) {
            file = new File(bMark.getPath_on_device());
            extra_state = CPMFacade.getFileCryptionStateFast(AutoCryptionEngine.getInstance(),file.getPath());
            if(extra_state <= 32)
                extra_state = 0;//states up to 32 are shown as state 0
            encryptionMode = CPMFacade.getFileEncryptionMode(file.getPath());

            if (encryptionMode!= null && encryptionMode.equals(EncryptionMode.Permanent)) {
                lastIcon = ImageUtils.getIconByFilePath(file.getPath());
            }
        }


        String cloud_title = null;
        CloudFileProperties globaleMetadata = null;
        if(bMark.getCloudType()!= null){
            if(bMark.getPath_on_cloud() == null) Log.e("pridefen.encryption", "Building cloud bookmark: cloud_path == null");
            CloudFileMetadataORM metadata = CloudFileMetadataORM.getCloudMetaByPathOrId(getContext(), bMark.getCloudType(), bMark.getPath_on_cloud(), false);
            if(metadata != null){
                globaleMetadata = metadata.getCloudFileProperties();
                if(globaleMetadata == null) return null;

                cloud_title = metadata.getTitle();
                // Copies the conflict states from the metadata onto the bookmark before the
                // builder reads them back below, so the item carries the stored cloud state.
                bMark.setCloudConflictStatesHashSet(metadata.getCloudConflictStatesHashSet());
            }else{
                globaleMetadata = null;
            }
        }

        // The display path comes from the parent of the user-visible path; for example,
        // /storage/x/docs/a.txt gives /storage/x/docs.
        String parentPath = FilenameUtils.getFullPathNoEndSeparator(bMark.getUser_visible_path());
        String pathToDisplay = StorageUtils.getPathToDisplay(parentPath, bMark.getStorageType(), bMark.getCloudType(), appContext);

        int storageIconRes = StorageUtils.getStorageIcon(bMark.getStorageType(), bMark.getCloudType());
        // file is non-null here exactly when the device path is non-empty, the same test that
        // created it above; bookmarks without a local copy report size 0.
        long size=TextUtils.isEmpty(bMark.getPath_on_device())?0:file.length();

        IconifiedListItem.Builder builder = new IconifiedListItem.Builder();
        builder.icon(lastIcon)
                .title(nameFolder)
                .cloudTitle(cloud_title)
                .path_on_device(bMark.getPath_on_device())
                .folder(false)
                .extraCryptState(extra_state)
                .storageIconRes(storageIconRes)
                .type(IconifiedListItem.ItemsType.Bookmark)
                .short_vissible_path(pathToDisplay)
                .bookmarked(true)
                .encryptionMode(encryptionMode)
                .path_of_IDs(bMark.getPath_of_IDs())
                .user_visible_path(bMark.getUser_visible_path())
                .storageType(bMark.getStorageType())
                .cloudStorageType(bMark.getCloudType())
                .path_on_cloud(bMark.getPath_on_cloud())
                .cloudConflictStates(bMark.getCloudConflictStatesHashSet())
                .downloaded(bMark.isDownloaded())
                .globalMeta(globaleMetadata)
                .size(size)
        ;
        return builder.build();
    }

    /**
     * Dispatches on the bookmark kind; either builder may return null.
     */
    private IconifiedListItem buildListItem(BMark bMark){
        if(bMark.isFolder()){
            return buildFolderListItem(bMark);
        }else{
            return buildFileListItem(bMark);
        }
    }

    private boolean passesHidenCondition(BMark bMark){
        File file = new File(bMark.getPath_on_device());
        if (!file.exists()) {
            return true;
        }
        if (showHidden || !file.isHidden()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Order matters: invalid bookmarks are deleted first and hidden local files filtered next, so
     * the downloaded-status refresh and item building only touch the surviving bookmarks. Null
     * items from the builders are left out of the list.
     */
    private void buildItemsList() {
        siftInvalidEnties();
        siftEntriesNotRelevantToHiddenCondition();
        checkAndUpdateCloudEntriesDownloadedStatus();

        for(BMark bMark : bMarks) {
            IconifiedListItem item = buildListItem(bMark);
            if(item != null)
                itemsList.add(item);
        }
    }

    private void siftEntriesNotRelevantToHiddenCondition() {
        // Iterates a copy because removing from the HashSet while iterating it directly would
        // throw ConcurrentModificationException.
        ArrayList<BMark> bookmarks = new ArrayList<BMark>(bMarks);
        for(BMark bookmark : bookmarks) {
            //filter only local bookmarks
            if(bookmark.isCloudBookmark())
                continue;

            String path_on_device = bookmark.getPath_on_device();
            // Bookmarks without a device path are kept, since there is no file to test.
            if(TextUtils.isEmpty(path_on_device))
                continue;
            File file = new File(path_on_device);
            if (!showHidden && file.isHidden()) {
                //move out bookmark from list in case it is hidden file and we do not require to show hidden files
                bMarks.remove(bookmark);
            }
        }
    }

    /**
     * Refreshes the downloaded flag only for bookmarks marked downloaded whose status reports
     * itself invalid; all others keep their stored value.
     */
    private void checkAndUpdateCloudEntriesDownloadedStatus() {
        for(BMark bookmark : bMarks) {
            if(bookmark.isDownloaded()) {
                if(!bookmark.isDownloadedStatusValid())
                    bookmark.updateDownloadedStatus(appContext);
            }
        }
    }

    /**
     * Deletes from storage each bookmark that fails isBookmarkValid and drops it from this load.
     * If the removal throws IllegalArgumentException, the error is logged and the entry is still
     * dropped from the set.
     */
    private void siftInvalidEnties() {
        //remove bookmarks that are no longer valid
        ArrayList<BMark> bookmarks = new ArrayList<BMark>(bMarks);

        for(BMark bookmark : bookmarks) {
            if(!bookmark.isBookmarkValid(appContext)) {
                //remove bookmark entity as it not needed
                try {
                    bookmark.removeBookmark(appContext);
                    Log.i("pridefen.encryption", getClass().getSimpleName() + " bookmark was removed, " + bookmark.toString());
                } catch (IllegalArgumentException e) {
                    Log.e("pridefen.encryption", e.getLocalizedMessage());
                }
                //move out bookmark from list
                bMarks.remove(bookmark);
            }
        }
    }

    private void sortItemsList() {
        //default sort for bookmarks
        Collections.sort(itemsList);
    }

    /**
     * Each step reads the state left by the one before, so this order must be kept. Elapsed time
     * is measured in nanoseconds and logged in milliseconds; for example, 12,500,000 ns logs as
     * 12.5.
     */
    @Override
    public FileSystemContents loadInBackground() {
        long beforeLoad = System.nanoTime();
        //1) wait until the marking process is finished
        syncWithBookmarkingProcess();
        initForLoading();
        loadData();
        buildItemsList();
        sortItemsList();
        //prepare result
        FileSystemContents fileSystemContents = new FileSystemContents();
        fileSystemContents.setDirectories(itemsList);

        long total = System.nanoTime() - beforeLoad ;
        Log.w("pridefen.encryption", "BookmarksLoader total load time is " + (double)total/(1000*1000) + " miliseconds");
        return fileSystemContents;
    }

    /**
     * Blocks the load by polling the operation manager every 500 ms until marking ends. An
     * interrupt is logged, ends the wait early and lets the load continue.
     */
    private void syncWithBookmarkingProcess() {
        while (EncryptionApplication.getApplication().getOperationManager().isMarking()){
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                Log.w("pridefen.encryption", e.getLocalizedMessage());
                break;
            }
        }
    }

    /**
     * A result that arrives after reset is released and dropped. Otherwise the new result is
     * cached and passed on only while the loader is started. The previous result is released
     * unless it is the same object, so redelivering the cached result from onStartLoading does not
     * free it.
     */
    @Override
    public void deliverResult(DirectoryContents data) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null)
                releaseResources(data);

            return;
        }

        DirectoryContents oldData = this.data;
        this.data = data;

        if (isStarted())
            super.deliverResult(data);

        if (oldData != null && oldData != data)
            releaseResources(oldData);

    }

    @Override
    protected void onStopLoading() {

        // The Loader is in a stopped state, so we should attempt to cancel the
        // current load (if there is one).
        cancelLoad();

        // Note that we leave the observer as is.  Loaders in a stopped state
        // should still monitor the data source for changes so that the Loader
        // will know to force a new load if it is ever started again.

    }

    @Override
    public void onCanceled(DirectoryContents data) {
        super.onCanceled(data);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        releaseResources(data);
    }

    /**
     * After reset the observer is unregistered, so later notifyContentChanged broadcasts no longer
     * reach this loader, and the cached result is released.
     */
    @Override
    protected void onReset() {
        // Ensure the loader has been stopped.
        super.onReset();
        onStopLoading();


        if (observer != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(observer);


        // At this point we can release the resources associated with 'data'.
        releaseResources(data);
    }

    private void releaseResources() {
        data = null;
    }

    /**
     * data must implement ResourceReleaser, or the cast throws ClassCastException; null is
     * ignored.
     */
    private void releaseResources(DirectoryContents data) {
        if (data != null)
            ((ResourceReleaser)data).releaseResources();
    }

    @SuppressWarnings("unused")
    private String getPathToDisplay(String path, Context context) {

        for (StorageUtils.StorageInfo storageInfo : StorageUtils.getStorageList()){
            if (path.startsWith(storageInfo.path)){

                String pathToDisplay = path.replaceFirst(storageInfo.path,"");
                pathToDisplay = pathToDisplay.replaceFirst("/","");

                return pathToDisplay;
            }
        }
        return null;
    }

    /**
     * Forwards the bookmarks-changed broadcast to onContentChanged. Under the Loader contract that
     * forces a load when started, and otherwise flags the change for takeContentChanged in
     * onStartLoading.
     */
    private class BookmarksChangesObserver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("pridefen.encryption", getClass().getSimpleName() + " content changed event received, loader is started = " + isStarted());
            onContentChanged();
        }
    }


    /**
     * Sends the change action through the app's LocalBroadcastManager, so it reaches only
     * receivers in this process, such as BookmarksLoaders that have not been reset.
     */
    public static void notifyContentChanged(Context context) {
        Intent intent = new Intent(BOOKMARKS_CONTENT_CHANGED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
