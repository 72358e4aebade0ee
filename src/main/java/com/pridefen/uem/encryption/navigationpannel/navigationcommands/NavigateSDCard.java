/*
 * Navigation command for the external-storage section: it reopens the cached state for that
 * section and can step one folder up towards the external root. The cached bundle is looked up
 * fresh on each call, and only params and withHistory are parcelled, read back in the order they
 * are written.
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

public class NavigateSDCard extends GenericCommand {

    public NavigateSDCard(NavigationCommandReceiver commandReceiver) {
        this.commandReceiver = commandReceiver;
    }

    @Override
    public void undo() {

    }

    @Override
    public void navigate() {
        // params is not used; the external-storage cache entry decides what the receiver shows.
        NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.ExternalStorage, null);
        Bundle bundle = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
        commandReceiver.navigateExternalStorage(bundle, withHistory);
    }

    @Override
    public boolean navigateLevelUp() {
        NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.ExternalStorage, null);
        Bundle bundle = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
        // Without a cached state there is nothing to climb, so false tells the caller that no
        // level-up happened.
        if (bundle == null) {
            return false;
        }
        String localPAth = bundle.getString("path_on_device");
        // At the external root, compared ignoring case, the command stops with false. A deeper
        // path loses its last segment, so /x/y becomes /x, which is written back with BrowseInto
        // before the receiver is called and true is returned.
        if (localPAth.equalsIgnoreCase(StorageUtils.getRootPath(StorageType.External, null))) {
            return false;
        } else {
            String newLocalPath = FilenameUtils.getFullPathNoEndSeparator(localPAth);
            bundle.putString("path_on_device", newLocalPath);
            bundle.putSerializable("navigation_type", NavigationType.BrowseInto);
            commandReceiver.navigateExternalStorage(bundle, withHistory);
            return true;
        }
    }

    public static final Parcelable.Creator<NavigateSDCard> CREATOR = new Parcelable.Creator<NavigateSDCard>() {
        @Override
        public NavigateSDCard createFromParcel(Parcel source) {
            return new NavigateSDCard(source);
        }

        @Override
        public NavigateSDCard[] newArray(int size) {
            return new NavigateSDCard[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must stay in step with the read order of the Parcel constructor.
        dest.writeBundle(this.params);
        dest.writeByte(this.withHistory ? (byte) 1 : (byte) 0);
    }

    protected NavigateSDCard(Parcel in) {
        this.params = in.readBundle();
        this.withHistory = in.readByte() != 0;
    }
}
