/*
 * Read-only view of an item's processing plan: total and processable sizes, the file count of the
 * current folder, the files and folder contents to handle, cloud files per folder, and the direct
 * and internal conflicts found.
 */
package com.pridefen.uem.encryption.operations.processitem;

import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ConflictItem.ConflictReason;

import java.util.HashMap;
import java.util.HashSet;

public interface ProcessInfo {

	public long getTotalFolderOrFileSize();

	public long getProcessableFolderOrFileSize();

	public long getProcessableFolderOrFileSizeWithoutUploadSize();

	public int getFilesInCurrentFolder();

	public HashSet<String> getFilesToProcess();

	public HashMap<String, String[]> getFoldersAndFilesToProcess();

	public HashMap<String, CloudHeader[]> getCloudFilesToFolderMap();

	public ConflictItem getDirectConflict();

	public HashMap<ConflictReason, HashSet<ConflictItem>> getInternalConflicts();

}
