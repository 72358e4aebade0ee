/*
 * Gathers what a cloud rename needs: tagged with CLOUD_RENAME, it checks the folder being renamed
 * for items under operation, and it can list the folder's children the same way the download
 * collector does. doCloudFolderProcessing routes to an ItemHeader overload of
 * collectFolderProcessInfo, which checks only the folder itself and stores at most one conflict.
 * Conflicts depend on the cloud path and on whether anything under it is busy; the local path is
 * ignored and the in-cloud check is disabled.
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

public class RenameProcessInfoCollectorCloud extends AbstractProcessInfoCollectorCloud {
	public RenameProcessInfoCollectorCloud() {
		operationTODO = ProgressUtils.OperationType.CLOUD_RENAME;
	}


	@Override
	public ItemProcessInfo collectInfo(AbstractProcessItem file) {
		return null;
	}

	@Override
	protected ConflictItem checkCloudFileForInLocalConflictState(String path_on_local_storage,
																 ItemHeader itemHeader) {
		// The local path argument is unused, which is why collectFolderProcessInfo can pass null.
		// An item already held by a rename is not a conflict.
		if (OperationUtils.getOperationFileBusyBy(itemHeader.getPath_on_cloud()).equals(operationTODO)){
			return null;
		}
		// The rename is blocked when anything beneath the cloud path is busy for this cloud and
		// storage type, and this is reported as CONTAINS_UNDER_OPERATION_ITEMS.
		if(OperationUtils.isChildBusy(itemHeader.getPath_on_cloud(), itemHeader.getCloudType(), itemHeader.getStorageType())){
			ConflictItem conflictItem = new ConflictItem(itemHeader.getPath_on_cloud(), operationTODO,
					ConflictItem.ConflictReason.CONTAINS_UNDER_OPERATION_ITEMS);
			return conflictItem;
		}
		return null;
	}

	@Override
	protected ConflictItem checkCloudFileForInCloudConflictState(String path_on_cloud) {
		// Always returns null, and the child loop in this class never calls it.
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
		// Passing the ItemHeader rather than the CloudHeader selects the overload below, so this
		// method lists no children.
		collectFolderProcessInfo(itemHeader);
	}


	/**
	 * An overload, not an override: it stores a conflict for the folder if one exists and leaves
	 * the counters unchanged.
	 */
	protected void collectFolderProcessInfo(ItemHeader itemHeader) {
		ConflictItem conflictItem = checkCloudFileForInLocalConflictState(null, itemHeader);
		if (conflictItem != null) {
			storeInternalConflict(conflictItem);
		}
	}

	@Override
	protected CloudHeader[] getProcessableFilesOfCurrentFolder(CloudHeader processingItem) {
		// Cancellation gives an empty array, and it is checked again for every child.
		if (isCanceled()) {
			return new CloudHeader[0];
		}

		CloudStorages cloudType = itemHeader.getCloudType();
		List<CloudFileMetadataORM> children = getMetaDatasOfNestedFilesOfCurrentFolder(processingItem.getPath_on_cloud(), cloudType);
		if(children == null){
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

			// Children already being renamed get past the conflict check and are skipped here, so
			// they are not queued twice.
			if (OperationUtils.getOperationFileBusyBy(metaORM.getActualPath_on_cloud()).equals(operationTODO)) {
				continue;
			}

			CloudHeaderImpl processingItemImpl = (CloudHeaderImpl) processingItem;
			String childTitle = metaORM.getTitle();
			String childPathOnCloud = getCloudDependentNestedFileOrFolderPath(metaORM);
			String deeper_parent_path_of_ids = null;
			// Only network-path clouds keep a path of ids; for standard-path clouds it stays null.
			if(cloudType.getPathType() == CloudPathType.Network ){
				deeper_parent_path_of_ids = processingItemImpl.getDeeperLevelPathOfIDs(metaORM.getFile_id());
			}
			String deeper_parent_path_titles = processingItemImpl.getDeeperLevelUserVissiblePath(childTitle);

			CloudHeader childCloudHeader = new CloudHeaderImpl(childTitle, childPathOnCloud, local_path,
					deeper_parent_path_of_ids, deeper_parent_path_titles, cloudType);
			grandHeaderChildren.add(childCloudHeader);
			// Each accepted child adds one to the count, its path to the queue and its byte length
			// to the total.
			accountFileProcessInfo(local_path);
		}

		// Null is returned both when no child qualifies and when the listing is null; only
		// cancellation gives an empty array.
		if (grandHeaderChildren.isEmpty()) {
			return null;
		}
		return grandHeaderChildren.toArray(new CloudHeader[grandHeaderChildren.size()]);
	}

	@Override
	protected List<CloudFileMetadataORM> getMetaDatasOfNestedFilesOfCurrentFolder(String parentPathOrId,
																				  CloudStorages storageType){

		// Standard clouds are queried by parent path and Network clouds by parent id. Any other
		// path type gets null.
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
