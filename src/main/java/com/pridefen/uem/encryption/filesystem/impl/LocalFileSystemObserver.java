/*
 * Watches the root folder of one storage for modify, create and delete events with an Android
 * FileObserver, and keeps one listener for folder-change notifications. register builds the root
 * path from the storage and cloud type, stores the listener and starts the watcher. unregister
 * clears both. notifyFolderContentsChanged hands the info to the current listener if there is one.
 * The inner observer's onEvent only logs the path of each event.
 */
package com.pridefen.uem.encryption.filesystem.impl;

import android.os.FileObserver;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.filesystem.FileSystemChangesEventsListener;
import com.pridefen.uem.encryption.filesystem.FolderContentsChangeInfo;
import com.pridefen.uem.encryption.filesystem.GenericFileSystemObserver;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.StorageUtils;

public class LocalFileSystemObserver implements GenericFileSystemObserver {



    /**
     * Active watcher, or null before register or after unregister.
     */
    private ESFileObserver fileObserver;
    private FileSystemChangesEventsListener listener;

    @Override
    public void register(StorageType storageType, CloudStorages cloudType, FileSystemChangesEventsListener listener) {
        // A repeated register stops the previous watcher before replacing it, so at most one
        // watcher runs for this object.
        unregister();
        String path = StorageUtils.getRootPath(storageType, cloudType);
        this.listener = listener;
        // The three event flags are OR-ed into one mask, so other event kinds are not delivered.
        // This object is passed in so the inner observer can reach it.
        fileObserver = new ESFileObserver(path, FileObserver.MODIFY | FileObserver.CREATE | FileObserver.DELETE, this);
        fileObserver.startWatching();
    }


    @Override
    public void unregister() {
        // The listener is cleared first, so any notification arriving after unregister is dropped
        // by the null check in notifyFolderContentsChanged.
        listener = null;
        if(fileObserver != null)
        {
            fileObserver.stopWatching();
        }
        fileObserver = null;
    }

    @Override
    public void notifyFolderContentsChanged(FolderContentsChangeInfo info) {

        // The listener is null before register and after unregister; the call then does nothing.
        if(listener == null)
        {
            return;
        }

        listener.onFolderContentsChange(info);
    }

    /**
     * Static nested class, so it holds no implicit reference to the outer object, only the one
     * kept in its field.
     */
    private static class ESFileObserver extends FileObserver {
        private GenericFileSystemObserver observer;


        public ESFileObserver(String path, GenericFileSystemObserver observer) {
            super(path);
            this.observer = observer;
        }

        public ESFileObserver(String path, int mask, GenericFileSystemObserver observer) {
            super(path, mask);
            this.observer = observer;
        }

        @Override
        public void onEvent(int event, String path) {
            Log.i("pridefen.encryption", getClass().getSimpleName() + " folder has changed " + path );
        }


    }
}
