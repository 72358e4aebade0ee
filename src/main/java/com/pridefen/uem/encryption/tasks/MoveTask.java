/*
 * Runs a queued batch of file and folder moves on an AsyncTask background thread, holding a
 * partial wake lock and a foreground service while it works. The queue is supplied through
 * setMoveQueue, and onPreExecute creates the wake lock and updater that doInBackground relies on.
 * Each queue head is moved through a CopyMoveUnit, and bookmark and decrypted-entry lists are
 * rewritten to the new paths: directly for single files, or through the shared PathesUpdateQueue
 * after folder moves. interrupt turns every remaining item into a recorded conflict. Both the
 * cancel path and the normal finish path unregister the operation and notify the service.
 */
package com.pridefen.uem.encryption.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.loader.BookmarksLoader;
import com.pridefen.uem.encryption.loader.DecryptedEntriesLoader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.persist.LongOperationsRegistrator;
import com.pridefen.uem.encryption.operations.result.report.persist.ResultPersistHelper;
import com.pridefen.uem.encryption.queue.PathesUpdateQueue;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Params are ignored, no progress values are published, and the Integer result is a fixed success
 * code.
 */
public class MoveTask extends AsyncTask<Object, File, Integer> implements LongRunningOperationWithService {

	/**
	 * doInBackground returns this whenever it finishes without throwing, and onPostExecute does
	 * not read it.
	 */
	private static final int RESULT_SUCCESS = 1;
	private static final int RESULT_FAIL = 0;
	private static final String TAG_WAKE_LOCK_MOVE = "wake_lock_move";

	private Context context;
	private ProgressUtils.OperationType typeOfOperation;
	private Queue<CopyMoveBuffer> moveQueue;

	private PowerManager pm;
	private PowerManager.WakeLock wl;
	private NotificationsUpdateReceiver nuReceiver;
	private CopyMoveUpdater moveUpdater;

	private BookmarksManager bWrapper;
	private DecryptedEntriesManager dWrapper;

	private long startTime;

	/**
	 * These flags are set whenever a moved path was in the bookmark or decrypted list; the
	 * finishing callbacks read them to decide which loaders to notify.
	 */
	private boolean bookmarksNeedUpdate = false;
	private boolean decryptedsNeedUpdate = false;
	private boolean isTaskWorking = false;

	/**
	 * Set by interrupt, possibly from another thread; once non-null, every remaining queue item is
	 * logged as a conflict instead of being moved.
	 */
	private Enum interruptReason;

	/**
	 * The wake lock and updater are created later in onPreExecute, so this task must go through
	 * execute for doInBackground to work.
	 */
	public MoveTask(Context ctx, ProgressUtils.OperationType type) {
		this.context = ctx;
		typeOfOperation = type;
		bWrapper = new BookmarksManager(context);
		dWrapper = new DecryptedEntriesManager(context);
		nuReceiver = new NotificationsUpdateReceiver(typeOfOperation, ctx);
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	@Override
	protected void onPreExecute() {
		isTaskWorking = true;
		if (context != null) {
			LocalBroadcastManager.getInstance(context).registerReceiver(nuReceiver, new IntentFilter("com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_MOVE"));
		}
		super.onPreExecute();
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK_MOVE);
		moveUpdater = new CopyMoveUpdater(context, typeOfOperation);
	}

