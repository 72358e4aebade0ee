/*
 * Callbacks for a change to the whole tree and for changes inside a given folder path.
 */
package com.pridefen.uem.encryption.interfaces;

public interface TreeStructureChangeListener {

    void onTreeStructureChanged();

    void onFolderContentsChanged(String path);

    void onFolderInsideWasCreated(String path);

}
