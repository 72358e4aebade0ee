/*
 * Navigation command that opens the operations section by passing its params bundle and
 * withHistory flag straight to the receiver. It keeps no undo state and parcels params and then
 * withHistory, which the Parcel constructor reads back in the same order; the receiver is not
 * written.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcommands;

import android.os.Parcel;
import android.os.Parcelable;

public class NavigateOperations extends GenericCommand {

    public NavigateOperations(NavigationCommandReceiver commandReceiver) {
        this.commandReceiver = commandReceiver;
    }

    @Override
    public void undo() {

    }

    @Override
    public void navigate() {
        commandReceiver.navigateOperations(params, withHistory);
    }

    public static final Parcelable.Creator<NavigateOperations> CREATOR = new Parcelable.Creator<NavigateOperations>() {
        @Override
        public NavigateOperations createFromParcel(Parcel source) {
            return new NavigateOperations(source);
        }

        @Override
        public NavigateOperations[] newArray(int size) {
            return new NavigateOperations[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // withHistory travels as one byte, 1 for true and 0 for false.
        dest.writeBundle(this.params);
        dest.writeByte(this.withHistory ? (byte) 1 : (byte) 0);
    }

    protected NavigateOperations(Parcel in) {
        this.params = in.readBundle();
        this.withHistory = in.readByte() != 0;
    }
}
