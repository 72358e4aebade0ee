/*
 * Deletes a queue of local file and folder paths on a background thread, one path at a time
 * through DeleteEngine, and keeps bookmarks, decrypted entries, the state cache and the on-screen
 * list in step with each result. Call setQueue, and setUiLess if wanted, before execution; UI mode
 * adds registration, a foreground service, progress messages and list updates. After the loop, in
 * UI mode and when no cloud deletion is running, the task persists conflicts, unregisters the
 * operation and sends the finish update. onPostExecute or onCancelled then signal the service and
 * navigation panel, and doCancel stops both the task and the current engine call.
 */
package com.pridefen.uem.encryption.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BookmarksCleaner;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.decrypteds.DecryptedsCleaner;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.engines.delete.ClientFeedback;
import com.pridefen.uem.encryption.operations.engines.delete.DeleteClientFeedback;
import com.pridefen.uem.encryption.operations.engines.delete.DeleteEngine;
import com.pridefen.uem.encryption.operations.engines.delete.DeleteSkipList;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.NotificationIDContainer;
import com.pridefen.uem.encryption.operations.progress.persist.LongOperationsRegistrator;
import com.pridefen.uem.encryption.operations.result.report.persist.ResultPersistHelper;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * The Object parameters are not read and no File progress is published; the queue set through
 * setQueue is the only input.
 */
public class RecursiveDeleteTask extends AsyncTask<Object, File, Integer> implements LongRunningOperationWithService {
    private ProgressUtils.OperationType typeOfOperation = ProgressUtils.OperationType.DELETION;
    /**
     * doInBackground returns only RESULT_SUCCESS, whether individual deletions succeed or not.
     */
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAILURE = -1;
    // Queue containing files to be deleted
    private Queue<String> delQueue;
    private Context context;
    /**
     * Written by the background thread once per path in UI mode and read by doCancel from the
     * caller's thread; in UI-less mode it stays null and the engine receives null.
     */
    private ClientFeedback clientFeedback;
    // When set, no progress, notification or list updates are made
    private boolean uiLess = false;

    private long startTime;

    /**
     * True from onPreExecute until onPostExecute or onCancelled runs.
     */
    private boolean isTaskWorking = false;

