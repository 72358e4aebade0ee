/*
 * Opens one file for the user: it downloads a cloud item when the buffer is not yet downloaded, or
 * finds its local copy, then decrypts it layer by layer and opens it or marks it ready to open.
 * Each failure path adds a conflict item to history, broadcasts a repaint intent through
 * LocalBroadcastManager and sends the progress result. The state cache holder marks the item's row
 * as downloading or decrypting while work runs, and the adapter refreshes that row after each
 * change. doWork stores the item path and the current decrypt updater in fields, so that interrupt
 * can cancel both updaters and clear that row state while doWork is still running.
 */
package com.pridefen.uem.encryption.cloud.tasks.simpleoperations;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudOperationsResultHandlingUtils;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.cloudmanagers.CloudManager;
import com.pridefen.uem.encryption.cloud.tasks.CloudDownloader;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.CloudHeaderImpl;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.updater.ProgressFileUpdater;
import com.pridefen.uem.encryption.updater.ProgressUpdater;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs as an OPEN operation through doWork(UploadDownloadBuffer); the overloads with no argument
 * or a String argument do no work and return null.
 */
public class OpenCloudFileOperation extends CommonCloudOperations {

	/**
	 * Active item path of the buffer, saved by doWork after the null-buffer check so that
	 * interrupt can remove that item's state entry.
	 */
	private String cloudPathForOpen;
	/**
	 * Progress updater of the decryption pass in progress; it is replaced on every loop pass, and
	 * interrupt cancels whichever one is current.
	 */
	ProgressUpdater decryptUpdater;

	public OpenCloudFileOperation(CloudManager cloudManager) {
		super(cloudManager);
		// OPEN is used as the type for this operation's broadcast intents, global progress and
		// conflict items.
		longOperationType = ProgressUtils.OperationType.OPEN;
	}

