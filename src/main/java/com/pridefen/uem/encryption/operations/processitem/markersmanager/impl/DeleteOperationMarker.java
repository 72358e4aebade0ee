/*
 * Marks and unmarks the files and folders of a deletion in the shared operation state cache, and
 * refreshes each path's list row right after its entry changes. setOperationMarkerActive walks an
 * item by its kind: a cloud folder through its map of cloud folder paths to CloudHeader arrays, a
 * local folder through its own path and its map of directories to file names, and a single file
 * through its cloud or device path. resetOperationMarker visits the same paths and clears them.
 * Apart from a local folder's own path, it removes an entry only while that entry's state equals
 * DELETION. Both do nothing when isItemValid fails.
 */
package com.pridefen.uem.encryption.operations.processitem.markersmanager.impl;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsCacheHolder;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.AbstractOperationMarker;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Implementation that will be using to operation DELETE operation with some of files/directories
 */
public class DeleteOperationMarker extends AbstractOperationMarker {
  /**
   * Writes one state entry per path and refreshes that path's row after each write, so the cache
   * and the list change one path at a time.
   */
  @Override public void setOperationMarkerActive(AbstractProcessItem itemToProcess) {
    // An invalid item leaves both the cache and the list untouched. For cloud items, validity
    // covers only the cloud path, not the folder map.
    if (!isItemValid(itemToProcess)) return;

    EncryptionApplication applicationContext =
        (EncryptionApplication) EncryptionApplication.getAppContext();

    // Only the cloud folder branch stores this constant. The other branches store the item's own
    // running operation, so their entries equal DELETION only when the item carries that
    // operation.
    ProgressUtils.OperationType runningOperationType = ProgressUtils.OperationType.DELETION;

    if (itemToProcess.isFolder()) {
      if (itemToProcess.isCloudItem()) {
        HashMap<String, CloudHeader[]> cloudItems = itemToProcess.getCloudFilesToFolderMap();

        // isItemValid never looks at this map for cloud items, so a cloud folder without one
        // returns here with nothing marked. This branch marks only the map keys and their headers,
        // not the folder's own cloud path.
        if (cloudItems == null) {
          return;
        }

        // Keys are cloud folder paths, and the HashMap returns them in no fixed order. The
        // CloudHeader array under each key must be non-null, because a for-each over a null array
        // throws NullPointerException.
        for (String pathOnCloud : cloudItems.keySet()) {

          applicationContext.getOperationManager()
                            .getCacheHolder()
                            .getStateCacheHolder()
                            .setState(pathOnCloud, runningOperationType);

          IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext, pathOnCloud);

          // Files are keyed by their cloud path, the same key space as the folder keys, and their
          // rows are refreshed by cloud path.
          for (CloudHeader cloudHeader : itemToProcess.getCloudFilesToFolderMap().get(pathOnCloud)) {
            applicationContext.getOperationManager()
                              .getCacheHolder()
                              .getStateCacheHolder()
                              .setState(cloudHeader.getPath_on_cloud(), runningOperationType);
            IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext,
                                                                   cloudHeader.getPath_on_cloud());
          }
        }
      } else {
        // A local folder marks its own device path first, then every directory key and every file
        // in the map. isItemValid has already required the map to be non-null.
        applicationContext.getOperationManager()
                          .getCacheHolder()
                          .getStateCacheHolder()
                          .setState(itemToProcess.getPath_on_device(),
                                    itemToProcess.getRunningOperation());


        IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                               itemToProcess.getPath_on_device());

        for (String pathOnDevice : itemToProcess.getFoldersAndFilesToProcess().keySet()) {
          applicationContext.getOperationManager()
                            .getCacheHolder()
                            .getStateCacheHolder()
                            .setState(pathOnDevice, itemToProcess.getRunningOperation());

          IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext, pathOnDevice);

