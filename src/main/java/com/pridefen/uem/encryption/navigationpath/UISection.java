/*
 * Lists the sections a path bar can belong to, each with a storage flag and a default icon. The
 * fragment takes its icon from here and switches on the section to choose which navigator method a
 * click calls.
 */
package com.pridefen.uem.encryption.navigationpath;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.enums.CloudStorages;

public enum UISection {

    /**
     * InternalStorage, ExternalStorage and Cloud are marked as storage; the other four are not.
     */
    InternalStorage(true, R.drawable.ic_navigate_device),
    ExternalStorage(true, R.drawable.ic_navigate_sdcard),
    Favorites(false, R.drawable.ic_navigate_bookmarks),
    Decrypted(false, R.drawable.ic_navigate_decrypted),
    Cloud(true, R.drawable.ic_navigate_add_cloud),
    CloudManager(false, R.drawable.ic_navigate_add_cloud),
    Operations(false, R.drawable.ic_running_operations);


    private boolean isStorage;
    private int navigationPathIconResId;

    UISection(boolean isStorage, int navigationPathIconResId) {
        this.isStorage = isStorage;
        this.navigationPathIconResId = navigationPathIconResId;
    }

    public boolean isStorage() {
        return isStorage;
    }

    public int getNavigationPathIconResId() {
        return navigationPathIconResId;
    }


    /**
     * The result depends only on cloudType, and any value without a case returns 0. Switching on a
     * null cloudType throws NullPointerException, which is why the fragment calls this only when
     * cloudName is set.
     */
    public int getNavigationPathIconResId(CloudStorages cloudType) {
        int resId = 0;
        switch (cloudType) {

            case DROPBOX:
                resId = R.drawable.ic_navigate_dropbox;
                break;
            case GOOGLE_DRIVE:
                resId = R.drawable.ic_navigate_google_drive;
                break;
            case MAGENTACLOUD:
                resId = R.drawable.ic_navigate_magenta;
                break;

            case BOX:
                resId = R.drawable.ic_navigate_box;
                break;
            case ONEDRIVE:
                resId = R.drawable.ic_navigate_onedrive;
                break;
            case YANDEX_DISK:
                resId = R.drawable.ic_navigate_yandexdisk;
                break;
        }
        return resId;
    }
}
