/*
 * Gathers what a cloud download needs: tagged with DOWNLOAD, it lists a cloud folder's children
 * from stored metadata, turns each eligible child into a CloudHeader and counts it toward the
 * files and bytes to process. Busy checks here go by the item's cloud path, not its local path,
 * and the in-cloud check is disabled, so FILE_IS_BUSY is the only conflict this file raises.
 * Children are looked up by parent path or by parent id, according to the storage's path type.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.CloudHeaderImpl;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DownloadProcessInfoCollectorCloud extends AbstractProcessInfoCollectorCloud {
	public DownloadProcessInfoCollectorCloud() {
		operationTODO = ProgressUtils.OperationType.DOWNLOAD;
	}

	@Override
	public ItemProcessInfo collectInfo(AbstractProcessItem file) {
		return null;
	}

	@Override
	protected ConflictItem checkCloudFileForInLocalConflictState(String path_on_local_storage,
																 ItemHeader itemHeader) {
		// The local path argument is ignored and busy state is looked up by the item's cloud path.
		// An item already held by another download is not a conflict.
		if (OperationUtils.getOperationFileBusyBy(itemHeader.getPath_on_cloud()).equals(operationTODO)){
			return null;
		}
		// Any other operation on that cloud path gives a FILE_IS_BUSY conflict that carries the
		// item's name, its cloud type and a readable message.
		if (OperationUtils.isBusy(itemHeader.getPath_on_cloud())){
			ConflictItem conflictItem = new ConflictItem(itemHeader.getPath_on_cloud(), itemHeader.getName(),
					itemHeader.getCloudType(), operationTODO,
					ConflictItem.ConflictReason.FILE_IS_BUSY,
					"file is busy in other operation");
			return conflictItem;
		}
		return null;
	}

	@Override
	protected ConflictItem checkCloudFileForInCloudConflictState(String path_on_cloud) {
		// Always returns null, and getProcessableFilesOfCurrentFolder in this class does not call
		// it.
		return null;
	}

	@Override
	public void accountFileProcessInfo(String fileCandidatePath) {
		File fileCandidate = new File(fileCandidatePath);
		filesInCurrentFolder++;
		filesToProcess.add(fileCandidate.getPath());
		processableSizeOfFileOrFolder += fileCandidate.length();
	}

	@Override
	protected void doCloudFolderProcessing(ItemHeader itemHeader, CloudHeader processingItem) {
		collectFolderProcessInfo(processingItem);
	}

	@Override
	protected CloudHeader[] getProcessableFilesOfCurrentFolder(CloudHeader processingItem) {
		// Cancellation gives an empty array, and it is checked again for every child.
		if (isCanceled()) {
			return new CloudHeader[0];
		}

		CloudStorages cloudType = itemHeader.getCloudType();
		List<CloudFileMetadataORM> children = getMetaDatasOfNestedFilesOfCurrentFolder(processingItem.getPath_on_cloud(), cloudType);
		// A null listing is passed on as null.
		if (children == null){
			return null;
		}
		Collection<CloudHeader> grandHeaderChildren = new ArrayList<>();
		for (CloudFileMetadataORM metaORM : children) {
			if (isCanceled()) {
				return new CloudHeader[0];
			}

			// Children with invalid metadata are skipped without any conflict.
			if (!metaORM.isMetadataValid()) {
				continue;
			}

			String local_path = metaORM.getLocal_path();
			ItemHeader listItem = metaORM.getListItemHeader();
			ConflictItem conflictItem = checkCloudFileForInLocalConflictState(local_path, listItem);
			if (conflictItem != null) {
				storeInternalConflict(conflictItem);
				continue;
			}

			// Children already being downloaded get past the conflict check but are skipped here,
			// so they are not queued twice.
			if (OperationUtils.getOperationFileBusyBy(metaORM.getActualPath_on_cloud()).equals(operationTODO)) {
				continue;
			}

			CloudHeaderImpl processingItemImpl = (CloudHeaderImpl) processingItem;
			String childTitle = metaORM.getTitle();
			String childPathOnCloud = getCloudDependentNestedFileOrFolderPath(metaORM);
			String deeper_parent_path_of_ids = null;
			// Only network-path clouds get a path of ids; for standard-path clouds it stays null.
			if (cloudType.getPathType() == CloudPathType.Network) {
				deeper_parent_path_of_ids = processingItemImpl.getDeeperLevelPathOfIDs(metaORM.getFile_id());
			}
			String deeper_parent_path_titles = processingItemImpl.getDeeperLevelUserVissiblePath(childTitle);

			CloudHeader childCloudHeader = new CloudHeaderImpl(childTitle, childPathOnCloud, local_path,
					deeper_parent_path_of_ids, deeper_parent_path_titles, cloudType);
			grandHeaderChildren.add(childCloudHeader);
			// Each accepted child is counted at once. For example, three accepted files of 10, 20
			// and 30 bytes add 3 to filesInCurrentFolder and 60 to processableSizeOfFileOrFolder.
			accountFileProcessInfo(local_path);
		}

		// A folder with no eligible child returns null, not the empty array that cancellation
		// returns.
		if (grandHeaderChildren.isEmpty()) {
			return null;
		}
		return grandHeaderChildren.toArray(new CloudHeader[grandHeaderChildren.size()]);
	}

	@Override
	protected List<CloudFileMetadataORM> getMetaDatasOfNestedFilesOfCurrentFolder(String parentPathOrId,
																				  CloudStorages storageType){

		// The path type picks the lookup key: Standard clouds are queried by parent path and
		// Network clouds by parent id. Any other path type gets null.
		Context context = EncryptionApplication.getAppContext();
		switch (storageType.getPathType()){
			case Standard:
				return CloudFileMetadataORM.getCloudFileMetaDownloadedByParentPath(context, storageType, parentPathOrId);
			case Network:
				return CloudFileMetadataORM.getCloudFileMetaDownloadedByParentID(context, storageType, parentPathOrId);
		}
		return null;
	}

}
