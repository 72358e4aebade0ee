/*
 * Builds IconifiedListItem rows for files on the device. Each row gets a mime-based icon scaled to
 * the default file icon's size, a date-and-size summary, bookmark status, an encryption state, any
 * running operation and a storage type. Fixed icons are loaded in the constructor, and
 * per-mime-type drawables are kept in iconsCache, apart from APK ones. The bookmark set and the
 * storage list are fetched once, at construction, and reused for every item. The context is held
 * weakly, and each lookup dereferences it again.
 */
package com.pridefen.uem.encryption.loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ImageUtils;
import com.pridefen.uem.encryption.utils.MimeTypes;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ListItemConstructor {

    /**
     * Each use calls get() again and expects the context to still be there, including icon lookups
     * done after construction.
     */
    protected WeakReference<Context> context;
    protected Drawable sdCardIcon;
    protected Drawable deviceIcon;
    protected Drawable emptyFolderIcon;
    protected Drawable fullFolderIcon;
    protected Drawable fileIcon;

    /**
     * Keyed by mime type. It can hold null values when no icon was found, so a type without an
     * icon is resolved only once and then falls back to the default icons.
     */
    protected HashMap<String, Drawable> iconsCache;
    protected MimeTypes mimeTypes;

    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    HashSet<BMark> bMarks;
    protected List<StorageUtils.StorageInfo> storages;

    public ListItemConstructor(Context context) {
        this.context = new WeakReference<>(context);
        iconsCache = new HashMap<>();
        mimeTypes = MimeTypes.getInstance();
        initIconDrawables();
        // Fetched once here; constructListItem checks membership against this same set.
        bMarks = BookmarksManager.getInstance(this.context.get()).getBookmarks();
        storages = StorageUtils.getStorageList();
    }

    private void initIconDrawables() {
        sdCardIcon = ContextCompat.getDrawable(context.get(), R.drawable.ic_file_sdcard_storage);
        deviceIcon = ContextCompat.getDrawable(context.get(), R.drawable.ic_file_device_storage);
        emptyFolderIcon = ContextCompat.getDrawable(context.get(), R.drawable.ic_folder_empty);
        fullFolderIcon = ContextCompat.getDrawable(context.get(), R.drawable.ic_folder);
        fileIcon = ContextCompat.getDrawable(context.get(), R.drawable.ic_file_unknownfile);
    }

    /**
     * Combines an icon from getDrawableForFileName, a summary such as "<date>, <size>", and a
     * bookmark and encryption lookup. The lookup is skipped when another operation holds the path.
     */
    public IconifiedListItem constructListItem(File file) {
        boolean isFolder = file.isDirectory();
        AutoCryptionEngine ae = AutoCryptionEngine.getInstance();

        Drawable drawable = getDrawableForFileName(file.getName(), isFolder);
        String formattedSummary = DisplayUtils.getDateForFolderFormatted(file.lastModified()) + ", " + PridefenFileUtils
                .humanReadableByteCount(file.length());

        // Non-null when an operation is currently registered for this path; the value is passed
        // through to the item unchanged.
        ProgressUtils.OperationType activeTask = OperationUtils.getOperationFileBusyBy(file.getPath());
        boolean isBookmarked = false;
        int extraCryptState = 0;
        // A running operation other than DELETION leaves isBookmarked false and extraCryptState 0.
        // No operation, or a deletion, triggers both lookups.
        if (activeTask != null && !activeTask.equals(ProgressUtils.OperationType.DELETION)) {
            // a running operation other than a deletion: keep defaults
        } else {
            // The probe is always built with isFolder(true), whatever the file actually is, so
            // contains() compares against bookmarks built the same way.
            BMark currentItem = new BMark.Builder().name(file.getName()).path_on_device(file.getPath())
                    .isFolder(true).storageType(getStorageType(file.getPath())).build();
            isBookmarked = bMarks.contains(currentItem);
            extraCryptState = CPMFacade.getFileCryptionStateFast(ae, file.getPath());
            // Only states above 32 reach the item: 32 becomes 0, while 33 is kept as 33.
            if (extraCryptState <= 32) {
                extraCryptState = 0;
            }
        }

        // The storage type is computed a second time here, and decryptable is always false for
        // file items.
        IconifiedListItem.Builder builder = new IconifiedListItem.Builder()
                .icon(drawable)
                .title(file.getName())
                .summary(formattedSummary)
                .extraCryptState(extraCryptState)
                .path_on_device(file.getPath())
                .user_visible_path(file.getPath())
                .folder(isFolder)
                .type(IconifiedListItem.ItemsType.File)
                .bookmarked(isBookmarked)
                .operation(activeTask)
                .storageType(getStorageType(file.getPath()))
                .decryptable(false)
                .size(file.length());

        return builder.build();
    }

    /**
     * Checks the cache first, then resources. A found icon is resized to fileIcon's intrinsic
     * width and height. With no icon, a directory gets emptyFolderIcon and a file gets fileIcon.
     */
    protected Drawable getDrawableForFileName(String fileName, boolean isDirectory) {
        String mimeType = mimeTypes.getMimeType(fileName, true);
        Drawable icon = null;
        if (iconsCache != null) {
            if (iconsCache.containsKey(mimeType)) {
                icon = iconsCache.get(mimeType);
            } else {
                icon = getDrawableByMimeType(mimeType);
                // APK icons are not cached
                if (!mimeType.equals(MIME_TYPE_APK)) {
                    iconsCache.put(mimeType, icon);
                }
            }
        } else {
            icon = getDrawableByMimeType(mimeType);
        }
        if (icon != null) {
            // Scaling to fileIcon's dimensions keeps all row icons the same size, whichever
            // resource they come from.
            return ImageUtils.resizeDrawable(icon, fileIcon.getIntrinsicWidth(), fileIcon.getIntrinsicHeight());
        } else {
            if (isDirectory) {
                return emptyFolderIcon;
            } else {
                return fileIcon;
            }
        }
    }

    /**
     * Returns null for a null mime type, for an icon id of 0 or below, or when the resource can't
     * be loaded.
     */
    private Drawable getDrawableByMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }

        PackageManager pm = context.get().getPackageManager();

        Drawable icon = null;
        int id = mimeTypes.getIcon(mimeType);
        if (id > 0) {
            try {
                // The drawable is read through the app's own package resources, so the id must
                // belong to this package.
                icon = pm.getResourcesForApplication(context.get().getPackageName()).getDrawable(id);
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException ex) {
                icon = null;
            }
        }

        if (icon != null) {
            return icon;
        }

        return null;
    }

    /**
     * The first storage whose path is a string prefix of the given path wins, so list order
     * matters. A path under "/storage/emulated/0" matches a storage at that path, and a path that
     * matches no storage stays Cloud.
     */
    protected StorageType getStorageType(String path) {
        StorageType st = StorageType.Cloud;
        for (StorageUtils.StorageInfo si : storages) {
            if (path.startsWith(si.path)) {
                st = si.getStorageType();
                break;
            }
        }
        return st;
    }

}
