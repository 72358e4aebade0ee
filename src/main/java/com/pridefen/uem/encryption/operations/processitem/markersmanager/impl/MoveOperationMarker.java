/*
 * Marks and unmarks the files and folders of a move in the shared operation state cache, and
 * refreshes each touched path's list row. setOperationMarkerActive follows the same walk as the
 * encryption marker. A cloud folder is marked by its cloud path, its cloud folder keys, and each
 * CloudHeader's device path. A local folder is marked by its device path, its directory keys, and
 * each file joined to its directory. A single item is marked by its device path.
 * resetOperationMarker walks the same paths and removes every entry whatever operation it holds.
 * Both return early when isItemValid fails.
 */
package com.pridefen.uem.encryption.operations.processitem.markersmanager.impl;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.AbstractOperationMarker;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;

/**
 * Implementation that will be using to operation MOVE operation with some of files/directories
 */
public class MoveOperationMarker extends AbstractOperationMarker {
  /**
   * Stores the item's running operation on each path and refreshes that path's row right after the
   * write.
   */
  @Override public void setOperationMarkerActive(AbstractProcessItem itemToProcess) {
    // An invalid item is skipped with no cache write and no refresh.
    if (!isItemValid(itemToProcess)) return;

    EncryptionApplication applicationContext =
        (EncryptionApplication) EncryptionApplication.getAppContext();

    if (itemToProcess.isFolder()) {
      // The folder's own cloud path is marked before its contents, so the folder row changes
      // first.
      if (itemToProcess.isCloudItem()) {
        applicationContext.getOperationManager()
                          .getCacheHolder()
                          .getStateCacheHolder()
                          .setState(itemToProcess.getPath_on_cloud(),
                                    itemToProcess.getRunningOperation());

        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext,
                                                               itemToProcess.getPath_on_cloud());

        // Keys are cloud folder paths in HashMap order, which is unspecified. Each key's
        // CloudHeader array must be non-null, because a for-each over a null array throws
        // NullPointerException.
        for (String pathOnCloud : itemToProcess.getCloudFilesToFolderMap().keySet()) {
          applicationContext.getOperationManager()
                            .getCacheHolder()
                            .getStateCacheHolder()
                            .setState(pathOnCloud, itemToProcess.getRunningOperation());
          IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext, pathOnCloud);

          for (CloudHeader cloudHeader : itemToProcess.getCloudFilesToFolderMap()
                                                      .get(pathOnCloud)) {
            // Files under a cloud folder are keyed by the header's device path and refreshed as
            // local rows.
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
        // A local folder marks its own device path, then each directory key, then each file under
        // that key.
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
            // Joins the relative name to its directory. For example, /sdcard/docs plus b.mp4 gives
            // /sdcard/docs/b.mp4 as the file's key.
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
      // A single item uses its device path whatever its cloud flag; isItemValid has required it to
      // be non-null.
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
   * Unlike the deletion and encryption markers, this compares nothing before removing. Every path
   * the walk reaches is cleared and refreshed, so a marker that another operation set on one of
   * those paths is cleared too.
   */
  @Override public void resetOperationMarker(AbstractProcessItem itemToProcess) {

    if (!isItemValid(itemToProcess)) return;

    EncryptionApplication applicationContext =
        (EncryptionApplication) EncryptionApplication.getAppContext();

    if (itemToProcess.isFolder()) {
      if (itemToProcess.isCloudItem()) {
        // The folder's own cloud path is cleared first, mirroring the marking order.
        applicationContext.getOperationManager()
                          .getCacheHolder()
                          .getStateCacheHolder()
                          .removeState(itemToProcess.getPath_on_cloud());

        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext,
                                                               itemToProcess.getPath_on_cloud());

        for (String pathOnCloud : itemToProcess.getCloudFilesToFolderMap().keySet()) {
          applicationContext.getOperationManager()
                            .getCacheHolder()
                            .getStateCacheHolder()
                            .removeState(pathOnCloud);

          IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(applicationContext, pathOnCloud);

          for (CloudHeader cloudHeader : itemToProcess.getCloudFilesToFolderMap()
                                                      .get(pathOnCloud)) {
            // Header entries are removed by device path, the key the marking pass gave them.
            applicationContext.getOperationManager()
                              .getCacheHolder()
                              .getStateCacheHolder()
                              .removeState(cloudHeader.getPath_on_device());
            IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                                   cloudHeader.getPath_on_device());
          }
        }
      } else {
        applicationContext.getOperationManager()
                          .getCacheHolder()
                          .getStateCacheHolder()
                          .removeState(itemToProcess.getPath_on_device());

        IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                               itemToProcess.getPath_on_device());

        for (String pathOnDevice : itemToProcess.getFoldersAndFilesToProcess().keySet()) {
          applicationContext.getOperationManager()
                            .getCacheHolder()
                            .getStateCacheHolder()
                            .removeState(pathOnDevice);

          IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext, pathOnDevice);

          for (String sourceFiles : itemToProcess.getFoldersAndFilesToProcess().get(pathOnDevice)) {
            // Produces the same joined path as the marking pass, so the entry removed is the one
            // written there.
            String pathOnDeviceFile = new File(pathOnDevice, sourceFiles).getPath();

            itemToProcess.getRunningOperation();
            applicationContext.getOperationManager()
                              .getCacheHolder()
                              .getStateCacheHolder()
                              .removeState(pathOnDeviceFile);

            IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                                   pathOnDeviceFile);
          }
        }
      }
    } else {
      // A single item is cleared by its device path, as it was marked.
      applicationContext.getOperationManager()
                        .getCacheHolder()
                        .getStateCacheHolder()
                        .removeState(itemToProcess.getPath_on_device());

      IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(applicationContext,
                                                             itemToProcess.getPath_on_device());
    }
  }

  /**
   * Folder is tested first: a cloud folder needs its CloudHeader map, and a local folder needs its
   * directory-to-files map. Any non-folder needs only its device path, the one key the other two
   * methods use for it.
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
