/*
 * Contract for applying a CryptStatusUpdateInfo to items from four sources: device, bookmark,
 * decrypted and cloud items. Only the device variant also takes the parent folder.
 */
package com.pridefen.uem.encryption.fragments.adapter;

import com.pridefen.uem.encryption.crypto.CryptStatusUpdateInfo;

import java.io.File;

public interface RecyclerViewItemCryptStatusUpdater {

    void updateDeviceItemCryptStatus(CryptStatusUpdateInfo cryptStatusResult, File parentFolder);

    void updateBookmarkItemCryptStatus(CryptStatusUpdateInfo cryptStatusResult);

    void updateDecryptedItemCryptStatus(CryptStatusUpdateInfo cryptStatusResult);

    void updateCloudItemCryptStatus(CryptStatusUpdateInfo cryptStatusResult);

}
