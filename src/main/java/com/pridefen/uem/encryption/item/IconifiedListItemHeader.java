/*
 * Value holder for one listed file or folder, local or cloud, that can be copied from any
 * ItemHeader, built from raw fields or rebuilt from a Parcel. Construction decides whether the
 * item is marked for upload after the main operation, using the upload-after-encrypt preference
 * for cloud items. Cloud conflict states live in a multimap from state to a Boolean flag; the
 * field constructor stores None with true and any other state with false. writeToParcel and the
 * Parcel constructor must use the same field order. Equality and hashing use only name, folder
 * flag, cloud type and storage type.
 */
package com.pridefen.uem.encryption.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.CloudHeaderImpl;
import com.pridefen.uem.encryption.operations.processitem.CloudOperationItem;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.google.common.collect.HashMultimap;

import java.util.HashSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IconifiedListItemHeader implements ItemHeader, CloudOperationItem, Parcelable {

    private String name;

    private String path_on_device;

    private String path_on_cloud;

    private String user_visible_path;

    private String path_of_IDs;

    private boolean isFolder;

    private CloudStorages cloudType;

    private StorageType storageType;

    private boolean isDownloaded;

    /**
     * Set during construction only for cloud items when the upload-after-encrypt preference is on;
     * otherwise it stays false unless setUploadAfterSuccessMainOperation changes it.
     */
    private boolean uploadAfterSuccessMainOperation = false;

    /**
     * HashMultimap ignores a repeated key-value pair, so adding the same pair twice has no effect.
     * The field can be null after a null is set or unparceled; getCloudItemConflictsMap then
     * replaces it with {None=true}.
     */
    private HashMultimap<CloudFilesConflictStates, Boolean> cloudItemConflictsMap;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field. Booleans travel as single bytes, and any nonzero byte means
     * true.
     */
    public IconifiedListItemHeader(Parcel in) {
        this.setName(in.readString());
        this.setPath_on_device(in.readString());
        this.setPath_on_cloud(in.readString());
        this.setUser_visible_path(in.readString());
        this.setPath_of_IDs(in.readString());
        this.setIsFolder(in.readByte() != 0);
        this.setCloudType((CloudStorages) in.readSerializable());
        this.setStorageType((StorageType) in.readSerializable());
        this.setIsDownloaded(in.readByte() != 0);
        this.setUploadAfterSuccessMainOperation(in.readByte() != 0);
        // Unchecked cast of the serialized multimap; a null map that was written comes back as
        // null here.
        this.cloudItemConflictsMap = (HashMultimap<CloudFilesConflictStates, Boolean>) in.readSerializable();
    }

    /**
     * Copies every descriptive field from another header but recomputes the upload flag instead of
     * copying it. The conflict multimap is taken from the source's getter without being copied
     * here.
     */
    public IconifiedListItemHeader(ItemHeader itemHeader) {
        this.name = itemHeader.getName();
        this.path_on_device = itemHeader.getPath_on_device();
        this.path_on_cloud = itemHeader.getPath_on_cloud();
        this.user_visible_path = itemHeader.getUser_visible_path();
        this.path_of_IDs = itemHeader.getPath_of_IDs();
        this.isFolder = itemHeader.isFolder();
        this.cloudType = itemHeader.getCloudType();
        this.storageType = itemHeader.getStorageType();
        this.isDownloaded = itemHeader.isDownloaded();

        // Unlike the field constructor, folders do not qualify here. For example, a cloud folder
        // that is not downloaded stays false here, but would be true in the field constructor when
        // the preference is on.
        if (this.cloudType != null && isDownloaded && PreferenceUtils.isUploadAfterEncrypt(EncryptionApplication.getAppContext()))
            this.uploadAfterSuccessMainOperation = true;

        this.cloudItemConflictsMap = itemHeader.getCloudItemConflictsMap();
    }

    public IconifiedListItemHeader(String name, String path_on_device, String path_on_cloud, String user_visible_path, String path_of_IDs, boolean isFolder, CloudStorages cloudType, StorageType storageType, boolean isDownloaded, HashSet<CloudFilesConflictStates> cloudItemConflictsSet) {
        this.name = name;
        this.path_on_device = path_on_device;
        this.path_on_cloud = path_on_cloud;
        this.user_visible_path = user_visible_path;
        this.path_of_IDs = path_of_IDs;
        this.isFolder = isFolder;
        this.cloudType = cloudType;
        this.storageType = storageType;
        this.isDownloaded = isDownloaded;

        // A cloud item that is downloaded or is a folder is marked for upload when the preference
        // is on. A local item, whose cloudType is null, never is.
        if (this.cloudType != null && (isDownloaded || isFolder) && PreferenceUtils.isUploadAfterEncrypt(EncryptionApplication.getAppContext()))
            this.uploadAfterSuccessMainOperation = true;

        // A HashSet holds each state once. None maps to true and any other state maps to false, so
        // {None, another state} becomes {None=true, other=false}. A null set yields just
        // {None=true}.
        this.cloudItemConflictsMap = HashMultimap.create();
        if (cloudItemConflictsSet != null) {
            for (CloudFilesConflictStates conflictState : cloudItemConflictsSet) {
                if (conflictState.equals(CloudFilesConflictStates.None)) {
                    this.cloudItemConflictsMap.put(conflictState, true);
                } else {
                    this.cloudItemConflictsMap.put(conflictState, false);
                }
            }
        } else {
            this.cloudItemConflictsMap.put(CloudFilesConflictStates.None, true);
        }
    }

    @Override
    public int describeContents() {
        // Nothing written needs special content flags, so the mask is 0.
        return 0;
    }

    /**
     * The flag argument is ignored. The enums and the multimap go through Java serialization, and
     * the order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(this.getName());
        dest.writeString(this.getPath_on_device());
        dest.writeString(this.getPath_on_cloud());
        dest.writeString(this.getUser_visible_path());
        dest.writeString(this.getPath_of_IDs());
        dest.writeByte((byte) (this.isFolder() ? 1 : 0));
        dest.writeSerializable(this.getCloudType());
        dest.writeSerializable(this.getStorageType());
        dest.writeByte((byte) (this.isDownloaded() ? 1 : 0));
        dest.writeByte((byte) (this.isUploadAfterSuccessMainOperation() ? 1 : 0));
        dest.writeSerializable(this.cloudItemConflictsMap);
    }

    /**
     * Required by Parcelable so that Android can rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<IconifiedListItemHeader> CREATOR = new Parcelable.Creator<IconifiedListItemHeader>() {
        public IconifiedListItemHeader createFromParcel(Parcel in) {
            return new IconifiedListItemHeader(in);
        }

        public IconifiedListItemHeader[] newArray(int size) {
            return new IconifiedListItemHeader[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath_on_device() {
        return path_on_device;
    }

    public void setPath_on_device(String path_on_device) {
        this.path_on_device = path_on_device;
    }

    public String getPath_on_cloud() {
        return path_on_cloud;
    }

    public void setPath_on_cloud(String path_on_cloud) {
        this.path_on_cloud = path_on_cloud;
    }

    public String getUser_visible_path() {
        return user_visible_path;
    }

    public void setUser_visible_path(String user_visible_path) {
        this.user_visible_path = user_visible_path;
    }

    public String getPath_of_IDs() {
        return path_of_IDs;
    }

    public void setPath_of_IDs(String path_of_IDs) {
        this.path_of_IDs = path_of_IDs;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setIsFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }

    public CloudStorages getCloudType() {
        return cloudType;
    }

    public void setCloudType(CloudStorages cloudType) {
        this.cloudType = cloudType;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    /**
     * Only a non-null cloudType makes this true; storageType plays no part.
     */
    public boolean isCloudItem() {
        return getCloudType() != null;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }

    @Override
    public boolean isUploadAfterSuccessMainOperation() {
        return uploadAfterSuccessMainOperation;
    }

    @Override
    public void setUploadAfterSuccessMainOperation(boolean uploadAfterSuccessMainOperation) {
        this.uploadAfterSuccessMainOperation = uploadAfterSuccessMainOperation;
    }

    /**
     * Lazily restores the default {None=true} when the field is null, so this getter never returns
     * null. It returns the live field, so edits made through the result change this header.
     */
    public HashMultimap<CloudFilesConflictStates, Boolean> getCloudItemConflictsMap() {
        if (cloudItemConflictsMap == null) {
            cloudItemConflictsMap = HashMultimap.create();
            cloudItemConflictsMap.put(CloudFilesConflictStates.None, true);
        }
        return cloudItemConflictsMap;
    }

    @Override
    public void setCloudItemConflictsMap(HashMultimap<CloudFilesConflictStates, Boolean> cloudItemConflictsMap) {
        this.cloudItemConflictsMap = cloudItemConflictsMap;
    }

    /**
     * Records a conflict state with the flag false. A state other than None first drops every None
     * entry. Then any true pair for the same state is removed before false is added. Example:
     * {None=true} plus another state X gives {X=false}, while adding None to {None=true} gives
     * {None=false}.
     */
    public void addCloudConflictState(CloudFilesConflictStates cloudConflictState) {
        if (cloudItemConflictsMap == null)
            cloudItemConflictsMap = HashMultimap.create();

        if (cloudConflictState != CloudFilesConflictStates.None) {
            cloudItemConflictsMap.removeAll(CloudFilesConflictStates.None);
        }

        if (cloudItemConflictsMap.containsKey(cloudConflictState)) {
            cloudItemConflictsMap.remove(cloudConflictState, true);
        }

        cloudItemConflictsMap.put(cloudConflictState, false);
    }

    /**
     * Compares only isFolder, name, cloudType and storageType. Paths, download state, upload flag
     * and conflicts are ignored, so two items with the same name and kinds in different folders
     * compare equal. Subclasses pass the instanceof check.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IconifiedListItemHeader)) return false;

        IconifiedListItemHeader that = (IconifiedListItemHeader) o;

        return new EqualsBuilder().append(this.isFolder, that.isFolder).append(this.name, that.name).append(this.cloudType, that.cloudType).append(this.storageType, that.storageType).isEquals();
    }

    /**
     * Uses the same four fields as equals, so equal headers hash alike; 17 and 37 are the
     * builder's seed and multiplier.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(this.name).append(this.isFolder).append(this.cloudType).append(this.storageType).toHashCode();
    }

    /**
     * Builds a new CloudHeaderImpl on each call from the current name, paths and cloud type;
     * storage type, folder flag and conflicts are not passed. The cloud path comes before the
     * device path in the argument order.
     */
    public CloudHeader getCloudHeader() {
        return new CloudHeaderImpl(this.getName(), this.getPath_on_cloud(), this.getPath_on_device(), this.getPath_of_IDs(), this.getUser_visible_path(), this.getCloudType());
    }

    @Override
    public String toString() {

        return new StringBuilder(getClass().getSimpleName() + "\n")
                .append("Name: ").append(this.getName()).append("\n")
                .append("Path on device: ").append(this.getPath_on_device()).append("\n")
                .append("Path on cloud: ").append(this.getPath_on_cloud()).append("\n")
                .append("Path to display").append(this.getUser_visible_path()).append("\n")
                .append("Path of IDs: ").append(this.getPath_of_IDs()).append("\n")
                .append("Is folder: ").append(this.isFolder()).append("\n")
                .append("Type of cloud: ").append(this.getCloudType()).append("\n")
                .append("Type of storage: ").append(this.getStorageType()).append("\n")
                .toString();
    }
}
