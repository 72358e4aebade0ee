/*
 * Turns byte-level progress callbacks from cloud transfers into app-wide progress. Each callback
 * updates the stored global progress for the updater's operation type, logs it and broadcasts a
 * notification refresh. Encryption operations also get an in-app progress message. The operation
 * type and start time always come from the CopyMoveUpdater passed in.
 */
package com.pridefen.uem.encryption.cloud.tasks.progress;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.cloud.interfaces.ESProgressListener;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Class to unify all progress listeners
 *
 */
public class CommonCloudOperationsProgressListener implements ESProgressListener {

    private CopyMoveUpdater longOperationUpdater;
    private Context mContext;

    public CommonCloudOperationsProgressListener(CopyMoveUpdater longOperationUpdater) {
        this.longOperationUpdater = longOperationUpdater;
        mContext = EncryptionApplication.getAppContext();
    }

    @Override
    public void onProgress(long progress, long totalProgress) {
        // Any callback that reports moved bytes counts as forward progress, so the updater's retry
        // count restarts at zero; a callback with 0 leaves it unchanged.
        if (progress > 0) {
            longOperationUpdater.setRetryCount(0);
        }
        // The value is passed to an "add" call under the updater's operation type, and
        // totalProgress is not used in this method.
        ProgressUtils.addGlobalProgressCompleteByTypeInBytes(mContext, progress, longOperationUpdater.getOperation());
        Log.i("encryption.long_update", longOperationUpdater.getOperation() + " progress " + PridefenFileUtils.humanReadableByteCount(progress));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(NotificationsUpdateReceiver.getIntent(longOperationUpdater.getOperation(), longOperationUpdater.getStartTime()));
        // Only ENCRYPTION sends the extra in-app update; uploads and other types get just the
        // notification broadcast above.
        if (longOperationUpdater.getOperation().equals(ProgressUtils.OperationType.ENCRYPTION))
            ProgressUpdateMessagesReceiver.sendUpdate(mContext, longOperationUpdater.getOperation(), longOperationUpdater.getStartTime());
    }

    @Override
    public void onFinish() {
        // nothing to do here
    }
}
