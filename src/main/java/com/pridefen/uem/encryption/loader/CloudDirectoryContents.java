/*
 * Extends the file system result with a separate list of cloud items and the error, if any, from
 * loading them.
 */
package com.pridefen.uem.encryption.loader;

import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;

import java.util.List;

public class CloudDirectoryContents extends FileSystemContents implements CloudExtentionContents {

    /**
     * Cloud items, kept apart from the base directories.
     */
    private List<IconifiedListItem> cloudFiles;
    private ConflictItem.CloudError cloudLoadingError;

    @Override
    public List<IconifiedListItem> getCloudFiles() {
        return cloudFiles;
    }

    @Override
    public ConflictItem.CloudError getCloudLoadingError() {
        return cloudLoadingError;
    }

    public void setCloudFiles(List<IconifiedListItem> cloudFiles) {
        this.cloudFiles = cloudFiles;
    }

    public void setCloudLoadingError(ConflictItem.CloudError cloudLoadingError) {
        this.cloudLoadingError = cloudLoadingError;
    }

    /**
     * Clears the cloud list and the error after the base release, so a released result exposes
     * neither.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
        cloudFiles = null;
        cloudLoadingError = null;
    }
}
