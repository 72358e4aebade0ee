/*
 * Marks the paths of a copy item in the operation manager's shared state cache and refreshes their
 * list rows, covering only the source side. For a folder it tags the folder, each subfolder key of
 * the item's cloud or local map, and each file under it. Cloud folders are keyed by cloud path,
 * while the files they hold are keyed by device path. resetOperationMarker walks the same paths
 * and removes their states without checking which operation set them. Both methods return early
 * when isItemValid fails.
 */
package com.pridefen.uem.encryption.operations.processitem.markersmanager.impl;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.AbstractOperationMarker;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;

public class CopyOperationMarker extends AbstractOperationMarker {

	@Override
	public void setOperationMarkerActive(AbstractProcessItem receivedItem) {
		if(!isItemValid(receivedItem)){
			return;
		}
		EncryptionApplication app = (EncryptionApplication) EncryptionApplication.getAppContext();

			// Single items take the else branch, which uses the device path whatever the cloud
			// flag says.
			if(receivedItem.isFolder()) {
				if(receivedItem.isCloudItem()) {
					// The cloud folder and each subfolder key are tagged and refreshed by cloud
					// path.
					app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(receivedItem.getPath_on_cloud(), receivedItem.getRunningOperation());
					IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, receivedItem.getPath_on_cloud());

					for(String folderPath : receivedItem.getCloudFilesToFolderMap().keySet()) {
						app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(folderPath, receivedItem.getRunningOperation());
						IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, folderPath);
						for (CloudHeader cloudHeader : receivedItem.getCloudFilesToFolderMap().get(folderPath)) {
							// Files inside a cloud folder are keyed by their CloudHeader's device
							// path and refreshed through the local lookup, not by their cloud
							// path.
							app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(cloudHeader.getPath_on_device(), receivedItem.getRunningOperation());
							IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, cloudHeader.getPath_on_device());
						}
					}
				} else {
					// A local folder is keyed by its device path, then each folder key and each
					// listed file below it is tagged.
					app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(receivedItem.getPath_on_device(), receivedItem.getRunningOperation());
					IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getPath_on_device());
					for(String folder : receivedItem.getFoldersAndFilesToProcess().keySet()){
						app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(folder, receivedItem.getRunningOperation());
						IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, folder);
						for(String filePath : receivedItem.getFoldersAndFilesToProcess().get(folder)){
							// The file key joins folder and entry, so folder "/data/in" with entry
							// "b.pdf" gives "/data/in/b.pdf", the key that reset later clears.
							File file = new File(folder, filePath);
                            ProgressUtils.OperationType runningOperation = receivedItem.getRunningOperation();
                            app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(file.getPath(), runningOperation);
							IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, file.getPath());
						}
					}
				}
			} else {
				// A single item is tagged and refreshed by its device path only.
				app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(receivedItem.getPath_on_device(), receivedItem.getRunningOperation());
				IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getPath_on_device());
			}

	}

	@Override
	public void resetOperationMarker(AbstractProcessItem receivedItem) {
		if(!isItemValid(receivedItem)){
			return;
		}
		EncryptionApplication app = (EncryptionApplication) EncryptionApplication.getAppContext();

			// Reset visits the same keys that marking set, in the same order. Removal is
			// unconditional, so a state that another operation put on one of these paths is
			// cleared as well.
			if(receivedItem.isFolder()) {
				if(receivedItem.isCloudItem()) {
					app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(receivedItem.getPath_on_cloud());
					IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, receivedItem.getPath_on_cloud());

					for(String folderPath : receivedItem.getCloudFilesToFolderMap().keySet()) {
						app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(folderPath);
						IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, folderPath);
						for (CloudHeader cloudHeader : receivedItem.getCloudFilesToFolderMap().get(folderPath)) {
							// Cloud files are cleared by device path to match the keys set when
							// marking.
							app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(cloudHeader.getPath_on_device());
							IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, cloudHeader.getPath_on_device());
						}
					}

				} else {
					app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(receivedItem.getPath_on_device());
					IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getPath_on_device());
					for(String folder : receivedItem.getFoldersAndFilesToProcess().keySet()){
						app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(folder);
						IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, folder);
						for(String filePath : receivedItem.getFoldersAndFilesToProcess().get(folder)){
							// The key is rebuilt with the same File join as in marking so the
							// removal hits the same entry.
							File file = new File(folder, filePath);
								ProgressUtils.OperationType runningOperation = receivedItem.getRunningOperation();
							app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(file.getPath());
							IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, file.getPath());
						}
					}

				}
			} else {
				// For a single item only the device path is cleared and refreshed.
				app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(receivedItem.getPath_on_device());
				IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getPath_on_device());
			}

	}

	@Override
	public boolean isItemValid(AbstractProcessItem receivedItem) {
		// Returns true when the data the methods walk exists: the cloud map for a cloud folder,
		// the folders-and-files map for a local folder, or the device path for a single item. For
		// example, a single item with a null device path gives false, and neither method changes
		// anything.
		return !(receivedItem.isFolder() ?
				(receivedItem.isCloudItem() ? receivedItem.getCloudFilesToFolderMap() == null : receivedItem.getFoldersAndFilesToProcess() == null) : receivedItem.getPath_on_device() == null);
	}
}
