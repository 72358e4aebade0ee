/*
 * Downloads one queued cloud file per processFile call and reports the outcome as an
 * OperationResults value. processFile finds any earlier download record, resolves the storage's
 * manager and unit, then runs a chain of checks: fetch cloud metadata, skip if the revision is
 * unchanged, check for a local name clash, then check free space. Each check can end the call
 * early with a conflict or cancel result. The download is then retried only while there is no
 * internet connection. The per-file fields are set by processFile and read by the private checks
 * and by onSuccessOperation, so those helpers depend on processFile's order. After a successful
 * download, onSuccessOperation stores metadata, updates bookmarks and UI, and may delete the old
 * local copy.
 */
package com.pridefen.uem.encryption.cloud.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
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
import com.pridefen.uem.encryption.operations.processitem.markersmanager.OperationMarkerUtils;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;

import org.apache.commons.lang3.time.DateFormatUtils;

public class CloudDownloader extends AbstractCloudOperationUnit
{
	/**
	 * Resolved from the storage's cloud manager in processFile and used for metadata, download and
	 * database writes.
	 */
	private AbstractCloudManagerUnit cloudUnit;
    private DownloadUploadResultBean resultBean;
	/**
	 * Filled by loadCFPfromVersionInCloud and read by the revision, space and extension checks.
	 */
	CloudFileProperties currentVersionInCloud = null;
    private File downloadedFile;
    /**
     * Cloud path taken before the download, used as the key of the old entry in the database,
     * bookmark and UI updates.
     */
    String oldCloudPath;
    /**
     * Record of an earlier download of this cloud path, or null if there is none.
     */
    private CloudFileMetadataORM downloadedFileCloudORM;
    /**
     * Local file of that earlier download, deleted after success when deleteOldFile is set.
     */
    private File existingFile;
    private boolean deleteOldFile = false;
    private UploadDownloadBuffer mBufferFile;

	/**
	 * OPEN operations use OPEN_DOWNLOAD as the item-marker type; every other type marks items with
	 * itself.
	 */
	public CloudDownloader(CopyMoveUpdater operationUpdater)
	{
		super(operationUpdater);
		if(typeOfOperation.equals(ProgressUtils.OperationType.OPEN))
			typeOfOperationForItemMarker = ProgressUtils.OperationType.OPEN_DOWNLOAD;
		else
			typeOfOperationForItemMarker = typeOfOperation;
	}

