/*
 * Base type for items an operation processes: subclasses supply names, device and cloud paths,
 * sizes and header data, while this class holds the shared skip flag, conflict reason and a
 * creation sequence number. Items sort by that number, so a sorted set keeps them in the order
 * they were built, across threads. initForOperation receives a ProcessInfoCollector to prepare the
 * item before the operation runs.
 */
package com.pridefen.uem.encryption.operations.processitem;

import android.os.Parcelable;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.OperationInfo;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractProcessItem implements ItemHeader, CloudOperationItem,
		ProcessInfo, Parcelable, Comparable<AbstractProcessItem>, OperationInfo,
		Markable {

	/**
	 * No method here clears this flag, so once an item is marked to skip it stays skipped.
	 */
	private boolean doNotProcess = false;
	private Enum conflictReason;
	protected IconifiedListItemHeader itemHeader;
	protected ItemProcessInfo itemProcessInfo;
	protected ProgressUtils.OperationType operationToDo;

	/**
	 * Shared by every subclass instance; getAndIncrement gives each item a unique number even when
	 * items are built on different threads, e.g. the first item gets 0 and the next 1.
	 */
	static final java.util.concurrent.atomic.AtomicLong seq = new AtomicLong( 0 );
	final long sequenceNumber = seq.getAndIncrement();

	public void setDoNotProcess() {
		this.doNotProcess = true;
	}

	public boolean isDoNotProcess() {
		return doNotProcess;
	}

	public void setNotProcessByConflictReason( Enum conflictReason ) {
		this.conflictReason = conflictReason;
	}

	public Enum getConflictReason() {
		return conflictReason;
	}

	/**
	 * Returns 0 only for the same item, so distinct items with equal data still stay apart in sorted collections.
	 */
	public int compareTo( AbstractProcessItem o ) {
		return this.sequenceNumber < o.sequenceNumber ? -1 : ( this.sequenceNumber == o.sequenceNumber ? 0 : 1 );

	}

	public abstract IconifiedListItemHeader getItemHeader();

	public abstract String getName();

	public abstract String getPath_on_device();

	public abstract String getPath_on_cloud();

	public abstract CloudStorages getCloudType();

	public abstract long getTotalFolderOrFileSize();

	public abstract long getProcessableFolderOrFileSize();

	public abstract boolean isFolder();

	public abstract long getFilesCountToProcess();

	public abstract void setPath_on_device( String uri_on_device );

	public abstract void setUser_visible_path( String user_visible_path );

	public abstract void initForOperation( ProcessInfoCollector processInfoCollector );

}
