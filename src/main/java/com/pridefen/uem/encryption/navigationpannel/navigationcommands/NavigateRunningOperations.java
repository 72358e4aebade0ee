/*
 * Navigation command that opens the running-operations section, handing its params bundle and
 * withHistory flag unchanged to the receiver. Undo does nothing, and only params and withHistory
 * go into the parcel, so the receiver is not restored from it.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcommands;

import android.os.Parcel;
import android.os.Parcelable;

public class NavigateRunningOperations extends GenericCommand {

    public NavigateRunningOperations(NavigationCommandReceiver commandReceiver) {
        this.commandReceiver = commandReceiver;
    }

    @Override
    public void undo() {

    }

    @Override
    public void navigate() {
        // Unlike the storage commands, nothing is read from the navigation cache here.
        commandReceiver.navigateRunningOperations(params, withHistory);
    }

    public static final Parcelable.Creator<NavigateRunningOperations> CREATOR = new Parcelable.Creator<NavigateRunningOperations>() {
        @Override
        public NavigateRunningOperations createFromParcel(Parcel source) {
            return new NavigateRunningOperations(source);
        }

        @Override
        public NavigateRunningOperations[] newArray(int size) {
            return new NavigateRunningOperations[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(this.params);
        dest.writeByte(this.withHistory ? (byte) 1 : (byte) 0);
    }

    protected NavigateRunningOperations(Parcel in) {
        // Reads in the same order that writeToParcel writes, and any non-zero byte counts as true.
        this.params = in.readBundle();
        this.withHistory = in.readByte() != 0;
    }
}
