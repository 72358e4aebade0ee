/*
 * Read-only view of a listed item's name, its device, cloud, visible and ID paths, its folder,
 * cloud and storage kind, its download state and its conflict multimap. The
 * upload-after-main-operation flag is the one value it also lets callers set.
 */
package com.pridefen.uem.encryption.item;

import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.google.common.collect.HashMultimap;

public interface ItemHeader {
    String getName();

    String getPath_on_device();

    String getPath_on_cloud();

    String getUser_visible_path();

    String getPath_of_IDs();

    boolean isFolder();

    CloudStorages getCloudType();

    StorageType getStorageType();

    boolean isCloudItem();

    boolean isDownloaded();

    boolean isUploadAfterSuccessMainOperation();

    void setUploadAfterSuccessMainOperation(boolean uploadAfterSuccessMainOperation);

    HashMultimap<CloudFilesConflictStates, Boolean> getCloudItemConflictsMap();
}
