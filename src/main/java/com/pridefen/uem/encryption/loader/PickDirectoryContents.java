/*
 * FileSystemContents plus a flag for whether everything in the current folder is selected.
 */
package com.pridefen.uem.encryption.loader;

public class PickDirectoryContents extends FileSystemContents {
    public boolean isAllSelectedInCurrentFolder = false;
}
