/*
 * Carries a cloud location as two parallel '/'-joined paths, one of display titles and one of ids,
 * and passes it through Bundles as a Parcelable. The fragment splits both paths into matching
 * segments and tags each segment view with one of these pairs.
 */
package com.pridefen.uem.encryption.navigationpath;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkPathInfo implements Parcelable {
    private String pathOfTitles, pathOfIds;

    /**
     * Takes titles first and ids second, the opposite of the parcel order.
     */
    public NetworkPathInfo(String pathOfTitles, String pathOfIds) {
        this.pathOfTitles = pathOfTitles;
        this.pathOfIds = pathOfIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds ids, then titles; the Parcel constructor reads them back in the same
        // order, so both must change together.
        dest.writeString(this.pathOfIds);
        dest.writeString(this.pathOfTitles);
    }


    public static final Creator<NetworkPathInfo> CREATOR = new Creator<NetworkPathInfo>() {
        @Override
        public NetworkPathInfo createFromParcel(Parcel source) {
            return new NetworkPathInfo(source);
        }

        @Override
        public NetworkPathInfo[] newArray(int size) {
            return new NetworkPathInfo[size];
        }
    };

    protected NetworkPathInfo(Parcel in) {
        this.pathOfIds = in.readString();
        this.pathOfTitles = in.readString();
    }

    public String getPathOfTitles() {
        return pathOfTitles;
    }

    public String getPathOfIds() {
        return pathOfIds;
    }

    @Override
    public String toString() {
       return new StringBuilder(getClass().getSimpleName()).append("\n")
                .append("PathOfIDs: ").append(pathOfIds).append(",\n")
                .append("PathOfTitles: ").append(pathOfTitles)
                .toString();
    }
}
