/*
 * Folder contents with one extra flag, set by PickDirectoryLoader after listing, saying whether
 * every pending copy or move source lies in the listed folder.
 */
package com.pridefen.uem.encryption.directorypicker;

import com.pridefen.uem.encryption.loader.FileSystemContents;

public class PickerDirectoryContents extends FileSystemContents implements PickerContents {
    /**
     * Stays false unless the loader sets it.
     */
    private boolean isAllInCurrentFolder;

    @Override
    public boolean isAllInCurrentFolder() {
        return isAllInCurrentFolder;
    }

    public void setAllInCurrentFolder(boolean allInCurrentFolder) {
        isAllInCurrentFolder = allInCurrentFolder;
    }
}
