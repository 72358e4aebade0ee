/*
 * Describes one copy or move job: a source path, an optional destination, folder and cloud flags,
 * a size and the set of files chosen inside it. Callers set the running operation, then call
 * initForOperation, which stores the info collected for this item and activates the marker for
 * that operation. Processable-size and conflict queries then read that collected info. While the
 * job runs, setInProgressMarker and resetProgressMarker tag and untag both the source and the
 * computed destination path and refresh the matching list rows. As a Parcelable it carries only
 * its paths, flags, size, count and file set.
 */
package com.pridefen.uem.encryption.utils.copymoveoperations;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.ItemWithDestinationPath;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.OperationMarkersFactory;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.google.common.collect.HashMultimap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FilenameUtils;

public class CopyMoveBuffer extends AbstractProcessItem implements ItemWithDestinationPath{

	/**
	 * Shared counter across all instances; getAndIncrement keeps numbers unique even when buffers
	 * are built on several threads.
	 */
	static final AtomicLong seq = new AtomicLong(0l);
	/**
	 * Assigned at construction and never parcelled, so a buffer rebuilt from a Parcel gets a new
	 * number; equals and hashCode ignore it.
	 */
	final long sequenceNumber;

	public static final Parcelable.Creator<CopyMoveBuffer> CREATOR = new Parcelable.Creator<CopyMoveBuffer>() {

		@Override
		public CopyMoveBuffer createFromParcel(Parcel parcel) {
			return new CopyMoveBuffer(parcel);
		}

		@Override
		public CopyMoveBuffer[] newArray(int size) {
			return new CopyMoveBuffer[size];
		}
	};
	/**
	 * Created lazily by its getter and not written to the Parcel.
	 */
	private HashMap<String,String[]> filesAndFoldersToProcess;
	/**
	 * Count reported by getFilesCountToProcess and getFilesInCurrentFolder; it is used only when
	 * the item is a folder.
	 */
	protected int fileInFolderToProcess = 0;

