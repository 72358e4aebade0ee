/*
 * Encrypts or decrypts one file on the device, with the direction taken from the running
 * operation. For cloud input, crypt first checks whether the target name already exists on the
 * cloud side and stops early on a conflict. Otherwise it marks the file in progress and offers a
 * start entry to the shared status queue. It then records a temporary destination path and calls
 * the facade with the per-file contract looked up by the local path. Afterwards, in a fixed order,
 * it releases contract, temp file and markers, runs the result handler, posts a finished entry and
 * refreshes the media store. Success is signalled only by the facade returning a non-null new file
 * name.
 */
package com.pridefen.uem.encryption.crypt;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.crypt.crypthandler.CryptResultHandler;
import com.pridefen.uem.encryption.crypt.crypthandler.DecryptResultHandler;
import com.pridefen.uem.encryption.crypt.crypthandler.EncryptResultHandler;
import com.pridefen.uem.encryption.crypto.CryptStatusUpdateInfo;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.contractcollector.OperationPerFileContractHolder;
import com.pridefen.uem.encryption.operations.contractcollector.PerFileCryptionContract;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.CloudHeaderImpl;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.OperationMarkerUtils;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.orm.model.LongOperationsFilesORM;
import com.pridefen.uem.encryption.queue.CryptUpdateQueueCommon;
import com.pridefen.uem.encryption.service.MediaStoreUpdateService;
import com.pridefen.uem.encryption.updater.ProgressUpdater;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;

