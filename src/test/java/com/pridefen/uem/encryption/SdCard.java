package com.pridefen.uem.encryption;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host setup, not app code: a removable SD card as the system presents it, a second storage volume
 * of the StorageManager beside device storage, with its own mount state, and the media broadcasts
 * the system sends when it is mounted or unmounted.
 */
final class SdCard {

    static final String VOLUME_ID = "1234-ABCD";

    final File root;

    SdCard() {
        root = RuntimeEnvironment.getTempDirectory().create(VOLUME_ID).toFile();
        // Device storage has a mount state of its own, read per path.
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
    }

    /** The card is present and mounted; no broadcast. */
    SdCard insert() {
        setState(Environment.MEDIA_MOUNTED);
        return this;
    }

    void mount(Context context) {
        setState(Environment.MEDIA_MOUNTED);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
    }

    void unmount(Context context) {
        setState(Environment.MEDIA_UNMOUNTED);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(root)));
    }

    private void setState(String state) {
        ShadowStorageManager storageManager = shadowOf((StorageManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_SERVICE));
        storageManager.resetStorageVolumeList();
        UserHandle owner = UserHandle.getUserHandleForUid(Process.myUid());
        storageManager.addStorageVolume(new StorageVolumeBuilder(VOLUME_ID, root, "SD card", owner, state)
                .setIsRemovable(true).setIsPrimary(false).setFsUuid(VOLUME_ID).build());
        ShadowEnvironment.setExternalStorageState(root, state);
    }
}
