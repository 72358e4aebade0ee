/*
 * Mutable holder of a cloud item's header fields that can be passed through a Parcel and tracks
 * the item's cloud conflict states. The path helpers build child paths by appending one segment.
 * The conflict map starts as a single None entry that is replaced once a real conflict state is
 * added.
 */
package com.pridefen.uem.encryption.operations.processitem;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.google.common.collect.HashMultimap;

public class CloudHeaderImpl implements CloudHeader, CloudOperationItem,
		Parcelable {

	private String name;
	private String path_on_device;
	private String path_on_cloud;
	private String path_of_IDs;
	private String user_vissible_path;
	private boolean isUploadAfterMainOperation;

	private CloudStorages cloudType;
	/**
	 * Each state maps to true or false; addCloudConflictState always stores false, while the
	 * lazily created default stores None with true.
	 */
	private HashMultimap<CloudFilesConflictStates, Boolean> cloudItemConflicts;

	public CloudHeaderImpl( String name, String path_on_cloud,
			String path_on_device, String path_of_IDs,
			String user_vissible_path, CloudStorages cloudType ) {
		super();
		this.name = name;
		this.path_on_cloud = path_on_cloud;
		this.path_on_device = path_on_device;
		this.user_vissible_path = user_vissible_path;
		this.path_of_IDs = path_of_IDs;
		this.cloudType = cloudType;
	}

	/**
	 * Copies only the six header fields; the upload flag stays false and the conflict map stays
	 * null until first accessed.
	 */
	public CloudHeaderImpl( CloudHeader cloudDirRemoteData ) {
		this.name = cloudDirRemoteData.getName();
		this.path_on_cloud = cloudDirRemoteData.getPath_on_cloud();
		this.path_on_device = cloudDirRemoteData.getPath_on_device();
		this.user_vissible_path = cloudDirRemoteData.getUserVisiblePath();
		this.path_of_IDs = cloudDirRemoteData.getPath_of_IDs();

		this.cloudType = cloudDirRemoteData.getCloudType();
	}

	/**
	 * Reads in exactly the order writeToParcel writes; changing either order would shift values
	 * into the wrong fields.
	 */
	protected CloudHeaderImpl( Parcel in ) {
		name = in.readString();
		path_on_cloud = in.readString();
		path_on_device = in.readString();
		user_vissible_path = in.readString();
		path_of_IDs = in.readString();
		cloudType = ( CloudStorages ) in.readSerializable();
	}

	public static final Creator<CloudHeaderImpl> CREATOR = new Creator<CloudHeaderImpl>() {
		@Override
		public CloudHeaderImpl createFromParcel( Parcel in ) {
			return new CloudHeaderImpl( in );
		}

		@Override
		public CloudHeaderImpl[] newArray( int size ) {
			return new CloudHeaderImpl[ size ];
		}
	};

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPath_on_device() {
		return path_on_device;
	}

	@Override
	public String getPath_on_cloud() {
		return path_on_cloud;
	}

	@Override
	public String getPath_of_IDs() {
		return path_of_IDs;
	}

	@Override
	public String getUserVisiblePath() {
		return user_vissible_path;
	}

	@Override
	public void setUserVisiblePath( String user_vissible_path ) {
		this.user_vissible_path = user_vissible_path;
	}

	@Override
	public CloudStorages getCloudType() {
		return cloudType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		// The upload flag and conflict map are not written, so an instance rebuilt from a parcel
		// has neither.
		dest.writeString( name );
		dest.writeString( path_on_cloud );
		dest.writeString( path_on_device );
		dest.writeString( user_vissible_path );
		dest.writeString( path_of_IDs );
		dest.writeSerializable( cloudType );
	}

	/**
	 * Returns null when the ID path is empty, before the next ID is checked. Example: "a/b" or
	 * "a/b/" with "c" both give "a/b/c", because a separator is added only when missing.
	 */
	public String getDeeperLevelPathOfIDs( String nextLevelID )
			throws IllegalArgumentException {
		if ( TextUtils.isEmpty( path_of_IDs ) ) {
			return null;
		}

		if ( TextUtils.isEmpty( nextLevelID ) ) {
			throw new IllegalArgumentException(
					"CloudHeaderImpl next level ID can't be empty" );
		}

		if ( path_of_IDs.endsWith( "/" ) ) {
			return path_of_IDs + nextLevelID;
		}
		return path_of_IDs + "/" + nextLevelID;
	}

	public String getDeeperLevelUserVissiblePath( String nextLevelFolderName )
			throws IllegalArgumentException {

		// Unlike the ID variant there is no empty-path check, so the user-visible path must be
		// set; "/docs" plus "x" gives "/docs/x".
		if ( TextUtils.isEmpty( nextLevelFolderName ) ) {
			throw new IllegalArgumentException(
					"CloudHeaderImpl next level folder name can't be empty" );
		}

		if ( user_vissible_path.endsWith( "/" ) ) {
			return user_vissible_path + nextLevelFolderName;
		}
		return user_vissible_path + "/" + nextLevelFolderName;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public void setPath_on_cloud( String path_on_cloud ) {
		this.path_on_cloud = path_on_cloud;
	}

	public void setPath_on_device( String path_on_device ) {
		this.path_on_device = path_on_device;
	}

	public void setPath_of_IDs( String path_of_IDs ) {
		this.path_of_IDs = path_of_IDs;
	}

	public void setUser_vissible_path( String user_vissible_path ) {
		this.user_vissible_path = user_vissible_path;
	}

	public void setCloudType( CloudStorages cloudType ) {
		this.cloudType = cloudType;
	}

	@Override
	public HashMultimap<CloudFilesConflictStates, Boolean> getCloudItemConflictsMap() {
		// Lazily creates the map with None set to true, so an item that was never marked reports
		// no conflict rather than null.
		if ( cloudItemConflicts == null ) {
			cloudItemConflicts = HashMultimap.create();
			cloudItemConflicts.put( CloudFilesConflictStates.None, true );
		}
		return cloudItemConflicts;
	}

	@Override
	public void setCloudItemConflictsMap(
			HashMultimap<CloudFilesConflictStates, Boolean> cloudItemConflicts ) {
		this.cloudItemConflicts = cloudItemConflicts;
	}

	@Override
	public void addCloudConflictState( CloudFilesConflictStates conflictState ) {
		if ( cloudItemConflicts == null ) {
			// Created empty here, without the default None entry.
			cloudItemConflicts = HashMultimap.create();
		}

		// A real conflict displaces the None placeholder; e.g. {None=[true]} after adding state S
		// becomes {S=[false]}.
		if ( conflictState != CloudFilesConflictStates.None ) {
			cloudItemConflicts.removeAll( CloudFilesConflictStates.None );
		}

		// Dropping the true value first leaves S mapped to false only, since a multimap could
		// otherwise hold both values.
		if ( cloudItemConflicts.containsKey( conflictState ) ) {
			cloudItemConflicts.remove( conflictState, true );
		}

		cloudItemConflicts.put( conflictState, false );

	}

	@Override
	public boolean isUploadAfterSuccessMainOperation() {
		return isUploadAfterMainOperation;
	}

	@Override
	public void setUploadAfterSuccessMainOperation( boolean isUploadAfterMainOperation ) {
		this.isUploadAfterMainOperation = isUploadAfterMainOperation;
	}

}
