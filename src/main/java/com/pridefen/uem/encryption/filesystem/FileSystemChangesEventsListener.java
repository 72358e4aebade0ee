package com.pridefen.uem.encryption.filesystem;

/**
 * Receives the folder content changes seen by a {@link GenericFileSystemObserver}.
 */
public interface FileSystemChangesEventsListener {

    void onFolderContentsChange(FolderContentsChangeInfo info);

}
