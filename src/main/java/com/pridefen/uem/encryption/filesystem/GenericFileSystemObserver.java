package com.pridefen.uem.encryption.filesystem;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;

/**
 * Watches one storage and reports folder content changes to a single listener.
 */
public interface GenericFileSystemObserver {

    void register(StorageType storageType, CloudStorages cloudType, FileSystemChangesEventsListener listener);

    void unregister();

    void notifyFolderContentsChanged(FolderContentsChangeInfo info);

}
