/*
 * Wraps one list item header as a unit of work for an operation, delegating name, paths, cloud
 * state and the upload-after-success flag to the header, and sizes, file lists and conflicts to an
 * ItemProcessInfo built by initForOperation. The running operation must be set before
 * initForOperation, because that call and every marker method pick their marker by it. Operation
 * markers go through OperationMarkersFactory, while in-progress markers go to ProgressMarkerHolder
 * under the path from getMarkerablePath. Only the header and process info travel through a Parcel.
 */
package com.pridefen.uem.encryption.operations.processitem;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.OperationMarkersFactory;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.google.common.collect.HashMultimap;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

/**
 * ProcessItem
 */
public class ProcessItem extends AbstractProcessItem {

	/**
	 * Source of name, paths and cloud state; the path setters below write straight into this
	 * object, so anyone else holding the same header sees the change.
	 */
	private IconifiedListItemHeader itemHeader;

	/**
	 * Set only through setRunningOperation and not written to the parcel, so it is null after
	 * construction or unparceling.
	 */
	private ProgressUtils.OperationType operationToDo;

	/**
	 * Null until initForOperation runs or a parcel supplies one; most getters below fall back to 0
	 * or null while it is null.
	 */
	private ItemProcessInfo itemProcessInfo;

	public ProcessItem(IconifiedListItemHeader iconifiedListItem) {
		this.itemHeader = iconifiedListItem;
	}

	/**
	 * The flag is stored on the header, not on this wrapper, so it stays with the header wherever
	 * it is reused.
	 */
	public ProcessItem(IconifiedListItemHeader iconifiedListItem, boolean uploadAfterSuccess) {
		this(iconifiedListItem);
		iconifiedListItem.setUploadAfterSuccessMainOperation(uploadAfterSuccess);
	}

	/**
	 * Collects sizes, file lists and conflicts for the header, then marks the item active for the
	 * running operation.
	 */
	public void initForOperation(ProcessInfoCollector processInfoCollector) {
		this.itemProcessInfo = processInfoCollector.collectInfo(itemHeader);
		setOperationMarkerActive();
	}

	@Override
	public String getName() {
		return this.itemHeader.getName();
	}

	@Override
	public String getPath_on_device() {
		return itemHeader.getPath_on_device();
	}

	@Override
	public void setPath_on_device(String path_on_device) {
		itemHeader.setPath_on_device(path_on_device);
	}

	@Override
	public void setUser_visible_path(String user_visible_path) {
		itemHeader.setUser_visible_path(user_visible_path);
	}

	@Override
	public String getPath_on_cloud() {
		return itemHeader.getPath_on_cloud();
	}

	@Override
	public String getUser_visible_path() {
		return itemHeader.getUser_visible_path();
	}

	@Override
	public String getPath_of_IDs() {
		return itemHeader.getPath_of_IDs();
	}

	@Override
	public boolean isFolder() {
		return this.itemHeader.isFolder();
	}

	@Override
	public CloudStorages getCloudType() {
		return itemHeader.getCloudType();
	}

	@Override
	public StorageType getStorageType() {
		return itemHeader.getStorageType();
	}

	@Override
	public boolean isCloudItem() {
		return itemHeader.isCloudItem();
	}

	@Override
	public boolean isDownloaded() {
		return itemHeader.isDownloaded();
	}

	@Override
	public HashMultimap<CloudFilesConflictStates, Boolean> getCloudItemConflictsMap() {
		return itemHeader.getCloudItemConflictsMap();
	}

	@Override
	public void setCloudItemConflictsMap(HashMultimap<CloudFilesConflictStates, Boolean> cloudItemConflictsMap) {
		itemHeader.setCloudItemConflictsMap(cloudItemConflictsMap);
	}

	@Override
	public void addCloudConflictState(CloudFilesConflictStates State) {
		itemHeader.addCloudConflictState(State);
	}

	@Override
	public long getProcessableFolderOrFileSize() {
		if (itemProcessInfo != null) {
			return itemProcessInfo.getProcessableFolderOrFileSize();
		}

		return 0;
	}

	@Override
	public long getFilesCountToProcess() {
		// A file counts as one; a folder reports the file count collected for it.
		return isFolder() ? itemProcessInfo.getFilesInCurrentFolder() : 1;
	}

	@Override
	public long getProcessableFolderOrFileSizeWithoutUploadSize() {
		if (itemProcessInfo != null) {
			// With upload after success the collected size is halved by integer division, e.g.
			// 2,001 gives 1,000.
			if (isUploadAfterSuccessMainOperation()) {
				return itemProcessInfo.getProcessableFolderOrFileSize() / 2;
			}
			return itemProcessInfo.getProcessableFolderOrFileSize();
		}
		return 0;
	}

	@Override
	public int getFilesInCurrentFolder() {
		if (itemProcessInfo != null) {
			return itemProcessInfo.getFilesInCurrentFolder();
		}
		return 0;
	}

	@Override
	public HashSet<String> getFilesToProcess() {
		if (itemProcessInfo != null) {
			return itemProcessInfo.getFilesToProcess();
		}
		return null;
	}

	@Override
	public HashMap<String, String[]> getFoldersAndFilesToProcess() {
		if (itemProcessInfo != null) {
			return itemProcessInfo.getFoldersAndFilesToProcess();
		}
		return null;
	}

