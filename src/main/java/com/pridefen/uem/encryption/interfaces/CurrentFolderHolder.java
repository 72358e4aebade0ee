/*
 * Getter and setter pair for a File held as the current folder.
 */
package com.pridefen.uem.encryption.interfaces;

import java.io.File;

public interface CurrentFolderHolder {

    File getCurrentFolder();

    void setCurrentFolder(File folder);
}
