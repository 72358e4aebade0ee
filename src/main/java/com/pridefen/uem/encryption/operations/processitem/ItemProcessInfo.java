/*
 * Snapshot of what an operation must do for one item: total and processable sizes, the file count
 * of the current folder, the files and folder contents to process, cloud files per folder, and any
 * direct or internal conflicts. One constructor serves local items and leaves the cloud map null;
 * the other also takes that map. The whole snapshot crosses process boundaries through a Parcel
 * whose write and read sequences mirror each other, and equality looks only at the operation type.
 */
package com.pridefen.uem.encryption.operations.processitem;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ConflictItem.ConflictReason;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ItemProcessInfo implements ProcessInfo, Parcelable {

	private ProgressUtils.OperationType operationTODO;
	private long size;
	/**
	 * Set from the constructor's second size argument; getProcessableFolderOrFileSize and the
	 * WithoutUploadSize variant both return it.
	 */
	private long processableFolderOrFileSize;
	private int filesInCurrentFolder;
	private HashSet<String> filesToProcess;
	private HashMap<String, String[]> foldersAndFilesToProcess;
	private HashMap<String, CloudHeader[]> cloudFilesToFolderMap;
	private ConflictItem directConflict;
	/**
	 * Grouped by reason; in the parcel each reason is stored by its enum name, because the raw map
	 * written there uses String keys.
	 */
	private HashMap<ConflictReason, HashSet<ConflictItem>> internalConflicts;

	// for local
	public ItemProcessInfo(
			long size,
			long faknaSize,
			int filesInCurrentFolder,
			HashSet<String> filesToProcess,
			HashMap<String, String[]> foldersAndFilesToProcess,
			ConflictItem directConflict,
			HashMap<ConflictReason, HashSet<ConflictItem>> internalConflicts,
			ProgressUtils.OperationType operationTODO ) {
		super();
		this.size = size;
		this.processableFolderOrFileSize = faknaSize;
		this.filesInCurrentFolder = filesInCurrentFolder;
		this.filesToProcess = filesToProcess;
		this.foldersAndFilesToProcess = foldersAndFilesToProcess;
		this.directConflict = directConflict;
		this.internalConflicts = internalConflicts;
		this.operationTODO = operationTODO;

	}

	// for cloud
	public ItemProcessInfo(
			long size,
			long faknaSize,
			int filesInCurrentFolder,
			HashSet<String> filesToProcess,
			HashMap<String, String[]> foldersAndFilesToProcess,
			HashMap<String, CloudHeader[]> cloudFilesToFolderMap,
			ConflictItem directConflict,
			HashMap<ConflictReason, HashSet<ConflictItem>> internalConflicts,
			ProgressUtils.OperationType operationTODO ) {
		super();
		this.size = size;
		this.processableFolderOrFileSize = faknaSize;
		this.filesInCurrentFolder = filesInCurrentFolder;
		this.filesToProcess = filesToProcess;
		this.foldersAndFilesToProcess = foldersAndFilesToProcess;
		this.cloudFilesToFolderMap = cloudFilesToFolderMap;
		this.directConflict = directConflict;
		this.internalConflicts = internalConflicts;
		this.operationTODO = operationTODO;

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	public void writeToParcel( Parcel dest, int flags ) {
		// Fields go out in a fixed order that the Parcel constructor reads back one by one; a new
		// field must be added at the same position in both.
		dest.writeSerializable( operationTODO );
		dest.writeLong( size );
		dest.writeLong( processableFolderOrFileSize );
		dest.writeInt( filesInCurrentFolder );

		// A null set is written as an empty list, so after a round trip filesToProcess is an empty
		// set rather than null.
		if ( filesToProcess != null ) {
			dest.writeStringList( new ArrayList<String>( filesToProcess ) );
		} else {
			dest.writeStringList( new ArrayList<String>() );
		}

		dest.writeMap( foldersAndFilesToProcess );
		dest.writeMap( cloudFilesToFolderMap );

		dest.writeParcelable( directConflict, 0 );

		// Converts enum keys to their names, e.g. a reason R becomes "R", and writes an empty map
		// when there are no internal conflicts.
		int size = internalConflicts != null ? internalConflicts.size() : 0;
		HashMap intConf = new HashMap( size );

		if ( size > 0 ) {
			for ( ConflictReason conflictReason : internalConflicts.keySet() ) {
				intConf.put( conflictReason.name(),
						internalConflicts.get( conflictReason ) );
			}
		}
		dest.writeMap( intConf );

	}

	@SuppressWarnings( { "unchecked", "rawtypes" } )
	protected ItemProcessInfo( Parcel in ) {

		operationTODO = ( ProgressUtils.OperationType ) in
				.readSerializable();
		size = in.readLong();
		processableFolderOrFileSize = in.readLong();
		filesInCurrentFolder = in.readInt();

		// readStringList fills the list it is given, so the list is created first and then copied
		// into a set.
		List<String> list = new ArrayList<String>();
		in.readStringList( list );
		filesToProcess = new HashSet<String>( list );

		foldersAndFilesToProcess = in.readHashMap( String[].class
				.getClassLoader() );
		cloudFilesToFolderMap = in.readHashMap( CloudHeader[].class
				.getClassLoader() );
		directConflict = in
				.readParcelable( ConflictItem.class.getClassLoader() );

		// Always non-null after reading, even when the parcel held no internal conflicts.
		internalConflicts = new HashMap<ConflictItem.ConflictReason, HashSet<ConflictItem>>();

		HashMap<String, HashSet<ConflictItem>> conflict = new HashMap<String, HashSet<ConflictItem>>();
		conflict = in.readHashMap( new HashSet<ConflictItem>().getClass()
				.getClassLoader() );

		// valueOf turns each stored name back into its reason; a name with no matching constant
		// would throw IllegalArgumentException.
		if ( conflict != null ) {
			for ( String confl : conflict.keySet() ) {
				internalConflicts.put( ConflictItem.ConflictReason
						.valueOf( confl ), conflict.get( confl ) );
			}
		}

	}

	/**
	 * Equals and hashCode depend on this field, so changing it while the info sits in a hash-based
	 * collection would leave it in the wrong bucket.
	 */
	public void setOperationTODO( ProgressUtils.OperationType operationTODO ) {
		this.operationTODO = operationTODO;
	}

	@Override
	public long getTotalFolderOrFileSize() {
		return size;
	}

	@Override
	public long getProcessableFolderOrFileSize() {
		return processableFolderOrFileSize;
	}

	@Override
	public long getProcessableFolderOrFileSizeWithoutUploadSize() {
		// Returns the same processable size as getProcessableFolderOrFileSize, since this class
		// tracks no separate upload size.
		return processableFolderOrFileSize;
	}

	@Override
	public int getFilesInCurrentFolder() {
		return filesInCurrentFolder;
	}

	@Override
	public HashSet<String> getFilesToProcess() {
		return filesToProcess;
	}

	@Override
	public HashMap<String, String[]> getFoldersAndFilesToProcess() {
		return foldersAndFilesToProcess;
	}

	@Override
	public HashMap<String, CloudHeader[]> getCloudFilesToFolderMap() {
		return cloudFilesToFolderMap;
	}

	@Override
	public ConflictItem getDirectConflict() {
		return directConflict;
	}

	@Override
	public HashMap<ConflictReason, HashSet<ConflictItem>> getInternalConflicts() {
		return internalConflicts;
	}

	public ProgressUtils.OperationType getOperationToDo() {
		return operationTODO;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj ) {
			return true;
		}
		if ( !( obj instanceof ItemProcessInfo ) ) {
			return false;
		}
		ItemProcessInfo std = ( ItemProcessInfo ) obj;

		EqualsBuilder equalsBuilder = new EqualsBuilder();

		// Only the operation type is compared, so two infos with different sizes or file sets but
		// the same operation are equal; hashCode uses the same single field to stay consistent.
		return equalsBuilder.append( operationTODO, std.operationTODO )
				.isEquals();
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder( 17, 37 );
		return hashCodeBuilder.append( operationTODO ).toHashCode();
	}

	@Override
	public String toString() {

		// Lists every field, including both maps and the conflicts, for logging.
		StringBuilder sb = new StringBuilder();
		sb.append( "ItemProcessInfo{" ).append( "operationTODO=" )
				.append( operationTODO ).append( ", size=" ).append( size )
				.append( ", processableFolderOrFileSize=" )
				.append( processableFolderOrFileSize )
				.append( ", filesInCurrentFolder=" )
				.append( filesInCurrentFolder ).append( ", filesToProcess=" )
				.append( filesToProcess ).append( ", foldersAndFilesToProcess=" )
				.append( foldersAndFilesToProcess )
				.append( ", cloudFilesToFolderMap=" )
				.append( cloudFilesToFolderMap ).append( ", directConflict=" )
				.append( directConflict ).append( ", internalConflicts=" )
				.append( internalConflicts ).append( "}" );

		return sb.toString();
	}

	public static final Creator<ItemProcessInfo> CREATOR = new Creator<ItemProcessInfo>() {
		@Override
		public ItemProcessInfo createFromParcel( Parcel in ) {
			return new ItemProcessInfo( in );
		}

		@Override
		public ItemProcessInfo[] newArray( int size ) {
			return new ItemProcessInfo[ size ];
		}
	};

	public void setDirectConflict( ConflictItem directConflict ) {
		this.directConflict = directConflict;
	}

}
