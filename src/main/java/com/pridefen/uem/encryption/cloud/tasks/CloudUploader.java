/*
 * Uploads one queued cloud item from its downloaded local copy. processFile looks up the copy's
 * metadata record, optionally encrypts the copy, and checks that the renamed target name is free.
 * It then retargets the cloud path when the local name gained or lost the ".espe" suffix, and
 * loads the cloud metadata to detect deletion, revision conflicts or an unchanged file. Only then
 * does it upload, retrying while no network is available. The helpers share state through the
 * fields that processFile sets per item (mBufferFile, tempCloudORM, tempFile, oldCloudPath,
 * currentVersionInCloud and the flags), so their call order matters. Encryption may replace
 * tempFile and tempCloudORM before the name checks read them, and modifyCloudPathOrNameIfNeed sets
 * oldCloudPath before the metadata, marker and delete steps use it.
 */
package com.pridefen.uem.encryption.cloud.tasks;

import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudOperationsResultHandlingUtils;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.cloudmanagers.AbstractCloudManagerUnit;
import com.pridefen.uem.encryption.cloud.tasks.result.DownloadUploadResultBean;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.CloudHeaderImpl;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.OperationMarkerUtils;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.updater.ProgressFileUpdater;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class CloudUploader extends AbstractCloudOperationUnit {
    /**
     * Reset to true for each item in checkAndEncryptBeforeUpload and set false only when
     * encryption fails; in that case processFile skips the upload and still returns
     * OPERATION_SUCCESS.
     */
    boolean readyForUpload = true; //used if encrypt
    /**
     * Set when the cloud name must switch between plain and ".espe" forms. It makes a missing
     * cloud file acceptable, forces creation at the new path, and after a successful upload
     * triggers deletion of the file at oldCloudPath.
     */
    boolean deleteByOldCloudPath = false;
    /**
     * When set, onSuccessOperation also rewrites the bookmark and decrypted records from
     * oldCloudPath to the uploaded file's new ID and path.
     */
    boolean cloudFileNameChanged = false;
    File tempFile;        //used in multiple methods for local file operations
    CloudFileProperties currentVersionInCloud; //used in multiple methods
    CloudFileMetadataORM tempCloudORM;         //used in multiple methods
    UploadDownloadBuffer mBufferFile;         //used in multiple methods
    /**
     * Cloud path as it was before modifyCloudPathOrNameIfNeed changed it; metadata loading, the
     * in-progress marker, state removal and the old-file deletion all key on it.
     */
    String oldCloudPath;                       //used in multiple methods
    private ProgressFileUpdater encryptUpdater;
    private AbstractCloudManagerUnit cloudUnit;
    private DownloadUploadResultBean resultBean;
    /**
     * Reset to false, false, true at the start of each upload attempt in processFile; the metadata
     * and conflict checks change them, and two of them are passed straight to uploadFileFromPath.
     */
    private boolean createNewFileInCloud, compareLocalAndCloudRevision, uploadWithOverride;


    /**
     * Both encryption-related operation types are collapsed to ENCRYPTION for progress,
     * notifications and the shared updater, while item markers keep the UPLOAD_AFTER_ENCRYPTION
     * type.
     */
    public CloudUploader(CopyMoveUpdater operation) {
        super(operation);
        if ((typeOfOperation.equals(ProgressUtils.OperationType.UPLOAD_AFTER_ENCRYPTION) || typeOfOperation.equals(ProgressUtils.OperationType.ENCRYPTION))) {
            this.typeOfOperationForItemMarker = ProgressUtils.OperationType.UPLOAD_AFTER_ENCRYPTION;
            this.typeOfOperation = ProgressUtils.OperationType.ENCRYPTION;
            operation.setOperation(ProgressUtils.OperationType.ENCRYPTION);
        }
    }

    @Override
    public OperationResults processFile(UploadDownloadBuffer mBufferFile) {
        // Cancellation is sticky: once isCancelled is true it stays true whatever the updater
        // later reports.
        isCancelled = isCancelled ? true : operationUpdater.isCanceled();
        if (isCancelled) {
            return OperationResults.CANCEL_WHOLE_OPERATION;
        }
        this.mBufferFile = mBufferFile;
        // The parent folder is taken before any rename, which only swaps the suffix, so it stays
        // valid; getFullPath keeps the trailing separator, e.g. "/docs/a.jpg" gives "/docs/".
        String cloudParentPath = FilenameUtils.getFullPath(this.mBufferFile.getPath_on_cloud());
        OperationResults returnResult;
        cloudManager = CloudUtils.getCloudManager(this.mBufferFile.getCloudStorage());
        cloudUnit = cloudManager.getCloudUnit();
        cloudUnit.setLongOperationUpdater(operationUpdater);
        // The record of the downloaded local copy; null leads to the else branch, which records an
        // unlinked-account or local-database conflict.
        tempCloudORM = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(app, cloudManager.getCloudStorage(), this.mBufferFile.getPath_on_cloud());
        if (tempCloudORM != null) {
            tempFile = new File(tempCloudORM.getLocal_path());
            // Must run before the name checks, because a successful encryption renames the local
            // file and reloads tempCloudORM and tempFile.
            checkAndEncryptBeforeUpload(); // if operation flag is set and file not encrypted - encrypt it. also can change this.mBufferFile;
            // A non-positive result here means the target name is taken, a cloud error was
            // handled, or retries ran out, so the item stops without upload.
            returnResult = checkForTargetUploadNameFree();
            if (!returnResult.isPositiveResult()) {
                return returnResult;
            }
            modifyCloudPathOrNameIfNeed(); // rename in cloud if local file name changed
            // False only after a failed encryption; the item is then left without upload and the
            // method falls through to OPERATION_SUCCESS.
            if (readyForUpload) {
                currentVersionInCloud = null;
                uploadWithOverride = false;
                createNewFileInCloud = false;
                compareLocalAndCloudRevision = true;
                returnResult = loadTargetCloudFileProperties();
                if (!returnResult.isPositiveResult()) {
                    return returnResult;
                }
                // Skipped when the cloud file is missing and a new file will be created, because
                // currentVersionInCloud has no revision to compare then.
                if (compareLocalAndCloudRevision) {
                    returnResult = compareLocalAndCloudVersionForConflicts();
                    if (!returnResult.isPositiveResult()) {
                        return returnResult;
                    }
                }
                // RESULT_SUCCESS_NOT_MODIFIED counts as positive but still ends processing, since
                // checkForRevisionEquals has already recorded progress and cleared state for the
                // unchanged file.
                OperationResults revisionResult = checkForRevisionEquals();
                if (!revisionResult.isPositiveResult() || revisionResult.equals(OperationResults.RESULT_SUCCESS_NOT_MODIFIED)) {//failed or not modified
                    return revisionResult;
                }
                long noNetworkStart = 0;
                // Up to six network checks; a successful upload or handled exception leaves the
                // loop early, and a sixth check without internet cancels the operation.
                for (int i = 0; i < 6; i++) {
                    if (isCancelled) {
                        return OperationResults.CANCEL_WHOLE_OPERATION;
                    }
                    if (NetworkConnectionUtils.isInternetAvailable(app)) {
                        // A rename target never exists in the cloud yet, so the upload must create
                        // it rather than update the file at the old path.
                        if (deleteByOldCloudPath) {
                            createNewFileInCloud = true; // if deleteByOldCloudPath = true , target file not exists in cloud.
                        }
                        // The marker and the UI refresh use oldCloudPath because that is the path
                        // the list still shows during upload.
                        OperationMarkerUtils.setInProgressMarker(typeOfOperationForItemMarker, oldCloudPath);
                        Log.d("encryption.UI", getClass().getSimpleName() + " MarkerTest: before upload, " + mBufferFile.getFileTitle() + " operation = " + typeOfOperationForItemMarker);
                        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, oldCloudPath);// for UI spinner update
                        try {
                            // The recorded revision lets the cloud unit relate the upload to the
                            // cloud version, and uploadWithOverride is true only after the user
                            // resolved a DifRevisionInCloud conflict.
                            resultBean = cloudUnit.uploadFileFromPath(tempFile.getPath(), tempCloudORM.getRevision(), cloudParentPath, this.mBufferFile.getPath_on_cloud(), uploadWithOverride, createNewFileInCloud);
                            // Success needs result properties plus transferred bytes, except for
                            // an empty local file: a 0-byte file with 0 bytes transferred passes,
                            // while a 10 KB file with 0 bytes transferred falls to
                            // PARTIAL_FILE_ERROR.
                            if (resultBean.getResultFileCFP() != null && (tempFile.length() == 0 || resultBean.getBytesTransferred() > 0)) {
                                // Adds only the bytes not yet reported by the updater's progress,
                                // e.g. a 5000-byte file with 3000 already reported adds 2000, so
                                // the global byte total is not counted twice.
                                if((tempFile.length() - operationUpdater.getLastFileBytesProcessed()) > 0) {
                                    Log.d("encryption.long_update", operationUpdater.getOperation() + " " + tempFile.getName() + "  processed bytes of file " + PridefenFileUtils.humanReadableByteCount(operationUpdater.getLastFileBytesProcessed())
                                            + ", result file totalSizeOfFileOrFolder = " + PridefenFileUtils.humanReadableByteCount(tempFile.length()));
                                    ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, tempFile.length() - operationUpdater.getLastFileBytesProcessed(), typeOfOperation);
                                }
                                ProgressUtils.addGlobalProgressCompleteByType(app, 1, typeOfOperation);
                                resultBean.getBytesTransferred();
                                // Reset so the next file's byte progress starts from zero.
                                operationUpdater.setLastFileBytesProcessed(0);
                                onSuccessOperation();
                                // The old-path file is deleted only after the new file exists, so
                                // a failed upload never loses the cloud copy.
                                if (deleteByOldCloudPath) {
                                    returnResult = deleteCounterPEFile();
                                    if (!returnResult.isPositiveResult()) {
                                        return returnResult;
                                    }
                                }
                            } else {
                                // Thrown into the enclosing catch so a missing result is reported
                                // through the same conflict handling as any cloud error.
                                throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, " upload gave no result file", false, false);
                            }
                        } catch (ESCloudOperationException e) {
                            // Every cloud error is recorded by the handler; only
                            // OPERATION_CANCELED stops the whole operation, and other errors end
                            // just this item.
                            handleESCloudOperationException(e, this.mBufferFile);
                            if (ConflictItem.CloudError.OPERATION_CANCELED.equals(e.getCloudError())) {
                                return OperationResults.CANCEL_WHOLE_OPERATION;
                            }
                            return OperationResults.OPERATION_CONFLICT_HANDLED;
                        }
                        //reset marker for UI update
                        app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(oldCloudPath);
                        // Cache state and the marker are removed under oldCloudPath, while the UI is
                        // updated under the possibly renamed current path.
                        OperationMarkerUtils.resetInProgressMarker(oldCloudPath);
                        // The refresh uses the current path, which differs from oldCloudPath after
                        // a rename.
                        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, this.mBufferFile.getPath_on_cloud());// for UI spinner update
                        this.mBufferFile.setOperationHandledSuccess(true);
                        if (this.typeOfOperation.equals(ProgressUtils.OperationType.UPLOAD)) {
                            LocalBroadcastManager.getInstance(app).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));
                        }

                        if (this.typeOfOperation.equals(ProgressUtils.OperationType.ENCRYPTION)) {
                            ProgressUpdateMessagesReceiver.sendUpdate(app, typeOfOperation, operationUpdater.getStartTime());
                        }
                        // Checked again after the upload so a cancel requested during transfer
                        // stops the queue before the next item.
                        isCancelled = isCancelled ? true : operationUpdater.isCanceled();
                        if (isCancelled) {
                            return OperationResults.CANCEL_WHOLE_OPERATION;
                        }
                        break;
                    } else {
                        // The first failed check records when the outage began; later attempts log
                        // the time since then.
                        if (i == 0) {
                            noNetworkStart = System.currentTimeMillis();
                        }
                        // Elapsed milliseconds since the first failed check, logged and stored in
                        // the conflict messages in mm.ss.SS form.
                        long timeStart = System.currentTimeMillis() - noNetworkStart;
                        Log.i("encryption.connect", typeOfOperation + " no active internet connection for " + DateFormatUtils.format(timeStart, "mm.ss.SS"));
                        // On the last check every item in operationQueue, not only this one, is
                        // recorded with NO_INTERNET_CONNECTION before the whole operation is
                        // cancelled.
                        if (i == 5) {
                            operationGlobalError = true;
                            new ArrayList<>();
                            for (UploadDownloadBuffer mBufferSave : operationQueue) {
                                addItemToConflictsAndProgressAndRemoveStates(mBufferSave, ConflictItem.CloudError.NO_INTERNET_CONNECTION, " no active internet connection for " + DateFormatUtils.format(timeStart, "mm.ss.SS"), 0);
                            }
                            return OperationResults.CANCEL_WHOLE_OPERATION;
                        }
                        //exponential backoff
                        int multiplier = (1 << i) * 1000;
                        // The wait is 2^i seconds plus 0 to 1000 ms of jitter; for example i=0
                        // waits 1000 to 2000 ms and i=4 waits 16000 to 17000 ms.
                        int jitter = randomGenerator.nextInt(1001);   //+ up to 1000 ms
                        int sleep_time = multiplier + jitter;
                        try {
                            Thread.sleep(sleep_time);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // Without a local record the item cannot be uploaded; an unlinked account is reported
            // separately from a missing database entry.
            if (!cloudManager.isLinkedToCloud()) {
                addItemToConflictsAndProgressAndRemoveStates(this.mBufferFile, ConflictItem.CloudError.ACCOUNT_UNLINKED, ConflictItem.CloudError.ACCOUNT_UNLINKED.name(), 0);
            } else {
                addItemToConflictsAndProgressAndRemoveStates(this.mBufferFile, ConflictItem.CloudError.ERROR_IN_LOCAL_DB, ConflictItem.CloudError.ERROR_IN_LOCAL_DB.name(), 0);
            }
        }
        // Also reached after a failed encryption or a recorded missing-record conflict, so this
        // value alone does not mean the file was uploaded.
        return OperationResults.OPERATION_SUCCESS;
    }

    /**
     * Encrypts only when the buffer asks for it and the local copy is not already encrypted. The
     * item's state is shown as ENCRYPTION during the work, switched back to typeOfOperation on
     * success, and removed on failure.
     */
    private void checkAndEncryptBeforeUpload() {
        readyForUpload = true;
        if (this.mBufferFile.isEncryptBeforeOperation()) {
            if (!CryptoUtils.isFileEncrypted(tempFile)) {
                app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(this.mBufferFile.getPath_on_cloud());
                app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(this.mBufferFile.getPath_on_cloud(), ProgressUtils.OperationType.ENCRYPTION);
                EncryptionApplication.getApplication().getOperationManager().setUploadTaskHasEncryptStage(true);
                encryptUpdater = new ProgressFileUpdater(app, tempCloudORM.getLocal_path(), operationUpdater.getOperation());
                // Later steps take the file name from the buffer, so its device path must point at
                // the local copy being encrypted.
                mBufferFile.setPath_on_device(tempCloudORM.getLocal_path()); // because in next processes we using filename from this.mBufferFile
                CloudHeaderImpl headerImpl = new CloudHeaderImpl(this.mBufferFile.getCloudHeader());
                // The "upload_encrypt" extra marks the notification while encryption runs; the
                // plain broadcast afterwards returns it to upload display.
                LocalBroadcastManager.getInstance(app).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime).putExtra("upload_encrypt", true));
                if (CryptoUtils.encryptFileSilently(encryptUpdater, headerImpl).isPositiveResult()) {
                    LocalBroadcastManager.getInstance(app).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));
                    app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(this.mBufferFile.getPath_on_cloud());
                    app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(this.mBufferFile.getPath_on_cloud(), typeOfOperation);
                    IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, this.mBufferFile.getPath_on_cloud());
                    // Encryption changed the local content, so the item is flagged
                    // LocalFileModified in both the UI and the database.
                    CloudOperationsResultHandlingUtils.sendCloudUiUpdateWithConflictState(this.mBufferFile, CloudFilesConflictStates.LocalFileModified);
                    CloudFileMetadataORM.addCloudFileConflictState(app, this.mBufferFile.getPath_on_cloud(), this.mBufferFile.getCloudStorage(), CloudFilesConflictStates.LocalFileModified);
                    // Encryption renamed the local file, so the record is reloaded and tempFile is
                    // rebuilt from its new local path.
                    tempCloudORM = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(app, cloudManager.getCloudStorage(), this.mBufferFile.getPath_on_cloud());
                    tempFile = new File(tempCloudORM.getLocal_path()); // file renamed
                } else {
                    readyForUpload = false;
                    app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(this.mBufferFile.getPath_on_cloud());
                    IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, this.mBufferFile.getPath_on_cloud());
                }
                // A cancel during encryption is folded into the sticky flag and picked up by the
                // later isCancelled checks in this class.
                isCancelled = isCancelled ? true : encryptUpdater.isCanceled();
            }
        }


    }

    /**
     * oldCloudPath is captured first so later steps can still reach the existing cloud file. For
     * Standard paths the cloud name and local name are compared case-insensitively. For example,
     * cloud "/d/a.jpg.espe" with local "a.jpg" becomes "/d/a.jpg", and cloud "/d/a.jpg" with local
     * "a.jpg.espe" becomes "/d/a.jpg.espe". Name differences that are not about ".espe" leave the
     * path unchanged.
     */
    private void modifyCloudPathOrNameIfNeed() {
        oldCloudPath = this.mBufferFile.getPath_on_cloud();
        if (this.mBufferFile.getCloudStorage().getPathType().equals(CloudPathType.Standard)) {
            String cloudPathFileName = FilenameUtils.getName(this.mBufferFile.getPath_on_cloud());
            if (!cloudPathFileName.equalsIgnoreCase(tempFile.getName())) {
                if (cloudPathFileName.endsWith(".espe") && !tempFile.getName().endsWith(".espe")) {
                    //We have jpg and don't have jpg.espe, need delete, rename .espe to plain name and create if not exists.
                    this.mBufferFile.setPathOnCloud(StringUtils.removeEnd(this.mBufferFile.getPath_on_cloud(), ".espe"));
                    this.mBufferFile.setFileTitle(tempFile.getName());
                    deleteByOldCloudPath = true;
                    cloudFileNameChanged = true;
                } else if (!cloudPathFileName.endsWith(".espe") && tempFile.getName().endsWith(".espe")) {
                    //create if not exists .espe file leave original
                    this.mBufferFile.setPathOnCloud(this.mBufferFile.getPath_on_cloud() + ".espe");
                    this.mBufferFile.setFileTitle(tempFile.getName());
                    deleteByOldCloudPath = true;
                    cloudFileNameChanged = true;

                }
            }
        }
        // For Network paths only the title follows the local name; the cloud path and
        // deleteByOldCloudPath are left as they are.
        if (this.mBufferFile.getCloudStorage().getPathType().equals(CloudPathType.Network)) {
            if (!this.mBufferFile.getFileTitle().equalsIgnoreCase(tempFile.getName())) {
                this.mBufferFile.setFileTitle(tempFile.getName());
                cloudFileNameChanged = true;
            }

        }
    }

    /**
     * A missing or deleted cloud file is accepted only when a rename is pending or the item's
     * NoVersionInCloud conflict was resolved with true. Otherwise it is recorded as PATH_NOT_FOUND
     * and the item stops.
     */
    private OperationResults loadTargetCloudFileProperties() {
        OperationResults returnResult = loadCFPfromVersionInCloud();
        if (!returnResult.isPositiveResult()) {
            return returnResult;
        }
        if (currentVersionInCloud == null || currentVersionInCloud.isDeleted()) {
            if (deleteByOldCloudPath || mBufferFile.getCloudItemConflictsMap().containsEntry(CloudFilesConflictStates.NoVersionInCloud, true)) {
                createNewFileInCloud = true;
                compareLocalAndCloudRevision = false;
            } else {
                handleESCloudOperationException(new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND, " file deleted or never exists in cloud.", false, false), mBufferFile);
                processUIandDBforFileNotFoundException(mBufferFile);
                return OperationResults.OPERATION_CONFLICT_HANDLED;
            }
        }
        return returnResult;
    }

    /**
     * Reads the metadata at oldCloudPath up to six times, retrying with the same backoff only for
     * exceptions flagged for it. An exhausted retry cancels the whole operation. A PATH_NOT_FOUND
     * that may be created anew leaves the result positive, and any other error ends the item as a
     * handled conflict.
     */
    private OperationResults loadCFPfromVersionInCloud() {
        OperationResults returnResult = OperationResults.RESULT_SUCCESS;
        for (int i = 0; i < 6; i++) {
            if (isCancelled) {
                return OperationResults.CANCEL_WHOLE_OPERATION;
            }
            try {
                currentVersionInCloud = cloudUnit.loadItemMeta(oldCloudPath, this.mBufferFile.isFolder());
                break;
            } catch (ESCloudOperationException e) {
                if (e.isUseExpBackOff()) {
                    if (i == 5) {
                        // The retry flag is cleared before the exception reaches the handler on
                        // the final attempt.
                        e.setUseExpBackOff(false);
                        handleESCloudOperationException(e, mBufferFile);
                        returnResult = OperationResults.CANCEL_WHOLE_OPERATION;
                        break;
                    }
                    //exponential backoff
                    int multiplier = (1 << i) * 1000;
                    int jitter = randomGenerator.nextInt(1001);   //+ up to 1000 ms
                    int sleep_time = multiplier + jitter;
                    try {
                        Thread.sleep(sleep_time);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } else {
                    if (e.getCloudError().equals(ConflictItem.CloudError.PATH_NOT_FOUND)) {
                        if (mBufferFile.getCloudItemConflictsMap().containsEntry(CloudFilesConflictStates.NoVersionInCloud, true) || deleteByOldCloudPath) {
                            createNewFileInCloud = true;
                            compareLocalAndCloudRevision = false;
                        } else {
                            handleESCloudOperationException(e, mBufferFile);
                            processUIandDBforFileNotFoundException(mBufferFile);
                            returnResult = OperationResults.OPERATION_CONFLICT_HANDLED;
                        }
                    } else {
                        handleESCloudOperationException(e, mBufferFile);
                        returnResult = OperationResults.OPERATION_CONFLICT_HANDLED;
                    }
                    break;
                }
            }
        }

        return returnResult;
    }

    /**
     * Runs only when currentVersionInCloud exists. A case-insensitive revision mismatch is a
     * conflict unless the user already answered DifRevisionInCloud with true, which turns on
     * override. A stored false answer repeats the conflict. With no stored answer the conflict
     * state is first saved to the UI and the database so the user can decide.
     */
    private OperationResults compareLocalAndCloudVersionForConflicts() {

        OperationResults returnResult = OperationResults.RESULT_SUCCESS;

        if (!mBufferFile.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.NoVersionInCloud) && !currentVersionInCloud.getRevision().equalsIgnoreCase(tempCloudORM.getRevision())) {
            // file exists locally and in the cloud, revisions not equal

            if (mBufferFile.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.DifRevisionInCloud)) {
                //flag for proceed upload when we have conflict CloudFilesConflictStates.DifRevisionInCloud (file gets modified in the conflict window by other device(s)).
                if (mBufferFile.getCloudItemConflictsMap().containsEntry(CloudFilesConflictStates.DifRevisionInCloud, true)) {
                    uploadWithOverride = true;
                } else {
                    addItemToConflictsAndProgressAndRemoveStates(mBufferFile, ConflictItem.CloudError.LOCAL_FILE_IN_CLOUD_CONFLICT_STATE_K1, " new version of file in the cloud", 0);
                    returnResult = OperationResults.OPERATION_CONFLICT_HANDLED;
                }

            } else {
                CloudOperationsResultHandlingUtils.sendCloudUiUpdateWithConflictState(mBufferFile, CloudFilesConflictStates.DifRevisionInCloud);
                CloudFileMetadataORM.addCloudFileConflictState(app, mBufferFile.getPath_on_cloud(), mBufferFile.getCloudStorage(), CloudFilesConflictStates.DifRevisionInCloud);
                addItemToConflictsAndProgressAndRemoveStates(mBufferFile, ConflictItem.CloudError.LOCAL_FILE_IN_CLOUD_CONFLICT_STATE_K1, " new version of file in the cloud", 0);
                returnResult = OperationResults.OPERATION_CONFLICT_HANDLED;
            }

        }
        return returnResult;
    }

    /**
     * Skips the upload when revisions are compared, the cloud manager reports them equal, and
     * CloudUtils reports no edit at oldCloudPath. The item is then counted as complete using the
     * buffer's size, its state is cleared, and the cached cloud info is marked invalid. A failure
     * of the edit check ends the item as a handled conflict.
     */
    private OperationResults checkForRevisionEquals() {

        OperationResults returnResult = OperationResults.RESULT_SUCCESS;

        boolean isCloudFileEdited = false;
        try {
            isCloudFileEdited = CloudUtils.isCloudFileEdited(app, mBufferFile.getCloudStorage(), oldCloudPath);
        } catch (ESCloudOperationException e) {
            handleESCloudOperationException(e, mBufferFile);
            return OperationResults.OPERATION_CONFLICT_HANDLED;
        }

        // compareLocalAndCloudRevision is false when a new file will be created, so a missing
        // cloud version never counts as unchanged.
        if (this.compareLocalAndCloudRevision && cloudManager.isRevisionEquals(currentVersionInCloud, tempCloudORM.getRevision()) && !isCloudFileEdited) {
            Log.i("encryption.cloudfiles", mBufferFile.getFileTitle() + " not uploaded. Revisions equals. Revision = " + tempCloudORM.getRevision());

            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, mBufferFile.getSize(), typeOfOperation);
            ProgressUtils.addGlobalProgressCompleteByType(app, 1, typeOfOperation);
            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(mBufferFile.getPath_on_cloud());
            IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, mBufferFile.getPath_on_cloud());

            mBufferFile.setOperationHandledSuccess(true);
            if (this.typeOfOperation.equals(ProgressUtils.OperationType.UPLOAD)) {
                LocalBroadcastManager.getInstance(app).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));
            }
            if (this.typeOfOperation.equals(ProgressUtils.OperationType.ENCRYPTION)) {
                ProgressUpdateMessagesReceiver.sendUpdate(app, typeOfOperation, operationUpdater.getStartTime());
            }

            cloudManager.getCloudInfoWithoutConnect().setInfoValid(false);
            returnResult = OperationResults.RESULT_SUCCESS_NOT_MODIFIED;
        }

        return returnResult;
    }

    /**
     * Moves the local copy to the local path the upload result proposes, stores the result in the
     * database against oldCloudPath, and sends the rebuilt list item to the UI.
     */
    @Override
    public void onSuccessOperation() {
        File resultFile;
        if (resultBean.getResultFileCFP().getNewLocalPath() != null) {
            resultFile = new File(resultBean.getResultFileCFP().getNewLocalPath());
            // The parent folders are created so the rename can succeed; if renameTo fails,
            // tempFile keeps the old path and that path is stored.
            resultFile.getParentFile().mkdirs();
            if (tempFile.renameTo(resultFile)) {
                tempFile = new File(resultFile.getPath());
            }
        }

        cloudUnit.insertOperationResultToDB(resultBean.getResultFileCFP(), oldCloudPath, tempFile);
        if (cloudFileNameChanged) {
            cloudUnit.updateBookmarkAndDecryptedWithNewFileIDAndCloudPathInTheDB(oldCloudPath, false, resultBean.getResultFileCFP(), false);
        }
        //update ui
        IconifiedListItem item = cloudManager.constructListItemFromCloudFileProperties(resultBean.getResultFileCFP(), null, true);
        CloudOperationsResultHandlingUtils.sendCloudUiUpdateWithNewItem(EncryptionApplication.getAppContext(), item, oldCloudPath);
        Log.d("encryption.UI", getClass().getSimpleName() + " CLUIU PU onUpload success UI update send " + item.getTitle() + " Downloaded: " +
                item.isDownloaded() + "  local_path: " + item.getPath_on_device());
    }

    /**
     * Removes the cloud file left at the pre-rename path; a cancel from the cloud stops the
     * operation, and other errors are recorded as conflicts.
     */
    OperationResults deleteCounterPEFile() {
        try {
            cloudUnit.doDeleteFile(oldCloudPath, false, true);
        } catch (ESCloudOperationException e) {
            handleESCloudOperationException(e, mBufferFile);
            if (ConflictItem.CloudError.OPERATION_CANCELED.equals(e.getCloudError())) {
                return OperationResults.CANCEL_WHOLE_OPERATION;
            }
            return OperationResults.OPERATION_CONFLICT_HANDLED;
        }

        return OperationResults.RESULT_SUCCESS;
    }

    /**
     * Skipped for Network paths. When the record's local name differs from its cloud name, the
     * target built from the buffer's parent folder plus the local name is looked up in the cloud.
     * For example, cloud "/d/a.jpg" with local "a.jpg.espe" checks "/d/a.jpg.espe". PATH_NOT_FOUND
     * means the name is free. An existing, not-deleted file is recorded as
     * TARGET_NAME_ALREADY_EXISTS and counted as complete.
     */
    public OperationResults checkForTargetUploadNameFree() {
        OperationResults returnResult = OperationResults.RESULT_SUCCESS;
        if (mBufferFile.getCloudStorage().getPathType().equals(CloudPathType.Network)) {
            return returnResult;
        }
        String localFileName = FilenameUtils.getName(tempCloudORM.getLocal_path());
        String cloudFileName = FilenameUtils.getName(tempCloudORM.getCloud_path());

        if (!localFileName.equalsIgnoreCase(cloudFileName)) {
            String targetCloudPath = FilenameUtils.getFullPath(mBufferFile.getPath_on_cloud()) + FilenameUtils.getName(tempCloudORM.getLocal_path());

            CloudFileProperties currentVersionInCloudForNewCloudPath = null;
            for (int i = 0; i < 6; i++) {
                if (isCancelled) {
                    return OperationResults.CANCEL_WHOLE_OPERATION;
                }
                try {
                    currentVersionInCloudForNewCloudPath = cloudUnit.loadItemMeta(targetCloudPath, mBufferFile.isFolder());
                    break;
                } catch (ESCloudOperationException e) {
                    if (e.isUseExpBackOff()) {
                        if (i == 5) {
                            e.setUseExpBackOff(false);
                            handleESCloudOperationException(e, mBufferFile);
                            returnResult = OperationResults.CANCEL_WHOLE_OPERATION;
                            break;
                        }
                        //exponential backoff
                        int multiplier = (1 << i) * 1000;
                        int jitter = randomGenerator.nextInt(1001);   //+ up to 1000 ms
                        int sleep_time = multiplier + jitter;
                        try {
                            Thread.sleep(sleep_time);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    } else {
                        if (e.getCloudError().equals(ConflictItem.CloudError.PATH_NOT_FOUND)) {
                            return returnResult;
                        } else {
                            handleESCloudOperationException(e, mBufferFile);
                            returnResult = OperationResults.OPERATION_CONFLICT_HANDLED;
                        }
                        break;
                    }
                }
            }
            // If retries ran out or another error was handled, the metadata is still null here, so
            // the earlier cancel or conflict result is returned unchanged.
            if (currentVersionInCloudForNewCloudPath != null && !currentVersionInCloudForNewCloudPath.isDeleted()) {
                ProgressUtils.addConflictToHistoryWithoutProgress(app, new ConflictItem(mBufferFile.getPath_on_cloud(), mBufferFile.getFileTitle(),
                        mBufferFile.getCloudType(), mBufferFile.isFolder(), typeOfOperation, ConflictItem.CloudError.TARGET_NAME_ALREADY_EXISTS,
                        "can't upload file. Target name already exists"));
                ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, tempFile.length(), typeOfOperation);
                ProgressUtils.addGlobalProgressCompleteByType(app, 1, typeOfOperation);
                returnResult = OperationResults.OPERATION_CONFLICT_HANDLED;
            }
        }
        return returnResult;
    }
}