    public RecursiveDeleteTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isTaskWorking = true;
    }

    @Override
    protected Integer doInBackground(Object... params) {

        Log.i("pridefen.encryption", this.getClass().getSimpleName() + " deletion process of local files/folders is started");

        // This timestamp identifies the run for registration, the foreground service, progress
        // messages and each DeleteClientFeedback, and it replaces any value given to setStartTime.
        startTime = System.currentTimeMillis();

        BookmarksCleaner bookmarksCleaner = new BookmarksCleaner(context);
        DecryptedsCleaner decryptedsCleaner = new DecryptedsCleaner(context);

        // Registration comes before the service start and the first progress message, which all
        // carry the same startTime.
        if (!uiLess) {
            LongOperationsRegistrator.getInstance().registerOperation(context, ProgressUtils.OperationType.DELETION, startTime);
            startForegroundService();
            ProgressUpdateMessagesReceiver.sendUpdate(context, typeOfOperation, startTime);
        }

        // Loop while the queue contains items
        File parent = null;

        // parent holds the parent folder of the last successfully deleted folder, and a refresh
        // broadcast for it goes out when the loop ends through either exit.
        while (true) {
            // A queue that was never set counts as empty, so the task goes straight to the
            // finishing steps.
            if (delQueue == null || delQueue.isEmpty()) {
                if (parent != null) {
                    Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
                    intent.putExtra("extra_folder_fullpath", parent.getPath());
                    context.sendBroadcast(intent);
                }
                break;
            }
            // Cancellation is only seen between paths; the path being deleted stops early only if
            // the engine honours ClientFeedback.cancel from doCancel.
            if (isCancelled()) {
                // Let the last changed folder refresh its contents before stopping
                if (parent != null) {
                    Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
                    intent.putExtra("extra_folder_fullpath", parent.getPath());
                    context.sendBroadcast(intent);
                }
                break;
            }

            // Take the next path; empty ones are skipped
            String filePath = delQueue.remove();
            // Null and empty entries are dropped before any feedback object is created for them.
            if (TextUtils.isEmpty(filePath)) {
                continue;
            }

            if (!uiLess) {
                // A new feedback per path makes getResult below describe only this path.
                this.clientFeedback = new DeleteClientFeedback(startTime);
            }

            File fileToDelete = new File(filePath);

            // Both cleaners are reset and record the entries for this path before the engine runs,
            // and remove them only after a successful result.
            bookmarksCleaner.reInit();
            decryptedsCleaner.reInit();
            bookmarksCleaner.rememberBookmarkToDelete(fileToDelete);
            decryptedsCleaner.rememberDecryptedEntryToDelete(fileToDelete);

            // Read before deletion, because File.isDirectory returns false once the path no longer
            // exists.
            boolean isFolder = fileToDelete.isDirectory();

            DeleteEngine.getInstance().delete(fileToDelete, clientFeedback);

            if (!uiLess) {
                // Cached state for the path and its children is dropped whether or not deletion
                // succeeded.
                EncryptionApplication.getApplication(context).getOperationManager().getCacheHolder().getStateCacheHolder().removeWithChildren(filePath, typeOfOperation);
                // On failure, or with no feedback, the list row is refreshed in place and
                // bookmarks and decrypted entries are kept.
                if (clientFeedback == null || !clientFeedback.getResult()) {
                    IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(context, filePath);
                } else {
                    bookmarksCleaner.deleteRememberedBookmarkWithChilds();
                    decryptedsCleaner.deleteRememberedDecryptedEntry();

                    IconifiedTextRecyclerViewAdapter.removeLocalItem(context, filePath);
                    // Only folders move parent. Deleting folders /a/x and /a/y sends nothing;
                    // deleting /b/z then broadcasts /a and sets parent to /b, which is broadcast
                    // when the loop ends.
                    if (isFolder) {
                        if (parent == null) {
                            parent = fileToDelete.getParentFile();
                        } else if (!fileToDelete.getParentFile().equals(parent)) {
                            Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
                            intent.putExtra("extra_folder_fullpath", parent.getPath());
                            context.sendBroadcast(intent);
                            parent = fileToDelete.getParentFile();
                        }
                    }

                }
            }
        }

        Log.i("pridefen.encryption", this.getClass().getSimpleName() + " local deletion cycle is complete, sending finish message");

        // A null progress item or UI-less mode skips every finishing step below.
        ProgressItem progressItem = ProgressUtils.getGlobalProgressByType(context, typeOfOperation);

        if (progressItem != null && !uiLess) {
            try {
                TimeUnit.MILLISECONDS.sleep(700);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // While a cloud deletion is still running, the DELETION registration, skip list and
            // cached state are left in place.
            if (!EncryptionApplication.getApplication().getOperationManager().isCloudDeleting()) {

                long currentTime = System.currentTimeMillis();

                if (ProgressUtils.hasConflictsInHistory(context, typeOfOperation)) {
                    // errorCount is the size of the conflict list stored in history for this
                    // operation type.
                    int errorCount = ProgressUtils.getConflictsFromHistory(context, typeOfOperation).size();
                    ArrayList<ConflictItem> conflictItems =
                            ProgressUtils.getConflictsFromHistory(context, typeOfOperation);
                    // The total is cast from long to int before being stored with the result.
                    int totalMarks = (int) progressItem.getTotalProgress();
                    ResultPersistHelper.getInstance().persistOperationResult(context, typeOfOperation,
                                                                             totalMarks, errorCount, conflictItems, currentTime);
                }

                LongOperationsRegistrator.getInstance().unregisterOperation(context, ProgressUtils.OperationType.DELETION);
                ProgressUpdateMessagesReceiver.sendFinishUpdate(context, ProgressUtils.OperationType.DELETION,
                                                                currentTime, true);

                DeleteSkipList.getInstance().clearSkipList();

                EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(ProgressUtils.OperationType.DELETION);
            }
        }
        // When the task was cancelled, AsyncTask calls onCancelled instead of onPostExecute with
        // this value.
        return RESULT_SUCCESS;
    }

    @Override
    protected void onProgressUpdate(File... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (!uiLess) {
            // In UI-less mode the service is not told here, unlike in onCancelled, where it always
            // is.
            notifyServiceWhenOperationFinished();
        }
        isTaskWorking = false;

        OperationUtils.sendNavigationPanelOperationsUpdateIntent();

        // Runs last because the steps above still need context.
        releaseResources();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (delQueue != null) {
            // Clearing the queue empties the caller's queue as well, since setQueue keeps the same
            // object.
            delQueue.clear();
        }
        cancelNotification();

        if (!uiLess) {
            ProgressItem progressItem = ProgressUtils.getGlobalProgressByType(context, typeOfOperation);
            if (progressItem != null) {
                long overallCount = progressItem.getTotalProgress();
                long currentCount = progressItem.getProgress();
                // Example: total progress 10 and progress 4 give 6 items reported as not processed
                // in the toast.
                long notProcessed = overallCount - currentCount;
                String toastMes = typeOfOperation.getCancelMessage(context, notProcessed, overallCount);
                BaseListFragment.showToast(context, toastMes);
            }
            LongOperationsRegistrator.getInstance().unregisterOperation(context, ProgressUtils.OperationType.DELETION);
        }
        isTaskWorking = false;

        notifyServiceWhenOperationFinished();

        OperationUtils.sendNavigationPanelOperationsUpdateIntent();
        EncryptionApplication.getApplication(context).getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(ProgressUtils.OperationType.DELETION);

        DeleteSkipList.getInstance().clearSkipList();

        UserInterfaceUpdateReceiver.updateInterfaceLite(context);
    }

    private void releaseResources() {
        // After this the task has no context, so it cannot be started or report again.
        delQueue = null;
        context = null;
    }

    private void cancelNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The ID is looked up by operation type, so the notification shown for DELETION is
        // removed.
        int notificationId = new NotificationIDContainer().getNotificationId(typeOfOperation);
        notificationManager.cancel(notificationId);
    }

    public void setQueue(Queue<String> queue) {
        // The queue is drained with remove during the run, so its contents are consumed.
        this.delQueue = queue;
    }

    /**
     * Runs the deletion without progress, notification or list updates.
     */
    public void setUiLess(boolean uiLess) {
        this.uiLess = uiLess;
    }

    @Override
    public void startForegroundService() {
        OperationUtils.startForegroundService(context, typeOfOperation, startTime);
    }

    @Override
    public void notifyServiceWhenOperationFinished() {
        // Sent through LocalBroadcastManager, so only receivers inside this app process get it.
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


    /**
     * Cancels the task and the running deletion.
     *
     * @param mayInterruptIfRunning passed on to {@link AsyncTask#cancel(boolean)}
     */
    public void doCancel(boolean mayInterruptIfRunning) {
        // The AsyncTask is flagged first so the loop stops at its next check; the field is copied
        // once because the background thread replaces it per path.
        cancel(mayInterruptIfRunning);
        ClientFeedback clientFeedback = this.clientFeedback;
        if (clientFeedback != null) {
            clientFeedback.cancel();
        }
    }

}
