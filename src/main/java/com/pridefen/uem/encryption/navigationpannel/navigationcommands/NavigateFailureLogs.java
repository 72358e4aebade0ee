/*
 * Opens the failure logs view with the command's own params Bundle rather than cached state, and
 * can be written to and rebuilt from a Parcel.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcommands;

import android.os.Parcel;
import android.os.Parcelable;

public class NavigateFailureLogs extends GenericCommand {
	public static final Parcelable.Creator<NavigateFailureLogs> CREATOR = new Parcelable.Creator<NavigateFailureLogs>() {
		@Override
		public NavigateFailureLogs createFromParcel(Parcel in) {
			return new NavigateFailureLogs(in);
		}

		@Override
		public NavigateFailureLogs[] newArray(int size) {
			return new NavigateFailureLogs[size];
		}
	};

	public NavigateFailureLogs(NavigationCommandReceiver navigationCommandReceiver) {
		super();
		this.commandReceiver = navigationCommandReceiver;
	}

	@Override
	public void navigate() {
		// params is whatever setParams last stored, the constructor's empty Bundle, or what
		// readBundle returned after unparceling.
		commandReceiver.navigateFailurelogs(params, withHistory);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes params and then withHistory as one byte; the Parcel constructor reads them in the
		// same order and leaves the receiver null.
		dest.writeBundle(params);
		dest.writeByte(withHistory ? (byte) 1 : (byte) 0);
	}

	protected NavigateFailureLogs(Parcel in) {
		params = in.readBundle();
		withHistory = in.readByte() != 0;
	}

	@Override
	public void undo() {

	}

}
