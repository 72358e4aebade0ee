package com.pridefen.uem.encryption.decrypteds;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsManagerInternal;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * The Decrypted entry abstraction. Can represent the file for decrypting (if file for decrypting stored on SD card or stored in cloud)
 * and decrypted file (if file for decrypting stored on SD card or decrypted file was downloaded in cloud)
 * The decrypted entry with path_on_cloud empty is the decrypted file for decrypting stored on SD card
 * The decrypted entry with path_on_cloud filled but path_on_device empty is the decrypted file for decrypting stored in cloud
 * The decrypted entry with path_on_cloud filled and path_on_device filled is the decrypted file decrypted file was downloaded in cloud
 */
public class DecryptedEntry implements Comparable<DecryptedEntry> {
    /**
     * Name of decrypted item (entry)
     */
    private String name;

    /**
     * The full path on user's device where the decrypted item was stored
     */
    private String path_on_device;

    /**
     * The type of storage type (internal or Cloud) for the decrypted item
     * Contains valid value from StorageType
     *
     * @see com.pridefen.uem.encryption.enums.StorageType
     */
    private StorageType storageType;

    private CloudStorages cloudType;

    private String path_on_cloud;

    /**
     * Indicates is decrypted item is folder
     */
    private boolean isFolder;

    /**
     * Indicates if the file was downloaded from cloud
     */
    private boolean isDownloaded;

    /**
     * The path of decrypted item with ID's of folders. In case of cloud decrypted file path containing file and folders IDs
     */
    private String path_of_IDs;

    /**
     * The decrypted items path on user's device. All paths, starting from internal Storage or cloud root folder
     */

    private String user_visible_path;

    /**
     * Conflicts state for cloud file
     *
     * @see com.pridefen.uem.encryption.enums.CloudFilesConflictStates
     */
    private HashSet<CloudFilesConflictStates> cloudConflictStatesHashSet = new HashSet<>();

