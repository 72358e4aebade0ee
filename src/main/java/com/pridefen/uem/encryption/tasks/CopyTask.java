/*
 * Runs a queued operation of the given type as an AsyncTask; the caller sets a queue of source and
 * destination buffers, then executes the task. onPreExecute registers the progress notification
 * receiver and creates the wake lock and updater. doInBackground holds the wake lock while it
 * drains the queue, copying files and directories and reporting progress by local broadcast and
 * folder changes by global broadcast. At the end, on success or cancel, the task unregisters the
 * operation, updates the navigation panel and tells the foreground service it finished.
 * interrupt() turns the remaining items into conflicts.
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
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.loader.BookmarksLoader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.persist.LongOperationsRegistrator;
import com.pridefen.uem.encryption.operations.result.report.persist.ResultPersistHelper;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.Queue;

public class CopyTask extends AsyncTask <Object, File, Integer> implements LongRunningOperationWithService{

    private static final String TAG_WAKE_LOCK_COPY = "wake_lock_copy";
    private static final int RESULT_FAIL = 0;
    private static final int RESULT_SUCCESS = 1;
    private Context context;
    private ProgressUtils.OperationType typeOfOperation;
    private NotificationsUpdateReceiver nuReceiver;
    /**
     * Work items: the loop peeks at the head, processes it, and polls it only when not cancelled,
     * so a cancelled item stays at the head.
     */
    private Queue<CopyMoveBuffer> copyQueue;
    private PowerManager pm;
    private PowerManager.WakeLock wl;
    /**
     * True from onPreExecute until onPostExecute or onCancelled; exposed through isTaskWorking.
     */
    private boolean taskIsWorking = false;
    /**
     * Once set by interrupt(), each remaining item is recorded as a conflict with this reason
     * instead of being copied.
     */
    private Enum interruptReason;
    private CopyMoveUpdater copyUpdater;
    /**
     * Set at the start of doInBackground; it keys the registration, the notifications and the
     * progress updater for this run.
     */
    private long startTime;

    public CopyTask(Context context, ProgressUtils.OperationType operationType) {
        this.context = context;
        this.typeOfOperation = operationType;
        nuReceiver = new NotificationsUpdateReceiver(typeOfOperation, context);
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    protected void onPreExecute() {
        taskIsWorking = true;
        if (context!=null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(nuReceiver,
                    new IntentFilter("com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_COPY"));
        }
        super.onPreExecute();

        // A partial wake lock keeps the CPU running while the screen is off; it is acquired in
        // doInBackground and released in its finally block or in onCancelled.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK_COPY);
        // Created before the background work starts, so interrupt() can flag it cancelled once the
        // task is running.
        copyUpdater = new CopyMoveUpdater(context, typeOfOperation);
    }

    @Override
    protected Integer doInBackground(Object... arg0) {
        startTime = System.currentTimeMillis();
        copyUpdater.setStartTime(startTime);
        // The operation is registered and the foreground service started before any copying, then
        // an initial progress broadcast with time 0L is sent.
        LongOperationsRegistrator.getInstance().registerOperation(context, typeOfOperation, startTime);
        startForegroundService();
        Intent updateIntent = NotificationsUpdateReceiver.getIntent(typeOfOperation, 0L);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(updateIntent));

        CopyMoveUnit unit = new CopyMoveUnit(context, startTime, typeOfOperation);
        unit.setCopyMoveUpdater(copyUpdater);
        // Left unassigned here: any exception in the try propagates after the finally block, so
        // the return is reached only once status is RESULT_SUCCESS.
        int status;
        EncryptionApplication app = EncryptionApplication.getApplication(context);
        // Set to the destination of the first directory copied; after that, whenever a later
        // directory's parent is not equal to it, a folder-change broadcast for it is sent and it
        // is replaced.
        File lastParentFolder = null;
        try {
            wl.acquire();
            sendOperationEventIntent();
            // A null queue means the loop is skipped and the task still reports success.
            while (copyQueue != null && (!(copyQueue.isEmpty()))) {
                final CopyMoveBuffer copyBuffer = (copyQueue.peek());
                // After an interrupt, every remaining item is added to the conflict history and
                // removed without being copied, each with its own progress broadcast.
                if (interruptReason != null) {
                    ConflictItem conflict = new ConflictItem(copyBuffer.getSrc(), typeOfOperation, interruptReason);
                    ProgressUtils.addConflictToHistory(context, conflict);
                    Intent intent = NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    copyQueue.poll();
                    continue;
                }
                File entrySource = new File(copyBuffer.getSrc());
                // The marker is set before the copy and reset after it, before the item is polled.
                copyBuffer.setInProgressMarker();
                // isFile and isDirectory are checked separately, so a source that is neither, such
                // as a missing path, gets only the progress broadcast.
                if (entrySource.isFile()) {
                    OperationResults results = unit.copyFile(copyBuffer.getSrc(), copyBuffer.getDst());
                    Log.i("encryption.FILE",
                            "COPY: file from " + copyBuffer.getSrc() + " to " + copyBuffer.getDst() + " result = " + results);
                }

                if (entrySource.isDirectory()) {
                    copyBuffer.getFilesToProcess();
                    File currentFolder = new File(copyBuffer.getDst());
                    try {
                        unit.copyDirectory(copyBuffer, true);
                    } catch (ESOperationException e) {

                    }

                    if (lastParentFolder == null) {
                        lastParentFolder = currentFolder;
                    } else {

                    // Example: with lastParentFolder /a/x and next destination /a/y, the parent /a
                    // differs from /a/x, so a change for /a/x is sent and /a/y becomes the last
                    // folder.
                    if (!currentFolder.getParentFile().equals(lastParentFolder)) {
                        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
                        intent.putExtra("extra_folder_fullpath", lastParentFolder.getPath());
                        context.sendBroadcast(intent);
                        lastParentFolder = currentFolder;
                    }
                    }

                    // After a directory is copied, its files are removed from the shared operation
                    // state cache.
                    app.getOperationManager().getCacheHolder().getStateCacheHolder().
                            removeMany(copyBuffer.getFilesToProcess());
                }
                copyBuffer.resetProgressMarker();
                Intent intent = NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // On cancel the item is not polled; the loop ends and onCancelled clears the
                // queue.
                if (!isCancelled()) {
                    copyQueue.poll();
                    // The final folder-change broadcast goes out only after the last queued item
                    // has been polled.
                    if (lastParentFolder != null && copyQueue.isEmpty()) {
                        Intent folderIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
                        folderIntent.putExtra("extra_folder_fullpath", lastParentFolder.getPath());
                        context.sendBroadcast(folderIntent);
                    }
                } else {
                    if (lastParentFolder != null && copyQueue.isEmpty()) {
                        Intent folderIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
                        folderIntent.putExtra("extra_folder_fullpath", lastParentFolder.getPath());
                        context.sendBroadcast(folderIntent);
                    }
                    Log.i("pridefen.encryption", getClass().getSimpleName() + " copy cancel is caught");
                    break;
                }

            }
            // A final progress broadcast is sent, then the summary is built from the global
            // progress count and the conflict history.
            LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(this.typeOfOperation, startTime));
            ProgressItem globalProgress = ProgressUtils.getGlobalProgressByType(context, typeOfOperation);
            if (globalProgress != null) {
                int itemCount = (int) globalProgress.getTotalProgress();
                int numberOfConflicts = 0;
                if (ProgressUtils.hasConflictsInHistory(context, typeOfOperation)) {
                    numberOfConflicts = ProgressUtils.getConflictsFromHistory(context, typeOfOperation).size();
                }
                long operationEndTime = System.currentTimeMillis();
                // A result report is persisted only when conflicts occurred; the finishing
                // broadcast (flag true) is sent either way whenever global progress exists.
                if (numberOfConflicts > 0) {
                    numberOfConflicts = ProgressUtils.getConflictsFromHistory(context, typeOfOperation).size();
                    ArrayList<ConflictItem> conflicts = ProgressUtils.getConflictsFromHistory(context, typeOfOperation);
                    ResultPersistHelper.getInstance().persistOperationResult(context, typeOfOperation,
                            itemCount, numberOfConflicts, conflicts, operationEndTime);
                }
                Intent intent2 = NotificationsUpdateReceiver.getIntent(typeOfOperation, operationEndTime, true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
            }

            status = RESULT_SUCCESS;
        } finally {
            // Runs on success or exception: the wake lock is freed and all state cache entries for
            // this operation type are dropped.
            if (wl.isHeld()) {
                wl.release();
            }
            app.getOperationManager().getCacheHolder().getStateCacheHolder()
                    .removeAllFor(typeOfOperation);
        }

        return status;
    }


    @Override
    protected void onCancelled() {
        // isHeld guards against a second release, since doInBackground's finally block may already
        // have released the lock.
        if (wl.isHeld())
            wl.release();
        EncryptionApplication app = EncryptionApplication.getApplication(context);
        app.getOperationManager().getCacheHolder().getStateCacheHolder()
                .removeAllFor(typeOfOperation);
        UserInterfaceUpdateReceiver.updateInterfaceLite(app);
        copyQueue.clear();
        BookmarksLoader.notifyContentChanged(context);
        // The toast reports the items left; for example, a total of 10 with progress 4 gives 6
        // left of 10.
        ProgressItem progressItem = ProgressUtils.getGlobalProgressByType(context, typeOfOperation);
        long itemsTotalCount = progressItem.getTotalProgress();
        long itemsLeftCount = progressItem.getTotalProgress() - progressItem.getProgress();
        BaseListFragment.showToast(context, typeOfOperation.getCancelMessage(context, itemsLeftCount, itemsTotalCount));
        taskIsWorking = false;
        LongOperationsRegistrator.getInstance().unregisterOperation(context, typeOfOperation);
        OperationUtils.sendNavigationPanelOperationsUpdateIntent();
        // Same end steps as onPostExecute (unregister, panel update, service notification), plus
        // the cancel toast and cache removal here.
        notifyServiceWhenOperationFinished();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        BookmarksLoader.notifyContentChanged(context);
        LongOperationsRegistrator.getInstance().unregisterOperation(context, typeOfOperation);
        taskIsWorking = false;
        OperationUtils.sendNavigationPanelOperationsUpdateIntent();
        notifyServiceWhenOperationFinished();
    }

    /**
     * Must be called before execute, because doInBackground reads and polls this queue.
     */
    public void setCopyQueue(Queue<CopyMoveBuffer> copyQueue) {
        this.copyQueue = copyQueue;
    }

    private void sendOperationEventIntent() {
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_EVENT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Not called by the task itself; it cancels the copying notification and unregisters the
     * receiver added in onPreExecute, catching IllegalArgumentException.
     */
    public void unregisterUpdateReceiver() {
        NotificationManagerCompat.from(context).cancel(NotificationsUpdateReceiver.NOTIFICATION_COPYING);
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(nuReceiver);
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not cancel the task: it sets the reason, which makes the loop turn remaining items into
     * conflicts, and flags the updater cancelled if onPreExecute has already created it.
     */
    public void interrupt(Enum reason) {
        this.interruptReason = reason;
        if (copyUpdater != null) {
            copyUpdater.setCanceled(true);
        }
    }

    @Override
    public void startForegroundService() {
        // Uses startTime, so it must run after startTime is set at the top of doInBackground.
        OperationUtils.startForegroundService(context, typeOfOperation, startTime);
    }

    @Override
    public void notifyServiceWhenOperationFinished() {
        // A plain action with no extras, sent by both onPostExecute and onCancelled.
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
        return taskIsWorking;
    }


}
