/*
 * Marks the paths of a decryption item in the operation manager's shared state cache and refreshes
 * their list rows. Marking walks the same paths as the copy marker: the folder, each subfolder key
 * of the cloud or local map, and each file under it, with cloud-folder files keyed by device path.
 * Single items are also written to the log. resetOperationMarker clears a path only while its
 * stored state equals DECRYPTION, so a marker set by any other operation stays. Both methods
 * return early when isItemValid fails.
 */
package com.pridefen.uem.encryption.operations.processitem.markersmanager.impl;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsCacheHolder;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.AbstractOperationMarker;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;

public class DecryptOperationMarker extends AbstractOperationMarker {

	@Override
	public void setOperationMarkerActive(AbstractProcessItem receivedItem) {
		if(!isItemValid(receivedItem)){
			return;
		}
		EncryptionApplication app = (EncryptionApplication) EncryptionApplication.getAppContext();

			// Single items take the else branch and are keyed by device path whatever their cloud
			// flag.
			if(receivedItem.isFolder()) {
				if(receivedItem.isCloudItem()) {
					// The cloud folder and its subfolder keys are stored and refreshed by cloud
					// path.
					app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(receivedItem.getPath_on_cloud(), receivedItem.getRunningOperation());
					IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, receivedItem.getPath_on_cloud());

					for(String folderPath : receivedItem.getCloudFilesToFolderMap().keySet()) {
						app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(folderPath, receivedItem.getRunningOperation());
						IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, folderPath);
						for (CloudHeader cloudHeader : receivedItem.getCloudFilesToFolderMap().get(folderPath)) {
							// The files a cloud folder holds are keyed by their CloudHeader's
							// device path and refreshed through the local lookup.
							app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(cloudHeader.getPath_on_device(), receivedItem.getRunningOperation());
							IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, cloudHeader.getPath_on_device());
						}
					}
				} else {
					// A local folder is keyed by its device path before its listed folders and
					// files are tagged.
					app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(receivedItem.getPath_on_device(), receivedItem.getRunningOperation());
					IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getPath_on_device());
					for(String folder : receivedItem.getFoldersAndFilesToProcess().keySet()){
						app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(folder, receivedItem.getRunningOperation());
						IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, folder);
						for(String filePath : receivedItem.getFoldersAndFilesToProcess().get(folder)){
							// Folder "/data/enc" with entry "c.bin" joins to "/data/enc/c.bin",
							// the same key that reset rebuilds.
							File file = new File(folder, filePath);
                            ProgressUtils.OperationType runningOperation = receivedItem.getRunningOperation();
                            app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(file.getPath(), runningOperation);
							IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, file.getPath());
						}
					}
				}
			} else {
				app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(receivedItem.getPath_on_device(), receivedItem.getRunningOperation());
				IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getPath_on_device());
                // Only single items are logged, with their device path and the operation applied.
                Log.i("pridefen.encryption", "Marking " + receivedItem.getPath_on_device() + " for " + receivedItem.getRunningOperation());
			}
	}

	@Override
	public void resetOperationMarker(AbstractProcessItem receivedItem) {
		if(!isItemValid(receivedItem)){
			return;
		}
		EncryptionApplication app = (EncryptionApplication) EncryptionApplication.getAppContext();
		OperationsCacheHolder cacheHolder =  app.getOperationManager().getCacheHolder();

			// Each removal below compares the stored state with the DECRYPTION constant rather
			// than with the item's running operation.
			if(receivedItem.isFolder()) {
				if(receivedItem.isCloudItem()) {
					// The cloud folder's own entry is matched and refreshed by cloud path, as it
					// was marked.
					if(cacheHolder.getStateCacheHolder().getState(receivedItem.getPath_on_cloud()).equals(ProgressUtils.OperationType.DECRYPTION)) {
						cacheHolder.getStateCacheHolder().removeState(receivedItem.getPath_on_cloud());
						IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, receivedItem.getPath_on_cloud());
					}

					for(String folderPath : receivedItem.getCloudFilesToFolderMap().keySet()) {
						if(cacheHolder.getStateCacheHolder().getState(folderPath).equals(ProgressUtils.OperationType.DECRYPTION)) {
							cacheHolder.getStateCacheHolder().removeState(folderPath);
							IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, folderPath);
						}
						for (CloudHeader cloudHeader : receivedItem.getCloudFilesToFolderMap().get(folderPath)) {
							// Cloud files are checked under their device path, the key that
							// marking used for them.
							if(cacheHolder.getStateCacheHolder().getState(cloudHeader.getPath_on_device()).equals(ProgressUtils.OperationType.DECRYPTION)) {
								cacheHolder.getStateCacheHolder().removeState(cloudHeader.getPath_on_device());
								IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, cloudHeader.getPath_on_device());
							}
						}
					}
				} else {
					if(cacheHolder.getStateCacheHolder().getState(receivedItem.getPath_on_device()).equals(ProgressUtils.OperationType.DECRYPTION)) {
						cacheHolder.getStateCacheHolder().removeState(receivedItem.getPath_on_device());
						IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getPath_on_device());
					}
					// Folder keys and their joined file paths are checked in the same order as
					// when marking.
					for(String folder : receivedItem.getFoldersAndFilesToProcess().keySet()){
						if(cacheHolder.getStateCacheHolder().getState(folder).equals(ProgressUtils.OperationType.DECRYPTION)) {
							cacheHolder.getStateCacheHolder().removeState(folder);
							IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, folder);
						}
						for(String filePath : receivedItem.getFoldersAndFilesToProcess().get(folder)){
							// The File join must match the marking side, or the lookup would miss
							// the stored key.
							File file = new File(folder, filePath);
							if(cacheHolder.getStateCacheHolder().getState(file.getPath()).equals(ProgressUtils.OperationType.DECRYPTION)) {
								cacheHolder.getStateCacheHolder().removeState(file.getPath());
								IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, file.getPath());
							}
						}
					}
				}
			} else {
				// For a single item only the device path is checked, cleared and refreshed.
				if(cacheHolder.getStateCacheHolder().getState(receivedItem.getPath_on_device()).equals(ProgressUtils.OperationType.DECRYPTION)) {
					cacheHolder.getStateCacheHolder().removeState(receivedItem.getPath_on_device());
					IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getPath_on_device());
				}
			}
	}

	@Override
	public boolean isItemValid(AbstractProcessItem receivedItem) {
		// Returns true when the walked data exists: the cloud map for a cloud folder, the
		// folders-and-files map for a local folder, or the device path for a single item. For
		// example, a cloud folder with a null cloud map gives false, so both methods return
		// without touching the cache.
		return !(receivedItem.isFolder() ?
				(receivedItem.isCloudItem() ? receivedItem.getCloudFilesToFolderMap() == null
						: receivedItem.getFoldersAndFilesToProcess() == null)
				: receivedItem.getPath_on_device() == null);
	}
}
