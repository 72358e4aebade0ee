/*
 * Extends the local collector to operations that have a source and a destination, taking an
 * AbstractProcessItem that must also be an ItemWithDestinationPath. collectInfo keeps the item in
 * both views, takes the header from it, runs doInit and build. File and folder handling are
 * rerouted to overloads that receive the destination item. hasWritePermissionDest applies the
 * inherited permission rule to the destination path. Buffers produced by folder handling
 * accumulate in a list for later use.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.local;

import android.os.Build;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.operations.processitem.ItemWithDestinationPath;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.io.File;
import java.util.ArrayList;

public abstract class AbstractProcessInfoCollectorLocalWithDest extends AbstractProcessInfoCollectorLocal {
	protected ItemWithDestinationPath itemWithDest;
	protected AbstractProcessItem mProcessItemWithDest;

	/**
	 * Folder buffers appended by subclasses after their nested files are collected.
	 */
	protected ArrayList<CopyMoveBuffer> foldersAndFilesAsAbstractProcessItemsToProcess;


    public AbstractProcessInfoCollectorLocalWithDest(CachedPermissionChecker cachedPermissionChecker) {
		super(cachedPermissionChecker);
		this.foldersAndFilesAsAbstractProcessItemsToProcess
        = new ArrayList<>();
	}


	@Override
	public ItemProcessInfo collectInfo(AbstractProcessItem processableItemWithDest) {
		this.mProcessItemWithDest = processableItemWithDest;
		// Throws ClassCastException unless the process item also implements
		// ItemWithDestinationPath.
		this.itemWithDest = (ItemWithDestinationPath)processableItemWithDest;
		itemHeader = processableItemWithDest.getItemHeader();
		doInit();
		return build();
	}

	@Override
	protected void doInitAsLocalFileOrFolder() {
		size = doCalculateItemSize();
		// The process item, not the header, decides between file and folder handling here.
		if(mProcessItemWithDest.isFolder()){
			doLocalFolderOperationSpecificProcess();
		} else {
			doLocalFileOperationSpecificProcess();
		}

	}
	
	/**
	 * Passes the destination item instead of a File, so the File overload of the base class is not
	 * used on this path.
	 */
	private void doLocalFileOperationSpecificProcess() {
		long start = System.currentTimeMillis();
		directConflict = internalDoFileOperationSpecificProcess(itemWithDest);
		processableFolderOrFileSize = size;
		Log.i("encryption.execution", this.getClass().getSimpleName() + " " + itemHeader.getName() + " info collection time  " +(System.currentTimeMillis() - start) + "ms");
	}


	protected abstract ConflictItem internalDoFileOperationSpecificProcess(ItemWithDestinationPath item);

	@Override
	protected void doLocalFolderOperationSpecificProcess() {

		// Unlike the base version, this path has no KitKat restriction check.
		File file = new File(itemHeader.getPath_on_device());

		if (!file.exists()) {
			directConflict = new ConflictItem(itemHeader.getPath_on_device(),operationTODO, ConflictItem.ConflictReason.FILE_NOT_EXISTS);
			return;
		}
		// Uses the inherited hasWritePermission on the source path; destination permission is
		// checked separately through hasWritePermissionDest.
		if(!hasWritePermission()) {
			directConflict = new ConflictItem(file.getPath(), operationTODO, ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
			doInternalLocalFolderOperationSpecificProcess(itemWithDest);
			return;
		}

		if(isFolderBusy(itemHeader.getPath_on_device())){
			directConflict = new ConflictItem(file.getPath(), operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY);
			return;
		}
		doInternalLocalFolderOperationSpecificProcess(itemWithDest);
	}

	protected abstract void doInternalLocalFolderOperationSpecificProcess(ItemWithDestinationPath processItem);


	/**
	 * Applies the same rules as hasWritePermission to itemWithDest's destination path: granted
	 * before Lollipop or on internal storage, otherwise looked up in the permission cache.
	 */
	public boolean hasWritePermissionDest() {
		long start = System.currentTimeMillis();
		boolean hasPermission;
		File destinationPath = new File(itemWithDest.getDestinationPath());

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			return true;
		}
		if(PridefenFileUtils.isFileOnInternalStorage(destinationPath)){
			return true;
		}

		String path_todo;
		// Example: for COPY, destination /ext/out/a.txt checks /ext/out whether or not it exists.
		if(operationTODO.equals(ProgressUtils.OperationType.ENCRYPTION) ||
				operationTODO.equals(ProgressUtils.OperationType.DECRYPTION)){
				path_todo = destinationPath.exists() ?
				        destinationPath.isFile() ? destinationPath.getParent() : destinationPath.getPath() : destinationPath.getParent();
			} else {
				path_todo = destinationPath.getParent();
			}
		hasPermission = cachedPermissionChecker.checkPathHasPermission(path_todo, EncryptionApplication.getAppContext());
		Log.i("encryption.execution", this.getClass().getSimpleName() + ", permission check for "
				+ itemHeader.getName() + " has taken " + (System.currentTimeMillis()-start) + "ms");
		return hasPermission;
	}
}
