/*
 * Browses one cloud storage. navigate sends the cached state for the key (Cloud, cloudStorage) to
 * the receiver. navigateLevelUp edits that same cached Bundle in place to point at the parent
 * folder and navigates again, unless the path is already the cloud root. The storage's getPathType
 * picks whether a path string (Standard) or a NetworkPathInfo of id and title paths (Network) is
 * read and written.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcommands;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.NetworkPathInfo;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.utils.StorageUtils;

import org.apache.commons.io.FilenameUtils;

public class NavigateGenericCloud extends GenericCommand {

	/**
	 * Chooses both the cache key and the path handling; it is written to a Parcel as its ordinal,
	 * or -1 when null.
	 */
	private CloudStorages cloudStorage;
	public static final Parcelable.Creator<NavigateGenericCloud> CREATOR = new Parcelable.Creator<NavigateGenericCloud>() {
		@Override
		public NavigateGenericCloud createFromParcel(Parcel in) {
			return new NavigateGenericCloud(in);
		}

		@Override
		public NavigateGenericCloud[] newArray(int size) {
			return new NavigateGenericCloud[size];
		}
	};


	public NavigateGenericCloud(NavigationCommandReceiver navigationCommandReceiver, CloudStorages cloudStorage) {
		super();
		this.commandReceiver = navigationCommandReceiver;
		this.cloudStorage = cloudStorage;
	}

	@Override
	public void navigate() {
		NavigationCacheKey key = getNavigationCacheKey();
		Bundle cachedState = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
		commandReceiver.navigateGenericCloud(cachedState, withHistory);
	}


	/**
	 * Builds a new key on each call; equality on section and cloud type makes it find the same
	 * cached entry.
	 */
	private NavigationCacheKey getNavigationCacheKey() {
		return NavigationCacheKey
				.getinstance(UISection.Cloud, cloudStorage);
	}

	@Override
	public boolean navigateLevelUp() {
		NavigationCacheKey key = getNavigationCacheKey();
		Bundle bundle = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
		// A null cached state means there is no location to go up from, so false is returned.
		if (bundle == null) {
			return false;
		}
		boolean navigated = false;
		String path = "";
		String titlesPath = null;
		switch (cloudStorage.getPathType()) {
			case Standard:
				// Falls back to the cloud root when the bundle has no path, which the root check
				// below then treats as already at the top.
				path = bundle.getString("path_on_device", StorageUtils.getRootPath(StorageType.Cloud, cloudStorage));
				break;
			case Network:
				NetworkPathInfo networkPathInfo = bundle.getParcelable("network_path");
				if (networkPathInfo == null) {
					return false;
				}
				path = networkPathInfo.getPathOfIds();
				// The titles path is cut back one level here, before the root check, while the ids
				// path is cut back below.
				titlesPath = FilenameUtils.getFullPathNoEndSeparator(networkPathInfo.getPathOfTitles());
				break;
		}
		// The comparison with the root ignores case; at the root nothing changes and false is
		// returned. Example: a path of /x/docs/reports becomes /x/docs after
		// getFullPathNoEndSeparator.
		if (!path.equalsIgnoreCase(StorageUtils.getRootPath(StorageType.Cloud, cloudStorage))) {
			path = FilenameUtils.getFullPathNoEndSeparator(path);
			switch (cloudStorage.getPathType()) {
				case Standard:
					// Writes into the cached Bundle itself, so the cache now holds the parent
					// location for later navigations.
					bundle.putString("path_on_device", path);
					break;
				case Network:
					NetworkPathInfo networkPathInfo = new NetworkPathInfo(titlesPath, path);
					bundle.putParcelable("network_path", networkPathInfo);
					break;
			}
			bundle.putSerializable("navigation_type",
					NavigationType.BrowseInto);
			commandReceiver.navigateGenericCloud(bundle, withHistory);
			navigated = true;
		}
		return navigated;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The cloud storage goes first as an ordinal, then params and withHistory; the Parcel
		// constructor reads them in the same order, so ordinals depend on the enum's declaration
		// order.
		dest.writeInt(this.cloudStorage == null ? -1 : this.cloudStorage.ordinal());
		dest.writeBundle(params);
		dest.writeByte(withHistory ? (byte) 1 : (byte) 0);
	}

	protected NavigateGenericCloud(Parcel in) {
		int tmpCloudStorage = in.readInt();
		// -1 restores a null cloudStorage; any other value indexes CloudStorages.values().
		this.cloudStorage = tmpCloudStorage == -1 ? null : CloudStorages.values()[tmpCloudStorage];
		params = in.readBundle();
		withHistory = in.readByte() != 0;
	}

	@Override
	public void undo() {

	}

}
