/*
 * Runs one encryption or decryption pass as an AsyncTask over a queue of items handed in through
 * setQuery, which must be called before execute because doInBackground reads the queue.
 * onPreExecute picks the direction and creates a partial wake lock, and doInBackground holds that
 * lock while it works through the queue head by head. Items that are interrupted, flagged or on an
 * unlinked cloud account go to the conflict history, and the rest get a folder or file crypt with
 * its own progress updater. Whether any item will be uploaded afterwards decides if results are
 * persisted and if onPostExecute does the final unregistration and release. interrupt records a
 * reason, stops the running crypt and cancels the task, and onCancelled then does the cleanup and
 * shows a cancel toast.
 */
package com.pridefen.uem.encryption.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.AfterOperationCleanUpReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.crypt.Crypt;
import com.pridefen.uem.encryption.crypt.FileCrypt;
import com.pridefen.uem.encryption.crypt.FolderCrypt;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.loader.DecryptedEntriesLoader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.NotificationIDContainer;
import com.pridefen.uem.encryption.operations.progress.persist.LongOperationsRegistrator;
import com.pridefen.uem.encryption.operations.result.report.persist.ResultPersistHelper;
import com.pridefen.uem.encryption.updater.ProgressFileUpdater;
import com.pridefen.uem.encryption.updater.ProgressFolderUpdater;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class CryptTask extends AsyncTask<Void, Integer, Boolean> implements LongRunningOperationWithService {

	/**
	 * Crypt for the item being processed right now; it is kept in a field so that interrupt,
	 * called from another thread, can stop it.
	 */
	private Crypt crypt;

	/**
	 * Items are processed in order and stay at the head until they are finished, so the head is
	 * always the item in progress.
	 */
	private BlockingQueue<AbstractProcessItem> waitQueue;

	private PowerManager pm;
	/**
	 * Created in onPreExecute, acquired in doInBackground and released in its finally block.
	 */
	private PowerManager.WakeLock wakeLock;

	private static final String TAG_WAKE_LOCK_ENCRYPTION = "wake_lock_encryption";
	private static final String TAG_WAKE_LOCK_DECRYPTION = "wake_lock_decryption";

	private ProgressUtils.OperationType typeOfOperation;
	private boolean encrypt = false;
	/**
	 * True before the task starts and again after doInBackground's finally block; false only while
	 * items are processed.
	 */
	private boolean finished = true;

	/**
	 * Once set, each item the loop still reaches is recorded as a conflict with this reason
	 * instead of being processed.
	 */
	private Enum interruptReason;

	private Context context;

	private long startTime;

	private boolean isTaskWorking = false;

	/**
	 * Becomes true when any encrypted cloud item is set for upload and is never reset; while true,
	 * the result is not persisted and onPostExecute skips its final cleanup.
	 */
	boolean willBeUploadState = false;

	public CryptTask(Context context, ProgressUtils.OperationType typeOfOperation) {
		super();
		this.context = context;
		this.typeOfOperation = typeOfOperation;
		// Fetched here because onPreExecute needs it to create the wake lock.
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	@Override
	protected void onPreExecute() {
		isTaskWorking = true;
		encrypt = typeOfOperation.equals(ProgressUtils.OperationType.ENCRYPTION);
		// The tag only tells the two directions apart in wake lock reporting.
		String tag = typeOfOperation.equals(ProgressUtils.OperationType.ENCRYPTION) ? TAG_WAKE_LOCK_ENCRYPTION : TAG_WAKE_LOCK_DECRYPTION;
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		sendOperationStatusChangedEvent();
	};

	@Override
	protected Boolean doInBackground(Void... voids) {

		// Acquired with no timeout, so the finally block below is what releases it.
		wakeLock.acquire();

		finished = false;
		OperationResults result = OperationResults.RESULT_FAIL;
		startTime = System.currentTimeMillis();
		// Registered before the foreground service starts; onPostExecute or onCancelled
		// unregisters it.
		LongOperationsRegistrator.getInstance().registerOperation(context, typeOfOperation, startTime);
		startForegroundService();

		try {
			// send data with actual progress
			ProgressUpdateMessagesReceiver.sendUpdate(context, typeOfOperation, startTime);
			Log.i("encryption.cr.operation", "CryptTask cryption started, queue totalSizeOfFileOrFolder is " + waitQueue.size());

			while (waitQueue != null && !waitQueue.isEmpty()) {
				// Reset for each item so that a thrown exception or a skipped item leaves
				// RESULT_FAIL rather than the previous item's result.
				result = OperationResults.RESULT_FAIL;
				if (isCancelled()) {
					break;
				}
				// peek, not poll: the item is removed only after processing or after it is
				// diverted to conflicts.
				AbstractProcessItem queueItem = waitQueue.peek();
				if (interruptReason != null) {
					sendItemToConflictAndRemoveFromOperationQueue(queueItem, interruptReason);
					continue;
				}
				if (queueItem.isDoNotProcess()) {
					sendItemToConflictAndRemoveFromOperationQueue(queueItem, queueItem.getConflictReason());
					continue;
				}
				if (queueItem.isCloudItem()) {
					if (!CloudUtils.isLinkedToCloudLoclaCheck(queueItem.getCloudType())) {
						sendItemToConflictAndRemoveFromOperationQueue(queueItem, ConflictItem.CloudError.ACCOUNT_UNLINKED);
						continue;
					}
				}

				// create folder or file Crypt
				if (queueItem.isFolder()) {
					ProgressFolderUpdater progressFolderUpdater = new ProgressFolderUpdater(context, queueItem);
					progressFolderUpdater.setStartTime(startTime);
					crypt = new FolderCrypt(progressFolderUpdater, queueItem);
				} else {
					ProgressFileUpdater progressFileUpdater = new ProgressFileUpdater(context, queueItem.getPath_on_device(), queueItem.getRunningOperation());
					progressFileUpdater.setStartTime(startTime);
					crypt = new FileCrypt(progressFileUpdater, queueItem);
				}

				// start long operation
				try {
					// If any exception is caught below, result stays RESULT_FAIL.
					result = crypt.crypt(encrypt);
					Log.i("encryption.cr.update", typeOfOperation + " of " + queueItem.getName() + " is finished, canceled = " + isCancelled() + ", result is " + result);
				} catch (IOException e) {
					Log.d("encryption.cr.operation", this.getClass().getSimpleName() + " " + typeOfOperation + " exception " + e.getClass().getSimpleName() + " " + e.getMessage());
					e.printStackTrace();
				} catch (IllegalStateException e) {
					// do not log
				} catch (Exception e) {
					Log.d("encryption.cr.operation", this.getClass().getSimpleName() + " " + typeOfOperation + " exception " + e.getClass().getSimpleName() + " " + e.getMessage());
				}

				// check if item will be uploaded after operation  
				if (result.isPositiveResult()) {
					// For example, encrypting a cloud item marked for upload on a linked account
					// that returns a positive result other than RESULT_SUCCESS_NOT_MODIFIED sets
					// the upload state.
					if (!result.equals(OperationResults.RESULT_SUCCESS_NOT_MODIFIED) && encrypt && queueItem.isUploadAfterSuccessMainOperation()
							&& queueItem.isCloudItem() && CloudUtils.isLinkedToCloudLoclaCheck(queueItem.getCloudType())) {
						willBeUploadState = true;
					}
				}

				// On cancellation the head item stays in the queue; onCancelled clears the whole
				// queue.
				if (!isCancelled()) {
					waitQueue.poll(); // remove queue item when it is processed
				}
				// After the last item, two 400 ms pauses surround the final progress update.
				if (waitQueue.isEmpty()) {
					try {
						TimeUnit.MILLISECONDS.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ProgressUpdateMessagesReceiver.sendUpdate(context, typeOfOperation, startTime); // send final values
					try {
						TimeUnit.MILLISECONDS.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (!willBeUploadState) {
				// save result
				Log.d("encryption.cr.update", " no upload state in Encrypt task, operation result will be persist now");
				ProgressItem progressItem = ProgressUtils.getGlobalProgressByType(context, typeOfOperation);

				// Skipped when cancelled, so a cancelled run persists no result and sends no
				// finish update.
				if (progressItem != null && !isCancelled()) {
					long endTime = System.currentTimeMillis();
					int conflicts = 0;
					int totalProgress = (int) progressItem.getTotalProgress();
					// The result is persisted only when the history holds conflicts; the finish
					// update below is sent either way.
					if (ProgressUtils.hasConflictsInHistory(context, typeOfOperation)) {
						List<ConflictItem> conflictList = ProgressUtils.getConflictsFromHistory(context, typeOfOperation);
						conflicts = conflictList.size();
						ResultPersistHelper.getInstance().persistOperationResult(context, typeOfOperation, totalProgress, conflicts, conflictList, endTime);
					}
					Log.d("encryption.long_update", this.getClass().getSimpleName() + " " + typeOfOperation + " on end task conflicts count = " + conflicts + "\n total processed = " + totalProgress);
					ProgressUpdateMessagesReceiver.sendFinishUpdate(context, typeOfOperation, endTime, true);

				}
			}

		} finally {
			// This runs even if an exception escapes the loop, so the lock is released and the
			// cached states are dropped in every case.
			wakeLock.release();
			finished = true;
			EncryptionApplication.getApplication(context).getOperationManager().
					getCacheHolder().getStateCacheHolder().removeAllFor(typeOfOperation);
			Log.d("encryption.cr.operation", this.getClass().getSimpleName() + " removed states for operation " + typeOfOperation);
		}
		// Reflects only the last item: with three items where the last fails or goes to conflicts,
		// this returns false, and an empty queue also returns false.
		return result.isPositiveResult();
	}

	@Override
	protected void onCancelled() {

		// Released only if still held, because releasing a reference-counted wake lock that is not
		// held throws.
		if (wakeLock.isHeld()) {
			wakeLock.release();
			finished = true;

		}

		Log.i("encryption.execution", "CryptTask was canceled, onCancelled() is executing");
		EncryptionApplication.getApplication(context).getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(typeOfOperation);

		// Remaining items are dropped without conflict entries.
		waitQueue.clear();

		sendOperationStatusChangedEvent();

		UserInterfaceUpdateReceiver.updateInterfaceLite(context);
		updateDecryptedsSectionDirectly();

		// remove notification
		cancelNotification();

		if (!willBeUploadState) {
			// show message that operation is canceled
			ProgressItem progressItem = ProgressUtils.getGlobalProgressByType(context, typeOfOperation);
			if (progressItem != null) {
				long totalCount = progressItem.getTotalProgress();
				long progressCount = progressItem.getProgress();
				// Example: with a total of 10 and progress of 4, the message gets 6 remaining out
				// of 10.
				BaseListFragment.showToast(context, typeOfOperation.getCancelMessage(context, totalCount - progressCount, totalCount));
			}
		}
		// unregister operation
		LongOperationsRegistrator.getInstance().unregisterOperation(context, typeOfOperation);
		isTaskWorking = false;
		OperationUtils.sendNavigationPanelOperationsUpdateIntent();

		AfterOperationCleanUpReceiver.cleanup(context, typeOfOperation);
		notifyServiceWhenOperationFinished();
		// Must come last, because it nulls context and the queue that the calls above use.
		releaseResources();


		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		waitQueue.clear();

		updateDecryptedsSectionDirectly();
		UserInterfaceUpdateReceiver.updateInterfaceLite(context);
		AfterOperationCleanUpReceiver.cleanup(context, typeOfOperation);

		// When an upload will follow, the status event, unregistration, service notice and
		// resource release are all skipped here.
		if (!willBeUploadState) {
			sendOperationStatusChangedEvent();
			LongOperationsRegistrator.getInstance().unregisterOperation(context, typeOfOperation);
			notifyServiceWhenOperationFinished();
			releaseResources();
		}
		isTaskWorking = false;
		OperationUtils.sendNavigationPanelOperationsUpdateIntent();
		Log.i("encryption.cr.update", "CryptTask for " + typeOfOperation.name() + " is finished");
	}

	/**
	 * Drops every reference the task holds; after this, any method that touches context or the
	 * queue would throw a NullPointerException.
	 */
	private void releaseResources() {
		crypt = null;
		wakeLock = null;
		pm = null;
		context = null;
		waitQueue = null;
	}

	private void cancelNotification() {
		NotificationManagerCompat.from(context).cancel(new NotificationIDContainer().getNotificationId(typeOfOperation));
	}

	/**
	 * Stores the caller's queue as is, so the task and the caller share the same queue.
	 */
	public void setQuery(BlockingQueue<AbstractProcessItem> waitQueue) {
		this.waitQueue = waitQueue;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * The reason is set first so that the loop sees it, then the current crypt is stopped.
	 * cancel(true) may interrupt the worker thread, and the 400 ms sleeps catch that interruption.
	 */
	public void interrupt(Enum reason) {
		interruptReason = reason;
		if (crypt != null) {
			crypt.interrupt();
		}
		cancel(true);
		Log.i("encryption.execution", getClass().getSimpleName() + ", interrupt called");
	}

	private void sendOperationStatusChangedEvent() {
		Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_EVENT");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * A folder yields one conflict per cloud header across all entries of its cloud file map,
	 * while a file yields a single conflict by its cloud path.
	 */
	private void sendItemToConflictAndRemoveFromOperationQueue(AbstractProcessItem queueItem, Enum reason) {
		if (queueItem.isFolder()) {
			ArrayList<ConflictItem> conflicts = new ArrayList<>();
			for (CloudHeader[] cloudHeaders : queueItem.getCloudFilesToFolderMap().values()) {
				for (CloudHeader cloudHeader : cloudHeaders) {
					conflicts.add(new ConflictItem(cloudHeader.getPath_on_cloud(), typeOfOperation, reason));
				}
			}
			ProgressUtils.addConflictsToHistory(context, conflicts, typeOfOperation);
		} else {
			ConflictItem conflictItem = new ConflictItem(queueItem.getPath_on_cloud(), typeOfOperation, reason);
			ProgressUtils.addConflictToHistory(context, conflictItem);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));

		// remove working queue item
		waitQueue.poll();
	}

	private void updateDecryptedsSectionDirectly() {
		DecryptedEntriesLoader.notifyContentChanged(context);
	}

	@Override
	public void startForegroundService() {
		OperationUtils.startForegroundService(context, typeOfOperation, startTime);
	}

	@Override
	public void notifyServiceWhenOperationFinished() {
		// Local broadcast telling the service that this operation has ended.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_operation_finished"));
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public boolean isTaskWorking() {
		return isTaskWorking;
	}

}
