/*
 * Encrypts or decrypts a whole folder item by handing it to a cloud or local folder encryptor,
 * chosen by whether the item is a cloud item. crypt sets the item's in-progress marker and offers
 * a start entry to the shared status queue, then runs the encryptor. It then resets the marker and
 * offers a finished entry whose success flag comes from the encryptor's result. Cloud entries are
 * keyed by cloud type and cloud path, local ones by device path.
 */
package com.pridefen.uem.encryption.crypt;

import android.content.Context;

import com.pridefen.uem.encryption.crypt.encryptor.FolderEncryptorCloud;
import com.pridefen.uem.encryption.crypt.encryptor.FolderEncryptorLocal;
import com.pridefen.uem.encryption.crypto.CryptStatusUpdateInfo;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.queue.CryptUpdateQueueCommon;
import com.pridefen.uem.encryption.updater.ProgressUpdater;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.IOException;
import java.util.Queue;

public class FolderCrypt implements Crypt{

    private Queue<CryptStatusUpdateInfo> updateQueryCommon = CryptUpdateQueueCommon.getInstance().getQueue();
    private final ProgressUpdater updater;
    private Context context;
    /**
     * Derived once, at construction, from the item's running operation.
     */
    private boolean isEncrypt;
    private AbstractProcessItem itemToProcess;

    public FolderCrypt(ProgressUpdater updater, AbstractProcessItem itemToProcess){
        this.updater = updater;
        this.itemToProcess = itemToProcess;
        this.context = updater.getContext();
        isEncrypt = itemToProcess.getRunningOperation().equals(ProgressUtils.OperationType.ENCRYPTION);
    }

    /**
     * The marker is reset and the finished entry is posted after the encryptor returns, whatever
     * its result.
     */
    @Override
    public OperationResults crypt(boolean force) throws IOException {
        Log.v("encryption.cr.operation", "START CRYPT FOLDER" + force);
        setupInProgressUIMarker();

        postUiItemMarkerUpate();
        OperationResults results = performOperation();


        resetInProgressUIMarker();
        postOperationFinishedUIMarkerUpdate(results.isPositiveResult());
        return results;
    }

    private void setupInProgressUIMarker() {
        itemToProcess.setInProgressMarker();
    }

    private void postUiItemMarkerUpate() {
        CryptStatusUpdateInfo cryptStatusUpdateInfo = generateCryptStartedUpdateInfo(itemToProcess);
        updateQueryCommon.offer(cryptStatusUpdateInfo);
    }

    private OperationResults performOperation() {
        // A new encryptor is created per call and receives this job's updater, so a cancel set
        // through interrupt lands on the same object the encryptor holds.
        return (itemToProcess.isCloudItem() ? new FolderEncryptorCloud() : new FolderEncryptorLocal())
                .performEncryption(itemToProcess, updater);
    }

    private void resetInProgressUIMarker() {
        itemToProcess.resetProgressMarker();
    }

    /**
     * Cloud items are identified by cloud type, cloud path and folder flag; local items only by
     * device path, with no new name or header.
     */
    private CryptStatusUpdateInfo generateCryptStartedUpdateInfo(AbstractProcessItem item) {
        CryptStatusUpdateInfo cryptStatusUpdateInfo = null;
        if(item.isCloudItem()) {
            cryptStatusUpdateInfo = new CryptStatusUpdateInfo(item.getCloudType(), item.getPath_on_cloud(), null, item.isFolder());
            cryptStatusUpdateInfo.setOperation(item.getRunningOperation());
        } else {
            cryptStatusUpdateInfo = new CryptStatusUpdateInfo(item.getPath_on_device(), null, null);
            cryptStatusUpdateInfo.setOperation(item.getRunningOperation());
        }
        return cryptStatusUpdateInfo;
    }

    /**
     * Uses the same keys as the start entry, and on both branches adds the finished and success
     * flags and an explicit folder flag.
     */
    private CryptStatusUpdateInfo generateCyrptFinishedUpdateInfo(AbstractProcessItem item, boolean isSuccessful) {
        CryptStatusUpdateInfo cryptStatusUpdateInfo = null;
        if(item.isCloudItem()) {
            cryptStatusUpdateInfo = new CryptStatusUpdateInfo(item.getCloudType(), item.getPath_on_cloud(), null, item.isFolder());
            cryptStatusUpdateInfo.setFinished(true);
            cryptStatusUpdateInfo.setResultSuccessful(isSuccessful);
            cryptStatusUpdateInfo.setOperation(item.getRunningOperation());
            cryptStatusUpdateInfo.setFolder(true);
        } else {
            cryptStatusUpdateInfo = new CryptStatusUpdateInfo(item.getPath_on_device(), null, null);
            cryptStatusUpdateInfo.setFinished(true);
            cryptStatusUpdateInfo.setResultSuccessful(isSuccessful);
            cryptStatusUpdateInfo.setOperation(item.getRunningOperation());
            cryptStatusUpdateInfo.setFolder(true);
        }
        return cryptStatusUpdateInfo;
    }

    private void postOperationFinishedUIMarkerUpdate(boolean isSuccessfulOperation) {
        CryptStatusUpdateInfo cryptStatusUpdateInfo = generateCyrptFinishedUpdateInfo(itemToProcess, isSuccessfulOperation);
        updateQueryCommon.offer(cryptStatusUpdateInfo);
    }

    @Override
    public String getFilePath() {
        return itemToProcess.getPath_on_device();
    }

    /**
     * Only sets the canceled flag on the updater shared with the encryptor.
     */
    @Override
    public void interrupt() {
        updater.setCanceled(true);
    }

    @Override
    public ProgressUpdater getUpdater() {
        return updater;
    }
}