	@Override
	public Object doWork(UploadDownloadBuffer buffer) throws ESOperationException {
		// Becomes true only when the final file is no longer encrypted; it decides whether the
		// file is opened or offered in a notification.
		boolean isTotallySuccess = false;
		startTime = System.currentTimeMillis();
		startForegroundService();
		File downloadedFile;
		String decryptedFileName;
		String localPath = "";
		// A null buffer marks the operation canceled, records an UNKNOWN conflict, repaints, sends
		// the result and returns before anything else runs.
		if (buffer == null) {
			ConflictItem.CloudError cloudError = ConflictItem.CloudError.UNKNOWN;
			isCanceled = true;

			//add to history
			ConflictItem itemWhichCousedError;
			// With a cloud manager the history entry is a cloud error tied to its storage; without
			// one it is a generic conflict with an UNKNOWN reason.
			if (cloudManager != null) {
				itemWhichCousedError = new ConflictItem("", "", cloudManager.getCloudStorage(), operationUpdater.getOperation(), cloudError, "item for open = null");
				itemWhichCousedError.setFolder(false);
			} else {
				itemWhichCousedError = new ConflictItem("", operationUpdater.getOperation(), ConflictItem.ConflictReason.UNKNOWN, false);
			}
			ProgressUtils.addConflictToHistory(context, itemWhichCousedError);

			//view only repaint
			Intent updateIntent = NotificationsUpdateReceiver.getIntent(operationUpdater.getOperation(), startTime);
			LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);


			sendOperationProgressResult();

			return null;
		} else {
			// This first broadcast, with a start time of 0, tells the UI which stage the open
			// begins with: the open_download flag before a download, the open_decrypt flag when a
			// copy already exists.
			Intent openIntent = NotificationsUpdateReceiver.getIntent(longOperationType, 0);
			if(!buffer.isDownloaded()){
				openIntent.putExtra("open_download", true);
			}else{
				openIntent.putExtra("open_decrypt", true);
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(openIntent);
		}

		// Saved here so that an interrupt from this point on can clear the row state set below.
		cloudPathForOpen = buffer.getActiveItemPath();

		operationUpdater.setStartTime(startTime);
		sendOperationEventIntent();

		if (!buffer.isDownloaded()) {
			// The cloud unit reports download progress and cancellation through the same operation
			// updater that doWork polls later.
			cloudManager.getCloudUnit().setLongOperationUpdater(operationUpdater);
			try {

				//checking for free space on local storage
				if (!cloudManager.isEnoughSpaceForLocalFile(buffer.getSize())) {
					Log.i("encryption.cloudfiles", buffer.getFileTitle() + " not downloaded. Not enough space on local storage");

					//add history item (insufficient local storage)
					ConflictItem historyItem = new ConflictItem(buffer.getActiveItemPath(), buffer.getFileTitle(), buffer.getCloudStorage(), operationUpdater.getOperation(), ConflictItem.CloudError.INSUFFICIENT_LOCAL_STORAGE, "Not enough space on local storage");
					historyItem.setFolder(false);
					ProgressUtils.addConflictToHistory(context, historyItem);

					//repaint view
					Intent updateIntent = NotificationsUpdateReceiver.getIntent(operationUpdater.getOperation(), startTime);
					LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

					//send result to UI
					sendOperationProgressResult();

					return null;
				}

					// Marks the row as OPEN_DOWNLOAD; the finally block below removes this state
					// on every exit from the try, including the early returns.
					app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(buffer.getActiveItemPath(), ProgressUtils.OperationType.OPEN_DOWNLOAD);
					IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, buffer.getPath_on_cloud());

					//view only repaint
					Intent updateIntent = NotificationsUpdateReceiver.getIntent(longOperationType, startTime).putExtra("open_download", true);
					LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

					CloudDownloader downloader = new CloudDownloader(operationUpdater);
					// A non-positive download result sends the progress result and ends the
					// operation; this method adds no history entry in that case.
					if(!downloader.processFile(buffer).isPositiveResult()){
						sendOperationProgressResult(); // trigger ui update where operation is runnyng currently
						return null;
					}
					downloadedFile = downloader.getDownloadedFile();

				// localPath and the notification storage are set only for a file that exists; a
				// null or missing file falls through to the file-not-exists branch further down.
				if (downloadedFile != null && downloadedFile.exists()) {
					localPath = downloadedFile.getPath();
					fileStorageForNotificationExtra = cloudManager.getCloudStorage();
				}

			} catch (ESCloudOperationException e) {
				ConflictItem.CloudError cloudError = e.getCloudError();

				// When the exception came from a cancellation, the method returns quietly, with no
				// history entry and no result.
				isCanceled = operationUpdater.isCanceled(); // check if the event was occurred because interruption

				if (isCanceled) {
					return null;
				}
				//add history item
				ConflictItem itemWhichCousedError = new ConflictItem(buffer.getActiveItemPath(), buffer.getFileTitle(), buffer.getCloudStorage(), operationUpdater.getOperation(), cloudError, e.getMessage());
				itemWhichCousedError.setFolder(false);
				ProgressUtils.addConflictToHistory(context, itemWhichCousedError);

				//view only repaint
				Intent updateIntent = NotificationsUpdateReceiver.getIntent(operationUpdater.getOperation(), startTime);
				LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

				sendOperationProgressResult(); // trigger ui update where operation is runnyng currently
				return null;
			} finally {
				app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(buffer.getActiveItemPath());
				IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, buffer.getPath_on_cloud());
			}
		} else {
			if (cloudManager != null) {
				// For an item already downloaded, the local copy is looked up in the database by
				// cloud storage and active path. A missing record is reported as ACCOUNT_UNLINKED
				// when the cloud is not linked, and as ERROR_IN_LOCAL_DB otherwise.
				CloudFileMetadataORM file = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(context, cloudManager.getCloudStorage(), buffer.getActiveItemPath());
				if(file == null){
					ConflictItem itemWhichCousedError;
					if(!cloudManager.isLinkedToCloud()){
						itemWhichCousedError = new ConflictItem(buffer.getActiveItemPath(), buffer.getFileTitle(), buffer.getCloudStorage(), longOperationType, ConflictItem.CloudError.ACCOUNT_UNLINKED, "ORM not found in DB");

					}else {
						itemWhichCousedError = new ConflictItem(buffer.getActiveItemPath(), buffer.getFileTitle(), buffer.getCloudStorage(), longOperationType, ConflictItem.CloudError.ERROR_IN_LOCAL_DB, "ORM not found in DB");
					}
					itemWhichCousedError.setFolder(false);
					itemWhichCousedError.setFileTitle(buffer.getFileTitle());
					ProgressUtils.addConflictToHistory(context, itemWhichCousedError);

					//view only repaint
					Intent updateIntent = NotificationsUpdateReceiver.getIntent(longOperationType, startTime);
					LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

					sendOperationProgressResult(); // trigger ui update where operation is runnyng currently
					return null;
				}
				localPath = file.getLocal_path();
				fileStorageForNotificationExtra = cloudManager.getCloudStorage();
			} else {
				// Without a cloud manager, the active item path is treated as a local file path,
				// and the storage type is derived from that path.
				localPath = buffer.getActiveItemPath();
				fileStorageForNotificationExtra = StorageUtils.getStorageType(localPath);
			}


			// An empty path leaves downloadedFile null, which leads to the file-not-exists branch.
			if (!StringUtils.isEmpty(localPath)) {
				downloadedFile = new File(localPath);
			} else {
				downloadedFile = null;
			}
		}

		// Checks for cancellation after the file is obtained and before any decryption starts.
		isCanceled = operationUpdater.isCanceled(); // check if the event was occurred because interruption
		if (isCanceled) {
			return null;
		}

		if (downloadedFile != null && downloadedFile.exists()) {
			// A directory skips decryption; isTotallySuccess stays false, so the result is sent
			// but nothing is opened.
			if (!downloadedFile.isDirectory()) {
				// decrypt repeatedly while the file is still encrypted
				while (CryptoUtils.isFileEncrypted(downloadedFile)) {

					// A file may carry several encryption layers. Each pass removes one and then
					// re-checks the new file, so a file encrypted twice takes two passes. An
					// undecryptable layer ends the loop, and the reason is chosen here:
					// NO_ENCRYPT_KEY when there is no active key, otherwise the extended state
					// picks between a strength mismatch and a password mismatch.
					if(!CryptoUtils.isFileDecryptable(downloadedFile)){

						ConflictItem itemWhichCousedError;
						if(!KeyManager.getInstance().hasActiveKey()){
							itemWhichCousedError = new ConflictItem(buffer.getActiveItemPath(), longOperationType, ConflictItem.ConflictReason.NO_ENCRYPT_KEY);
						}else{

							int fileCryptionStatus = CPMFacade.getFileCryptionStateExtended(AutoCryptionEngine.getInstance(), downloadedFile.getPath());
							// A state above 32, for example 33, gives UNDECRYPTABLE_DIFF_STRENGTH
							// and is stored under DATA_KEY_STRENGTH; 32 or below gives
							// UNDECRYPTABLE_DIFF_PASS.
							if(fileCryptionStatus > 32){
								itemWhichCousedError = new ConflictItem(buffer.getActiveItemPath(), longOperationType, ConflictItem.ConflictReason.UNDECRYPTABLE_DIFF_STRENGTH);
								itemWhichCousedError.getAdditionalData().putInt(ConflictItem.DATA_KEY_STRENGTH, fileCryptionStatus);
							}else {
								itemWhichCousedError = new ConflictItem(buffer.getActiveItemPath(), longOperationType, ConflictItem.ConflictReason.UNDECRYPTABLE_DIFF_PASS);
							}
						}
						itemWhichCousedError.setFolder(false);
						itemWhichCousedError.setCloudStorage(buffer.getCloudStorage());
						itemWhichCousedError.setFileTitle(buffer.getFileTitle());

						ProgressUtils.addConflictToHistory(context, itemWhichCousedError);

						//view only repaint
						Intent updateIntent = NotificationsUpdateReceiver.getIntent(longOperationType, startTime);
						LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

						// The file is still encrypted after this break, so the completion block
						// after the loop is skipped.
						break;
					}

					decryptUpdater = new ProgressFileUpdater(context, downloadedFile.getPath(), ProgressUtils.OperationType.OPEN);

					// Global progress is reset and then sized to the current layer's file length,
					// so each pass reports against its own bytes.
					ProgressUtils.clearGlobalProgressByTypeInBytes(context, longOperationType);
					ProgressUtils.addGlobalProgressByTypeInBytes(context, downloadedFile.length(), longOperationType);
					//view only repaint
					Intent updateIntent = NotificationsUpdateReceiver.getIntent(longOperationType, startTime).putExtra("open_decrypt", true);
					LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

					// The row shows OPEN_DECRYPT only during the pass; both outcomes below remove
					// that state.
					app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(buffer.getActiveItemPath(), ProgressUtils.OperationType.OPEN_DECRYPT);
					IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, buffer.getActiveItemPath());
					// With a cloud header, its device path is set before decrypting. Each pass
					// uses the path of the current layer's file.
					if (buffer.getCloudHeader() != null) {
						CloudHeaderImpl cloudHeaderImpl = buffer.getCloudHeader();
						cloudHeaderImpl.setPath_on_device(downloadedFile.getPath());
						decryptedFileName = CryptoUtils.decryptFileSilently(context, cloudHeaderImpl, decryptUpdater);
					} else {
						decryptedFileName = CryptoUtils.decryptFileSilently(context, decryptUpdater);
					}

					// Keeps a cancellation seen earlier and adds the decrypt updater's own flag.
					isCanceled = isCanceled ? true : decryptUpdater.isCanceled(); //check whether decrypting was canceled

					// A null name means this pass produced no file, and the loop stops.
					if (decryptedFileName != null) {

						//view only repaint
						updateIntent = NotificationsUpdateReceiver.getIntent(longOperationType, startTime).putExtra("open_decrypt", true);
						LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

						// The decrypted layer is written beside its source, so the next pass works
						// on the file with the returned name in the same folder.
						downloadedFile = new File(downloadedFile.getParent(), decryptedFileName);

						app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(buffer.getActiveItemPath());
						// Cloud items refresh their row by cloud path, passing the new file and
						// whether it is still encrypted; local items refresh the row by the new
						// local path.
						if (cloudManager != null) { // open this file from cloud
							File openedFile = new File(downloadedFile.getPath());
							boolean fileIsEncryptedFlag = CryptoUtils.isFileEncrypted(downloadedFile);
							CloudOperationsResultHandlingUtils.sendCloudUiUpdateCryptStatus(buffer.getPath_on_cloud(), openedFile, fileIsEncryptedFlag); // trigger ui update where operation is runnyng currently
						} else { // open from local
							IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, downloadedFile.getPath());
						}
						// Set after each successful layer, and true only once the file is no
						// longer encrypted.
						isTotallySuccess = !CryptoUtils.isFileEncrypted(downloadedFile);
					}else{
						app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(buffer.getActiveItemPath());
						IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(app, downloadedFile.getPath());
						break;
					}
				}

				// This check also covers a file that was never encrypted, so a plain file counts
				// as a success without any decryption. One completed item is added to the global
				// progress.
				if(!CryptoUtils.isFileEncrypted(downloadedFile)) {

					//view only repaint
					Intent updateIntent = NotificationsUpdateReceiver.getIntent(longOperationType, startTime);
					LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

					ProgressUtils.addGlobalProgressCompleteByType(context, 1, longOperationType);
					isTotallySuccess = true;
				}
			}
		} else { //file not exists
			ConflictItem itemWhichCousedError;
			// A missing cloud copy is reported as the cloud error LOCAL_FILE_NOT_EXISTS; a missing
			// local file is reported as the conflict FILE_NOT_EXISTS.
			if (buffer.isCloudItem()) {
				//cloud item causes error
				itemWhichCousedError = new ConflictItem(buffer.getActiveItemPath(), buffer.getFileTitle(), buffer.getCloudStorage(), longOperationType, ConflictItem.CloudError.LOCAL_FILE_NOT_EXISTS, "local file was deleted or not exists");

			} else {
				itemWhichCousedError = new ConflictItem(buffer.getActiveItemPath(), longOperationType, ConflictItem.ConflictReason.FILE_NOT_EXISTS, false);
				itemWhichCousedError.setFileTitle(buffer.getFileTitle());
			}

			//add to history
			ProgressUtils.addConflictToHistory(context, itemWhichCousedError);

			//view only repaint
			Intent updateIntent = NotificationsUpdateReceiver.getIntent(longOperationType, startTime);
			LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
		}

		// A canceled operation sends no final result from here; the interrupt method notifies the
		// service instead.
		isCanceled = isCanceled ? true : operationUpdater.isCanceled();
		if (!isCanceled) {
			if (isTotallySuccess) {
				// In the foreground with auto-open enabled, the file opens at once. Otherwise its
				// path is stored in the cache holder and a positive notification is flagged, and
				// in the background the reminder dialog flag is also set.
				if (app.isAppOnForeground()) {
					if (app.getOperationManager().getCacheHolder().isAutoOpenFileWhenReady()) {
						PridefenFileUtils.openFile(context, downloadedFile);
					}else{
						showOperationNotoficationPositiveResult = true;
						filePathForNotificationExtra = downloadedFile.getPath();
						app.getOperationManager().getCacheHolder().setPathOnDeviceForReadyForOpenFile(downloadedFile.getPath());
					}
				} else {
					showOperationNotoficationPositiveResult = true;
					filePathForNotificationExtra = downloadedFile.getPath();

					app.getOperationManager().getCacheHolder().setPathOnDeviceForReadyForOpenFile(downloadedFile.getPath());

					app.getOperationManager().getCacheHolder().setToShowOpenReminderDialog(true);
					Log.d("encryption.cloudfiles", this.getClass().getSimpleName() + " file " + downloadedFile.getName() + " ready for open, but app is background");
				}
				sendOperationProgressResult(); // trigger ui update where operation is runnyng currently
			} else if (!isCanceled) { // display result if operation was not interrupted
				sendOperationProgressResult(); // trigger ui update where operation is runnyng currently
			}
		}

		// The outcome reaches the UI only through broadcasts, history and fields; the return value
		// is always null.
		return null;
	}

	@Override
	public void interrupt(Enum reason) {
		// Sets the local flag and the operation updater's flags so that the cancellation checks in
		// doWork stop the work. Cancels the decrypt updater of the running pass, clears the row
		// state for the saved path and notifies the service that the operation is finished.
		isCanceled = true;
		if (operationUpdater != null) {
			operationUpdater.setCanceled(true);
			operationUpdater.setInterruptReason(reason);
			operationUpdater.setOperationInterrupted(true);
		}
		if (decryptUpdater != null) {
			decryptUpdater.setCanceled(true);
		}
		app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(cloudPathForOpen);
		notifyServiceWhenOperationFinished();
	}

	@Override
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * These overloads do no work; opening runs only through the buffer overload.
	 */
	@Override
	public Object doWork() throws ESOperationException {
		return null;
	}

	@Override
	public Object doWork(String targetPathOnCloud) throws ESOperationException {
		return null;
	}

}
