/*
 * Keeps the service in the foreground with a progress notification while long operations run, and
 * leaves the foreground once none remain. Each start intent is handled on the IntentService worker
 * thread, which registers the inner receiver once and may go to the foreground for the operation
 * named in the intent. The worker then blocks in a polling loop until the operation manager
 * reports no long operation. Meanwhile the receiver reacts to progress, status and finished
 * broadcasts, either binding to a notification or, when nothing runs, dropping it and stopping the
 * service. isForeground and foregroundOperation are shared by both paths and change only inside
 * the two mStartForeground overloads and mSopForeground.
 */
package com.pridefen.uem.encryption.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.ContentGeneratorFactory;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.OperationProgressInfoGenerator;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.ProgressNotificationBuilder;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;

/**
 * Hide/show a notification, depending upon whether the long encryption/decryption operation
 * in the background. (It will stop itself working when no long operation running.)
 */
public class LongOperationsService extends IntentService {

    /**
     * Log tag for this service's messages; onDestroy logs under a different tag.
     */
    private static final String CUSTOM_LOG = "encryption.SYSTEM";

    /**
     * Extra keys read from start intents and from broadcasts; senders must use these same keys.
     */
    public final static String EXTRA_OPERATION_TYPE = "extra_operation_type";
    public final static String EXTRA_OPERATION_START_TIME = "extra_operation_start_time";
    public final static String EXTRA_PROGRESS_NOTIFICATION_ID = "extra_progress_notification_id";
    public final static String EXTRA_PROGRESS_NOTIFICATION = "extra_progress_notification";

    /**
     * Broadcast actions the receiver filter includes, together with the status-update action that
     * is written inline.
     */
    public final static String ACTION_OPERATION_PROGRESS = "action_operation_progress";
    public final static String ACTION_OPERATION_FINISHED = "action_operation_finished";

    /**
     * Set once startForeground has been called and cleared by mSopForeground. The progress and
     * status branches check it so that they bind only while the service is not yet in the
     * foreground.
     */
    private boolean isForeground = false;
    /**
     * Limits receiver registration to once per service instance, even though every start intent
     * passes through onHandleIntent.
     */
    private boolean operationReceiverRegistered = false;
    /**
     * Operation type the current notification was built for. mStartForeground compares against it
     * to skip rebinding for the same type.
     */
    private ProgressUtils.OperationType foregroundOperation = null;

    LongOperationsServiceBroadcastReceiver operationsReceiver;
    /**
     * The three if blocks in onReceive are checked independently and in order, so a single
     * broadcast can satisfy more than one of them.
     */
    private class LongOperationsServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Matches an explicit finished action, compared case-insensitively, or a status update
            // that carries the finished extra.
            if (intent.getAction().equalsIgnoreCase(ACTION_OPERATION_FINISHED) ||
                    (intent.getAction().equals("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_STATUS_UPDATE") && intent.hasExtra("extra_operation_finished"))) {
                Log.d(CUSTOM_LOG, getClass().getSimpleName() + " service receive intent: " + intent.toString());

                ArrayList<ProgressUtils.OperationType> runOperations = EncryptionApplication.getApplication().getOperationManager().getRunningOperations();

                // With no operation left running, the notification is removed along with the
                // foreground state and the service asks to stop.
                if (runOperations == null || runOperations.isEmpty()) {
                    mSopForeground(true);
                    Log.i(CUSTOM_LOG, getClass().getSimpleName() + " service will stop now");
                    stopSelf();
                } else {
                    // Binds to the first running operation that is not DELETION and stops looking.
                    // If only deletions run, the foreground state stays as it was. Both inner
                    // branches make the same call and differ only in their log text.
                    for (ProgressUtils.OperationType operationType : runOperations) {
                        if (operationType.equals(ProgressUtils.OperationType.DELETION) == false) {
                            if (isForeground == false) {
                                mStartForeground(EncryptionApplication.getApplication().getOperationManager()
                                        .getOperationStartTime(operationType), operationType);
                                Log.d(CUSTOM_LOG, getClass().getSimpleName() + " service bind to notification. Operation = " + operationType);
                                break;
                            } else {
                                mStartForeground(EncryptionApplication.getApplication().getOperationManager()
                                        .getOperationStartTime(operationType), operationType);
                                Log.d(CUSTOM_LOG, getClass().getSimpleName() + " service rebind to notification. Operation = " + operationType);
                                break;
                            }
                        }
                    }
                }
            }