	@Override
	public HashMap<String, CloudHeader[]> getCloudFilesToFolderMap() {
		if (itemProcessInfo != null) {
			return itemProcessInfo.getCloudFilesToFolderMap();
		}
		return null;
	}

	@Override
	public ConflictItem getDirectConflict() {
		if (itemProcessInfo != null) {
			return itemProcessInfo.getDirectConflict();
		}
		return null;
	}

	/**
	 * The conflict is tagged with the device path and the running operation; process info must
	 * already exist.
	 */
	public void setDirectConflict(ConflictItem.ConflictReason reason) {
		ConflictItem conflict = new ConflictItem(this.getPath_on_device(), getRunningOperation(), reason);
		itemProcessInfo.setDirectConflict(conflict);
	}

	@Override
	public HashMap<ConflictItem.ConflictReason, HashSet<ConflictItem>> getInternalConflicts() {
		if (itemProcessInfo != null) {
			return itemProcessInfo.getInternalConflicts();
		}
		return null;
	}

	// PARCELABLE IMPLEMENTATION
	public static final Parcelable.Creator<ProcessItem> CREATOR = new Parcelable.Creator<ProcessItem>() {
		public ProcessItem createFromParcel(Parcel in) {
			return new ProcessItem(in);
		}

		public ProcessItem[] newArray(int size) {
			return new ProcessItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Header first, then process info; the Parcel constructor reads them back in this order,
		// so change both together.
		dest.writeParcelable(itemHeader, 0);
		dest.writeParcelable(itemProcessInfo, 0);
	}

	public ProcessItem(Parcel parcel) {
		itemHeader = parcel.readParcelable(IconifiedListItemHeader.class.getClassLoader());
		// Each value is read with its own class's loader, matching the types written in
		// writeToParcel.
		itemProcessInfo = parcel.readParcelable(ItemProcessInfo.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void setOperationMarkerActive() {
		// Fetches a new marker for the running operation from the factory and lets it mark this
		// item; resetOperationMarker undoes it the same way.
		OperationMarkersFactory.getInstance().getOperationMarker(getRunningOperation()).setOperationMarkerActive(this);
	}

	@Override
	public void resetOperationMarker() {
		OperationMarkersFactory.getInstance().getOperationMarker(getRunningOperation()).resetOperationMarker(this);
	}

	@Override
	public void setInProgressMarker() {
		// Keyed by getMarkerablePath, so set, check and reset only match if the cloud, folder and
		// download state is unchanged between them.
		ProgressUtils.ProgressMarkerHolder.getInstance().setProgressMarker(getMarkerablePath(), getRunningOperation());
	}

	public boolean isInProgress() {
		// True only when the holder reports this item's running operation for its path.
		return ProgressUtils.ProgressMarkerHolder.getInstance().getTypeOfOperation(getMarkerablePath()).equals(getRunningOperation());
	}

	@Override
	public void resetProgressMarker() {
		ProgressUtils.ProgressMarkerHolder.getInstance().removeProgressMarker(getMarkerablePath());
	}

	@Override
	public String getMarkerablePath() {
		// Local item gives its device path; cloud folder its cloud path; cloud file its device
		// path once downloaded, else its cloud path.
		if (!isCloudItem()) {
			return getPath_on_device();
		} else {
			if (isFolder()) {
				return getPath_on_cloud();
			} else {
				if (isDownloaded()) {
					return getPath_on_device();
				} else {
					return getPath_on_cloud();
				}
			}
		}
	}

	@Override
	public String getMarkerableDestPath() {
		return null;
	}

	@Override
	public boolean isUploadAfterSuccessMainOperation() {
		return itemHeader.isUploadAfterSuccessMainOperation();
	}

	@Override
	public void setUploadAfterSuccessMainOperation(boolean uploadAfterSuccessMainOperation) {
		itemHeader.setUploadAfterSuccessMainOperation(uploadAfterSuccessMainOperation);
	}

	@Override
	public IconifiedListItemHeader getItemHeader() {
		return itemHeader;
	}

	public void setItemHeader(IconifiedListItemHeader iconifiedListItem) {
		this.itemHeader = iconifiedListItem;
	}

	public File getItemFile() {
		return new File(itemHeader.getPath_on_device());
	}

	@Override
	public boolean isItemInConflict() {
		return getDirectConflict() != null;
	}

	@Override
	public boolean isItemConfictThisConflict(ConflictItem.ConflictReason reason) {
		// No direct conflict gives false; otherwise the stored reason must equal the given one.
		if (!isItemInConflict())
			return false;
		return getDirectConflict().getReason().equals(reason);
	}

	@Override
	public void setRunningOperation(ProgressUtils.OperationType operationToDo) {
		this.operationToDo = operationToDo;
	}

	@Override
	public ProgressUtils.OperationType getRunningOperation() {
		return operationToDo;
	}

	@Override
	public long getTotalFolderOrFileSize() {
		return 0;
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" when no process info has been collected yet.
		StringBuilder builder = new StringBuilder(this.getClass().getSimpleName() + "\n")
				.append(itemHeader.toString())
				.append(String.valueOf(itemProcessInfo));

		return builder.toString();
	}
}
