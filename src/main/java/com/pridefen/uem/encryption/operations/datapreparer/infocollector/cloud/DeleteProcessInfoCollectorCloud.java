/*
 * Gathers what a cloud delete needs: tagged with DELETION, it lists a cloud folder's children from
 * stored metadata, turns each eligible child into a CloudHeader and diverts children that another
 * operation holds into stored conflicts. Each child is checked by its local path first and, only
 * if that passes, by its cloud path, so one busy item yields at most one conflict. The counters
 * filesInCurrentFolder, filesToProcess and processableSizeOfFileOrFolder, and
 * collectFolderProcessInfo, are inherited; the methods here plug into that shared collection.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud;

import android.text.TextUtils;

import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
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

public class DeleteProcessInfoCollectorCloud extends AbstractProcessInfoCollectorCloud {
	public DeleteProcessInfoCollectorCloud() {
		// operationTODO is the value every busy check compares against, so it must be set before
		// any collection runs.
		operationTODO = ProgressUtils.OperationType.DELETION;
	}

	@Override
	public ItemProcessInfo collectInfo(AbstractProcessItem file) {
		// Plain process items get nothing from this collector; null is returned for every one.
		return null;
	}

	@Override
	public ItemProcessInfo collectInfo(IconifiedListItemHeader item) {
		// Icon list items go through the inherited collection unchanged.
		return super.collectInfo(item);
	}

	@Override
	protected ConflictItem checkCloudFileForInLocalConflictState(String localPath, ItemHeader itemHeader) {
		// An empty or null local path means there is no local copy to check, so no local conflict
		// is raised.
		if(!TextUtils.isEmpty(localPath)){
			File fileCandidate = new File(localPath);
			// A file already held by a deletion is not a conflict: null is returned here, and the
			// busy-by check in getProcessableFilesOfCurrentFolder drops it later.
			if (OperationUtils.getOperationFileBusyBy(fileCandidate.getPath()).equals(operationTODO)){
				return null;
			}
			// Being busy with any other operation, e.g. an encryption in progress, gives a
			// FILE_IS_BUSY conflict keyed by the local path.
			if (OperationUtils.isBusy(fileCandidate.getPath())){
				ConflictItem conflictItem = new ConflictItem(fileCandidate.getPath(),
						operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY);
				return conflictItem;
			}
		}

		return null;
	}


	@Override
	protected ConflictItem checkCloudFileForInCloudConflictState(String path_on_cloud) {
		// Applies the same rule as the local check, but to the cloud path.
		if (OperationUtils.getOperationFileBusyBy(path_on_cloud).equals(operationTODO)){
			return null;
		}
		if (OperationUtils.isBusy(path_on_cloud)){
			ConflictItem conflictItem = new ConflictItem(path_on_cloud,
					operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY);
			return conflictItem;
		}
		return null;
	}

	@Override
	protected void doCloudFolderProcessing(ItemHeader itemHeader, CloudHeader processingItem) {
		// Folders go through the inherited collectFolderProcessInfo with the CloudHeader.
		collectFolderProcessInfo(processingItem);
	}

	@Override
	public void accountFileProcessInfo(String fileCandidatePath) {
		File fileCandidate = new File(fileCandidatePath);
		// Adds one file to the folder count, its path to the queue and its size to the total;
		// File.length() gives 0 for a path that does not exist.
		filesInCurrentFolder++;
		filesToProcess.add(fileCandidate.getPath());
		processableSizeOfFileOrFolder += fileCandidate.length();
	}

	@Override
	protected CloudHeader[] getProcessableFilesOfCurrentFolder(CloudHeader processingItem) {
		// Cancellation returns an empty array, not null, and is checked again for every child so
		// that a long listing stops early.
		if (isCanceled()) {
			return new CloudHeader[0];
		}

		CloudStorages cloudType = itemHeader.getCloudType();
		List<CloudFileMetadataORM> children = getMetaDatasOfNestedFilesOfCurrentFolder(processingItem.getPath_on_cloud(),cloudType);
		// A null listing is passed on as null, unlike the empty array returned when no child
		// qualifies.
		if(children == null){
			return null;
		}
		Collection<CloudHeader> grandHeaderChildren = new ArrayList<>();
		for(CloudFileMetadataORM metaORM : children){
			if(isCanceled()){
				return new CloudHeader[0];
			}

			// Children with invalid metadata are skipped without any conflict.
			if( !metaORM.isMetadataValid() ){
				continue;
			}

			String local_path = metaORM.getLocal_path();
			ItemHeader listItem= metaORM.getListItemHeader();
			ConflictItem conflictItem =  checkCloudFileForInLocalConflictState(local_path, listItem);
			if(conflictItem == null){
				// The cloud-path check runs only when the local check found nothing.
				conflictItem = checkCloudFileForInCloudConflictState(metaORM.getActualPath_on_cloud());
			}
			if(conflictItem != null){
				storeInternalConflict(conflictItem);
				continue;
			}
			// Children already being deleted get past both conflict checks, and this check keeps
			// them from being queued a second time.
			if(!OperationUtils.getOperationFileBusyBy(metaORM.getActualPath_on_cloud()).equals(operationTODO)){
				CloudHeaderImpl processingItemImpl = (CloudHeaderImpl) processingItem;
				String childTitle = metaORM.getTitle();
				String childPathOnCloud = getCloudDependentNestedFileOrFolderPath(metaORM);
				String deeper_parent_path_of_ids = null;
				// Only network-path clouds keep a path of ids; for standard-path clouds it stays
				// null.
				if(cloudType.getPathType() == CloudPathType.Network ){
					deeper_parent_path_of_ids	= processingItemImpl.getDeeperLevelPathOfIDs(metaORM.getFile_id());
				}
				String deeper_parent_path_titles = processingItemImpl.getDeeperLevelUserVissiblePath(childTitle);

				CloudHeader childCloudHeader       =   new CloudHeaderImpl(childTitle, childPathOnCloud, local_path,
						deeper_parent_path_of_ids, deeper_parent_path_titles, cloudType);
				grandHeaderChildren.add(childCloudHeader);
			}

		}

		if(grandHeaderChildren.isEmpty()){
			return new CloudHeader[0];
		}
		return grandHeaderChildren.toArray(new CloudHeader[grandHeaderChildren.size()]);
	}

}
