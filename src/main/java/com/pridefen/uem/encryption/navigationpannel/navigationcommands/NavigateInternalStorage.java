/*
 * Navigation command that sends the receiver to the internal-storage section, restoring that
 * section's cached state bundle and stepping up one folder on request. Its parcel holds only
 * params and withHistory, which are written and read back in that same order.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcommands;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.utils.StorageUtils;

import org.apache.commons.io.FilenameUtils;

public class NavigateInternalStorage extends GenericCommand {

    public NavigateInternalStorage(NavigationCommandReceiver commandReceiver) {
        this.commandReceiver = commandReceiver;
    }

    /**
     * No undo step is kept for this command.
     */
    @Override
    public void undo() {

    }

    @Override
    public void navigate() {
        // params is ignored here. The bundle comes from the navigation cache under the
        // internal-storage key with a null second part, so the section reopens where it was left.
        NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.InternalStorage, null);
        Bundle bundle = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
        commandReceiver.navigateInternalStorage(bundle, withHistory);
    }

    @Override
    public boolean navigateLevelUp() {
        // Returns false when there is no stored path or when the stored path equals the internal
        // root, ignoring case. Otherwise it moves one folder up, so /a/b/c becomes /a/b, stores
        // that path and BrowseInto in the cached bundle, navigates and returns true.
        NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.InternalStorage, null);
        Bundle bundle = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
        String localPAth = bundle.getString("path_on_device");
        if (localPAth == null || localPAth.equalsIgnoreCase(StorageUtils.getRootPath(StorageType.Internal, null))) {
            return false;
        } else {
            String newLocalPath = FilenameUtils.getFullPathNoEndSeparator(localPAth);
            bundle.putString("path_on_device", newLocalPath);
            bundle.putSerializable("navigation_type", NavigationType.BrowseInto);
            commandReceiver.navigateInternalStorage(bundle, withHistory);
            return true;
        }
    }

    public static final Parcelable.Creator<NavigateInternalStorage> CREATOR = new Parcelable.Creator<NavigateInternalStorage>() {
        @Override
        public NavigateInternalStorage createFromParcel(Parcel source) {
            return new NavigateInternalStorage(source);
        }

        @Override
        public NavigateInternalStorage[] newArray(int size) {
            return new NavigateInternalStorage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor below, and the receiver is not written.
        dest.writeBundle(this.params);
        dest.writeByte(this.withHistory ? (byte) 1 : (byte) 0);
    }

    protected NavigateInternalStorage(Parcel in) {
        this.params = in.readBundle();
        this.withHistory = in.readByte() != 0;
    }
}