import java.io.File;
import java.io.IOException;
import java.util.Queue;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileCrypt implements Crypt {
    /**
     * When true, the job is not counted in the global progress totals and sends no notification or
     * progress dialog update; it is set from outside through setSilentProcessing.
     */
    private boolean silentProcessing;

    /**
     * Destination path computed by initializeTmporalFile; the same value is registered in the
     * long-operations table, then removed from it and deleted from disk after the operation.
     */
    private String operationTempFilePath;
    private String localFilePath;
    /**
     * Result of performOperation; it stays null on failure or for an operation type other than
     * encryption or decryption, and every later step treats null as an unsuccessful run.
     */
    private String newFileName;
    /**
     * Process-wide queue taken from the CryptUpdateQueueCommon singleton; this class only offers
     * start and finish entries to it and never reads it.
     */
    private Queue<CryptStatusUpdateInfo> updateQueryCommon = CryptUpdateQueueCommon.getInstance().getQueue();
    private final ProgressUpdater updater;
    private OperationType operationToPerform;
    /**
     * Non-null only for cloud work: built by the first constructor when the item is a cloud item,
     * or passed to the second; it enables the conflict check and takes precedence when choosing
     * the result handler input.
     */
    private CloudHeader cloudFileHeader;
    private Context context;
    /**
     * Set only by the first constructor; when null, progress markers are kept by path through
     * OperationMarkerUtils instead of on the item.
     */
    private AbstractProcessItem itemToProcess;

    /**
     * Copies the item's cloud fields into a new header, including whether an upload should follow
     * the main operation, so cloud items are handled the same way as input to the second
     * constructor.
     */
    public FileCrypt(ProgressUpdater aUpdater, AbstractProcessItem itemToProcess) {
        this.itemToProcess = itemToProcess;
        if (itemToProcess.isCloudItem()) {
            this.cloudFileHeader = new CloudHeaderImpl(itemToProcess.getName(), itemToProcess.getPath_on_cloud(), itemToProcess.getPath_on_device(),
                    itemToProcess.getPath_of_IDs(), itemToProcess.getUser_visible_path(), itemToProcess.getCloudType());
            cloudFileHeader.setUploadAfterSuccessMainOperation(itemToProcess.isUploadAfterSuccessMainOperation());
        }
        this.localFilePath = itemToProcess.getPath_on_device();
        this.updater = aUpdater;
        this.context = aUpdater.getContext();
        this.operationToPerform = itemToProcess.getRunningOperation();
    }

    /**
     * Cloud job without a process item; the local path comes from the header.
     */
    public FileCrypt(ProgressUpdater aUpdater, CloudHeader cloudFileHeader, OperationType aOperationToPerform) {
        this.cloudFileHeader = cloudFileHeader;
        this.localFilePath = cloudFileHeader.getPath_on_device();
        this.updater = aUpdater;
        this.context = aUpdater.getContext();
        this.operationToPerform = aOperationToPerform;
    }

    /**
     * Local job without an item or header; the file path is taken from the updater itself.
     */
    public FileCrypt(ProgressUpdater aUpdater, OperationType aOperationToPerform) {
        this.localFilePath = aUpdater.getFilePath();
        this.updater = aUpdater;
        this.context = aUpdater.getContext();
        this.operationToPerform = aOperationToPerform;
    }

    /**
     * Steps after performOperation run whether or not it succeeded, so markers, contract and temp
     * file are released on failure too; the result is RESULT_SUCCESS only when a new file name
     * came back. A cloud conflict returns early after only dropping the per-file contract, so no
     * marker is set and no status entry is posted for that file.
     */
    @Override
    public OperationResults crypt(boolean force) throws IOException {
        // The header is always built when the item is a cloud item, so the first test already
        // covers both constructors that take cloud input.
        if (cloudFileHeader != null || (itemToProcess != null && itemToProcess.isCloudItem())) {
            OperationResults operationResults = checkForConflictCloudName();
            if(!operationResults.isPositiveResult()) {
                cleanUpCryptContract();
                return operationResults;
            }
        }

        markItemWithProgressMarker();
        Log.d("encryption.cr.operation", operationToPerform + " updateItemViewToReflectProgress() ");
        updateItemViewToReflectProgress();

        Log.d("encryption.cr.operation", operationToPerform + " initializeTmporalFile() ");
        initializeTmporalFile();

        Log.d("encryption.cr.operation", operationToPerform + " begin of performOperation() ");
        newFileName = performOperation();
        // Runs before cleanup, while the old local path still identifies the bookmark, and renames
        // it to the new file name.
        updateBookmark(localFilePath, newFileName);

        // The contract is keyed by localFilePath and the temp path is still held here, so both are
        // released before the result handlers and UI updates run.
        cleanUpCryptContract();
        deleteTemporalFile();
        removeTemporalFileInfoFromDB();
        resetProgressMarkerFromItem();
        resetOperationMarkerFromItem();
        performDecryptedEntriesUpdate();
        postOperationFinishedUIMarkerUpdate();
        postNotificationAndProgressDialogUpdate();
        updateFileSystemTableToReflectChangesForPCBrowsingDevice();
        return newFileName != null ? OperationResults.RESULT_SUCCESS : OperationResults.RESULT_FAIL;
    }

    /**
     * Skips the rename on failure, when newPath is null.
     */
    private void updateBookmark(String oldPath, String newPath) {
        if (newPath == null)
            return;
        BookmarksManager manager = new BookmarksManager(context);
        manager.renameBookmarkFileByLocalPath(oldPath, newPath);
    }

    /**
     * Any other operation type falls through without result handling.
     */
    private void performDecryptedEntriesUpdate() {
        switch (operationToPerform) {
            case ENCRYPTION:
                handleEncryptionResult();
                break;
            case DECRYPTION:
                handleDecryptionResult();
                break;
            default:
                break;
        }
    }

    private void resetOperationMarkerFromItem() {
        OperationMarkerUtils.resetOperationMarker(localFilePath);
    }

    /**
     * Covers a null or empty destination path from initializeTmporalFile; then there is nothing to
     * remove and only a warning is logged.
     */
    private void deleteTemporalFile() {
        if (StringUtils.isEmpty(operationTempFilePath)) {
            Log.w("encryption.FILE",getClass().getSimpleName() +" cant delete temp file, path is null");
            return;
        }
        PridefenFileUtils.deleteFileWithSync(operationTempFilePath, context);
    }

    /**
     * Finished entry: it carries the new name (null on failure), the success flag and the header,
     * if any.
     */
    private CryptStatusUpdateInfo generateCyrptFinishedUpdateInfo(String path, boolean isSuccessful, OperationType operationType,
                                                                  String newFileName) {
        CryptStatusUpdateInfo cryptStatusUpdateInfo = new CryptStatusUpdateInfo(path, newFileName, cloudFileHeader);
        cryptStatusUpdateInfo.setFinished(true);
        cryptStatusUpdateInfo.setResultSuccessful(isSuccessful);
        cryptStatusUpdateInfo.setOperation(operationType);
        return cryptStatusUpdateInfo;
    }

    /**
     * Differs from the finished entry only in having no new name and no finished or success flags
     * set.
     */
    private CryptStatusUpdateInfo generateCryptStartedUpdateInfo(String path, OperationType operationType) {
        CryptStatusUpdateInfo cryptStatusUpdateInfo = new CryptStatusUpdateInfo(path, null, cloudFileHeader);
        cryptStatusUpdateInfo.setOperation(operationType);
        return cryptStatusUpdateInfo;
    }

    private void updateItemViewToReflectProgress() {
        CryptStatusUpdateInfo cryptStatusUpdateInfo = generateCryptStartedUpdateInfo(localFilePath, operationToPerform);
        updateQueryCommon.offer(cryptStatusUpdateInfo);
    }

    private void postOperationFinishedUIMarkerUpdate() {
        // Success is inferred solely from newFileName being non-null.
        boolean isSuccessfulOperation = newFileName != null;
        CryptStatusUpdateInfo cryptStatusUpdateInfo = generateCyrptFinishedUpdateInfo(localFilePath, isSuccessfulOperation, operationToPerform, newFileName);
        updateQueryCommon.offer(cryptStatusUpdateInfo);
    }

    /**
     * Placement has to match resetProgressMarkerFromItem: the item keeps its own marker, otherwise
     * the marker is stored by operation and path.
     */
    private void markItemWithProgressMarker() {
        if (itemToProcess != null)
            itemToProcess.setInProgressMarker();
        else
            OperationMarkerUtils.setInProgressMarker(operationToPerform, localFilePath);
    }

    private void resetProgressMarkerFromItem() {
        if (itemToProcess != null)
            itemToProcess.resetProgressMarker();
        else
            OperationMarkerUtils.resetInProgressMarker(localFilePath);
    }

    /**
     * Returns the facade's new name, or null for any other operation type, which crypt then
     * reports as RESULT_FAIL.
     */
    private String performOperation() {
        String newFileName = null;
        switch (operationToPerform) {
            case ENCRYPTION:
                newFileName = performEncryption();
                break;
            case DECRYPTION:
                newFileName = performDecryption();
                break;
            default:
                break;
        }
        return newFileName;
    }

    private String performEncryption() {
        // The contract is looked up by the same local path that cleanUpCryptContract later
        // removes, and the facade receives it together with the updater.
        PerFileCryptionContract perFileEncryptionContract = OperationPerFileContractHolder.getInstance().getPerFileEncryptionContract(localFilePath);
        return CPMFacade.encryptFileMultiMode(localFilePath, updater, perFileEncryptionContract);
    }

    /**
     * Runs only after a successful encryption. The handler input is chosen in order: cloud header,
     * then process item, then the bare local path. One completed item is added to global progress
     * unless the updater's operation is UPLOAD, the job is silent, or the item or header still
     * asks for an upload after the main operation.
     */
    private void handleEncryptionResult() {
        if (newFileName != null) {
            CryptResultHandler resultHandler = new EncryptResultHandler(context);
            if (cloudFileHeader != null) {
                // A canceled job clears the follow-up upload flag before the header reaches the
                // handler and before the progress condition below reads it.
                if (updater.isCanceled()) {
                    cloudFileHeader.setUploadAfterSuccessMainOperation(false);
                }
                resultHandler.handleResult(cloudFileHeader, newFileName);
            } else {
                if (itemToProcess != null) {
                    resultHandler.handleResult(itemToProcess, newFileName);
                } else {
                    resultHandler.handleResult(localFilePath, newFileName);
                }
            }
            if (!updater.getOperation().equals(OperationType.UPLOAD) && !isSilentProcessing() &&
                    (itemToProcess == null || !itemToProcess.isUploadAfterSuccessMainOperation()) &&
                    (cloudFileHeader == null || !cloudFileHeader.isUploadAfterSuccessMainOperation())) {
                ProgressUtils.addGlobalProgressCompleteByType(context, 1L, updater.getOperation());
            }
        }
    }

    private String performDecryption() {
        PerFileCryptionContract perFileEncryptionContract = OperationPerFileContractHolder.getInstance().getPerFileEncryptionContract(localFilePath);
        return CPMFacade.decryptFileMultiMode(localFilePath, updater, perFileEncryptionContract);
    }

    /**
     * Requires both updater.isModified() and a new name. The handler input follows the same
     * header, item, path order as for encryption. Progress is counted unless the operation is OPEN
     * or the job is silent.
     */
    private void handleDecryptionResult() {
        if (updater.isModified() && newFileName != null) {
            if (updater != null) {
                updater.getStartTime();
            }
            CryptResultHandler resultHandler = new DecryptResultHandler(context);
            if (cloudFileHeader != null) {
                resultHandler.handleResult(cloudFileHeader, newFileName);
            } else {
                if (itemToProcess != null)
                    resultHandler.handleResult(itemToProcess, newFileName);
                else
                    resultHandler.handleResult(localFilePath, newFileName);
            }
            if (!updater.getOperation().equals(OperationType.OPEN) && !isSilentProcessing()) {
                ProgressUtils.addGlobalProgressCompleteByType(context, 1L, updater.getOperation());
            }
        }
    }

    /**
     * The destination path depends on the direction. Recording it in the long-operations table
     * tracks the in-flight file until removeTemporalFileInfoFromDB deletes that row.
     */
    private void initializeTmporalFile() {
        boolean isEncryption = operationToPerform.equals(OperationType.ENCRYPTION);
        operationTempFilePath = CryptoUtils.getDestCryptFilePath(localFilePath, isEncryption);
        LongOperationsFilesORM.insertLongOperationsFileORM(context, operationTempFilePath);
    }

    private void removeTemporalFileInfoFromDB() {
        LongOperationsFilesORM.deleteLongOperationsFile(context, operationTempFilePath);
    }

    /**
     * Refreshes the media store for the original local path, not for the new file name.
     */
    private void updateFileSystemTableToReflectChangesForPCBrowsingDevice() {
        MediaStoreUpdateService.updatePath(updater.getContext(), localFilePath, false);
    }

    /**
     * Sends the updater's operation and start time to the progress receiver; silent jobs skip
     * this.
     */
    private void postNotificationAndProgressDialogUpdate() {
        if (!isSilentProcessing()) {
            ProgressUpdateMessagesReceiver.sendUpdate(context, updater.getOperation(), updater.getStartTime());
        }
    }

    /**
     * Prefers the item's device path when an item was given, otherwise the path set at
     * construction.
     */
    @Override
    public String getFilePath() {
        return itemToProcess != null ? itemToProcess.getPath_on_device() : localFilePath;
    }

    /**
     * Only sets the canceled flag on the shared updater; handleEncryptionResult reads it to drop
     * the follow-up upload.
     */
    @Override
    public void interrupt() {
        Log.v("encryption.cr.operation", "INTERRUPT");
        updater.setCanceled(true);
    }

    @Override
    public ProgressUpdater getUpdater() {
        return updater;
    }

    public boolean isSilentProcessing() {
        return silentProcessing;
    }

    public void setSilentProcessing(boolean silentProcessing) {
        this.silentProcessing = silentProcessing;
    }

    /**
     * Null until crypt has run, and after a failed run.
     */
    public String getNewFileName() {
        return newFileName;
    }

    /**
     * Called on both the conflict return and the normal path, so the holder keeps no entry for
     * this path after crypt.
     */
    private void cleanUpCryptContract() {
        OperationPerFileContractHolder.getInstance().removeEncryptionContract(localFilePath);
    }

    /**
     * Check that there is no permanent encrypted file on cloud, if {@link #operationToPerform} is encryption.
     * Check that there is no file with name based on header, for decryption
     *
     * @return RESULT_SUCCESS if operation can be performed, OPERATION_CONFLICT_HANDLED otherwise
     */
    private OperationResults checkForConflictCloudName() {
        // Network path types skip the check entirely and always allow the operation.
        if (cloudFileHeader.getCloudType().getPathType().equals(CloudPathType.Network)) {
            return OperationResults.RESULT_SUCCESS;
        }
        String cloudFileName = null;
        boolean isExists = false;
        switch (operationToPerform) {
            case ENCRYPTION:
                PerFileCryptionContract perFileEncryptionContract = OperationPerFileContractHolder.getInstance().getPerFileEncryptionContract(cloudFileHeader.getPath_on_device());
                // The mode comes from the per-file contract when one exists, otherwise from the
                // stored preference; only Permanent mode is checked for a conflict.
                EncryptionMode encryptionMode = perFileEncryptionContract != null ? perFileEncryptionContract.getEncryptionMode() : PreferenceUtils.getEncryptionMode();
                if (encryptionMode.equals(EncryptionMode.Permanent)) {
                    isExists = true;
                    // For example, cloud path /docs/a.txt gives the target /docs/a.txt.espe. If
                    // metadata for that name exists and its local path differs, ignoring case,
                    // from this file's device path, it is a conflict. No metadata, or the same
                    // local path, means the entry belongs to this file.
                    cloudFileName = cloudFileHeader.getPath_on_cloud() + ".espe";
                    CloudFileMetadataORM cloudFileMetaByCloudPath = CloudFileMetadataORM.getCloudFileMetaByCloudPath(EncryptionApplication.getAppContext(), cloudFileHeader.getCloudType(), cloudFileName, false, false);
                    if(cloudFileMetaByCloudPath == null || cloudFileHeader.getPath_on_device().equalsIgnoreCase(cloudFileMetaByCloudPath.getLocal_path())){
                        isExists = false;
                    }
                }
                break;
            case DECRYPTION:
                // Only a device file whose name ends in .espe is checked. The target strips that
                // suffix from the cloud path, so /docs/a.txt.espe maps to /docs/a.txt, which is
                // compared against downloaded metadata the same way.
                if (FilenameUtils.getName(cloudFileHeader.getPath_on_device()).endsWith(".espe")) {
                    cloudFileName = StringUtils.removeEnd(cloudFileHeader.getPath_on_cloud(), ".espe");
                    CloudFileMetadataORM cloudFileDownloadedByPathOrId = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(EncryptionApplication.getAppContext(), cloudFileHeader.getCloudType(), cloudFileName);
                    if(cloudFileDownloadedByPathOrId == null || cloudFileHeader.getPath_on_device().equalsIgnoreCase(cloudFileDownloadedByPathOrId.getLocal_path())){
                        isExists = false;
                    } else {
                        isExists = true;
                    }
                }
                break;
            default:
                break;
        }
        // On a conflict, the conflict is recorded in history and both the file's byte length and
        // one item are added to global progress, so the skipped file still counts as done in the
        // progress totals.
        if (isExists) {
            ConflictItem.CloudError error = ConflictItem.CloudError.TARGET_NAME_ALREADY_EXISTS;
            ConflictItem conflictItem = new ConflictItem(cloudFileName, cloudFileHeader.getName(), cloudFileHeader.getCloudType(), false, updater.getOperation(), error, "file with target name already exists");
            ProgressUtils.addConflictToHistoryWithoutProgress(context, conflictItem);
            File file = new File(cloudFileHeader.getPath_on_device());
            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, file.length(), updater.getOperation());
            ProgressUtils.addGlobalProgressCompleteByType(context, 1L, updater.getOperation());

            return OperationResults.OPERATION_CONFLICT_HANDLED;
        }
        return OperationResults.RESULT_SUCCESS;
    }
}
