/*
 * Holds one bookmark, either a local file or folder or a cloud item, and builds it from a database
 * cursor row, an ItemHeader or a Builder. Cloud conflict states are kept as a JSON string that the
 * getters and add methods parse and rewrite with Gson, so that string, not the set field, is the
 * state that lasts between calls. Equality and hashing key on cloud type plus cloud path when a
 * cloud type is set, and on the device path otherwise. Sorting puts folders first and then orders
 * by name. Validity, removal and downloaded-status checks read the file system and hand
 * persistence to BookmarksManager.
 */
package com.pridefen.uem.encryption.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsManagerInternal;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class BMark implements Comparable<BMark> {

    private String name;
    private StorageType storageType;
    private CloudStorages cloudType;
    private boolean isFolder;
    private String path_of_IDs;
    private String user_vissible_path;
    private boolean isDownloaded;
    private String path_on_device;
    private String path_on_cloud;
    /**
     * JSON form of the conflict set. It starts as an empty array, so parsing it yields an empty
     * set for bookmarks read from a cursor, since that constructor never sets it.
     */
    private String conflictStatesString = "[]";
    /**
     * Working copy that is replaced from conflictStatesString on each read or add, so changes made
     * directly to it are lost on the next parse.
     */
    private HashSet<CloudFilesConflictStates> cloudConflictStatesHashSet = new HashSet<>();

    /**
     * Reads one row of the bookmarks table. A missing column makes getColumnIndexOrThrow throw
     * IllegalArgumentException, and an empty or unknown storage type name also throws, through the
     * explicit check or through Enum.valueOf.
     */
    public BMark(Cursor cursor) throws IllegalArgumentException {
        name = cursor.getString(cursor.getColumnIndexOrThrow(BookMarksContract.DATA.NAME));
        path_on_device = cursor.getString(cursor.getColumnIndexOrThrow(BookMarksContract.DATA.PATH_ON_DEVICE));
        String storage = cursor.getString(cursor.getColumnIndexOrThrow(BookMarksContract.DATA.STORAGE_TYPE));
        if (TextUtils.isEmpty(storage))
            throw new IllegalArgumentException("StorageType field is invalid");
        storageType = StorageType.valueOf(storage);
        // Flags are stored as integers, and only 1 counts as true, so 0 or any other value reads
        // as false.
        isFolder = (cursor.getInt(cursor.getColumnIndexOrThrow(BookMarksContract.DATA.IS_FOLDER)) == 1);
        user_vissible_path = cursor.getString(cursor.getColumnIndexOrThrow(BookMarksContract.DATA.USER_VISIBLE_PATH));
        // Cloud type, ID path and cloud path are read only for cloud rows. For other rows
        // cloudType stays null, which is the value isCloudBookmark, equals and hashCode test.
        if (storageType.equals(StorageType.Cloud)) {
            String cloudTypeStritng = cursor.getString(cursor.getColumnIndexOrThrow(BookMarksContract.DATA.CLOUD_TYPE));
            if (TextUtils.isEmpty(cloudTypeStritng)) {
                throw new IllegalArgumentException("CloudType field is invalid");
            }
            cloudType = CloudStorages.valueOf(cloudTypeStritng);
            path_of_IDs = cursor.getString(cursor.getColumnIndexOrThrow(BookMarksContract.DATA.PATH_OF_IDS));
            path_on_cloud = cursor.getString(cursor.getColumnIndexOrThrow(BookMarksContract.DATA.PATH_ON_CLOUD));
        }
        isDownloaded = (cursor.getInt(cursor.getColumnIndexOrThrow(BookMarksContract.DATA.IS_DOWNLOADED)) == 1) ? true : false;

    }

    /**
     * Copies the Builder's values and serializes its conflict set at once so the JSON string
     * matches the set from the start; the set is the Builder's own instance, held by reference.
     */
    private BMark(Builder builder) {
        this.name = builder.name;
        this.path_on_device = builder.path_on_device;
        this.storageType = builder.storageType;
        this.cloudType = builder.cloudType;
        this.isFolder = builder.isFolder;
        this.path_of_IDs = builder.path_of_IDs;
        this.user_vissible_path = builder.user_vissible_path;
        this.isDownloaded = builder.isDownloaded;
        this.path_on_cloud = builder.path_on_cloud;
        this.cloudConflictStatesHashSet = builder.cloudConflictStatesHashSet;
        conflictStatesString = new Gson().toJson(cloudConflictStatesHashSet);

    }

    public BMark(ItemHeader itemHeader) {
        this.name = itemHeader.getName();
        this.path_on_device = itemHeader.getPath_on_device();
        this.storageType = itemHeader.getStorageType();
        this.isFolder = itemHeader.isFolder();
        this.user_vissible_path = itemHeader.getUser_visible_path();
        this.cloudType = itemHeader.getCloudType();
        this.path_of_IDs = itemHeader.getPath_of_IDs();
        this.path_on_cloud = itemHeader.getPath_on_cloud();
        this.isDownloaded = itemHeader.isDownloaded();
        // Only the keys of the header's conflict map are kept, copied into a new set and then
        // serialized.
        cloudConflictStatesHashSet = new HashSet<>(itemHeader.getCloudItemConflictsMap().keySet());
        conflictStatesString = new Gson().toJson(cloudConflictStatesHashSet);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(this.getClass().getSimpleName())
                .append(":\n")
                .append("name: ")
                .append(name)
                .append("\n")
                .append("storage: ")
                .append(storageType)
                .append("\n")
                .append("path_on_device: ")
                .append(path_on_device)
                .append("\n")
                .append("cloudtype: ")
                .append(cloudType)
                .append("\n")
                .append("path_on_cloud")
                .append(path_on_cloud)
                .append("\n")
                .append("path_of_IDs: ")
                .append(path_of_IDs)
                .append("\n")
                .append("user_visible_path: ")
                .append(user_vissible_path)
                .append("\n")
                .append("isFolder :")
                .append(isFolder)
                .append("\n")
                .append("isDownloaded: ")
                .append(isDownloaded)
                .append("\n");

        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public String getPath_on_device() {
        return path_on_device;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public CloudStorages getCloudType() {
        return cloudType;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public String getPath_of_IDs() {
        return path_of_IDs;
    }

    public String getUser_visible_path() {
        return user_vissible_path;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public String getPath_on_cloud() {
        return path_on_cloud;
    }

    /**
     * Parses the stored JSON on every call and replaces the field with the result. Editing the
     * returned set does not change the stored states; use setCloudConflictStatesHashSet or an add
     * method for that.
     */
    public HashSet<CloudFilesConflictStates> getCloudConflictStatesHashSet() {
        Gson gson = new Gson();
        Type type = new TypeToken<HashSet<CloudFilesConflictStates>>() {
        }.getType();
        cloudConflictStatesHashSet = gson.fromJson(conflictStatesString, type);
        return cloudConflictStatesHashSet;
    }

    /**
     * Returns the JSON form of the conflict states, serializing the set first if the string is empty.
     *
     * @return conflictStatesString
     */
    public String getCloudConflictsString() {
        if (TextUtils.isEmpty(conflictStatesString)) {
            conflictStatesString = new Gson().toJson(cloudConflictStatesHashSet);
        }
        return conflictStatesString;
    }

    public void setCloudConflictStatesHashSet(HashSet<CloudFilesConflictStates> cloudConflictStatesHashSet) {
        // Serializes before assigning so the string and the set agree; the caller's set is kept by
        // reference.
        this.conflictStatesString = new Gson().toJson(cloudConflictStatesHashSet);
        this.cloudConflictStatesHashSet = cloudConflictStatesHashSet;
    }

    /**
     * Starts from the parsed JSON rather than the field. A None argument changes nothing. Any
     * other state removes None and is then added, so {None} plus state X becomes {X}, and adding X
     * twice keeps one copy.
     */
    public void addCloudConflictState(CloudFilesConflictStates cloudConflictState) {
        Gson gson = new Gson();
        Type type = new TypeToken<HashSet<CloudFilesConflictStates>>() {
        }.getType();
        cloudConflictStatesHashSet = gson.fromJson(conflictStatesString, type);
        if (!cloudConflictState.equals(CloudFilesConflictStates.None)) {
            cloudConflictStatesHashSet.remove(CloudFilesConflictStates.None);
            cloudConflictStatesHashSet.add(cloudConflictState);
        }
        conflictStatesString = gson.toJson(cloudConflictStatesHashSet);
    }

    /**
     * Applies the same rule as addCloudConflictState to each element. None entries are skipped,
     * and None is dropped from the stored set as soon as one other state is added. An empty
     * argument leaves the states as they were.
     */
    public void addCloudConflictStates(HashSet<CloudFilesConflictStates> cloudConflictState) {
        Gson gson = new Gson();
        Type type = new TypeToken<HashSet<CloudFilesConflictStates>>() {
        }.getType();
        cloudConflictStatesHashSet = gson.fromJson(conflictStatesString, type);
        for (CloudFilesConflictStates state : cloudConflictState) {
            if (state.equals(CloudFilesConflictStates.None))
                continue;
            cloudConflictStatesHashSet.remove(CloudFilesConflictStates.None);
            cloudConflictStatesHashSet.add(state);
        }
        conflictStatesString = gson.toJson(cloudConflictStatesHashSet);
    }

    public void setUser_vissible_path(String user_vissible_path) {
        this.user_vissible_path = user_vissible_path;
    }

    public void setPath_of_IDs(String path_of_IDs) {
        this.path_of_IDs = path_of_IDs;
    }

    public void setIsFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public void setPath_on_cloud(String path_on_cloud) {
        this.path_on_cloud = path_on_cloud;
    }

    public void setPath_on_device(String path_on_device) {
        this.path_on_device = path_on_device;
    }

    /**
     * Orders folders before files, then by name and then by user-visible path, both lowercased in
     * the default locale. Example: when this is a folder and another is a file,
     * Boolean.valueOf(false).compareTo(true) is negative, so this sorts first. BookmarkQueue
     * relies on this order.
     */
    @Override
    public int compareTo(BMark another) {
        if (another.isFolder != isFolder) {
            return Boolean.valueOf(another.isFolder).compareTo(isFolder);
        }
        int r = name.toLowerCase(Locale.getDefault()).compareTo(another.getName().toLowerCase(Locale.getDefault()));
        if (r != 0)
            return r;
        r = getUser_visible_path().toLowerCase(Locale.getDefault()).compareTo(another.getUser_visible_path().toLowerCase(Locale.getDefault()));
        return r;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BMark)) return false;

        BMark bMark = (BMark) o;

        // A bookmark with a cloud type matches only another with the same cloud type and cloud
        // path. Local bookmarks match on device path alone, so name and visible path never count.
        if (cloudType != null) {
            if (bMark.getCloudType() == null) return false;
            if (!cloudType.equals(bMark.cloudType)) return false;
            return path_on_cloud.equals(bMark.path_on_cloud);
        }
        return path_on_device.equals(bMark.getPath_on_device());
    }

    /**
     * Uses the same keys as equals.
     */
    @Override
    public int hashCode() {
        int result;
        if (cloudType != null) {
            result = path_on_cloud.hashCode();
            // Example: a cloud bookmark's hash is 31 times the cloud path's hash plus the cloud
            // type's hash; a local one uses the device path's hash alone.
            result = 31 * result + cloudType.hashCode();
        } else {
            result = path_on_device.hashCode();
        }
        return result;
    }

    /**
     * Leaves the device path unchanged when it, the new location or the new name is empty.
     * Otherwise newLocation replaces the whole path, so it must already be the full new path.
     */
    public void move_to_new_folder_path_on_device(final String newLocationName, final String newLocation) {
        if (TextUtils.isEmpty(path_on_device)) return;
        if (TextUtils.isEmpty(newLocation)) return;
        if (TextUtils.isEmpty(newLocationName)) return;
        path_on_device = newLocation;
    }

    /**
     * Same rule as the device-path move: nothing changes if any of the three strings is empty, and
     * newCloudPath replaces the whole cloud path.
     */
    public void move_to_new_folder_path_on_cloud(final String newLocationName, final String newCloudPath) {
        if (TextUtils.isEmpty(path_on_cloud)) return;
        if (TextUtils.isEmpty(newCloudPath)) return;
        if (TextUtils.isEmpty(newLocationName)) return;
        path_on_cloud = newCloudPath;
    }

    /**
     * Same rule again for the visible path: newLocation must be the complete new visible path.
     */
    public void move_to_new_folder_user_vissible_path(final String newLocationName, final String newLocation) {
        if (TextUtils.isEmpty(user_vissible_path)) return;
        if (TextUtils.isEmpty(newLocation)) return;
        if (TextUtils.isEmpty(newLocationName)) return;
        user_vissible_path = newLocation;
    }

    /**
     * Rebuilds the visible path from its parent folder, the new name and, for files, the extension
     * of the current name. Example: visible path /Docs/a.txt with name a.txt and newName b gives
     * parent /Docs, then /Docs/b, then /Docs/b.txt; a folder would get /Docs/b.
     */
    public void set_user_vissible_path_for_newName(final String newName) {
        String bookmarkExt = FilenameUtils.getExtension(getName());

        String logicalPath = getUser_visible_path();
        File f = null;
        // new File(null) throws NullPointerException, so a null visible path is left unchanged. A
        // path with no parent, such as a.txt, gives a null parent and also returns early.
        try {
            f = new File(logicalPath).getParentFile();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        if (f == null)
            return;
        String logicalRelpath = f.getPath();
        String newUserVissiblePath;
        // The root parent / already ends with a slash, so /a.txt becomes /b.txt rather than
        // //b.txt.
        if (logicalRelpath.endsWith("/")) {
            newUserVissiblePath = logicalRelpath + newName;
        } else {
            newUserVissiblePath = logicalRelpath + "/" + newName;
        }
        if (!isFolder() && bookmarkExt != null && !bookmarkExt.isEmpty())
            newUserVissiblePath += '.' + bookmarkExt;
        user_vissible_path = newUserVissiblePath;
    }

    /**
     * Empty or null names are ignored. Only the name field changes, not the visible or device
     * path.
     */
    public void rename(final String newName) {
        if (TextUtils.isEmpty(newName)) return;
        name = newName;
    }

    public boolean isCloudBookmark() {
        return (getCloudType() != null);
    }

    /**
     * Asks a new BookmarksManager whether this bookmark is stored; how the match is made is up to
     * that manager.
     */
    public boolean isExists(Context context) {
        BookmarksManager bookmarksManager = new BookmarksManager(context);
        return bookmarksManager.isBookmarked(this);
    }

    /*
        Checks that the bookmark's fields are set and that its target still exists
     */
    public boolean isBookmarkValid(Context context) {
        // Fields are checked before any lookup, so a bookmark missing its storage type or visible
        // path fails without touching the database or the disk.
        if (storageType == null) {
            return false;
        }
        if (TextUtils.isEmpty(user_vissible_path)) {
            return false;
        }
        if (storageType.equals(StorageType.Cloud)) {
            if (cloudType == null) {
                return false;
            }
            if (TextUtils.isEmpty(path_on_cloud)) {
                return false;
            }
            // A cloud bookmark is valid only while the cloud metadata store still has an entry for
            // its cloud path and folder flag.
            if (CloudFileMetadataORM.getCloudFilePropertiesByCloudPathOrID(context, cloudType, path_on_cloud, isFolder, false) == null) {
                return false;
            }
        } else {
            if (TextUtils.isEmpty(path_on_device)) {
                return false;
            }
            File f = new File(path_on_device);

            OperationsManagerInternal operationsManagerInternal = EncryptionApplication.getApplication().getOperationManager();
            // A missing local file is tolerated while the operation manager reports crypting, so
            // the target is not judged missing during that operation. The storage holding it must
            // still be mounted.
            if (!f.exists() && !operationsManagerInternal.isCrypting())
                return false;

            MediaManager mediaManager = MediaManager.getInstance();
            if (mediaManager.checkStorageMounted(f) == false)
                return false;

        }
        return true;
    }

    /**
     * Throws IllegalArgumentException when a key field is absent: always the storage type, then
     * cloud type and cloud path for cloud bookmarks, or the device path otherwise. Deletion runs
     * only after all checks pass.
     */
    public void removeBookmark(Context context) {
        if (storageType == null) {
            throw new IllegalArgumentException("bookmark storage type is not defined");
        }
        if (storageType.equals(StorageType.Cloud)) {
            if (cloudType == null) {
                throw new IllegalArgumentException("bookmark cloud type is not defined");
            }
            if (TextUtils.isEmpty(path_on_cloud)) {
                throw new IllegalArgumentException("bookmark cloud path is empty");
            }
        } else {
            if (TextUtils.isEmpty(path_on_device)) {
                throw new IllegalArgumentException("bookmark file path is empty");
            }
        }
        BookmarksManager bookmarksManager = new BookmarksManager(context);
        bookmarksManager.deleteBookmark(this);

    }

    /**
     * Writes this bookmark's current fields back through BookmarksManager; updateDownloadedStatus
     * calls it after clearing the downloaded flag.
     */
    private void updateBookmarkEntryInDB(Context context) {
        BookmarksManager bookmarksManager = new BookmarksManager(context);
        bookmarksManager.updateBookmark(this);
    }

    /**
     * To make sure that cloud file is really downloaded and exists locally
     *
     * @return true if downloaded status is valid or (bookmark is not cloudBookmark/is folder)
     */
    public boolean isDownloadedStatusValid() {
        if (!isCloudBookmark())
            return true;
        if (isFolder())
            return true;
        // Returns false only when the flag says downloaded but the device path is empty or the
        // file is gone. A bookmark flagged as not downloaded always counts as valid. Example: flag
        // true and /x/a.pdf missing gives false.
        boolean isDownloaded = true;
        if (TextUtils.isEmpty(path_on_device) && isDownloaded()) {
            isDownloaded = false;
        } else if (!TextUtils.isEmpty(path_on_device)) {
            File downloadedFile = new File(path_on_device);
            if (downloadedFile.exists() && isDownloaded()) {
                isDownloaded = true;
            } else if (!downloadedFile.exists() && isDownloaded()) {
                isDownloaded = false;

            }
        }
        return isDownloaded;
    }

    /**
     * Only ever clears the downloaded flag, never sets it, and writes to the database only when
     * the flag actually goes from true to false. Unlike isDownloadedStatusValid, it does not skip
     * cloud or folder bookmarks.
     */
    public void updateDownloadedStatus(Context context) {
        if (TextUtils.isEmpty(path_on_device)) {
            if (isDownloaded()) {
                setIsDownloaded(false);
                updateBookmarkEntryInDB(context);
            }
            return;
        }
        File downloadedFile = new File(path_on_device);
        if (!downloadedFile.exists() && isDownloaded()) {
            setIsDownloaded(false);
            updateBookmarkEntryInDB(context);

        }
    }

    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }

    public void setCloudType(CloudStorages cloudType) {
        this.cloudType = cloudType;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Defaults give an internal, non-folder, downloaded bookmark with empty strings and no cloud
     * type. Null is ignored for name, device path, ID path and visible path, but storageType,
     * cloudType, path_on_cloud and the conflict set take null as given.
     */
    public static class Builder {
        private String name = "";
        private String path_on_device = "";
        private StorageType storageType = StorageType.Internal;
        private CloudStorages cloudType = null;
        private boolean isFolder = false;
        private String path_of_IDs = "";
        private String user_vissible_path = "";
        private String path_on_cloud = "";
        private boolean isDownloaded = true;
        private HashSet<CloudFilesConflictStates> cloudConflictStatesHashSet = new HashSet<>();

        public Builder name(String name) {
            if (name != null)
                this.name = name;
            return this;
        }

        public Builder path_on_device(String path_on_device) {
            if (path_on_device != null)
                this.path_on_device = path_on_device;
            return this;
        }

        public Builder storageType(StorageType storageType) {
            this.storageType = storageType;
            return this;
        }

        public Builder cloudType(CloudStorages cloudType) {
            this.cloudType = cloudType;
            return this;
        }

        public Builder isFolder(boolean isFolder) {
            this.isFolder = isFolder;
            return this;
        }

        public Builder path_of_IDs(String path_of_IDs) {
            if (path_of_IDs != null)
                this.path_of_IDs = path_of_IDs;
            return this;
        }

        public Builder user_vissible_path(String user_vissible_path) {
            if (user_vissible_path != null)
                this.user_vissible_path = user_vissible_path;
            return this;
        }

        public Builder isDownloaded(boolean isDownloaded) {
            this.isDownloaded = isDownloaded;
            return this;
        }

        public Builder path_on_cloud(String path_on_cloud) {
            this.path_on_cloud = path_on_cloud;
            return this;
        }

        public Builder cloudConflictStatesHashSet(HashSet<CloudFilesConflictStates> cloudConflictStatesHashSet) {
            this.cloudConflictStatesHashSet= cloudConflictStatesHashSet;
            return this;
        }
        /**
         * Each call makes a new BMark that shares this Builder's conflict set instance.
         */
        public BMark build() {
            return new BMark(this);
        }
    }

}
