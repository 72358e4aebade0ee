/*
 * Applies crypt-status updates to an IconifiedTextRecyclerViewAdapter by building one updater per
 * item source from AdapterCommandsAPIContainer and running it at once. Each method first returns
 * without doing anything when the adapter reports isUtilized. It then calls doWork, publishResult
 * and release in that order on the caller's thread. Only the device variant passes a parent folder
 * to its updater.
 */
package com.pridefen.uem.encryption.fragments.adapter;

import com.pridefen.uem.encryption.crypto.CryptStatusUpdateInfo;

import java.io.File;

public class RecyclerViewItemsCryptStatusUpdaterImpl implements RecyclerViewItemCryptStatusUpdater {

    /**
     * The target of every update, fixed at construction.
     */
    private IconifiedTextRecyclerViewAdapter adapter;

    public RecyclerViewItemsCryptStatusUpdaterImpl(IconifiedTextRecyclerViewAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void updateDeviceItemCryptStatus(CryptStatusUpdateInfo cryptStatusResult, File parentFolder) {
        // A utilized adapter is skipped, so no updater is built for it.
        if (adapter.isUtilized()) return;

        AdapterCommandsAPIContainer.ItemCryptStatusAbstractUpdater updater = new AdapterCommandsAPIContainer.DeviceItemCryptStatusUpdater(adapter, cryptStatusResult, parentFolder);
        // The three calls run back to back; release comes only after the result is published.
        updater.doWork();
        updater.publishResult();
        updater.release();
    }

    @Override
    public void updateBookmarkItemCryptStatus(CryptStatusUpdateInfo cryptStatusResult) {
        if (adapter.isUtilized()) return;

        AdapterCommandsAPIContainer.ItemCryptStatusAbstractUpdater updater = new AdapterCommandsAPIContainer.BookmarkItemCryptStatusUpdater(adapter, cryptStatusResult);
        updater.doWork();
        updater.publishResult();
        updater.release();
    }

    @Override
    public void updateDecryptedItemCryptStatus(CryptStatusUpdateInfo cryptStatusResult) {
        if (adapter.isUtilized()) return;

        AdapterCommandsAPIContainer.ItemCryptStatusAbstractUpdater updater = new AdapterCommandsAPIContainer.DecryptedItemsCryptStatusUpdater(adapter, cryptStatusResult);
        updater.doWork();
        updater.publishResult();
        updater.release();
    }

    @Override
    public void updateCloudItemCryptStatus(CryptStatusUpdateInfo cryptStatusResult) {
        if (adapter.isUtilized()) return;

        AdapterCommandsAPIContainer.ItemCryptStatusAbstractUpdater updater = new AdapterCommandsAPIContainer.CloudItemsCryptStatusUpdater(adapter, cryptStatusResult);
        updater.doWork();
        updater.publishResult();
        updater.release();
    }
}
