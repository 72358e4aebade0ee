/*
 * Runs a cloud upload as a background task that can start with an encryption stage: the
 * constructor records the requested operation type, and for upload-after-encryption it reports as
 * ENCRYPTION. onPreExecute registers the upload notification receiver and creates a partial wake
 * lock before the base class runs. The finish and cancel callbacks clear the encrypt-stage flag.
 * On finish it also broadcasts an operation event and a panel refresh. interrupt passes the
 * cancellation to the base task and to the encryption updater, and unregisterUpdateReceiver clears
 * the notification that matches the current operation type.
 */
package com.pridefen.uem.encryption.cloud.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.tasks.LongRunningOperationWithService;
import com.pridefen.uem.encryption.updater.ProgressUpdater;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class CloudUploadTask extends AbstractCloudOperationTask implements LongRunningOperationWithService {
    private static final String TAG_WAKE_LOCK_UPLOAD = "wake_lock_upload";

    /**
     * Set from outside through the setter and reset to false on finish and on both cancel paths,
     * so it only holds while the task runs.
     */
    private boolean hasEncryptStage = false;

    private ProgressUpdater encryptUpdater;

    public CloudUploadTask(Context context, ProgressUtils.OperationType typeOfOperation) {
        this.typeOfOperation = typeOfOperation;
        // Keeps the type as requested, because typeOfOperation may be switched to ENCRYPTION just
        // below.
        operationUpdaterAndItemMarkers = typeOfOperation;
        this.context = context;
        if (typeOfOperation.equals(ProgressUtils.OperationType.UPLOAD)) {
            // Only plain uploads get a notification receiver; for other types nuReceiver stays
            // unset, which onPreExecute checks before registering.
            nuReceiver = new NotificationsUpdateReceiver(this.typeOfOperation, context);
        }
        // Upload after encryption first runs through the encryption stage
        if (typeOfOperation.equals(ProgressUtils.OperationType.UPLOAD_AFTER_ENCRYPTION)) {
            this.typeOfOperation = ProgressUtils.OperationType.ENCRYPTION;
        }
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    protected void onPreExecute() {
        if (context != null && nuReceiver != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(nuReceiver, new IntentFilter("com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_UPLOAD"));
        }
        // Created before super.onPreExecute so wl already exists when the base class's pre-execute
        // step runs.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK_UPLOAD);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(OperationResults operationState) {
        super.onPostExecute(operationState);
        hasEncryptStage = false;
        // The base class finishes first; listeners are then told about the event and asked to
        // refresh the panel.
        sendOperationEventIntent();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL"));
    }

    @Override
    protected void onCancelled(OperationResults operationState) {
        hasEncryptStage = false;
        super.onCancelled(operationState);
    }


    @Override
    protected void onCancelled() {
        hasEncryptStage = false;
        super.onCancelled();
    }

    private void sendOperationEventIntent() {
        Intent data = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_EVENT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(data);
    }


    @Override
    public void unregisterUpdateReceiver() {
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);
        // The cancelled notification follows typeOfOperation, so a task that still reports as
        // ENCRYPTION clears the encrypting notification rather than the uploading one.
        if (typeOfOperation.equals(ProgressUtils.OperationType.UPLOAD)) {
            mNotifyMgr.cancel(NotificationsUpdateReceiver.NOTIFICATION_UPLOADING);
        }
        if (typeOfOperation.equals(ProgressUtils.OperationType.ENCRYPTION) || typeOfOperation.equals(ProgressUtils.OperationType.UPLOAD_AFTER_ENCRYPTION)) {
            mNotifyMgr.cancel(NotificationsUpdateReceiver.NOTIFICATION_ENCRYPTING);
        }
        // An IllegalArgumentException from unregistering is caught and printed, so it does not
        // escape this cleanup method after the notifications are already cancelled.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(nuReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void interrupt(Enum reason) {
        // The encryption updater is marked cancelled with the same reason, so an encryption stage
        // in progress stops along with the base task.
        super.interrupt(reason);
        if (encryptUpdater != null) {
            encryptUpdater.setCanceled(true);
            encryptUpdater.setInterruptReason(reason);
        }
    }

    public boolean isHasEncryptStage() {
        return hasEncryptStage;
    }

    public void setHasEncryptStage(boolean hasEncryptStage) {
        this.hasEncryptStage = hasEncryptStage;
    }
}
