/*
 * Base for collectors that inspect a local file or folder before an operation and package the
 * findings into an ItemProcessInfo. collectInfo stores the header and calls doInit, which computes
 * the total size and branches into file or folder handling. build then snapshots the shared
 * fields: sizes, file count, file set, per-folder name map, the item's own conflict and nested
 * conflicts grouped by reason. Subclasses set operationTODO and supply the per-file and per-folder
 * checks. Nothing in this class clears the collections between calls, so a second collectInfo on
 * the same instance adds to the earlier results.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.local;

import android.os.Build;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

public abstract class AbstractProcessInfoCollectorLocal implements ProcessInfoCollector {
	protected IconifiedListItemHeader itemHeader;
	/**
	 * Total bytes of the item from doCalculateItemSize, including files later rejected by
	 * conflicts.
	 */
	protected long size;
	protected HashSet<String> filesToProcess;
	/**
	 * Maps a folder path to the names of its accepted children.
	 */
	protected HashMap<String, String[]> foldersAndFilesToProcess;
	protected int filesInCurrentFolder;
	/**
	 * Bytes of accepted files only; for a single file it is set equal to size.
	 */
	protected long processableFolderOrFileSize;
	/**
	 * Conflict on the item itself; null when the item can proceed.
	 */
	protected ConflictItem directConflict;
	/**
	 * Conflicts of nested files, bucketed by reason so each reason holds a set.
	 */
	protected HashMap<ConflictItem.ConflictReason, HashSet<ConflictItem>> internalConflicts;
	protected ProgressUtils.OperationType operationTODO;
	protected CachedPermissionChecker cachedPermissionChecker;
	/**
	 * Set by cancel(); the walking loops poll it through isCanceled() and stop early.
	 */
	private boolean isCanceled;

	public AbstractProcessInfoCollectorLocal(CachedPermissionChecker cachedPermissionChecker) {
		this.cachedPermissionChecker = cachedPermissionChecker;
		this.filesToProcess = new HashSet<>();
		this.foldersAndFilesToProcess
				= new HashMap<>();
		this.internalConflicts
				= new HashMap<>();
	}

    @Override
	public ItemProcessInfo collectInfo(IconifiedListItemHeader processableItem) {
		itemHeader = processableItem;
		// Times the whole collection for the log line below.
		long start = System.currentTimeMillis();
		doInit();
		Log.i("encryption.execution", this.getClass().getSimpleName() + " info collection time of " + processableItem.getName() + " " + (System.currentTimeMillis() - start) + "ms");
		// Must follow doInit, since build only copies fields that doInit fills.
		return build();
	}

	protected ItemProcessInfo build() {
		ItemProcessInfo processItemInfo = new ItemProcessInfo(size, processableFolderOrFileSize, filesInCurrentFolder, filesToProcess,
				foldersAndFilesToProcess, directConflict, internalConflicts , operationTODO);

		return processItemInfo;

	}

	protected void doInit() {
		doInitAsLocalFileOrFolder();
	}

	protected void doInitAsLocalFileOrFolder() {
		size = doCalculateItemSize();
		// The header's folder flag chooses the branch, even when the path no longer exists on
		// disk.
		if(itemHeader.isFolder()){
			doLocalFolderOperationSpecificProcess();
		} else {
			doLocalFileOperationSpecificProcess();
		}

	}

	private void doLocalFileOperationSpecificProcess() {
		long start = System.currentTimeMillis();
		File file = new File(itemHeader.getPath_on_device());
		directConflict = internalDoFileOperationSpecificProcess(file);
		// The whole size counts as processable even when a direct conflict was found.
		processableFolderOrFileSize = size;
		Log.i("pridefen.encryption", this.getClass().getSimpleName() + " " + itemHeader.getName() + " info collection time  " +(System.currentTimeMillis() - start) + "ms");
	}


	protected abstract ConflictItem internalDoFileOperationSpecificProcess(File file);

	protected void doLocalFolderOperationSpecificProcess() {

		File file = new File(itemHeader.getPath_on_device());

		// A missing folder gets a conflict and is not walked, so all counts stay zero.
		if (!file.exists()) {
			directConflict = new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.FILE_NOT_EXISTS);
			return;
		}
		// KitKat restriction and missing write permission still walk the folder so counts are
		// filled, while a busy folder returns with no counts.
		if(PridefenFileUtils.isKitKatRestricted(itemHeader.getPath_on_device())) {
			directConflict = new ConflictItem(itemHeader.getPath_on_device(), operationTODO, ConflictItem.ConflictReason.KITKAT_RESTRICTION);
			doInternalLocalFolderOperationSpecificProcess(file);
			return;
		}
		if(!hasWritePermission()) {
			directConflict = new ConflictItem(file.getPath(), operationTODO, ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
			doInternalLocalFolderOperationSpecificProcess(file);
			return;
		}
		
		if(isFolderBusy(itemHeader.getPath_on_device())){
			directConflict = new ConflictItem(file.getPath(), operationTODO, ConflictItem.ConflictReason.FILE_IS_BUSY);
			return;
		}
		doInternalLocalFolderOperationSpecificProcess(file);
	}

	protected boolean isFolderBusy(String path) {
		return OperationUtils.isBusy(path);
	}

	protected abstract void doInternalLocalFolderOperationSpecificProcess(File fileForProcess);

	/**
	 * Gives 0 for a missing path; FileUtils.sizeOf throws IllegalArgumentException when the path
	 * vanishes after the exists check, which is caught here so the size stays 0 instead of failing
	 * the collection.
	 */
	protected long doCalculateItemSize() {
		File file = new File(itemHeader.getPath_on_device());
		long length = 0;
		if (!file.exists()) {
			return length;
		}
		try {
			if(file.isFile()){
				length = file.length();
			} else {
				length = FileUtils.sizeOf(file);
			}
		} catch (IllegalArgumentException e) {
			Log.e("encryption.FILE", getClass().getSimpleName() + " error in doCalculateItemSize() " + e.getMessage());
			e.printStackTrace();
		}
		return length;
	}


    /**
     * Recreates the map if it is null, then adds the conflict to the set for its reason;
     * ConflictItems that compare equal collapse into one entry.
     */
    protected void storeInternalConflict(ConflictItem conflict){
		if(internalConflicts==null){
			internalConflicts = new HashMap<>();
		}
		HashSet<ConflictItem> conflicts = internalConflicts.get(conflict.getReason());
		if(conflicts==null){
			conflicts = new HashSet<>();
			internalConflicts.put(conflict.getReason(), conflicts);
		}
		conflicts.add(conflict);
	}

	public boolean hasWritePermission() {
		long start = System.currentTimeMillis();
		boolean hasPermission;
		File destinationPath = new File(itemHeader.getPath_on_device());

		// Before Lollipop, and for internal storage, permission is granted without consulting the
		// cache.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			return true;
		}
		if(PridefenFileUtils.isFileOnInternalStorage(destinationPath)){
			return true;
		}

		String path_todo;
		// For ENCRYPTION or DECRYPTION an existing folder is checked itself, while a file or a
		// missing path is checked through its parent; other operations always use the parent.
		// Example: an existing file /sdcard/x/a.txt checks /sdcard/x, and an existing folder
		// /ext/a checks /ext/a.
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

    @Override
	public void cancel() {
		this.isCanceled = true;
	}

    @Override
	public boolean isCanceled() {
		return isCanceled;
	}

}
