/*
 * Deletes the queued cloud files in elementsForProcess with one batch call, reporting progress
 * through a CloudDeleteClientFeedBack. Afterwards it marks the cached storage info invalid and
 * clears the state cache entries for the processed paths. A global cloud error goes to
 * interrupt(), which cancels the updater and the feedback, clears all deletion states and notifies
 * the service. The overridden sendOperationProgressResult() persists a result report when
 * conflicts exist and sends the finish update, but only once no deletion is still running.
 */
package com.pridefen.uem.encryption.cloud.tasks.simpleoperations;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.cloudmanagers.CloudManager;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.engines.delete.ClientFeedback;
import com.pridefen.uem.encryption.operations.engines.delete.CloudDeleteClientFeedBack;
import com.pridefen.uem.encryption.operations.engines.delete.DeleteSkipList;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.operations.result.report.persist.ResultPersistHelper;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Designed to delete file from cloud
 * 
 */
public class DeleteCloudFileOperation extends CommonCloudOperations {

	/**
	 * Set at the start of doWork() and cancelled by interrupt(), so interrupt() expects doWork()
	 * to have run first.
	 */
	private ClientFeedback feedback;
	
	public DeleteCloudFileOperation(CloudManager cloudManager) {
		super(cloudManager);
		this.cloudManager = cloudManager;
		this.longOperationType = ProgressUtils.OperationType.DELETION;
	}

	@Override
	public Object doWork(String actualPath_on_cloud) {
		// The single-path variant takes the directory flag from the first queued element, whatever
		// path is passed in.
		cloudManager.getCloudUnit().deleteFile(actualPath_on_cloud, elementsForProcess.get(0).isDirectory(), false, false);

		return actualPath_on_cloud;
	}

	@Override
	public Object doWork() throws ESOperationException {
		startTime = System.currentTimeMillis();
		startForegroundService();
		operationUpdater.setStartTime(startTime);
		
		try {
			feedback = new CloudDeleteClientFeedBack(startTime);
			cloudManager.getCloudUnit().deleteFiles(elementsForProcess, feedback);
			// The cached storage info is marked invalid because the storage contents have changed.
			cloudManager.getCloudInfoWithoutConnect().setInfoValid(false);

		} catch (ESCloudOperationException e) {
			if (e.isOperationGlobalError()) {
				interrupt(e.getCloudError());
			}
			e.printStackTrace();
		} finally {
			sendOperationProgressResult();
		}
		
		// Runs after the try block, so state entries are cleared whether the batch succeeded or
		// failed with ESCloudOperationException.
		List<String> pathesOfProcessables = new ArrayList<String>();
		for (CloudFileProperties coud_file : elementsForProcess) {
			pathesOfProcessables.add(coud_file.getPath());
		}
		
		app.getOperationManager().getCacheHolder().getStateCacheHolder().removeMany(pathesOfProcessables);
		
		return null;
	}

	
	/*
	 * stub implementation - chunk process not supported 
	 */
	@Override
	public Object doWork(UploadDownloadBuffer buff) throws ESOperationException{
		return null;
	}
	
	@Override
	public void interrupt(Enum returnCode) {
		isCanceled = true;
		if (operationUpdater != null) {
			operationUpdater.setCanceled(true);
			operationUpdater.setInterruptReason(returnCode);
			operationUpdater.setOperationInterrupted(true);
		}
		feedback.cancel();
		app.getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(longOperationType);
		
		notifyServiceWhenOperationFinished();
	}

	@Override
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	protected void sendOperationProgressResult() {
		// The total progress, truncated to int, serves as the item count in the persisted report.
		ProgressItem progress_item = ProgressUtils.getGlobalProgressByType(context, longOperationType);
		if (progress_item != null) {
			int operationItemsCount = (int)progress_item.getTotalProgress();
			// Runs only when the operation manager reports no deletion in progress, and a 700 ms
			// pause comes first.
			if (!EncryptionApplication.getApplication().getOperationManager().isDeleting()) {
				try {
					TimeUnit.MILLISECONDS.sleep(700);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				
				int sizeOfExceptions = 0;
				// Any conflicts recorded for deletion set the exception count; with none, no
				// report is persisted, but the finish update is still sent.
				if (ProgressUtils.hasConflictsInHistory(context, longOperationType)) {
					ArrayList<ConflictItem> conflictItems = ProgressUtils.getConflictsFromHistory(context, longOperationType);
					sizeOfExceptions = conflictItems.size();
				}
				long finishTime = System.currentTimeMillis();
				// The ID derived from the finish time is used only in the log line.
				int operationId = ProgressUtils.generateIdFromTime(finishTime);

				if (sizeOfExceptions > 0) {
					ArrayList<ConflictItem> conflictItems = ProgressUtils.getConflictsFromHistory(context, longOperationType);
					ResultPersistHelper helper = ResultPersistHelper.getInstance();
					helper.persistOperationResult(context, longOperationType, operationItemsCount, sizeOfExceptions, conflictItems, finishTime);
				}

				ProgressUpdateMessagesReceiver.sendFinishUpdate(context, ProgressUtils.OperationType.DELETION, finishTime, true);
				// Clears the skip list and all deletion states, so the next deletion starts fresh.
				DeleteSkipList.getInstance().clearSkipList();
				EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(ProgressUtils.OperationType.DELETION);
				Log.i("encryption.long_update", "Operation results of " + longOperationType + " are saved. ID = "
						+ operationId + ", finish time is " + finishTime);
			}
		}
	}
}