	public CopyMoveBuffer(String src,String dst, long sz, boolean folder, boolean isCloudItem) {
		this(src, dst, folder, isCloudItem);
		this.size = sz;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later read. itemHeader is not restored, so methods that use it need a
	 * header set some other way.
	 */
	protected CopyMoveBuffer(Parcel parcel) {
		this.sequenceNumber = CopyMoveBuffer.seq.getAndIncrement();
		src = parcel.readString();
		dst = parcel.readString();
		folder = parcel.readByte() == 1;
		size = parcel.readLong();
		isCloudItem = parcel.readByte() == 1;
		fileInFolderToProcess = parcel.readInt();
		// the file list is always written, possibly empty
		ArrayList<String> list = new ArrayList<String>();
		parcel.readStringList(list);
		// An empty list leaves filesToProcess null, and getFilesToProcess then hands out a fresh
		// empty set.
		if (!list.isEmpty()) {
			filesToProcess = new HashSet<String>(list);
		}
	}

	/**
	 * size stays 0 and itemHeader stays null until they are set separately.
	 */
	public CopyMoveBuffer(String src, String dst, boolean isDir, boolean isCloudItem) {
		this.sequenceNumber = CopyMoveBuffer.seq.getAndIncrement();
		this.src = src;
		this.dst = dst;
		folder = isDir;
		this.isCloudItem = isCloudItem;
	}

	protected String src;

	protected String dst;

	protected boolean folder;
	protected long size;

	protected boolean isCloudItem;

	/**
	 * Takes the cloud path for cloud items and the device path otherwise, leaves dst null and
	 * stores cloudFilePathLength as the size.
	 */
	public CopyMoveBuffer(ItemHeader header, long cloudFilePathLength) {
		this(header.isCloudItem() ? header.getPath_on_cloud() : header.getPath_on_device(), null, cloudFilePathLength,
				header.isFolder(), header.isCloudItem());
		itemHeader = new IconifiedListItemHeader(header);
	}

	public CopyMoveBuffer(ItemHeader header) {
		this(header.isCloudItem() ? header.getPath_on_cloud() : header.getPath_on_device(), null, header.isFolder(), header
				.isCloudItem());
		itemHeader = new IconifiedListItemHeader(header);
	}

	public String getSrc() {
		return src;
	}

	/**
	 * folder is switched on only when src exists locally as a directory; a later non-directory src
	 * never clears it.
	 */
	public void setSrc(String src) {
		this.src = src;
		if (src != null)
			if (new File(src).isDirectory())
				folder = true;
	}

	public String getDst() {
		return dst;
	}

	public void setDst(String dst) {
		this.dst = dst;
	}

	public int getFileInFolderToProcess() {
		return fileInFolderToProcess;
	}

	public void setFileInFolderToProcess(int fileInFolderToProcess) {
		this.fileInFolderToProcess = fileInFolderToProcess;
	}

	@Override
	public long getTotalFolderOrFileSize() {
		return size;
	}

	@Override
	public long getProcessableFolderOrFileSize() {
		// Stays 0 until initForOperation has stored the collected process info.
		if (itemProcessInfo != null)
			return itemProcessInfo.getProcessableFolderOrFileSize();
		return 0l;
	}

	@Override
	public long getFilesCountToProcess() {
		// A plain file always counts as 1. A folder reports the stored count, for example 12 after
		// setFileInFolderToProcess(12).
		return isFolder() ? fileInFolderToProcess : 1L;
	}

	@Override
	public void initForOperation(ProcessInfoCollector infoCollector) {
		// getOperationMarker is looked up by getRunningOperation(), so setRunningOperation should
		// be called before this.
		itemProcessInfo = infoCollector.collectInfo(this);
		setOperationMarkerActive();
	}

	@Override
	public IconifiedListItemHeader getItemHeader() {
		return itemHeader;
	}

	@Override
	public long getProcessableFolderOrFileSizeWithoutUploadSize() {
		// Returns the same total size as getTotalFolderOrFileSize.
		return size;
	}

	@Override
	public int getFilesInCurrentFolder() {
		return fileInFolderToProcess;
	}

	protected HashSet<String> filesToProcess;

	@Override
	public HashSet<String> getFilesToProcess() {
		if (filesToProcess == null)
			filesToProcess = new HashSet<String>();
		return filesToProcess;
	}

	@Override
	public HashMap<String, String[]> getFoldersAndFilesToProcess() {
		if (filesAndFoldersToProcess == null) filesAndFoldersToProcess = new HashMap<String, String[]>();
		return filesAndFoldersToProcess;
	}

	public void setFilesAndFoldersToProcess(HashMap<String, String[]> filesAndFoldersToProcess) {
		this.filesAndFoldersToProcess = filesAndFoldersToProcess;
	}

	@Override
	public ConflictItem getDirectConflict() {
		return itemProcessInfo != null ? itemProcessInfo.getDirectConflict() : null;
	}

	@Override
	public HashMap<ConflictItem.ConflictReason, HashSet<ConflictItem>> getInternalConflicts() {
		// Needs itemProcessInfo, which only initForOperation or the info collector sets.
		return itemProcessInfo.getInternalConflicts();
	}

	public void setFilesToProcess(HashSet<String> filesToProcess) {
		this.filesToProcess = filesToProcess;
	}

	@Override
	public String getName() {
		// Last path segment of src, for example "b.txt" from "/sdcard/a/b.txt".
		return FilenameUtils.getName(src);
	}

	@Override
	public String getPath_on_device() {
		return src;
	}

	@Override
	public String getPath_on_cloud() {
		return null;
	}

	@Override
	public String getPath_of_IDs() {
		return null;
	}

	@Override
	public void setPath_on_device(String path) {
		// Updates both src and the wrapped header, so itemHeader must already exist.
		this.src = path;
		itemHeader.setPath_on_device(path);
	}

	@Override
	public void setUser_visible_path(String path) {
		itemHeader.setUser_visible_path(path);
	}

	/**
	 * Returns src, not the visible path stored in the header by setUser_visible_path.
	 */
	@Override
	public String getUser_visible_path() {
		return src;
	}

	@Override
	public boolean isFolder() {
		return folder;
	}

	@Override
	public StorageType getStorageType() {
		// Only non-cloud items ask the header, which must be set.
		if (isCloudItem)
			return StorageType.Cloud;
		else
			return itemHeader.getStorageType();
	}

	@Override
	public CloudStorages getCloudType() {
		return null;
	}
	

	@Override
	public boolean isUploadAfterSuccessMainOperation() {
		return false;
	}

	@Override
	public HashMap<String, CloudHeader[]> getCloudFilesToFolderMap() {
		return null;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	public long getSize() {		
		return size;
	}

	@Override
	public boolean isCloudItem() {
		return isCloudItem;
	}

	@Override
	public boolean isDownloaded() {
		return itemHeader.isDownloaded();
	}
	
	public void setIsCloudItem(boolean isCloudItem) {
		this.isCloudItem = isCloudItem;
	}

	public void setIsFolder(boolean isEntityFolder) {
		this.folder = isEntityFolder;
	};

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Order written here is the order the Parcel constructor reads; a null or empty file set
		// goes out as an empty list.
		parcel.writeString(src);
		parcel.writeString(dst);
		parcel.writeByte((byte) (folder ? 1 : 0));
		parcel.writeLong(size);
		parcel.writeByte((byte) (isCloudItem ? 1 : 0));
		parcel.writeInt(fileInFolderToProcess);

		List<String> list = new ArrayList<String>();
		if (filesToProcess != null && filesToProcess.size() > 0) {
			list.addAll(filesToProcess);
		}
		parcel.writeStringList(list);
	}

	@Override
	public int describeContents() {
		return 0;  
	}

	@Override
	public void setRunningOperation(ProgressUtils.OperationType operation) {
		this.operationToDo = operation;
	}
	
	
	@Override
	public ProgressUtils.OperationType getRunningOperation() {
		return operationToDo;
	}

	@Override
	public boolean isItemConfictThisConflict(ConflictItem.ConflictReason reason) {
		if (!isItemInConflict()) {
			return false;
		}
		return getDirectConflict().getReason().equals(reason);
	}

	@Override
	public boolean isItemInConflict() {
		return getDirectConflict() != null;
	}

	@Override
	public void setOperationMarkerActive() {
		OperationMarkersFactory.getInstance().getOperationMarker(getRunningOperation()).setOperationMarkerActive(this);
	}

	@Override
	public void resetOperationMarker() {
		OperationMarkersFactory.getInstance().getOperationMarker(getRunningOperation()).resetOperationMarker(this);
	}

	@Override
	public void setInProgressMarker() {
		// Marks both ends of the job with the running operation, then refreshes each path's row so
		// the marker shows.
		ProgressUtils.ProgressMarkerHolder.getInstance().setProgressMarker(getMarkerablePath(), getRunningOperation());
		ProgressUtils.ProgressMarkerHolder.getInstance().setProgressMarker(getMarkerableDestPath(), getRunningOperation());
		IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(
				EncryptionApplication.getAppContext(), getMarkerablePath());
		IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(
				EncryptionApplication.getAppContext(), getMarkerableDestPath());
	}

	@Override
	public void resetProgressMarker() {
		// Clears the markers and cached states for both paths before refreshing the rows, so the
		// UI redraws without them.
		ProgressUtils.ProgressMarkerHolder.getInstance().removeProgressMarker(getMarkerablePath());
		ProgressUtils.ProgressMarkerHolder.getInstance().removeProgressMarker(getMarkerableDestPath());
		EncryptionApplication.getApplication().getOperationManager()	.getCacheHolder().getStateCacheHolder().removeState(getMarkerablePath());
		EncryptionApplication.getApplication().getOperationManager()	.getCacheHolder().getStateCacheHolder().removeState(getMarkerableDestPath());
		IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(EncryptionApplication.getAppContext(), getMarkerablePath());
		IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(EncryptionApplication.getAppContext(), getMarkerableDestPath());
	}

	@Override
	public String getSrcPath() {
		return src;
	}

	@Override
	public String getDestinationPath() {
		return dst;
	}

	@Override
	public String getMarkerablePath() {
		// Every branch yields src, since getPath_on_device also returns src. isDownloaded is only
		// evaluated for cloud files, which need a header.
		return !isCloudItem() ? getPath_on_device() : isFolder() ? src : isDownloaded() ? src
				: src;
	}

	@Override
	public String getMarkerableDestPath() {
		// For local items it joins dst and the name, adding "/" only when missing. Both dst
		// "/sdcard/out" and dst "/sdcard/out/" with src "/sdcard/a/b.txt" give
		// "/sdcard/out/b.txt". For cloud items dst is returned unchanged, and in either case dst
		// must be set.
		return !isCloudItem() ? getDestinationPath()
				+ (!getDestinationPath().endsWith("/") ? "/" : "") + getName() : isFolder() ? getDestinationPath()
				: isDownloaded() ? getDestinationPath() : getDestinationPath();
	}

	/**
	 * Identity is folder flag, src and dst, with dst allowed to be null; size, cloud flag and
	 * sequenceNumber do not count. src must be non-null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CopyMoveBuffer))
			return false;
		final CopyMoveBuffer other = (CopyMoveBuffer) obj;
		if (this.folder != other.folder) {
			return false;
		}
		if (!this.src.equals(other.src)) {
			return false;
		}
		if (this.dst != null ? !this.dst.equals(other.dst) : other.dst != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields equals compares, so equal buffers collide in hash sets and
		// maps.
		int result = src.hashCode();
		result = 31 * result + (dst != null ? dst.hashCode() : 0);
		result = 31 * result + (folder ? 1 : 0);
		return result;
	}

	public void setDirectConflict(ConflictItem.ConflictReason reason) {
		// Records the conflict against the device path and running operation; itemProcessInfo must
		// already exist from initForOperation.
		ConflictItem conflictItem = new ConflictItem(getPath_on_device(), getRunningOperation(), reason);
		itemProcessInfo.setDirectConflict(conflictItem);
	}

	/**
	 * Cloud conflict state does not apply here, so these cloud hooks store nothing and the getter
	 * returns null.
	 */
	@Override
	public void addCloudConflictState(CloudFilesConflictStates state) {
		// do nothing
	}

	@Override
	public HashMultimap<CloudFilesConflictStates, Boolean> getCloudItemConflictsMap() {
		return null;
	}

	@Override
	public void setCloudItemConflictsMap(HashMultimap<CloudFilesConflictStates, Boolean> cloudActionMap) {
		// do nothing
	}

	@Override
	public void setUploadAfterSuccessMainOperation(boolean value) {
		// do nothing
	}
}