            // Uses a ready-made notification and id taken from the broadcast, and only while the
            // service is not yet in the foreground.
            if (intent.getAction().equals(ACTION_OPERATION_PROGRESS) && intent.hasExtra(EXTRA_PROGRESS_NOTIFICATION) && intent
                    .hasExtra(EXTRA_PROGRESS_NOTIFICATION_ID) && isForeground == false) {
                ProgressUtils.OperationType operationType = (ProgressUtils.OperationType) intent
                        .getSerializableExtra(EXTRA_OPERATION_TYPE);
                int notificationId = intent.getIntExtra(EXTRA_PROGRESS_NOTIFICATION_ID, 0);
                Notification notification = intent
                        .getParcelableExtra(EXTRA_PROGRESS_NOTIFICATION);

                mStartForeground(notificationId, notification, operationType);
            }
            // A status update without the finished extra. The notification is built locally from
            // the operation type and start time, and its id comes from the content generator for
            // that same pair rather than from the builder.
            if (intent.getAction().equals("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_STATUS_UPDATE") && !intent.hasExtra("extra_operation_finished") && isForeground == false) {

                ProgressUtils.OperationType operationType = (ProgressUtils.OperationType) intent
                        .getSerializableExtra(EXTRA_OPERATION_TYPE);
                // The start time defaults to 0 when the extra is missing.
                Long startOperation = intent.getLongExtra(EXTRA_OPERATION_START_TIME, 0);
                ProgressNotificationBuilder builder = new ProgressNotificationBuilder(startOperation, operationType);
                Notification notification = builder.buildNotification();

                OperationProgressInfoGenerator generator = ContentGeneratorFactory.getInstance().getContentGenerator(operationType, startOperation);
                int notifyID = generator.getNotificationId();

                mStartForeground(notifyID, notification, operationType);
            }
        }
    }


    public LongOperationsService() {
        super(LongOperationsService.class.getSimpleName());
    }

    /**
     * The super call must stay, because IntentService queues the intent for onHandleIntent there.
     * START_NOT_STICKY means the system does not recreate the service after killing it, so it
     * stays down until the next start intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(CUSTOM_LOG, getClass().getSimpleName() + " service received start command");

        Log.d(CUSTOM_LOG, getClass().getSimpleName() + " operation in start command - " + (ProgressUtils.OperationType) intent.getSerializableExtra(EXTRA_OPERATION_TYPE));

        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(CUSTOM_LOG, getClass().getSimpleName() + " service handle intent");

        // Registration happens on the first handled intent rather than in onCreate, so broadcasts
        // sent before that point are not received.
        if (operationReceiverRegistered == false) {
            operationsReceiver = new LongOperationsServiceBroadcastReceiver();
            IntentFilter broadcastIntent = new IntentFilter();
            broadcastIntent.addAction(ACTION_OPERATION_FINISHED);
            broadcastIntent.addAction(ACTION_OPERATION_PROGRESS);
            broadcastIntent.addAction("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_STATUS_UPDATE");

            LocalBroadcastManager.getInstance(this).registerReceiver(operationsReceiver,
                    broadcastIntent);
            operationReceiverRegistered = true;
        }

        // Bind to a notification if the started operation is still running
        // and the service is not in the foreground yet
        if ((intent.hasExtra(EXTRA_OPERATION_TYPE) ||
                intent.hasExtra(EXTRA_OPERATION_START_TIME))) {

            // Binds only when the manager lists running operations and the intent's type is still
            // running and not canceled. The start time defaults to 0.
            ArrayList<ProgressUtils.OperationType> runOperations = EncryptionApplication.getApplication().getOperationManager().getRunningOperations();

            if (runOperations != null && !runOperations.isEmpty()) {
                if (isForeground == false) {
                    ProgressUtils.OperationType operationType = (ProgressUtils.OperationType) intent
                            .getSerializableExtra(EXTRA_OPERATION_TYPE);

                    if (EncryptionApplication.getApplication().getOperationManager().isOperationRunning(operationType)) {

                        if (EncryptionApplication.getApplication().getOperationManager().isOperationCanceled(operationType) == false) {
                            long operationTime = intent
                                    .getLongExtra(EXTRA_OPERATION_START_TIME, 0);
                            mStartForeground(operationTime, operationType);
                        }
                    }
                }
            }


            // Holds this worker thread until the manager reports no long operation, checking every
            // 10 seconds. wait must be called while holding the monitor, which is why the block is
            // synchronized, and wait releases the monitor while it sleeps. IntentService handles
            // one intent at a time, so later start intents queue until this loop exits.
            synchronized (this) {
                boolean isRunning = true;
                while (isRunning == true) {
                    // If the check or the wait throws, the message is logged and the loop repeats
                    // with isRunning still true, so polling continues.
                    try {
                        isRunning = EncryptionApplication.getApplication().getOperationManager()
                                .isAnyLongOperationRunning();
                        Log.i(CUSTOM_LOG, getClass().getSimpleName() + " long operation running: " + isRunning);

                        if (isRunning == true) {
                            wait(10000);
                        } else {
                            Log.i(CUSTOM_LOG, getClass().getSimpleName() + " service will stop now");
                            // isRunning is false on this path, so the loop ends after the stop
                            // request.
                            stopSelf();
                        }
                    } catch (Exception e) {
                        Log.i(CUSTOM_LOG, getClass().getSimpleName() + " " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Unregisters the receiver and clears the flag. An IllegalArgumentException is only logged, so
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {

        try {
            LocalBroadcastManager.getInstance(this).
                    unregisterReceiver(operationsReceiver);
            operationReceiverRegistered = false;
        } catch (IllegalArgumentException e) {
            Log.i("pridefen.encryption",
                    getClass().getSimpleName() + " onDestroy receiver not registered. " + e.toString());
        }

        super.onDestroy();
    }

    /**
     * Goes to the foreground with a notification built from the start time and type, using the
     * builder's id, and records the type. It does nothing when the service is already in the
     * foreground for the same non-null type, so repeated broadcasts do not rebuild the
     * notification. A different type, or null, replaces the notification.
     */
    private void mStartForeground(long startOperationTime, ProgressUtils.OperationType operationType) {
        if ((isForeground == true && operationType != null && operationType
                .equals(foregroundOperation))) {
            return;
        }

        final ProgressNotificationBuilder builder =
                new ProgressNotificationBuilder(startOperationTime, operationType);
        final Notification notification = builder.buildNotification();

        startForeground(builder.getProgressNotificationID(), notification);
        isForeground = true;
        foregroundOperation = operationType;
        Log.i(CUSTOM_LOG, getClass().getSimpleName()
                + " service go to the foreground. Operation = " + operationType +
                " Notif. ID: " + builder.getProgressNotificationID());
    }

    /**
     * Applies the same guard as the other overload but uses the caller's id and notification. It
     * leaves foregroundOperation unchanged, so the guard keeps comparing against the type recorded
     * by the other overload or cleared by mSopForeground.
     */
    private void mStartForeground(int notifId, Notification notification, ProgressUtils.OperationType operationType) {
        if ((isForeground == true && operationType != null && operationType
                .equals(foregroundOperation))) {
            return;
        }
        startForeground(notifId, notification);
        isForeground = true;
        Log.i(CUSTOM_LOG, getClass().getSimpleName()
                + " service go to the foreground. Notif ID: " + notifId);
    }

    /**
     * Passing true removes the notification along with the foreground state. Clearing both fields
     * lets the next broadcast bind again.
     */
    private void mSopForeground(boolean removeNotification) {
        stopForeground(removeNotification);
        Log.i(CUSTOM_LOG, getClass().getSimpleName()
                + " service stop foreground.");
        isForeground = false;
        foregroundOperation = null;
    }
}
