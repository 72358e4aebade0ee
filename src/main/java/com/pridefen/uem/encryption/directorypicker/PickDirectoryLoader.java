/*
 * Loads one folder's contents on a background thread for a directory picker. It builds sorted list
 * items for subfolders and files, storage-root items when the current folder is named
 * "storage_list", and, when the args carry an operation type, a flag saying whether every pending
 * copy or move source sits in the current folder. loadInBackground first calls initForLoading to
 * refresh the bookmarks, the hidden-file setting and the storage list, which the filters and item
 * builders then read. deliverResult keeps one cached result in data and releases the one it
 * replaces; cancelling and resetting release resources as well.
 */
package com.pridefen.uem.encryption.directorypicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.loader.AbstractESLoader;
import com.pridefen.uem.encryption.loader.DirectoryContents;
import com.pridefen.uem.encryption.loader.FileSystemContents;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsCacheHolder;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class PickDirectoryLoader extends AbstractESLoader {
    /**
     * Bundle key holding the operation type as its enum ordinal; loadInBackground turns it back
     * into a type by indexing values(), so the ordinal written here must match the enum order when
     * it is read.
     */
    private static final String KEY_OPERATION = "operation_to_pick_for";
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    private FileFilter filesFilter;
    private FileFilter foldersFilter;

    /**
     * A null type gives null args, and loadInBackground then skips the all-in-current-folder
     * check.
     */
    public static Bundle generateParamsBundle(ProgressUtils.OperationType operationType) {
        if (operationType == null) return null;
        Bundle args = new Bundle();
        args.putInt(KEY_OPERATION, operationType.ordinal());
        return args;
    }

    /**
     * Both filters read showHidden each time listFiles calls them, so they follow the value
     * initForLoading sets for the current load.
     */
    public PickDirectoryLoader(Context context, InitialData initialData) {
        super(context);
        this.initData = initialData;
        filesFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Reduces to "is a file, and either not hidden or hidden entries are shown".
                return file.isFile() && (!file.isHidden() || (file.isHidden() && showHidden));
            }
        };
        foldersFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && (!file.isHidden() || (file.isHidden() && showHidden));
            }
        };
    }

    /**
     * Assigns neither initData nor the two filters.
     */
    protected PickDirectoryLoader(Activity activity) {
        super(activity);
    }

    @Override
    protected void onStartLoading() {
        // A cached result is handed back at once, so a restarted loader shows the last listing
        // without waiting.
        if (data != null) {
            deliverResult(data);
        }

        // A new background load runs only when content changed or nothing is cached yet.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }

        super.onStartLoading();
    }

    @Override
    public FileSystemContents loadInBackground() {
        long start = System.nanoTime();
        // Must run before the helpers below: it defaults the current folder and sets showHidden
        // and bMarks, which the filters and the file items read.
        initForLoading();

        List<IconifiedListItem> storagesList = getCalculatedStoragesInfo();
        List<File> folderList = getFoldersListForCurrentFolder();
        List<File> fileList = getFilesListForCurrentFolder();
        List<IconifiedListItem> calculatedFoldersInfoList = getCalculatedFoldersInfoList(folderList);
        List<IconifiedListItem> calculatedFilesInfoList = getCalculatedFilesInfoList(fileList);

        PickerDirectoryContents result = new PickerDirectoryContents();
        result.setDirectories(calculatedFoldersInfoList);
        result.setFiles(calculatedFilesInfoList);
        result.setSdCards(storagesList);

        // Nanoseconds divided by 1e6 give milliseconds, e.g. 25,000,000 ns logs 25.0.
        Log.w("pridefen.encryption", getClass().getSimpleName() + " loadTime is " + (System.nanoTime() - start) / 1e6 + " miliseconds");

        if (initData.getArgs() != null) {
            // If the args lack KEY_OPERATION, getInt returns 0 and the first enum constant is
            // used.
            ProgressUtils.OperationType operationType = ProgressUtils.OperationType.values()[initData.getArgs().getInt(KEY_OPERATION)];

            if (operationType != null) {
                boolean allInCurrent = isAllProcessableItemsInCurrentFolder(operationType);
                result.setAllInCurrentFolder(allInCurrent);
                Log.d("pridefen.encryption", getClass().getSimpleName() + " all in current is " + allInCurrent);
            }
        }

        return result;
    }

    @Override
    public void deliverResult(DirectoryContents newData) {
        // A reset loader has no consumer, so the result is released right away instead of being
        // cached.
        if (isReset()) {
            // The loader has been reset; the result is not needed.
            releaseResources(newData);
            return;
        }
        // The previous result is kept aside so it can be released only after the new one is stored
        // and delivered.
        DirectoryContents oldData = data;
        data = newData;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(newData);
        }

        // Now that the new result is delivered, the old data is no longer
        // in use and its resources can be released.
        if (oldData != null && oldData != newData) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any running load but keeps the cached data for the next start.
        cancelLoad();
    }


    @Override
    public void onCanceled(DirectoryContents data) {
        super.onCanceled(data);
        // The cancelled contents are passed to ResourceReleaser; the cached result is kept.
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Cancels first, then clears the cache; the no-argument release nulls data and iconsCache
        // without calling releaseResources on the cached contents.
        onStopLoading();

        releaseResources();
    }

    private void releaseResources() {
        data = null;
        iconsCache = null;
    }

    private void releaseResources(DirectoryContents data) {
        // Casts to ResourceReleaser, so any contents passed here must implement it or a
        // ClassCastException is thrown.
        if (data != null) {
            ((ResourceReleaser) (data)).releaseResources();
        }

        iconsCache = null;
    }

    private void initForLoading() {
        // The cached result stays until deliverResult replaces and releases it.

        if (initData.getCurrFolder() == null) {
            // With no current folder set, the listing starts at the external storage root.
            initData.setCurrFolder(Environment.getExternalStorageDirectory());
        }

        // Re-read on every load, so bookmark and preference changes made between loads show up in
        // the next listing.
        bMarks = new BookmarksManager(EncryptionApplication.getAppContext()).getBookmarks();
        showHidden = PreferenceUtils.isShowAndProcessHiden(EncryptionApplication.getAppContext());
        storages = StorageUtils.getStorageList();
    }

    private List<File> getFoldersListForCurrentFolder() {
        File[] files = initData.getCurrFolder().listFiles(foldersFilter);
        // listFiles returns null when the path is not a readable directory; an empty list is
        // returned instead.
        return files != null ? Arrays.asList(files) : new ArrayList<File>();
    }

    private List<File> getFilesListForCurrentFolder() {
        File[] files = initData.getCurrFolder().listFiles(filesFilter);
        return files != null ? Arrays.asList(files) : new ArrayList<File>();
    }

    /**
     * Each folder gets the empty-folder icon whatever it holds, its modified date as summary, and
     * decryptable(true); the list is sorted by IconifiedListItem's natural ordering.
     */
    private List<IconifiedListItem> getCalculatedFoldersInfoList(List<File> folderList) {
        List<IconifiedListItem> result = new ArrayList<IconifiedListItem>();

        for (File folder : folderList) {
            String folderLastModifiedDate = DisplayUtils.getDateForFolderFormatted(folder.lastModified());
            IconifiedListItem.Builder builder = new IconifiedListItem.Builder();
            builder.icon(emptyFolderIcon)
                    .title(folder.getName())
                    .summary(folderLastModifiedDate)
                    .path_on_device(folder.getPath())
                    .user_visible_path(folder.getPath())
                    .folder(true)
                    .storageType(getStorageType(folder.getPath()))
                    .decryptable(true);
            result.add(builder.build());
        }

        Collections.sort(result);
        return result;
    }

    private List<IconifiedListItem> getCalculatedFilesInfoList(List<File> filesList) {
        List<IconifiedListItem> result = new ArrayList<IconifiedListItem>();

        AutoCryptionEngine autoCryptionEngine = AutoCryptionEngine.getInstance();
        for (File file : filesList) {

            Drawable fileIcon = getDrawableForFileName(file.getName());
            String summary = DisplayUtils.getDateForFolderFormatted(file.lastModified()) + ", " + PridefenFileUtils.humanReadableByteCount(file.length());

            ProgressUtils.OperationType opType = OperationUtils.getOperationFileBusyBy(file.getPath());

            // States of 32 or below are folded to 0; for example 20 becomes 0 while 33 is kept as
            // is.
            int encState = CPMFacade.getFileCryptionStateFast(autoCryptionEngine, file.getPath());
            if (encState <= 32) {
                encState = 0;//just not encrypted
            }

            // A probe bookmark built from the name, path and storage type, used only to test
            // membership in bMarks through BMark equality.
            BMark tempBmark = new BMark.Builder().name(file.getName()).path_on_device(file.getPath())
                    .isFolder(true)
                    .storageType(getStorageType(file.getPath())).build();
            boolean isBookmarked = bMarks.contains(tempBmark);

            EncryptionMode encryptionMode = CPMFacade.getFileEncryptionMode(file.getPath());

            Log.i("encryption.UI", "DirectoryLoader date string for file " + DisplayUtils.getDateForFolderFormatted(file.lastModified()));

            IconifiedListItem.Builder builder = new IconifiedListItem.Builder();
            builder.icon(fileIcon)
                    .title(file.getName())
                    .summary(summary)
                    .extraCryptState(encState)
                    .path_on_device(file.getPath())
                    .user_visible_path(file.getPath())
                    .folder(false)
                    .bookmarked(isBookmarked)
                    .operation(opType)
                    .encryptionMode(encryptionMode)
                    .storageType(getStorageType(file.getPath()))
                    .decryptable(false)
                    .size(file.length());
            result.add(builder.build());

        }

        Collections.sort(result);
        return result;
    }

    private List<IconifiedListItem> getCalculatedStoragesInfo() {
        List<IconifiedListItem> result = new ArrayList<IconifiedListItem>(3);
        // Storage items are built only when the current folder is named "storage_list"; for any
        // other folder the list stays empty.
        if (initData.getCurrFolder().getName().equals("storage_list")) {

            List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();

            for (StorageUtils.StorageInfo storageInfo : storageList) {
                File file = new File(storageInfo.path);
                // Storage paths that are missing or unreadable are left out of the list.
                if (file.canRead() && file.exists()) {

                    IconifiedListItem.Builder builder = new IconifiedListItem.Builder();
                    builder.icon(storageInfo.removable ? sdCardIcon : deviceIcon)
                            .title(EncryptionApplication.getAppContext().getString(storageInfo.removable ? R.string.external_storage_name : R.string.device_storage_name))
                            .summary(EncryptionApplication.getAppContext().getString(R.string.total_free_space, PridefenFileUtils.humanReadableByteCount(file.getTotalSpace()), PridefenFileUtils.humanReadableByteCount(file.getFreeSpace())))
                            .date("")
                            .storage(true)
                            .path_on_device(storageInfo.path)
                            .storageType(storageInfo.getStorageType())
                            .size(0L);
                    result.add(builder.build());
                }
            }
        }
        return result;
    }


    /**
     * Returns true only when every pending source with a non-empty getSrc has the current folder
     * as its parent. It returns false for operation types other than COPY and MOVE and when the
     * buffer is null, and true for an empty buffer.
     */
    private boolean isAllProcessableItemsInCurrentFolder(ProgressUtils.OperationType type) {
        if (type == null) return false;

        List<CopyMoveBuffer> bufferList = null;
        OperationsCacheHolder cacheHolder = EncryptionApplication.getApplication().getOperationManager().getCacheHolder();

        switch (type) {
            case COPY:
                bufferList = cacheHolder.getTempCopyList();
                break;
            case MOVE:
                bufferList = cacheHolder.getTempMoveList();
                break;
        }

        if (bufferList == null) {
            return false;
        }

        for (CopyMoveBuffer copyMoveBuffer : bufferList) {
            if (TextUtils.isEmpty(copyMoveBuffer.getSrc())) {
                continue;
            }
            // Local sources compare parent File objects with File.equals; cloud items compare the
            // parent of getPath_of_IDs with the current folder path as strings, ignoring case.
            if (!copyMoveBuffer.isCloudItem()) {
                File parent = new File(copyMoveBuffer.getSrc());
                if (parent.getParentFile().equals(initData.getCurrFolder())) {
                    continue;
                } else {
                    return false;
                }
            } else {
                String src = copyMoveBuffer.getPath_of_IDs();
                // Strips the last segment, e.g. "/a/b/c" gives "/a/b".
                String parent = FilenameUtils.getFullPathNoEndSeparator(src);
                if (initData.getCurrFolder().getPath().equalsIgnoreCase(parent)) {
                    continue;
                } else {
                    return false;
                }
            }

        }

        return true;
    }


}
