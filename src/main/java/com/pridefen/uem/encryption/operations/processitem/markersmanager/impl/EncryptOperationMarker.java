/*
 * Marks and unmarks the files and folders of an encryption in the shared operation state cache,
 * and refreshes each path's list row after its entry changes. setOperationMarkerActive stores the
 * item's running operation in several places. For a cloud folder, it marks the folder's own cloud
 * path, each cloud folder key, and the device path of each CloudHeader under it. For a local
 * folder, it marks the folder's device path, each directory key, and each file joined to its
 * directory. For a single item, it marks its device path. resetOperationMarker visits the same
 * paths and removes only entries whose state equals ENCRYPTION. Both return at once when
 * isItemValid fails.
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

/**
 * Implementation that will be using to operation ENCRYPT/ENCRYPT AND CLOUD operation with some
 * of files/directories
 */
public class EncryptOperationMarker extends AbstractOperationMarker {
  /**
   * Every entry takes getRunningOperation() rather than a fixed constant, so the stored value is
   * whatever operation the item carries.
   */
  @Override public void setOperationMarkerActive(AbstractProcessItem itemToProcess) {
    if (!isItemValid(itemToProcess)) return;

    EncryptionApplication applicationContext =
        (EncryptionApplication) EncryptionApplication.getAppContext();

    if (itemToProcess.isFolder()) {
      // A cloud folder is marked in two key spaces: the folder and its subfolder keys by cloud
      // path, and the files under them by device path. Each row is refreshed through the matching
      // adapter call.
      if (itemToProcess.isCloudItem()) {
        applicationContext.getOperationManager()
                          .getCacheHolder()
                          .getStateCacheHolder()
                          .setState(itemToProcess.getPath_on_cloud(),
                                    itemToProcess.getRunningOperation());

        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext,
                                                               itemToProcess.getPath_on_cloud());

        // isItemValid has required this map to be non-null for cloud folders. Each value array
        // must also be non-null, because a for-each over a null array throws NullPointerException.
        for (String pathOnCloud : itemToProcess.getCloudFilesToFolderMap().keySet()) {
          applicationContext.getOperationManager()
                            .getCacheHolder()
                            .getStateCacheHolder()
                            .setState(pathOnCloud, itemToProcess.getRunningOperation());
          IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext, pathOnCloud);

          for (CloudHeader cloudHeader : itemToProcess.getCloudFilesToFolderMap()
                                                      .get(pathOnCloud)) {
            // Files are keyed by the header's device path, not its cloud path. That is the
            // opposite of the deletion marker, which keys headers by cloud path.
            applicationContext.getOperationManager()
                              .getCacheHolder()
                              .getStateCacheHolder()
                              .setState(cloudHeader.getPath_on_device(),
                                        itemToProcess.getRunningOperation());
            IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                                   cloudHeader.getPath_on_device());
          }
        }
      } else {
        // A local folder marks its own device path first, then every directory key and every file
        // in the map.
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
      // A single item is keyed by its device path even when it is a cloud item. isItemValid checks
      // only that path for non-folders.
      applicationContext.getOperationManager()
                        .getCacheHolder()
                        .getStateCacheHolder()
                        .setState(itemToProcess.getPath_on_device(),
                                  itemToProcess.getRunningOperation());

      IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                             itemToProcess.getPath_on_device());
    }
  }

  /**
   * Visits the same paths as setOperationMarkerActive. Every removal, including the folder's own
   * path, depends on the stored state equalling ENCRYPTION, so a path that another operation has
   * marked since keeps its entry. Rows are refreshed only for paths actually removed.
   */
  @SuppressWarnings("Duplicates") @Override public void resetOperationMarker(
      AbstractProcessItem itemToProcess) {
    if (!isItemValid(itemToProcess)) return;

    EncryptionApplication applicationContext =
        (EncryptionApplication) EncryptionApplication.getAppContext();

    // Fetched once and reused for every read and removal below.
    OperationsCacheHolder cacheHolder = applicationContext.getOperationManager().getCacheHolder();

    if (itemToProcess.isFolder()) {
      if (itemToProcess.isCloudItem()) {
        if (cacheHolder.getStateCacheHolder()
                       .getState(itemToProcess.getPath_on_cloud())
                       .equals(ProgressUtils.OperationType.ENCRYPTION)) {
          cacheHolder.getStateCacheHolder().removeState(itemToProcess.getPath_on_cloud());
          IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext,
                                                                 itemToProcess.getPath_on_cloud());
        }
        for (String pathOnCloud : itemToProcess.getCloudFilesToFolderMap().keySet()) {

          if (cacheHolder.getStateCacheHolder()
                         .getState(pathOnCloud)
                         .equals(ProgressUtils.OperationType.ENCRYPTION)) {
            cacheHolder.getStateCacheHolder().removeState(pathOnCloud);
            IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext, pathOnCloud);
          }

          for (CloudHeader cloudHeader : itemToProcess.getCloudFilesToFolderMap().get(pathOnCloud)) {
            // Headers are read and removed by device path, matching the keys the marking pass
            // wrote for them.
            if (cacheHolder.getStateCacheHolder()
                           .getState(cloudHeader.getPath_on_device())
                           .equals(ProgressUtils.OperationType.ENCRYPTION)) {
              cacheHolder.getStateCacheHolder().removeState(cloudHeader.getPath_on_device());
              IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                                     cloudHeader.getPath_on_device());
            }
          }
        }
      } else {

        if (cacheHolder.getStateCacheHolder()
                       .getState(itemToProcess.getPath_on_device())
                       .equals(ProgressUtils.OperationType.ENCRYPTION)) {

          cacheHolder.getStateCacheHolder().removeState(itemToProcess.getPath_on_device());

          IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                                 itemToProcess.getPath_on_device());
        }

        for (String pathOnDevice : itemToProcess.getFoldersAndFilesToProcess().keySet()) {
          if (cacheHolder.getStateCacheHolder()
                         .getState(pathOnDevice)
                         .equals(ProgressUtils.OperationType.ENCRYPTION)) {
            cacheHolder.getStateCacheHolder().removeState(pathOnDevice);

            IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                                   pathOnDevice);
          }

          for (String sourceFiles : itemToProcess.getFoldersAndFilesToProcess().get(pathOnDevice)) {
            // Rebuilds the same joined path as the marking pass, so the same cache key is compared
            // and removed.
            String pathOnDeviceFile = new File(pathOnDevice, sourceFiles).getPath();
            if (cacheHolder.getStateCacheHolder()
                           .getState(pathOnDeviceFile)
                           .equals(ProgressUtils.OperationType.ENCRYPTION)) {
              cacheHolder.getStateCacheHolder().removeState(pathOnDeviceFile);
              IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                                     pathOnDeviceFile);
            }
          }
        }
      }
    } else {
      // A single item is looked up by device path whatever its cloud flag, as it was marked.
      if (cacheHolder.getStateCacheHolder()
                     .getState(itemToProcess.getPath_on_device())
                     .equals(ProgressUtils.OperationType.ENCRYPTION)) {
        cacheHolder.getStateCacheHolder().removeState(itemToProcess.getPath_on_device());

        IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                               itemToProcess.getPath_on_device());
      }
    }
  }

  /**
   * Folder is tested first: a cloud folder needs its CloudHeader map, and a local folder needs its
   * directory-to-files map. Any non-folder, cloud or not, needs only a device path, which is the
   * only key the other two methods use for it.
   */
  @Override public boolean isItemValid(AbstractProcessItem itemToProcess) {
    if (itemToProcess.isFolder()) {
      if (itemToProcess.isCloudItem()) {
        return itemToProcess.getCloudFilesToFolderMap() != null;
      } else {
        return itemToProcess.getFoldersAndFilesToProcess() != null;
      }
    } else {
      return itemToProcess.getPath_on_device() != null;
    }
  }
}
