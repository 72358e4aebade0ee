/*
 * Shared base for the app's directory loaders, which produce DirectoryContents on a background
 * thread through AsyncTaskLoader. Construction loads the MimeTypes singleton, the default icons
 * and a hidden-file filter, while storages, bMarks and data are never assigned here and
 * loadInBackground returns null. Icon lookup goes from file name to MIME type to a cached
 * drawable, resized to the generic file icon's size. getStorageType reads storages, so that list
 * must be set before it is called.
 */
package com.pridefen.uem.encryption.loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.utils.ImageUtils;
import com.pridefen.uem.encryption.utils.MimeTypes;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Abstract base class for loaders used in EncryptStorage.
 *
 * Contains common definitions and methods
 *
 */
public abstract class AbstractESLoader extends AsyncTaskLoader<DirectoryContents> {

    /**
     * Icons for this MIME type are never put in iconsCache, so each APK name repeats the resource
     * lookup.
     */
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";

    /**
     * Taken from the application rather than the constructor's context; field initializers run
     * before the constructor body, so it is already set when the icons are loaded.
     */
    protected Context appContext = EncryptionApplication.getAppContext();

    protected List<StorageUtils.StorageInfo> storages;

    protected HashSet<BMark> bMarks;

    // Cached icons
    protected Drawable sdCardIcon;
    protected Drawable deviceIcon;
    protected Drawable emptyFolderIcon;
    protected Drawable fullFolderIcon;
    protected Drawable fileIcon;
    // Map for icons. MimeType/Icon
    protected HashMap<String, Drawable> iconsCache = new HashMap<>();

    protected DirectoryContents data;

    // Filter to get folders/files
    protected FileFilter entriesFilter;

    protected MimeTypes mimeTypes;

    /**
     * Only changed through setIsRunning; nothing in this class sets it itself.
     */
    protected boolean isRunning;

    // true - show hidden as well, false - not
    protected boolean showHidden;

    // Initial data / params
    protected InitialData initData;

    /**
     * Initial data wrapped in class
     */
    public static class InitialData {

        /**
         * Parameters for a load, fixed at construction except currFolder, which setCurrFolder can
         * change, and args, which stays null until setArgs is called.
         */
        File currFolder;
        String sdCardPath;
        MimeTypes mimeTypes;
        String fileExtension;
        String fileMimeType;
        // Filters
        boolean writableOnly;
        boolean foldersOnly;
        String pattern;

        Bundle args;

        public InitialData(File currFolder, String sdCardPath, MimeTypes mimeTypes, String fileExtension,
                           String fileMimeType, boolean writableOnly, boolean foldersOnly, String pattern) {
            this.currFolder = currFolder;
            this.sdCardPath = sdCardPath;
            this.mimeTypes = mimeTypes;
            this.fileExtension = fileExtension;
            this.fileMimeType = fileMimeType;
            this.writableOnly = writableOnly;
            this.foldersOnly = foldersOnly;
            this.pattern = pattern;
        }

        public File getCurrFolder() {
            return currFolder;
        }

        public void setCurrFolder(File currFolder) {
            this.currFolder = currFolder;
        }

        public String getSdCardPath() {
            return sdCardPath;
        }

        public MimeTypes getMimeTypes() {
            return mimeTypes;
        }

        public String getFileExtension() {
            return fileExtension;
        }

        public String getFileMimeType() {
            return fileMimeType;
        }

        public boolean isWritableOnly() {
            return writableOnly;
        }

        public boolean isFoldersOnly() {
            return foldersOnly;
        }

        public String getPattern() {
            return pattern;
        }

        public Bundle getArgs() {
            return args;
        }

        public void setArgs(Bundle args) {
            this.args = args;
        }
    }

    public AbstractESLoader(Context context) {
        super(context);

        // mimeTypes must be set before any icon lookup, since getDrawableForFileName goes through
        // it.
        mimeTypes = MimeTypes.getInstance();

        initIconDrawables();
        initFileFilters();
    }

    /**
     * Load regular icons
     */
    @SuppressWarnings("deprecation")
    private void initIconDrawables() {
        sdCardIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_file_sdcard_storage);
        deviceIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_file_device_storage);
        emptyFolderIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_folder_empty);
        fullFolderIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_folder);
        fileIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_file_unknownfile);
    }

    /**
     * Init filters used to filter files / folders
     */
    private void initFileFilters() {
        // By default show all folders and files
        entriesFilter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                // showHidden is read on each call, not captured when the filter is made, so
                // changing it later affects every following listing; with showHidden false a
                // hidden entry is rejected, with it true everything passes.
                return showHidden || !f.isHidden();
            }
        };
    }

    /**
     * Get drawable (icon) for file item
     *
     * @param mimeType file mime type
     * @return Drawable for file
     */
    private Drawable getDrawableByMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }

        Drawable d = null;
        PackageManager pm = appContext.getPackageManager();
        int iconResId = mimeTypes.getIcon(mimeType);
        Resources resources;

        // Zero or negative means MimeTypes has no icon for this type. The drawable is fetched
        // through this app's own Resources, and a missing resource or package is swallowed,
        // leaving d null.
        if (iconResId > 0) {
            try {
                resources = pm.getResourcesForApplication(appContext.getPackageName());
                d = resources.getDrawable(iconResId);
            } catch ( 	Resources.NotFoundException
                    | PackageManager.NameNotFoundException ignored) {
            }
        }

        if (d != null) {
            return d;
        }

        return null;
    }

    /**
     * Get drawable (icon) for file item
     *
     * @param fName - file name
     * @return Drawable for file
     */
    @SuppressWarnings("deprecation")
    protected Drawable getDrawableForFileName(String fName) {
        Drawable icon;
        String mimeType = mimeTypes.getMimeType(fName, true);

        // The cache stores null results too, so containsKey rather than a null check decides a
        // hit: a type without an icon is looked up once and then served as null from the cache.
        if (iconsCache != null) {
            if (iconsCache.containsKey(mimeType)) {
                icon = iconsCache.get(mimeType);
            } else {
                icon = getDrawableByMimeType(mimeType);

                if (!mimeType.equals(MIME_TYPE_APK)) {
                    iconsCache.put(mimeType, icon);
                }
            }
        } else {
            icon = getDrawableByMimeType(mimeType);
        }

        // Found icons are scaled to the generic file icon's intrinsic width and height, so every
        // file icon matches its size; with no icon the generic fileIcon itself is returned
        // unscaled.
        if (icon != null) {
            icon = ImageUtils.resizeDrawable(icon, fileIcon.getIntrinsicWidth(), fileIcon.getIntrinsicHeight());
        } else {
            icon = fileIcon;
        }

        return icon;
    }

    /**
     * Return storage type for the path
     *
     * @param path - path to get type
     * @return the storage type
     */
    protected StorageType getStorageType(String path) {
        // Cloud is the result when no storage path prefixes the given path, including when
        // storages is empty. The first matching entry wins: for a path such as /mnt/sdcard/docs
        // and an entry with path /mnt/sdcard, that entry's type is returned.
        StorageType type = StorageType.Cloud;

        for (StorageUtils.StorageInfo si : storages) {
            if (path.startsWith(si.path)) {
                type = si.getStorageType();
                break;
            }
        }

        return type;
    }

    /**
     * Return true if loader is running, false otherwise
     *
     * @return true if loader is running, false otherwise
     */
    public boolean isRunning() {
        return isRunning;
    }

    public void setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * The base version loads nothing and returns null.
     */
    @Override
    public DirectoryContents loadInBackground() {
        return null;
    }
}
