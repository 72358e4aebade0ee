/*
 * Opens the bookmarks section with its state from the application's NavigationCacheHolder under
 * the Favorites key. That state starts as an empty Bundle from the generic provider. Only params
 * and withHistory go through a Parcel.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcommands;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;

public class NavigateBookmarks extends GenericCommand {

	public static final Parcelable.Creator<NavigateBookmarks> CREATOR = new Parcelable.Creator<NavigateBookmarks>() {
		@Override
		public NavigateBookmarks createFromParcel(Parcel in) {
			return new NavigateBookmarks(in);
		}

		@Override
		public NavigateBookmarks[] newArray(int size) {
			return new NavigateBookmarks[size];
		}
	};

	public NavigateBookmarks(
			NavigationCommandReceiver navigationCommandReceiver) {
		super();
		this.commandReceiver = navigationCommandReceiver;
	}

	@Override
	public void navigate() {
		// The key has no cloud type, so every instance reads the one shared Favorites entry.
		NavigationCacheKey key = NavigationCacheKey
				.getinstance(UISection.Favorites, null);
		Bundle bookmarsBundle = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
		// An empty Bundle replaces a null cached state, so the receiver always gets a non-null
		// Bundle.
		if (bookmarsBundle == null) bookmarsBundle = new Bundle();
		commandReceiver.navigateBookmarks(bookmarsBundle, withHistory);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes params and then withHistory as one byte, the order the Parcel constructor reads
		// them.
		dest.writeBundle(params);
		dest.writeByte(withHistory ? (byte) 1 : (byte) 0);
	}

	/**
	 * The receiver is not parceled; set it with setCommandReceiver before calling navigate on a
	 * rebuilt command.
	 */
	protected NavigateBookmarks(Parcel in) {
		params = in.readBundle();
		withHistory = in.readByte() != 0;
	}

	@Override
	public void undo() {

	}

}
