/*
 * Gathers what encrypting cloud files needs: tagged with ENCRYPTION, it walks a cloud folder's
 * children from stored metadata, queues those that have a usable local copy and passes the
 * folder's per-file encryption contract on to them. doCloudFolderProcessing fetches that contract
 * from OperationPerFileContractHolder by the folder's cloud path before collection starts, and the
 * child loop reads it back from the encryptionContract field. A child with no local path is
 * reported as not downloaded, and one held by another operation is reported as busy.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud;

import android.text.TextUtils;

import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.contractcollector.OperationPerFileContractHolder;
import com.pridefen.uem.encryption.operations.contractcollector.PerFileCryptionContract;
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

public class EncryptProcessInfoCollectorCloud extends AbstractProcessInfoCollectorCloud {
	/**
	 * Holds the contract of the folder being collected, shared by all of its children. Each
	 * doCloudFolderProcessing call replaces it, and while it is null no contract is passed on.
	 */
	private PerFileCryptionContract encryptionContract;

	public EncryptProcessInfoCollectorCloud() {
		operationTODO = ProgressUtils.OperationType.ENCRYPTION;
	}


	@Override
	public ItemProcessInfo collectInfo(AbstractProcessItem file) {
		return null;
	}

	@Override
	protected ConflictItem checkCloudFileForInLocalConflictState(String path_on_local_storage,
																 ItemHeader itemHeader) {
		// Without a local copy there is nothing to encrypt. The result is a FILE_IS_NOT_DOWNLOADED
		// conflict keyed by the cloud path, which also records whether the item is a folder.
		if (TextUtils.isEmpty(path_on_local_storage)) {
			ConflictItem conflictItem = new ConflictItem(itemHeader.getPath_on_cloud(), itemHeader.getName(),
					itemHeader.isFolder(),
					itemHeader.getCloudType(),
					operationTODO,
					ConflictItem.ConflictReason.FILE_IS_NOT_DOWNLOADED,
					"");
			return conflictItem;
		} else {
			File fileCandidate = new File(path_on_local_storage);
			// A file already held by an encryption is not a conflict; the caller then skips it
			// with its own busy check.
			if (OperationUtils.getOperationFileBusyBy(fileCandidate.getPath()).equals(operationTODO)) {
				return null;
			}
			// Any other operation gives a FILE_IS_BUSY conflict keyed by the local path.
			if (OperationUtils.isBusy(fileCandidate.getPath())) {
				ConflictItem conflictItem = new ConflictItem(fileCandidate.getPath(),
						operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY);
				return conflictItem;
			}
		}
		return null;
	}

	@Override
	protected ConflictItem checkCloudFileForInCloudConflictState(String path_on_cloud) {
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
		// This must run before collectFolderProcessInfo so that the child loop sees this folder's
		// contract.
		encryptionContract = OperationPerFileContractHolder.
				getInstance().getPerFileEncryptionContract(itemHeader.getPath_on_cloud());
		collectFolderProcessInfo(processingItem);
	}


	@Override
	protected CloudHeader[] getProcessableFilesOfCurrentFolder(CloudHeader processingItem) {
		if (isCanceled()) {
			return new CloudHeader[0];
		}

		CloudStorages cloudType = itemHeader.getCloudType();
		List<CloudFileMetadataORM> children = getMetaDatasOfNestedFilesOfCurrentFolder(processingItem.getPath_on_cloud(), cloudType);
		// A null listing is passed on as null; cancellation instead gives an empty array.
		if (children == null) {
			return null;
		}
		Collection<CloudHeader> grandHeaderChildren = new ArrayList<>();
		for (CloudFileMetadataORM metaORM : children) {
			if (isCanceled()) {
				return new CloudHeader[0];
			}

			if (!metaORM.isMetadataValid()) {
				continue;
			}
			String local_path = metaORM.getLocal_path();
			ItemHeader listItem = metaORM.getListItemHeader();
			ConflictItem conflictItem = checkCloudFileForInLocalConflictState(local_path, listItem);
			if (conflictItem != null) {
				// Conflicting children still add to filesInCurrentFolder, although they are
				// neither queued nor sized.
				filesInCurrentFolder++;
				storeInternalConflict(conflictItem);
			} else {
				// Here the same-operation check uses the local path, which is non-empty on this
				// branch. Children skipped here also miss the contract step below.
				if (OperationUtils.getOperationFileBusyBy(local_path).equals(operationTODO)) {
					continue;
				}
				CloudHeaderImpl processingItemImpl = (CloudHeaderImpl) processingItem;
				String childTitle = metaORM.getTitle();
				String childPathOnCloud = getCloudDependentNestedFileOrFolderPath(metaORM);
				String deeper_parent_path_of_ids = null;
				if (cloudType.getPathType() == CloudPathType.Network) {
					deeper_parent_path_of_ids = processingItemImpl.getDeeperLevelPathOfIDs(metaORM.getFile_id());
				}
				String deeper_parent_path_titles = processingItemImpl.getDeeperLevelUserVissiblePath(childTitle);

				CloudHeader childCloudHeader = new CloudHeaderImpl(childTitle, childPathOnCloud, local_path,
						deeper_parent_path_of_ids, deeper_parent_path_titles, cloudType);
				grandHeaderChildren.add(childCloudHeader);
				// local_path is non-empty here, because an empty one produced a conflict above.
				accountFileProcessInfo(local_path);
			}
			// Contracts are passed on for both queued and conflicting children, but only if the
			// folder had a contract.
			if(encryptionContract == null){
				continue;
			}
			// Not-downloaded children have no local path to key on. A file that already has a
			// contract keeps it, so the first contract assigned wins.
			if(TextUtils.isEmpty(local_path)
					|| OperationPerFileContractHolder.getInstance().hasContractForFile(local_path)){
				continue;
			}
            OperationPerFileContractHolder.getInstance().addPerFileCryptionContract(local_path, encryptionContract);
		}

		// No eligible child gives null, while cancellation gives an empty array.
		if (grandHeaderChildren.isEmpty()) {
			return null;
		}
		return grandHeaderChildren.toArray(new CloudHeader[grandHeaderChildren.size()]);
	}

}