    /**
     * Makes up to six attempts. Errors flagged for exponential back-off wait (1 << retry) seconds
     * plus 0 to 1000 ms of jitter, so retries 0 to 4 wait about 1, 2, 4, 8 and 16 seconds. A
     * failure at retry 5 is handed off with back-off cleared and cancels the whole operation.
     * Other errors are handed off and return OPERATION_CONFLICT_HANDLED, except PATH_NOT_FOUND,
     * which leaves the loop without handling and falls through to the missing-item check.
     */
    private OperationResults loadCFPfromVersionInCloud() {
        OperationResults result = OperationResults.RESULT_SUCCESS;
        for(int retry = 0; retry < 6; retry++) {
            // The cancel flag is sticky: once true it stays true, and the updater is not asked
            // again.
            isCancelled = isCancelled ? true : operationUpdater.isCanceled();
            if(isCancelled)
                return OperationResults.CANCEL_WHOLE_OPERATION;
            try {
                currentVersionInCloud = cloudUnit.loadItemMeta(mBufferFile.getPath_on_cloud(), mBufferFile.isFolder());
                break;
            } catch (ESCloudOperationException e)
            {
                if(e.isUseExpBackOff())
                {
                    if(retry == 5)
                    {
                        e.setUseExpBackOff(false);
                        handleESCloudOperationException(e, mBufferFile);
                        return OperationResults.CANCEL_WHOLE_OPERATION;
                    }
                    // exponential back-off with random jitter
                    int waitingBeforeRetryInMillis = (1 << retry) * 1000;

                    try {
                        Thread.sleep(waitingBeforeRetryInMillis + randomGenerator.nextInt(1000 + 1));
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } else
                {
                    if(!ConflictItem.CloudError.PATH_NOT_FOUND.equals(e.getCloudError())) {
                        handleESCloudOperationException(e, mBufferFile);
                        return OperationResults.OPERATION_CONFLICT_HANDLED;
                    }
                    break;
                }
            }
        }

        // A missing or deleted cloud item becomes a not-found conflict, and this file is not
        // downloaded.
        if(currentVersionInCloud == null || currentVersionInCloud.isDeleted()) {
            processUIandDBforFileNotFoundException(mBufferFile);
            addItemToConflictsAndProgressAndRemoveStates(mBufferFile, ConflictItem.CloudError.PATH_NOT_FOUND, app.getString(R.string.conflict_reason_cloud_file_not_found), 0);
            return OperationResults.OPERATION_CONFLICT_HANDLED;
        }
        return result;
    }

    /**
     * Returns RESULT_SUCCESS_NOT_MODIFIED when the earlier local copy exists, its stored revision
     * matches the cloud one and it has not been edited locally. In that case the file's size and
     * one item are credited to progress, its state is cleared and the UI refreshed, all without a
     * download. A LOCAL_FILE_NOT_EXISTS error from the edit check lets the download proceed. Any
     * other error is handed off as a conflict.
     */
    private OperationResults checkForRevisionEquals() {
        OperationResults operationResult = OperationResults.RESULT_SUCCESS;
        if(downloadedFileCloudORM != null && currentVersionInCloud != null)
        {
            File fileDownloaded = new File(downloadedFileCloudORM.getLocal_path());
            boolean isLocalFileEdited;

            try {
                isLocalFileEdited = CloudUtils.isCloudFileEdited(app, mBufferFile.getCloudStorage(), mBufferFile.getPath_on_cloud());
            } catch (ESCloudOperationException e) {
                if(e.getCloudError().equals(ConflictItem.CloudError.LOCAL_FILE_NOT_EXISTS))
                    return operationResult;
                else
                {
                    Log.i("encryption.cloudfiles", mBufferFile.getCloudType() + " " + typeOfOperation   + " " + mBufferFile.getFileTitle() + " " + e.getMessage());
                    handleESCloudOperationException(e, mBufferFile);
                    return OperationResults.OPERATION_CONFLICT_HANDLED;
                }
            }

            // The unbraced inner if belongs to this exists() test, so a missing local copy skips
            // straight to the LocalFileModified check.
            if(fileDownloaded.exists())
                if(cloudManager.isRevisionEquals(currentVersionInCloud, downloadedFileCloudORM.getRevision()) && !isLocalFileEdited)
                {
                    Log.i("encryption.cloudfiles", mBufferFile.getFileTitle() + " not downloaded. Revisions equals. Revision = " + downloadedFileCloudORM.getRevision());
                    ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, currentVersionInCloud.getSize(), typeOfOperation);
                    ProgressUtils.addGlobalProgressCompleteByType(app, 1, typeOfOperation);
                    app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(mBufferFile.getPath_on_cloud());
                    IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, mBufferFile.getPath_on_cloud());
                    LocalBroadcastManager.getInstance(app).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));
                    mBufferFile.setOperationHandledSuccess(true);
                    return OperationResults.RESULT_SUCCESS_NOT_MODIFIED;
                }
        }

        // If the conflict map has a LocalFileModified key but no entry for it valued true, the
        // download is refused as a revision conflict. An entry valued true lets it continue.
        if(mBufferFile.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.LocalFileModified) && !mBufferFile.getCloudItemConflictsMap().containsEntry(CloudFilesConflictStates.LocalFileModified, true))
        {
            addItemToConflictsAndProgressAndRemoveStates(mBufferFile, ConflictItem.CloudError.LOCAL_FILE_IN_CLOUD_CONFLICT_STATE_M, app.getString(R.string.conflict_reason_cloud_file_revision_different), 0);
            return OperationResults.OPERATION_CONFLICT_HANDLED;
        }
        return operationResult;
    }


    /**
     * Any non-positive result from a step is returned at once. All checks run before any network
     * download starts.
     */
    @Override
    public OperationResults processFile(UploadDownloadBuffer bufferFile) {
        isCancelled = isCancelled ? true : operationUpdater.isCanceled();
        if(isCancelled)
            return OperationResults.CANCEL_WHOLE_OPERATION;

        mBufferFile = bufferFile;

        oldCloudPath = mBufferFile.getPath_on_cloud();
        downloadedFileCloudORM = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(app, mBufferFile.getCloudStorage(), mBufferFile.getPath_on_cloud());
        if(downloadedFileCloudORM != null && !TextUtils.isEmpty(downloadedFileCloudORM.getLocal_path()))
            existingFile = new File(downloadedFileCloudORM.getLocal_path());

        cloudManager = CloudUtils.getCloudManager(mBufferFile.getCloudStorage());
        cloudUnit = cloudManager.getCloudUnit();
        cloudUnit.setLongOperationUpdater(operationUpdater);

        OperationResults result = loadCFPfromVersionInCloud();
        if(!result.isPositiveResult())
            return result;

        OperationResults revisionResult = checkForRevisionEquals();
        // NOT_MODIFIED counts as positive, so this returns result, which is RESULT_SUCCESS from
        // the metadata step. The caller sees a plain success and no download happens.
        if(!revisionResult.isPositiveResult() || revisionResult.equals(OperationResults.RESULT_SUCCESS_NOT_MODIFIED))
            return revisionResult.isPositiveResult() ? result : revisionResult;

        OperationResults nameResult = checkForTargetDownloadNameFree();
        if(!nameResult.isPositiveResult()) return nameResult;

        try {
            // Runs after the metadata load, since the space check is given currentVersionInCloud.
            if(!cloudManager.isEnoughSpaceForLocalFile(currentVersionInCloud))
            {
                Log.i("encryption.cloudfiles", mBufferFile.getFileTitle() + " not downloaded. Not enough space on local storage");
                addItemToConflictsAndProgressAndRemoveStates(mBufferFile, ConflictItem.CloudError.INSUFFICIENT_LOCAL_STORAGE, app.getString(R.string.conflict_reason_cloud_local_file_not_enough_space), 0);
                return OperationResults.OPERATION_CONFLICT_HANDLED;
            }
        } catch (ESCloudOperationException e) {
            handleESCloudOperationException(e, mBufferFile);
            return OperationResults.OPERATION_CONFLICT_HANDLED;
        }

        // Only sets deleteOldFile. The old copy is removed later in onSuccessOperation, after the
        // new file is stored.
        checkForESPExtensionDifference();

        // The loop repeats only while offline. Retries 0 to 4 sleep 1, 2, 4, 8 and 16 seconds plus
        // jitter. At retry 5, every item in operationQueue gets a NO_INTERNET_CONNECTION conflict
        // and the whole operation is cancelled. When online, a single download attempt ends the
        // loop either way.
        long startRetryTime = 0;
        for(int retry = 0; retry < 6; retry++)
        {
            isCancelled = isCancelled ? true : operationUpdater.isCanceled();
            if(isCancelled)
                return OperationResults.CANCEL_WHOLE_OPERATION;

            if(!NetworkConnectionUtils.isInternetAvailable(app))
            {
                if(retry == 0)
                    startRetryTime = System.currentTimeMillis();

                final long noActiveConnectTime = System.currentTimeMillis() - startRetryTime;
                Log.i("encryption.connect", typeOfOperation + " no active internet connection for " + DateFormatUtils.format(noActiveConnectTime, "mm.ss.SS") );
                if(retry == 5) {
                    operationGlobalError = true;
                    for (UploadDownloadBuffer d : operationQueue)
                        addItemToConflictsAndProgressAndRemoveStates(d, ConflictItem.CloudError.NO_INTERNET_CONNECTION, " no active internet connection for " + DateFormatUtils.format(noActiveConnectTime, "mm.ss.SS"), 0);
                    return OperationResults.CANCEL_WHOLE_OPERATION;
                }
                // exponential back-off with random jitter
                int nextTry = (1 << retry) * 1000;
                try {
                    Thread.sleep(nextTry + (randomGenerator.nextInt(1000 + 1)));
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            else
            {
                OperationMarkerUtils.setInProgressMarker(typeOfOperationForItemMarker, mBufferFile.getPath_on_cloud());
                IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, mBufferFile.getPath_on_cloud());

                try
                {
                    resultBean = cloudUnit.downloadFile(mBufferFile.getPath_on_cloud());
                    if(resultBean.getResultFile() != null)
                    {
                        // Adds only the bytes the updater has not reported yet, then resets its
                        // counter. Example: a 10 MB file with 7 MB already reported adds 3 MB.
                        if(resultBean.getResultFile().length() - operationUpdater.getLastFileBytesProcessed() > 0)
                        {
                            Log.d("encryption.long_update", operationUpdater.getOperation() + " " + resultBean.getResultFile().getName() + "  processed bytes of file " + PridefenFileUtils.humanReadableByteCount(operationUpdater.getLastFileBytesProcessed()) + ", result file totalSizeOfFileOrFolder = " + PridefenFileUtils.humanReadableByteCount(resultBean.getResultFile().length()));
                            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, resultBean.getResultFile().length() - operationUpdater.getLastFileBytesProcessed(), typeOfOperation);
                            operationUpdater.setLastFileBytesProcessed(0);
                        }
                        // OPEN operations do not count the file as a completed item here.
                        if(!operationUpdater.getOperation().equals(ProgressUtils.OperationType.OPEN))
                            ProgressUtils.addGlobalProgressCompleteByType(app, 1, typeOfOperation);
                        onSuccessOperation();

                        // For an encrypted result, a broadcast carries the storage and cloud path
                        // so receivers can drop that single item.
                        if(CryptoUtils.isFileEncrypted(resultBean.getResultFile()))
                        {
                            Intent intent = new Intent("com.pridefen.enryption.broadcast.REMOVE_SINGLEITEM_ACTION");
                            intent.putExtra("extra_item_cloud", mBufferFile.getCloudStorage());
                            intent.putExtra("extra_item_path", mBufferFile.getPath_on_cloud());
                            app.sendBroadcast(intent);
                        }
                    }
                    else
                        Log.e("encryption.cloudfiles", getClass().getSimpleName() +  "downloaded file = null. Storage: " + mBufferFile.getCloudType() + "  File name: " + mBufferFile.getFileTitle());

                    // A null result file also breaks out of the loop, so the method goes on to its
                    // success path.
                    break;
                } catch (ESCloudOperationException e)
                {
                    handleESCloudOperationException(e, mBufferFile);
                    // Cancellation inside the download cancels the whole operation; any other
                    // handled error only ends this file.
                    if(ConflictItem.CloudError.OPERATION_CANCELED.equals(e.getCloudError()))
                        result = OperationResults.CANCEL_WHOLE_OPERATION;
                    else
                        result = OperationResults.OPERATION_CONFLICT_HANDLED;
                    return result;
                }
            }
        }

        // For OPEN the state, in-progress marker and list item are left untouched.
        if(!operationUpdater.getOperation().equals(ProgressUtils.OperationType.OPEN))
        {
            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(mBufferFile.getPath_on_cloud());
            OperationMarkerUtils.resetInProgressMarker(mBufferFile.getPath_on_cloud());
            IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, mBufferFile.getPath_on_cloud());
        }

        mBufferFile.setOperationHandledSuccess(true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));

        // Checked again so that a cancel during the download stops the batch even though this file
        // finished.
        isCancelled = isCancelled ? true : operationUpdater.isCanceled();
        if(isCancelled)
            return OperationResults.CANCEL_WHOLE_OPERATION;

        return OperationResults.OPERATION_SUCCESS;
    }

    /**
     * Called from processFile right after a non-null result file. It relies on resultBean,
     * cloudUnit, cloudManager and oldCloudPath set there. The new properties are stored under
     * oldCloudPath, and a list item built from them drives the bookmark and UI updates.
     */
    @Override
    public void onSuccessOperation() {
        downloadedFile = resultBean.getResultFile();
        cloudUnit.insertOperationResultToDB(resultBean.getResultFileCFP(), oldCloudPath, downloadedFile);
        IconifiedListItem item = cloudManager.constructListItemFromCloudFileProperties(resultBean.getResultFileCFP(), null, true);
        new BookmarksManager(app).updateBookmarkDownloadState(new BMark(item.getItemHeader()), oldCloudPath);
        CloudOperationsResultHandlingUtils.sendCloudUiUpdateWithNewItem(EncryptionApplication.getAppContext(), item, oldCloudPath);
        if(deleteOldFile)
            PridefenFileUtils.deleteFileWithSync(existingFile.getPath(), app);
        Log.d("encryption.UI", getClass().getSimpleName() + " CLUIU onUpload success UI update send " + item.getTitle());
    }

    public File getDownloadedFile() {
        return downloadedFile;
    }

    private void checkForESPExtensionDifference()
	{
			// Compares extensions ignoring case. Example: a stored local path ending ".txt" and a
			// cloud title ending ".pdf" set deleteOldFile, while ".PDF" against ".pdf" does not.
			if ( (downloadedFileCloudORM != null && !TextUtils.isEmpty(downloadedFileCloudORM.getLocal_path())) && !PridefenFileUtils.getExtension(downloadedFileCloudORM.getLocal_path()).equalsIgnoreCase(PridefenFileUtils.getExtension(currentVersionInCloud.getTitle())))
			{
				deleteOldFile = true;
			}
	}

    /**
     * Storages with the Network path type skip the check. Otherwise it builds the local target
     * path and looks for a record of a different cloud path (compared ignoring case) already
     * downloaded there. If that file still exists, a TARGET_NAME_ALREADY_EXISTS conflict is logged
     * without progress, the item's size and one item are credited, and a conflict is returned. If
     * the file is gone, the stale record's local information is erased and saved, which frees the
     * name for this download.
     */
    public OperationResults checkForTargetDownloadNameFree()
	{
        OperationResults operationOK = OperationResults.RESULT_SUCCESS;
        if(mBufferFile.getCloudStorage().getPathType().equals(CloudPathType.Network))
            return operationOK;

        final String localFilePath = cloudUnit.makeLocalFilePathFromCloudPathOrID(mBufferFile.getPath_on_cloud(), mBufferFile.getName());
        final CloudFileMetadataORM existingDownloadedFileForLocalPath = CloudFileMetadataORM.getCloudFileDownloadedByLocalPath(app, mBufferFile.getCloudStorage(), localFilePath);

        if(existingDownloadedFileForLocalPath != null && !existingDownloadedFileForLocalPath.getCloud_path().equalsIgnoreCase(mBufferFile.getPath_on_cloud()))  {
            File existedFile = null;
            if(!TextUtils.isEmpty(existingDownloadedFileForLocalPath.getLocal_path()))
                existedFile = new File(existingDownloadedFileForLocalPath.getLocal_path());
            if(existedFile != null && existedFile.exists())
            {
                ProgressUtils.addConflictToHistoryWithoutProgress(app,
                        new ConflictItem(mBufferFile.getPath_on_cloud(), mBufferFile.getFileTitle(),
                                mBufferFile.getCloudType(), mBufferFile.isFolder(), typeOfOperation,
                                ConflictItem.CloudError.TARGET_NAME_ALREADY_EXISTS,
                                "can't upload file. Target name already exists"
                        )
                );
                ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, mBufferFile.getSize(), typeOfOperation);
                ProgressUtils.addGlobalProgressCompleteByType(app, 1, typeOfOperation);
                return OperationResults.OPERATION_CONFLICT_HANDLED;
            }
            else
            {
                existingDownloadedFileForLocalPath.eraseLocalFileInfo();
                CloudFileMetadataORM.updateCloudFileMeta(app, existingDownloadedFileForLocalPath.getCloud_path(), existingDownloadedFileForLocalPath, true, false, true);
            }
        }
        return operationOK;
    }

}
