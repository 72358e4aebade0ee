/*
 * Opens the add-cloud screen through the receiver without passing any state, and can be written to
 * and rebuilt from a Parcel.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcommands;

import android.os.Parcel;
import android.os.Parcelable;

public class NavigateAddCloudStorage extends GenericCommand {
	public static final Parcelable.Creator<NavigateAddCloudStorage> CREATOR = new Parcelable.Creator<NavigateAddCloudStorage>() {
		@Override
		public NavigateAddCloudStorage createFromParcel(Parcel in) {
			return new NavigateAddCloudStorage(in);
		}

		@Override
		public NavigateAddCloudStorage[] newArray(int size) {
			return new NavigateAddCloudStorage[size];
		}
	};

	public NavigateAddCloudStorage(NavigationCommandReceiver navigationCommandReceiver) {
		super();
		this.commandReceiver = navigationCommandReceiver;
	}

	@Override
	public void navigate() {
		// Passes null instead of params, so only withHistory reaches the receiver.
		commandReceiver.navigateAddCloud(null, withHistory);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel holds params and then withHistory as one byte, read back in the same order by
		// the Parcel constructor.
		dest.writeBundle(params);
		dest.writeByte(withHistory ? (byte) 1 : (byte) 0);
	}

	/**
	 * The receiver is not parceled, so a rebuilt command has a null commandReceiver until
	 * setCommandReceiver is called.
	 */
	protected NavigateAddCloudStorage(Parcel in) {
		params = in.readBundle();
		withHistory = in.readByte() != 0;
	}

	@Override
	public void undo() {

	}

}