	@Override
	protected Integer doInBackground(Object... params) {
		// startTime identifies this run for the updater, the registrator, the foreground service
		// and every progress intent sent below.
		startTime = System.currentTimeMillis();
		moveUpdater.setStartTime(startTime);
		LongOperationsRegistrator.getInstance().registerOperation(context, typeOfOperation, startTime);
		startForegroundService();

		Intent intent = NotificationsUpdateReceiver.getIntent(typeOfOperation, 0L);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent));
		CopyMoveUnit unit = new CopyMoveUnit(context, startTime, typeOfOperation);
		unit.setCopyMoveUpdater(moveUpdater);
		EncryptionApplication application = EncryptionApplication.getApplication(context);

		try {
			// The finally block releases this lock and clears the per-type state cache even if a
			// move throws.
			wl.acquire();
			File folderToUpdate1 = null;
			File folderToUpdate2 = null;
			while (moveQueue != null && !moveQueue.isEmpty()) {

				// peek instead of poll keeps the item at the head while it is processed; it is
				// removed only after handling, so a cancelled run leaves it queued.
				CopyMoveBuffer buf = moveQueue.peek();
				// Interrupted items are not moved: the item becomes a conflict, progress is
				// rebroadcast and the item is dropped.
				if (interruptReason != null) {
					ConflictItem conflictItem = new ConflictItem(buf.getSrc(), typeOfOperation, interruptReason);
					ProgressUtils.addConflictToHistory(context, conflictItem);

					LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));
					moveQueue.poll();
					continue;
				}
				buf.setInProgressMarker();
				OperationResults moveResult = OperationResults.RESULT_FAIL;
				File srcFolder = new File(buf.getSrc());
				// The file and directory checks are independent; if the source no longer exists,
				// neither branch runs and the item is still dequeued with moveResult left at
				// RESULT_FAIL.
				if (srcFolder.isFile()) {
					moveResult = unit.moveFileOrFolder(buf);
					if (moveResult.isPositiveResult()) {
						// The new path is destination plus the source name; for example, source
						// /a/b.txt moved to /c gives /c/b.txt, which replaces the old bookmark or
						// decrypted entry.
						String newPath = buf.getDst() + "/" + srcFolder.getName();
						if (bWrapper.isBookMarked(buf.getSrc())) {
							bWrapper.removeBookmark(buf.getSrc());
							bWrapper.addBookmark(new File(newPath));
							bookmarksNeedUpdate = true;
						}
						if (dWrapper.isInDecryptedList(buf.getSrc())) {
							dWrapper.removeDecrypted(buf.getSrc());
							dWrapper.addDecrypted(new File(newPath));
							decryptedsNeedUpdate = true;
						}
					}
					Log.i("encryption.FILE", "MOVE: file from " + buf.getSrc() + " to " + buf.getDst() + " result = " + moveResult);
				}
				// Only directory items feed the folder-refresh tracking below; single-file moves
				// send no folder-contents broadcast.
				if (srcFolder.isDirectory()) {
					// caching elements that are inside moved folder and setting "in process" state for them
					HashSet<String> processingFiles = buf.getFilesToProcess();
					if (processingFiles != null) {
						for (String str : processingFiles) {
							application.getOperationManager().getCacheHolder().getStateCacheHolder().setState(str, ProgressUtils.OperationType.MOVE);
						}
					}
					// The state entries set just above are removed right after the move, whatever
					// its result.
					moveResult = unit.moveFileOrFolder(buf);
					application.getOperationManager().getCacheHolder().getStateCacheHolder().removeMany(buf.getFilesToProcess());
					// Pending path rewrites for the folder's contents are applied only after a
					// successful folder move and only when the shared queue holds entries.
					if (moveResult.isPositiveResult() && PathesUpdateQueue.getInstance().getQueue().size() > 0) {
						updatePathes(PathesUpdateQueue.getInstance().getQueue(), context);
					}

					File folderFrom = new File(buf.getSrc()).getParentFile();
					File folderTo = new File(buf.getDst());
					// The remembered source folder is set by the first directory item; a later
					// item with a different parent folder triggers a refresh broadcast for the
					// remembered one and replaces it.
					if (folderToUpdate1 != null) {
						if (!folderFrom.equals(folderToUpdate1)) {
							Intent intentToFolder = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
							intentToFolder.putExtra("extra_folder_fullpath", folderToUpdate1.getPath());
							context.sendBroadcast(intentToFolder);
							folderToUpdate1 = folderFrom;
						}
					} else {
						folderToUpdate1 = folderFrom;
					}
					// Same rule for the destination: moves /x/a to /y, /x/b to /y, then /z/c to /y
					// broadcast /x once when /z appears, and keep /y remembered.
					if (folderToUpdate2 != null) {
						if (!folderTo.equals(folderToUpdate2)) {
							Intent intentToFolder = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
							intentToFolder.putExtra("extra_folder_fullpath", folderToUpdate2.getPath());
							context.sendBroadcast(intentToFolder);
							folderToUpdate2 = folderTo;
						}
					} else {
						folderToUpdate2 = folderTo;
					}
				}
				buf.resetProgressMarker();
				LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));
				// On cancellation, both remembered folders are refreshed immediately and the loop
				// stops, leaving the current item at the head of the queue.
				if (!isCancelled()) {
					moveQueue.poll();
				} else {
					if (folderToUpdate1 != null) {
						Intent intentToFolder = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
						intentToFolder.putExtra("extra_folder_fullpath", folderToUpdate1.getPath());
						context.sendBroadcast(intentToFolder);
					}
					if (folderToUpdate2 != null) {
						Intent intentToFolder = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
						intentToFolder.putExtra("extra_folder_fullpath", folderToUpdate2.getPath());
						context.sendBroadcast(intentToFolder);
					}
					break;
				}

			}
			// These final refreshes fire only when the queue was drained, so a cancelled run,
			// whose queue still holds its current item, does not send them twice.
			if (folderToUpdate1 != null && moveQueue.isEmpty()) {
				Intent intentToFolder = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
				intentToFolder.putExtra("extra_folder_fullpath", folderToUpdate1.getPath());
				context.sendBroadcast(intentToFolder);
			}
			if (folderToUpdate2 != null && moveQueue.isEmpty()) {
				Intent intentToFolder = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
				intentToFolder.putExtra("extra_folder_fullpath", folderToUpdate2.getPath());
				context.sendBroadcast(intentToFolder);
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));

			// After the loop, the global progress for this type provides the total, which the int
			// cast truncates. A result is persisted only when conflicts were recorded, and the
			// final intent carries the completion flag.
			ProgressItem progressResult = ProgressUtils.getGlobalProgressByType(context, typeOfOperation);
			if (progressResult != null) {
				int total = (int) (progressResult.getTotalProgress());
				int conflictsCount = 0;

				if (ProgressUtils.hasConflictsInHistory(context, typeOfOperation)) {
					conflictsCount = ProgressUtils.getConflictsFromHistory(context, typeOfOperation).size();
				}
				long currentTime = System.currentTimeMillis();

				if (conflictsCount > 0) {

					/* Saving history result */

					int conflictsSize = ProgressUtils.getConflictsFromHistory(context, typeOfOperation).size();
					ArrayList<ConflictItem> conflictItems = ProgressUtils.getConflictsFromHistory(context, typeOfOperation);
					ResultPersistHelper.getInstance().persistOperationResult(context, typeOfOperation, total, conflictsSize, conflictItems, currentTime);
				}
				Intent intent2 = NotificationsUpdateReceiver.getIntent(typeOfOperation, currentTime, true);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);

			}
		} finally {
			wl.release();
			application.getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(typeOfOperation);
		}
		return RESULT_SUCCESS;
	}

	@Override
	protected void onCancelled() {
		if (wl.isHeld()) {
			wl.release();
		}
		EncryptionApplication.getApplication(context).getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(typeOfOperation);
		UserInterfaceUpdateReceiver.updateInterfaceLite(context);
		// Drops the item left at the head by the cancelled loop along with any items not yet
		// processed.
		moveQueue.clear();
		// Here each loader is notified only when its flag is set; onPostExecute always notifies
		// the bookmarks loader and the decrypted loader only when its flag is set.
		if (bookmarksNeedUpdate) {
			BookmarksLoader.notifyContentChanged(context);
		}
		if (decryptedsNeedUpdate) {
			DecryptedEntriesLoader.notifyContentChanged(context);
		}

		ProgressItem progressResult = ProgressUtils.getGlobalProgressByType(context, typeOfOperation);
		if (progressResult != null) {
			// The cancel message gets the remaining count total - current; for example, a total of
			// 10 with 4 done reports 6 of 10.
			long total = progressResult.getTotalProgress();
			long current = progressResult.getProgress();
			BaseListFragment.showToast(context, typeOfOperation.getCancelMessage(context, total - current, total));
		}
		isTaskWorking = false;
		LongOperationsRegistrator.getInstance().unregisterOperation(context, typeOfOperation);

		OperationUtils.sendNavigationPanelOperationsUpdateIntent();
		notifyServiceWhenOperationFinished();
		super.onCancelled();
	}

	/**
	 * For each pending entry, the old path is replaced with the new one in the list its type
	 * names, and the matching flag is set. The finally clears the shared queue even if an update
	 * throws, so entries never carry over to the next folder move.
	 */
	private void updatePathes(LinkedBlockingQueue<UpdateItem> queue, Context context) {
		try {
			for (UpdateItem updateItem : queue) {
				switch (updateItem.getType()) {
					case Bookmarks:
						bWrapper.removeBookmark(updateItem.getOldPath());
						bWrapper.addBookmark(new File(updateItem.getNewPath()));
						bookmarksNeedUpdate = true;
						break;
					case Decrypted:
						dWrapper.removeDecrypted(updateItem.getOldPath());
						dWrapper.addDecrypted(new File(updateItem.getNewPath()));
						decryptedsNeedUpdate = true;
						break;
				}
			}
		} finally {
			queue.clear();
		}

	}

	@Override
	protected void onPostExecute(Integer result) {
		Intent mIntent = new Intent("com.pridefen.uem.encryption.broadcast.UPDATE_UI");
		context.sendBroadcast(mIntent);
		BookmarksLoader.notifyContentChanged(context);
		if (decryptedsNeedUpdate) {
			DecryptedEntriesLoader.notifyContentChanged(context);
		}
		isTaskWorking = false;
		LongOperationsRegistrator.getInstance().unregisterOperation(context, typeOfOperation);

		OperationUtils.sendNavigationPanelOperationsUpdateIntent();
		notifyServiceWhenOperationFinished();
	}

	public void setMoveQueue(Queue<CopyMoveBuffer> moveQueue) {
		this.moveQueue = moveQueue;
	}

	/**
	 * Cancels the moving notification first; an IllegalArgumentException from unregistering is
	 * printed and ignored.
	 */
	public void unregisterUpdateReceiver() {
		NotificationManagerCompat.from(context).cancel(NotificationsUpdateReceiver.NOTIFICATION_MOVING);
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(nuReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If called before onPreExecute, moveUpdater is still null, so only the reason is recorded,
	 * and the loop then skips every item.
	 */
	public void interrupt(Enum reason) {
		interruptReason = reason;
		if (moveUpdater != null) {
			moveUpdater.setCanceled(true);
		}
	}

	/**
	 * Equality and hashing use only the two paths, so items with the same paths but different list
	 * types are equal.
	 */
	public static class UpdateItem {
		public UpdateItem(String oldPath, String newPath, ListType type) {
			this.oldPath = oldPath;
			this.newPath = newPath;
			this.type = type;
		}

		public enum ListType {
			Bookmarks, Decrypted
		}

		@Override
		public int hashCode() {
			// Folds the newPath and oldPath hashes with multiplier 31, using 0 for null, in the
			// same fields equals compares.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((newPath == null) ? 0 :
					newPath.hashCode());
			result = prime * result + ((oldPath == null) ? 0 :
					oldPath.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof UpdateItem))
				return false;
			UpdateItem other = (UpdateItem) obj;
			if (newPath == null) {
				if (other.newPath != null)
					return false;
			} else if (!newPath.equals(other.newPath))
				return false;
			if (oldPath == null) {
				if (other.oldPath != null)
					return false;
			} else if (!oldPath.equals(other.oldPath))
				return false;
			return true;
		}

		private String oldPath;
		private String newPath;

		private ListType type;

		public String getOldPath() {
			return oldPath;
		}

		public String getNewPath() {
			return newPath;
		}

		public ListType getType() {
			return type;
		}
	}

	@Override
	public boolean isTaskWorking() {
		return isTaskWorking;
	}

	@Override
	public void startForegroundService() {
		OperationUtils.startForegroundService(context, typeOfOperation, startTime);

	}

	@Override
	public void notifyServiceWhenOperationFinished() {
		// A local broadcast that tells the foreground service this operation ended; both finishing
		// callbacks send it.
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
}