    /**
     * Creates a new abstraction for of encrypted item (file or folder for decrypting) from data in Cursor.
     *
     * @param cursor The cursor object which point to the position which contains data about encrypted item (file or folder for decrypting)
     * @throws IllegalArgumentException if storage type or cloud type is not specified
     */
    public DecryptedEntry(Cursor cursor) throws IllegalArgumentException {
        name = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));

        path_on_device = cursor.getString(cursor.getColumnIndexOrThrow("full_path"));

        // getColumnIndexOrThrow and valueOf both throw IllegalArgumentException, for a missing
        // column or an unknown enum name.
        String storageTypeStringValueTheMostWeekReference = cursor.getString(cursor.getColumnIndexOrThrow(
                "storage_type"));
        if (!TextUtils.isEmpty(storageTypeStringValueTheMostWeekReference))
            storageType = StorageType.valueOf(storageTypeStringValueTheMostWeekReference);
        else
            throw new IllegalArgumentException("StorageType field is invalid");

        // Only the value 1 counts as a folder. Any other value means a file.
        isFolder = (cursor.getInt(cursor.getColumnIndexOrThrow(
                "is_folder")) == 1);

        user_visible_path = cursor.getString(
                cursor.getColumnIndexOrThrow("user_vissible_path"));

        //fill all cloud related fields in case of storage type = cloud
        if (storageType.equals(StorageType.Cloud)) {
            String cloudTypeStringValueTheWeakestReference = cursor.getString(cursor.getColumnIndexOrThrow(
                    "cloud_type"));
            if (!TextUtils.isEmpty(cloudTypeStringValueTheWeakestReference))
                cloudType = CloudStorages.valueOf(cloudTypeStringValueTheWeakestReference);
            else
                throw new IllegalArgumentException("CloudType field is invalid");

            path_of_IDs = cursor.getString(cursor.getColumnIndexOrThrow(
                    "path_of_ids"));

            path_on_cloud = cursor.getString(cursor.getColumnIndexOrThrow(
                    "path_on_cloud"));
        }

        isDownloaded = (cursor.getInt(cursor.getColumnIndexOrThrow(
                "is_downloaded")) == 1);

    }

    /**
     * Creates a new abstraction of encrypted item (file or folder for decrypting) from @Builder
     *
     * @see DecryptedEntry.Builder
     */
    private DecryptedEntry(DecryptedEntry.Builder builder) {
        this.name = builder.name;
        this.path_on_device = builder.path_on_device;
        this.storageType = builder.storageType;
        this.cloudType = builder.cloudType;
        this.isFolder = builder.isFolder;
        this.path_of_IDs = builder.path_of_IDs;
        this.user_visible_path = builder.user_vissible_path;
        this.isDownloaded = builder.isDownloaded;
        this.path_on_cloud = builder.path_on_cloud;
        // The builder's set is assigned as is, so later changes through the builder's reference
        // show up in this entry.
        this.cloudConflictStatesHashSet = builder.cloudConflictStatesHashSet;
    }

    /**
     * Creates a new abstraction for of encrypted item (file or folder for decrypting) from ItemHeader
     *
     * @param itemHeader object which contains data about encrypted item (file or folder for decrypting)
     */
    public DecryptedEntry(ItemHeader itemHeader) {
        this.name = itemHeader.getName();
        this.path_on_device = itemHeader.getPath_on_device();
        this.storageType = itemHeader.getStorageType();
        this.isFolder = itemHeader.isFolder();
        this.user_visible_path = itemHeader.getUser_visible_path();
        this.cloudType = itemHeader.getCloudType();
        this.path_of_IDs = itemHeader.getPath_of_IDs();
        this.path_on_cloud = itemHeader.getPath_on_cloud();
        this.isDownloaded = itemHeader.isDownloaded();
        // Only the keys of the item header's conflict map are taken, copied into a new set.
        cloudConflictStatesHashSet = new HashSet<>(itemHeader.getCloudItemConflictsMap().keySet());
    }

    /**
     * Compared DecryptedEntry's for sorting their in UI
     * Folders (encrypted items) always goes first. Files (encrypted items) after folders.
     * After comparing by first condition, entries compared by names like String,
     * then by user visible paths
     *
     * @see String#compareTo(String)
     */
    @Override
    public int compareTo(DecryptedEntry other) {
        if (other.isFolder == isFolder) {
            // Both names are lowercased with the device's default locale before comparing, so the
            // order ignores case. Entries with the same name are then ordered by user visible
            // path. Neither field may be null here.
            int result = name.toLowerCase(Locale.getDefault()).compareTo(other.getName().toLowerCase(Locale.getDefault()));
            if (result == 0) {
                result = getUser_visible_path().toLowerCase(Locale.getDefault()).compareTo(other.getUser_visible_path().toLowerCase(Locale.getDefault()));
            }
            return result;
        } else {
            // Only reached when exactly one side is a folder. For a folder this compares false
            // with true and returns -1, so folders sort before files.
            return Boolean.valueOf(other.isFolder).compareTo(Boolean.valueOf(isFolder));
        }

    }

    /**
     * Get the item name
     *
     * @return The encrypted item name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the item name.
     *
     * @param name The encrypted item
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get encrypted item's path on user's device
     *
     * @return The encrypted item's path on user's device
     */
    public String getPath_on_device() {
        return path_on_device;
    }

    /**
     * Get storage type where stored encrypted item (internal or cloud)
     *
     * @return the storage type where stored encrypted item (internal or cloud)
     * @see StorageType
     */
    public StorageType getStorageType() {
        return storageType;
    }

    /**
     * Get the cloud type where encrypted file stored.
     * If cloud type equals null it means encrypted file was not encrypted by cloud
     *
     * @return
     * @see CloudStorages
     */
    public CloudStorages getCloudType() {
        return cloudType;
    }

    /**
     * Return true if encrypted item is the folder
     *
     * @return
     */
    public boolean isFolder() {
        return isFolder;
    }

    /**
     * Set value in case decrypted item is folder or not.
     * true - encrypted item is folder
     * false - encrypted item is file
     */
    public void setIsFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }

    /**
     * Get the path of encrypted item with maping file path - to the unique file name
     * with IDs of folders. In case of cloud encrypted file path containing file and folders IDs
     * nested|myfile -> 34534FHNF45KNF45
     *
     * @return the encrypted item path with ID's of folders
     */
    public String getPath_of_IDs() {
        return path_of_IDs;
    }

    /**
     * Set path of decrypted item with ID's of folders
     * nested|myfile -> 34534FHNF45KNF45
     *
     * @param path_of_IDs
     */
    public void setPath_of_IDs(String path_of_IDs) {
        this.path_of_IDs = path_of_IDs;
    }

    /**
     * The decrypted items path on user's device
     *
     * @return
     */
    public String getUser_visible_path() {
        return user_visible_path;
    }

    /**
     * The decrypted items path on user's device
     *
     * @param user_visible_path
     */
    public void setUser_visible_path(String user_visible_path) {
        this.user_visible_path = user_visible_path;
    }

    /**
     * In case encrypted item storage type equals Cloud - it returns true if encrypted was item was downloaded on user when initiating decrypting process
     *
     * @return
     */
    public boolean isDownloaded() {
        return isDownloaded;
    }

    /**
     * In case encrypted item storage type equals Cloud - set is encrypted item item was downloaded on user when initiating decrypting process
     *
     * @param isDownloaded
     */
    public void setIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    /**
     * In case encrypted item storage type equals Cloud - get encrypted file path on cloud
     *
     * @return
     */
    public String getPath_on_cloud() {
        return path_on_cloud;
    }

    /**
     * In case encrypted item storage type equals Cloud - set encrypted file path on cloud
     *
     * @param path_on_cloud
     */
    public void setPath_on_cloud(String path_on_cloud) {
        this.path_on_cloud = path_on_cloud;
    }

    /**
     * Update path of decrypted file/folder on device
     * Should be call in case encrypted file/folder moved
     */
    public void setPath_on_device(String path_on_device) {
        this.path_on_device = path_on_device;
    }

    /**
     * Get all conflicts states for cloud file
     *
     * @return
     */
    public HashSet<CloudFilesConflictStates> getCloudConflictStatesHashSet() {
        // Returns the live set, so changes made by the caller change this entry.
        return cloudConflictStatesHashSet;
    }

    /**
     * Set all conflicts states for cloud file
     *
     * @param cloudConflictStatesHashSet
     */
    public void setCloudConflictStatesHashSet(HashSet<CloudFilesConflictStates> cloudConflictStatesHashSet) {
        this.cloudConflictStatesHashSet = cloudConflictStatesHashSet;
    }

    /**
     * Add conflict state for cloud file
     *
     * @param cloudFilesConflictStates
     */
    public void addCloudConflictState(CloudFilesConflictStates cloudFilesConflictStates) {
        if (cloudConflictStatesHashSet == null)
            cloudConflictStatesHashSet = new HashSet<>();
        // None is never stored alongside a real state. Adding a real state drops None, and adding
        // None leaves the set unchanged. A null argument throws.
        if (!cloudFilesConflictStates.equals(CloudFilesConflictStates.None)) {
            cloudConflictStatesHashSet.remove(CloudFilesConflictStates.None);
            cloudConflictStatesHashSet.add(cloudFilesConflictStates);
        }
    }

    /**
     * Add conflict state for cloud file
     *
     * @param cloudFilesConflictStates
     */
    public void addCloudConflictStates(HashSet<CloudFilesConflictStates> cloudFilesConflictStates) {
        if (cloudConflictStatesHashSet == null)
            cloudConflictStatesHashSet = new HashSet<>();

        // Same rules as the single add. A null set throws here, because the null check only covers
        // the entry's own set.
        for (CloudFilesConflictStates cloudFilesConflictState : cloudFilesConflictStates) {
            if (!cloudFilesConflictState.equals(CloudFilesConflictStates.None)) {
                cloudConflictStatesHashSet.remove(CloudFilesConflictStates.None);
                cloudConflictStatesHashSet.add(cloudFilesConflictState);
            }
        }
    }

    /**
     * Replace in new item path on device the part to the part editor is moved to
     * (/decryptedFolder1/documents/file.docx -> /decryptedFolder1/decryptedFolder2/file.docx)
     * can be used for rename or moving decrypted item
     *
     * @param subStringToReplace         sub string to replace path
     * @param subStringToReplaceReplacer sub string which replaces replaceableFolderName
     */
    public void move_to_new_folder_path_on_device(String subStringToReplace, String subStringToReplaceReplacer) {
        if (TextUtils.isEmpty(path_on_device))
            return;
        if (TextUtils.isEmpty(subStringToReplaceReplacer))
            return;
        if (TextUtils.isEmpty(subStringToReplace))
            return;
        // Both arguments are quoted, so characters such as '.', '$' or '\' in paths are
        // literal. Only the first match changes. Any empty argument or path makes this a no-op.
        path_on_device = path_on_device.replaceFirst(Pattern.quote(subStringToReplace), Matcher.quoteReplacement(subStringToReplaceReplacer));
    }

    /**
     * Replace in new item path on cloud the part to the part editor is moved to
     * (/decryptedFolder1/documents/file.docx -> /decryptedFolder1/decryptedFolder2/file.docx)
     * can be used for rename or moving decrypted cloud item
     *
     * @param subStringToReplace         sub string to replace path
     * @param subStringToReplaceReplacer sub string which replaces replaceableFolderName
     */
    public void move_to_new_folder_path_on_cloud(String subStringToReplace, String subStringToReplaceReplacer) {
        if (TextUtils.isEmpty(path_on_cloud))
            return;
        if (TextUtils.isEmpty(subStringToReplaceReplacer))
            return;
        if (TextUtils.isEmpty(subStringToReplace))
            return;
        path_on_cloud = path_on_cloud.replaceFirst(Pattern.quote(subStringToReplace), Matcher.quoteReplacement(subStringToReplaceReplacer));
    }

    /**
     * Replace in new item user vissible path the part where editor is moved to
     * (/decryptedFolder1/documents/file.docx -> /decryptedFolder1/decryptedFolder2/file.docx)
     * can be used for rename or moving decrypted cloud item
     *
     * @param subStringToReplace         sub string to replace path
     * @param subStringToReplaceReplacer sub string which replaces replaceableFolderName
     */
    public void move_to_new_folder_user_vissible_path(String subStringToReplace, String subStringToReplaceReplacer) {
        if (TextUtils.isEmpty(user_visible_path))
            return;
        if (TextUtils.isEmpty(subStringToReplaceReplacer))
            return;
        if (TextUtils.isEmpty(subStringToReplace))
            return;
        user_visible_path = user_visible_path.replaceFirst(Pattern.quote(subStringToReplace), Matcher.quoteReplacement(subStringToReplaceReplacer));
    }

    /**
     * Replace only name of decrypted item
     * (/dir1/file.docx -> /dir1/file2.docx)
     * can be used for renaming entry without moving. In this case path_on_device will be not changed
     *
     * @param newEntryName new name which will be assigned
     */
    public void rename(String newEntryName) {
        if (TextUtils.isEmpty(newEntryName))
            return;
        name = newEntryName;
    }

    /**
     * Decided by cloudType, not by storageType.
     */
    public boolean isCloudEntry() {
        return getCloudType() != null;
    }

    public void set_user_visible_path_for_newName(String newEntryName) {
        // The extension is taken from the current name, not from newEntryName. Pass newEntryName
        // without an extension, and call this before rename(), or the extension is lost. Folders
        // never get an extension.
        String extension = FilenameUtils.getExtension(getName());
        // Example: user visible path "/Docs/report.docx" gives "/Docs/", and newEntryName "final"
        // with name "report.docx" yields "/Docs/final.docx". A path with no separator gives "", so
        // the result becomes "/final.docx".
        String pathWithoutName = FilenameUtils.getFullPath(getUser_visible_path());

        String newPath = "";
        if (pathWithoutName.endsWith("/"))
            newPath = pathWithoutName + newEntryName;
        else
            newPath = pathWithoutName + "/" + newEntryName;

        if (!isFolder() && extension != null && !extension.isEmpty()) {
            newPath += "." + extension;
            user_visible_path = newPath;
        } else
            user_visible_path = newPath;
    }

    /**
     * verifies is DecryptedEntry valid
     *
     * @param context
     * @return
     */
    public boolean isDecryptedEntryValid(Context context) {
        if (storageType == null)
            return false;

        // A cloud entry is valid only when it has cloud metadata and its downloaded copy exists on
        // the device.
        if (storageType.equals(StorageType.Cloud)) {
            if (cloudType == null)
                return false;


            if (TextUtils.isEmpty(path_on_cloud))
                return false;

            if (CloudFileMetadataORM.getCloudFilePropertiesByCloudPathOrID(context, cloudType, path_on_cloud, false, false) == null)
                return false;


            if (TextUtils.isEmpty(path_on_device))
                return false;
            File cloudFileOnDevice = new File(path_on_device);
            if (!cloudFileOnDevice.exists()) {
                return false;
            }

        } else {
            if (TextUtils.isEmpty(path_on_device))
                return false;
            File file = new File(path_on_device);
            OperationsManagerInternal operationManager = EncryptionApplication.getApplication().getOperationManager();
            if (!file.exists()) {
                // A missing local file is tolerated while the operation manager is crypting. The
                // storage holding it must still be mounted.
                if (!operationManager.isCrypting()) {
                    return false;
                }
            }
            MediaManager mediaManager = MediaManager.getInstance();
            if (!mediaManager.checkStorageMounted(file)) {
                return false;
            }

        }

        return true;
    }

    /**
     * Delete decrypted Entry from database!!!
     *
     * @param context
     * @throws IllegalArgumentException when not valid data in DecryptedEntry
     */
    public void deleteDecryptedEntryFromDB(Context context) throws IllegalArgumentException {
        // Validates the fields for the entry's storage type and throws before the database is
        // touched.
        if (storageType == null)
            throw new IllegalArgumentException("DecryptedEntry: storage type is not defined");

        if (storageType.equals(StorageType.Cloud)) {
            if (cloudType == null) {
                throw new IllegalArgumentException("DecryptedEntry: cloud type is not defined");
            }

            if (TextUtils.isEmpty(path_on_cloud)) {
                throw new IllegalArgumentException("DecryptedEntry: cloud path is empty");
            }
        } else {
            if (TextUtils.isEmpty(path_on_device)) {
                throw new IllegalArgumentException("DecryptedEntry: file path is empty");
            }
        }

        DecryptedEntriesManager decryptedEntriesManager = new DecryptedEntriesManager(context);
        decryptedEntriesManager.deleteDecryptedEntry(this);
    }


    /**
     * Show's is cloud file in processing
     *
     * @return true - decrypted file in progress in OPERATION MANAGER
     */
    public boolean isInProcessing(Context context) {
        EncryptionApplication encryptionApplication = EncryptionApplication.getApplication();

        final ProgressUtils.OperationType[] operationType = {ProgressUtils.OperationType.NONE};

        // For cloud entries the state is looked up by cloud path first and then by device path.
        // This lets work on the local copy also count as in progress.
        if (getCloudType() != null) {
            operationType[0] = encryptionApplication.getOperationManager().getCacheHolder().getStateCacheHolder().getState(getPath_on_cloud());


            if (operationType[0].equals(ProgressUtils.OperationType.NONE)) {

                if (getPath_on_device() != null) {
                    operationType[0] = encryptionApplication.getOperationManager().getCacheHolder().getStateCacheHolder().getState(getPath_on_device());
                }
            }

        } else {
            operationType[0] = encryptionApplication.getOperationManager().getCacheHolder().getStateCacheHolder().getState(getPath_on_device());
        }


        return !operationType[0].equals(ProgressUtils.OperationType.NONE);

    }

    /**
     * Generates generic ItemHeader for UI
     * The DecryptedEntry can be represented as file/folder header
     *
     * @return generated ItemHeader from DecryptedEntry model
     * @see ItemHeader
     */
    public ItemHeader generateItemHeader() {
        return new IconifiedListItemHeader(getName(), getPath_on_device(), getPath_on_cloud(), getUser_visible_path(), getPath_of_IDs(), isFolder(), getCloudType(), getStorageType(), isDownloaded(), null);
    }


    public static class Builder {

        /**
         * Defaults give an Internal, downloaded, non-folder entry with empty strings. build() does
         * no validation.
         */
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


        public Builder() {

        }

        public DecryptedEntry.Builder name(String val) {
            // Null is ignored for name, path_on_device, path_of_IDs and user_vissible_path.
            // storageType, cloudType, path_on_cloud and the conflict set accept null.
            if (val != null)
                name = val;
            return this;
        }

        public DecryptedEntry.Builder path_on_device(String val) {
            if (val != null)
                path_on_device = val;
            return this;
        }

        public DecryptedEntry.Builder storageType(StorageType val) {
            storageType = val;
            return this;
        }

        public DecryptedEntry.Builder cloudType(CloudStorages val) {
            cloudType = val;
            return this;
        }

        public DecryptedEntry.Builder isFolder(boolean val) {
            isFolder = val;
            return this;
        }

        public DecryptedEntry.Builder path_of_IDs(String val) {
            if (val != null)
                path_of_IDs = val;
            return this;
        }

        public DecryptedEntry.Builder user_vissible_path(String val) {
            if (val != null)
                user_vissible_path = val;
            return this;
        }

        public DecryptedEntry.Builder isDownloaded(boolean val) {
            isDownloaded = val;
            return this;
        }

        public DecryptedEntry.Builder path_on_cloud(String val) {
            path_on_cloud = val;
            return this;
        }

        public DecryptedEntry.Builder cloudConflictStatesHashSet(HashSet<CloudFilesConflictStates> cloudConflictStatesHashSet) {
            this.cloudConflictStatesHashSet = cloudConflictStatesHashSet;
            return this;
        }

        public DecryptedEntry build() {
            return new DecryptedEntry(this);
        }
    }
}
