package com.pridefen.uem.encryption.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudInfo;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local storages the app browses and the helpers built on them. Device storage ("Internal") is
 * the primary shared storage, Environment.getExternalStorageDirectory(); the SD card ("External")
 * is a mounted removable secondary volume. Cloud storages are reached through CloudUtils.
 */
public class StorageUtils {

    /**
     * One local storage: its root path and whether it is removable (an SD card).
     */
    public static class StorageInfo {

        public final String path;
        public final boolean removable;

        public StorageInfo(String path, boolean removable) {
            this.path = path;
            this.removable = removable;
        }

        public StorageType getStorageType() {
            return removable ? StorageType.External : StorageType.Internal;
        }
    }

    /**
     * Device storage first, then every mounted removable volume, so entry 1 (when there is one) is
     * the SD card. Read afresh on each call, because cards come and go.
     */
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> storages = new ArrayList<>();
        storages.add(new StorageInfo(Environment.getExternalStorageDirectory().getPath(), false));
        Context context = EncryptionApplication.getAppContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                // An unmounted volume has no directory.
                File directory = volume.getDirectory();
                if (volume.isRemovable() && !volume.isPrimary() && directory != null) {
                    storages.add(new StorageInfo(directory.getPath(), true));
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Entry 0 is the app's folder on the primary storage; the others lie on secondary
            // volumes, as <volume root>/Android/data/<package>/files, or are null when unmounted.
            File[] appDirs = context.getExternalFilesDirs(null);
            for (int i = 1; i < appDirs.length; i++) {
                if (appDirs[i] == null) {
                    continue;
                }
                String appDirPath = appDirs[i].getPath();
                int rootEnd = appDirPath.indexOf("/Android/data/");
                if (rootEnd > 0) {
                    storages.add(new StorageInfo(appDirPath.substring(0, rootEnd), true));
                }
            }
        }
        return storages;
    }

    public static boolean hasSecondaryExternalStorage() {
        return getStorageList().size() > 1;
    }

    /**
     * Root of the SD card, or null without one.
     */
    public static String getSDCardRootPath() {
        List<StorageInfo> storages = getStorageList();
        return storages.size() > 1 ? storages.get(1).path : null;
    }

    /**
     * Internal and External give the storage's root path (null for External without an SD card);
     * Cloud gives the cloud's root path or id, as its manager knows it.
     */
    public static String getRootPath(StorageType storageType, CloudStorages cloudStorage) {
        switch (storageType) {
            case Internal:
                return Environment.getExternalStorageDirectory().getPath();
            case External:
                return getSDCardRootPath();
            default:
                return CloudUtils.getCloudRootPath(cloudStorage);
        }
    }

    /**
     * The local storage the path lies on; Cloud for a path on none of them.
     */
    public static StorageType getStorageType(String path) {
        for (StorageInfo storageInfo : getStorageList()) {
            if (path.startsWith(storageInfo.path)) {
                return storageInfo.getStorageType();
            }
        }
        return StorageType.Cloud;
    }

    /**
     * The path as shown in list rows: the storage's name in place of its root, then the folders
     * below it, e.g. "Device storage/Documents/Work". A local path outside its storage is kept
     * whole. Cloud paths are the user-visible ones, which start at the cloud root ("/").
     */
    public static String getPathToDisplayRootless(String path, StorageType storageType, CloudStorages cloudStorage, Context context) {
        String relativePath = path == null ? "" : path;
        if (storageType != StorageType.Cloud) {
            String rootPath = getRootPath(storageType, null);
            if (rootPath != null && relativePath.startsWith(rootPath)) {
                relativePath = relativePath.substring(rootPath.length());
            }
        }
        while (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        String storageName = storageType == StorageType.Cloud && cloudStorage != null
                ? cloudStorage.getStorageName(context)
                : storageType.getStorageName(context);
        return relativePath.isEmpty() ? storageName : storageName + "/" + relativePath;
    }

    /**
     * Same text as getPathToDisplayRootless.
     */
    public static String getPathToDisplay(String path, StorageType storageType, CloudStorages cloudStorage, Context context) {
        return getPathToDisplayRootless(path, storageType, cloudStorage, context);
    }

    /**
     * Drawable id of the storage's icon.
     */
    public static int getStorageIcon(StorageType storageType, CloudStorages cloudStorage) {
        switch (storageType) {
            case Internal:
                return R.drawable.ic_navigate_device;
            case External:
                return R.drawable.ic_navigate_sdcard;
            default:
                return CloudUtils.getStorageIconResId(cloudStorage);
        }
    }

    /**
     * "total, free" in readable units; empty while a size is unknown (the negative CloudInfo
     * markers).
     */
    public static String getStorageFreeAndTotalSpace(long freeSpace, long totalSpace) {
        if (freeSpace < 0 || totalSpace < 0) {
            return "";
        }
        return EncryptionApplication.getAppContext().getString(R.string.total_free_space,
                PridefenFileUtils.humanReadableByteCount(totalSpace),
                PridefenFileUtils.humanReadableByteCount(freeSpace));
    }

    /**
     * Sizes of a local storage read from disk, or of a cloud as last fetched (no network access).
     */
    public static String getStorageFreeAndTotalSpace(StorageType storageType, CloudStorages cloudStorage) {
        if (storageType == StorageType.Cloud) {
            CloudInfo cloudInfo = CloudUtils.getCloudInfoWithoutConnect(cloudStorage);
            return getStorageFreeAndTotalSpace(cloudInfo.getFreeSpace(), cloudInfo.getTotalSpace());
        }
        String rootPath = getRootPath(storageType, null);
        if (rootPath == null) {
            return "";
        }
        File root = new File(rootPath);
        return getStorageFreeAndTotalSpace(root.getFreeSpace(), root.getTotalSpace());
    }

    /**
     * The app's own folder on device storage, where local copies of cloud files are kept.
     *
     * @throws ESOperationException with APP_DATA_DIR_NOT_AVAILABLE while shared storage is not
     *                              available
     */
    public static String getDataDir(Context context) throws ESOperationException {
        File dataDir = context.getExternalFilesDir(null);
        if (dataDir == null) {
            throw new ESOperationException(ConflictItem.ConflictReason.APP_DATA_DIR_NOT_AVAILABLE,
                    "app data dir is not available, storage state " + Environment.getExternalStorageState(), true);
        }
        return dataDir.getPath();
    }

    /**
     * Keeps the read and write access to the SD card tree the user picked in the system folder
     * picker across restarts. PridefenFileUtils finds the grant again through
     * getPersistedUriPermissions.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void askForSDcardpermission(Activity activity, Uri treeUri) {
        activity.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
}
