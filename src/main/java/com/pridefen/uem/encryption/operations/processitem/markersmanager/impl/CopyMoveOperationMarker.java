/*
 * Marks every path a copy-or-move item touches in the operation manager's shared state cache and
 * refreshes the matching list rows through the recycler adapter's static update helpers.
 * setOperationMarkerActive tags the source and destination markerable paths with the item's
 * running operation. For folders it also tags each subfolder and file in the item's cloud or local
 * map. resetOperationMarker walks the same paths but clears a state only while it still equals
 * that operation, so a marker from another kind of operation stays. Both methods first run
 * isItemValid and return without touching the cache when it fails.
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

public class CopyMoveOperationMarker extends AbstractOperationMarker {

	@Override
	public void setOperationMarkerActive(AbstractProcessItem receivedItem) {
		// With this guard, a folder item with no path map, or a single item with no markerable
		// path, leaves both the cache and the list untouched.
		if(!isItemValid(receivedItem)){
			return;
		}
		EncryptionApplication app = (EncryptionApplication) EncryptionApplication.getAppContext();

		// The operation type is read once here and stored as the state value for the paths marked
		// below.
		ProgressUtils.OperationType type = receivedItem.getRunningOperation();

			// Both branches tag the source and destination markerable paths first; only folders go
			// on to mark their contents.
			if(receivedItem.isFolder()) {
				app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(receivedItem.getMarkerablePath(), type);
				app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(receivedItem.getMarkerableDestPath(), type);

				if (receivedItem.isCloudItem()) {
					// The folder's own row is refreshed by its cloud path, while the two state
					// keys set just above are its markerable source and destination paths.
					IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, receivedItem.getPath_on_cloud());

					// Each key of the cloud map is a folder path and its value holds the
					// CloudHeaders inside it; folders and files alike are keyed and refreshed by
					// cloud path.
					for(String folderPath : receivedItem.getCloudFilesToFolderMap().keySet()) {
						app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(folderPath, type);
						IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, folderPath);
						for (CloudHeader cloudHeader : receivedItem.getCloudFilesToFolderMap().get(folderPath)) {
							app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(cloudHeader.getPath_on_cloud(), type);
							IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, cloudHeader.getPath_on_cloud());
						}
					}
				} else {
					IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getMarkerablePath());
					for(String folder : receivedItem.getFoldersAndFilesToProcess().keySet()){
						app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(folder, type);
						IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, folder);
						for(String filePath : receivedItem.getFoldersAndFilesToProcess().get(folder)){
							// File joins the folder and the listed entry, so folder "/sdcard/docs"
							// and entry "a.txt" give the key "/sdcard/docs/a.txt", the same key
							// that reset rebuilds later.
							File file = new File(folder, filePath);
                            ProgressUtils.OperationType runningOperation = receivedItem.getRunningOperation();
                            app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(file.getPath(), runningOperation);
							IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, file.getPath());
						}
					}
				}
			} else {
				// A single item is also marked at both ends, but its row is refreshed only by the
				// source markerable path, through the cloud or local lookup its flag selects.
				app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(receivedItem.getMarkerablePath(), type);
				app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(receivedItem.getMarkerableDestPath(), type);
				if(receivedItem.isCloudItem()) {
					IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, receivedItem.getMarkerablePath());
				} else {
					IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getMarkerablePath());
				}
			}
	}

	@Override
	public void resetOperationMarker(AbstractProcessItem receivedItem) {
		if(!isItemValid(receivedItem)){
			return;
		}
		EncryptionApplication app = (EncryptionApplication) EncryptionApplication.getAppContext();
		OperationsCacheHolder cacheHolder = app.getOperationManager().getCacheHolder();
		ProgressUtils.OperationType type = receivedItem.getRunningOperation();

			// Every removal below checks that the stored state still equals the running operation,
			// so only markers of this operation type are cleared.
			if(receivedItem.isFolder()) {
				// The folder's source and destination rows are refreshed through the local-path
				// lookup, even for cloud items.
				if(cacheHolder.getStateCacheHolder().getState(receivedItem.getMarkerablePath()).equals(type)) {
					cacheHolder.getStateCacheHolder().removeState(receivedItem.getMarkerablePath());
					IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getMarkerablePath());
				}
				if(cacheHolder.getStateCacheHolder().getState(receivedItem.getMarkerableDestPath()).equals(type)) {
					cacheHolder.getStateCacheHolder().removeState(receivedItem.getMarkerableDestPath());
					IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getMarkerableDestPath());
				}

				// The local branch that follows is an unbraced else whose body is the whole for
				// loop over the folders-and-files map.
				if (receivedItem.isCloudItem()) {
					for(String folderPath : receivedItem.getCloudFilesToFolderMap().keySet()) {
						// With type on the left of equals, a path whose getState result is null
						// simply fails the check.
						if(type.equals(cacheHolder.getStateCacheHolder().getState(folderPath))) {
							cacheHolder.getStateCacheHolder().removeState(folderPath);
							IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, folderPath);
						}
						for (CloudHeader cloudHeader : receivedItem.getCloudFilesToFolderMap().get(folderPath)) {
							if(type.equals(cacheHolder.getStateCacheHolder().getState(cloudHeader.getPath_on_cloud()))) {
								cacheHolder.getStateCacheHolder().removeState(cloudHeader.getPath_on_cloud());
								IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, cloudHeader.getPath_on_cloud());
							}
						}
					}
				} else
				for(String folder : receivedItem.getFoldersAndFilesToProcess().keySet()){
					if(cacheHolder.getStateCacheHolder().getState(folder).equals(type)) {
						cacheHolder.getStateCacheHolder().removeState(folder);
						IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, folder);
					}
					for(String filePath : receivedItem.getFoldersAndFilesToProcess().get(folder)){
						// The key is rebuilt with the same File join used when marking, so it
						// matches the entry set earlier.
						File file = new File(folder, filePath);
						if(cacheHolder.getStateCacheHolder().getState(file.getPath()).equals(type)) {
							cacheHolder.getStateCacheHolder().removeState(file.getPath());
							IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, file.getPath());
						}
					}
				}
			} else {
				// As when marking, a single item has both ends checked, but here both rows are
				// refreshed by local path whatever the cloud flag.
				if(cacheHolder.getStateCacheHolder().getState(receivedItem.getMarkerablePath()).equals(type)) {
					cacheHolder.getStateCacheHolder().removeState(receivedItem.getMarkerablePath());
					IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getMarkerablePath());
				}
				if(cacheHolder.getStateCacheHolder().getState(receivedItem.getMarkerableDestPath()).equals(type)) {
					cacheHolder.getStateCacheHolder().removeState(receivedItem.getMarkerableDestPath());
					IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, receivedItem.getMarkerableDestPath());
				}
			}
	}

	@Override
	public boolean isItemValid(AbstractProcessItem receivedItem) {
		// Returns true when the data the marking walks is present: the cloud map for a cloud
		// folder, the folders-and-files map for a local folder, or the markerable source path for
		// a single item. For example, a local folder whose folders-and-files map is null gives
		// false, so both marker methods return at once. The destination path is not checked.
		return !(receivedItem.isFolder() ?
				(receivedItem.isCloudItem() ? receivedItem.getCloudFilesToFolderMap() == null : receivedItem.getFoldersAndFilesToProcess() == null) : receivedItem.getMarkerablePath() == null);
	}
}