          for (String sourceFiles : itemToProcess.getFoldersAndFilesToProcess().get(pathOnDevice)) {
            // Map entries are names relative to their directory key. For example, directory
            // /sdcard/docs with name a.txt gives the key /sdcard/docs/a.txt, so each file gets its
            // own full-path entry.
            String pathOnDeviceFile = new File(pathOnDevice, sourceFiles).getPath();

            ProgressUtils.OperationType itemOperationType = itemToProcess.getRunningOperation();
            applicationContext.getOperationManager()
                              .getCacheHolder()
                              .getStateCacheHolder()
                              .setState(pathOnDeviceFile, itemOperationType);
            IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                                   pathOnDeviceFile);
          }
        }
      }
    } else {
      // A single cloud file is keyed by its cloud path and a local file by its device path.
      // isItemValid has required whichever one is used here to be non-null.
      if (itemToProcess.isCloudItem()) {
        applicationContext.getOperationManager()
                          .getCacheHolder()
                          .getStateCacheHolder()
                          .setState(itemToProcess.getPath_on_cloud(),
                                    itemToProcess.getRunningOperation());

        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext,
                                                               itemToProcess.getPath_on_cloud());

      } else {
        applicationContext.getOperationManager()
                          .getCacheHolder()
                          .getStateCacheHolder()
                          .setState(itemToProcess.getPath_on_device(),
                                    itemToProcess.getRunningOperation());


        IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                               itemToProcess.getPath_on_device());
      }
    }
  }

  /**
   * Undoes setOperationMarkerActive over the same set of paths. Each conditional removal compares
   * the stored state with DELETION, so a marker that another operation wrote on the same path is
   * kept. Rows are refreshed only where an entry was removed.
   */
  @SuppressWarnings("Duplicates") @Override public void resetOperationMarker(
      AbstractProcessItem itemToProcess) {
    if (!isItemValid(itemToProcess)) return;

    EncryptionApplication applicationContext =
        (EncryptionApplication) EncryptionApplication.getAppContext();

    OperationsCacheHolder cacheHolder = applicationContext.getOperationManager().getCacheHolder();

    if (itemToProcess.isFolder()) {
      if (itemToProcess.isCloudItem()) {

        HashMap<String, CloudHeader[]> cloudItems = itemToProcess.getCloudFilesToFolderMap();

        // Same guard as when marking, because isItemValid does not check a cloud folder's map.
        if(cloudItems == null){
          return;
        }

        for (String pathOnCloud : cloudItems.keySet()) {

          if (cacheHolder.getStateCacheHolder()
                         .getState(pathOnCloud)
                         .equals(ProgressUtils.OperationType.DELETION)) {
            cacheHolder.getStateCacheHolder().removeState(pathOnCloud);
            IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext, pathOnCloud);
          }

          for (CloudHeader cloudHeader : itemToProcess.getCloudFilesToFolderMap().get(pathOnCloud)) {
            if (cacheHolder.getStateCacheHolder()
                           .getState(cloudHeader.getPath_on_cloud())
                           .equals(ProgressUtils.OperationType.DELETION)) {
              cacheHolder.getStateCacheHolder().removeState(cloudHeader.getPath_on_cloud());
              IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext,
                                                                     cloudHeader.getPath_on_cloud());
            }
          }
        }
      } else {
        // The folder's own device path is removed without reading its state first, unlike every
        // other path in this method.
        applicationContext.getOperationManager()
                          .getCacheHolder()
                          .getStateCacheHolder()
                          .removeState(itemToProcess.getPath_on_device());

        IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                               itemToProcess.getPath_on_device());

        HashMap<String, String[]> foldersAndFilesToProcess =
            itemToProcess.getFoldersAndFilesToProcess();

        if (foldersAndFilesToProcess == null) {
          return;
        }

        for (String pathOnDevice : foldersAndFilesToProcess.keySet()) {
          if (cacheHolder.getStateCacheHolder()
                         .getState(pathOnDevice)
                         .equals(ProgressUtils.OperationType.DELETION)) {
            cacheHolder.getStateCacheHolder().removeState(pathOnDevice);

            IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                                   pathOnDevice);
          }

          for (String sourceFiles : itemToProcess.getFoldersAndFilesToProcess().get(pathOnDevice)) {
            // Rebuilds the same full path as the marking pass, for example /sdcard/docs/a.txt, so
            // the same cache key is read and removed.
            String pathOnDeviceFile = new File(pathOnDevice, sourceFiles).getPath();
            if (cacheHolder.getStateCacheHolder()
                           .getState(pathOnDeviceFile)
                           .equals(ProgressUtils.OperationType.DELETION)) {
              cacheHolder.getStateCacheHolder().removeState(pathOnDeviceFile);
              IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                                     pathOnDeviceFile);
            }
          }
        }
      }
    } else {

      // Single files are cleared under the key they were marked with: the cloud path for a cloud
      // file, the device path otherwise.
      if (itemToProcess.isCloudItem()) {
        if (cacheHolder.getStateCacheHolder()
                       .getState(itemToProcess.getPath_on_cloud())
                       .equals(ProgressUtils.OperationType.DELETION)) {
          cacheHolder.getStateCacheHolder().removeState(itemToProcess.getPath_on_cloud());
          IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext,
                                                                 itemToProcess.getPath_on_cloud());
        }
      } else {
        if (cacheHolder.getStateCacheHolder()
                       .getState(itemToProcess.getPath_on_device())
                       .equals(ProgressUtils.OperationType.DELETION)) {
          cacheHolder.getStateCacheHolder().removeState(itemToProcess.getPath_on_device());
          IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                                 itemToProcess.getPath_on_device());
        }
      }
    }
  }

  /**
   * Validity rests on a single field: any cloud item, folder or file, needs a cloud path; a local
   * folder needs its directory-to-files map; and a local file needs its device path. Cloud is
   * tested before folder, so a cloud folder passes without its CloudHeader map being checked.
   */
  @Override public boolean isItemValid(AbstractProcessItem itemToProcess) {
    if (itemToProcess.isCloudItem()) {
      return itemToProcess.getPath_on_cloud() != null;
    } else if (itemToProcess.isFolder()) {
      return itemToProcess.getFoldersAndFilesToProcess() != null;
    } else {
      return itemToProcess.getPath_on_device() != null;
    }
  }
}
