package com.pridefen.uem.encryption.operations.progress.notificationManager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.NotificationIDContainer;
import com.pridefen.uem.encryption.operations.progress.dialogmanager.ProgressDialogsManager;
import com.pridefen.uem.encryption.operations.result.notificationmanager.ResultNotificationManager;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Turns operation status updates into notification posts, through the post handler of the
 * operation type, and passes the same events on to {@link ProgressDialogsManager}.
 */
public class ProgressNotificationsManager {

    /**
     * Same delay as the per-task NotificationsUpdateReceiver, so bursts of updates collapse into
     * one post.
     */
    private static final long POST_DELAY = 350L;

    private static volatile ProgressNotificationsManager instance;

    private ProgressNotificationsManager() {
    }

    public final static ProgressNotificationsManager getInstance() {
        if (instance == null) {
            instance = new ProgressNotificationsManager();
        }
        return instance;
    }

    /**
     * A running update posts the progress notification, at most one pending post per type. A
     * finish update removes it and, when a result summary was stored under the time, asks
     * ResultNotificationManager for the result notification.
     */
    public void handleProgressUpdateEvent(Intent intent) {
        ProgressUtils.OperationType operation = (ProgressUtils.OperationType) intent.getSerializableExtra(ProgressUpdateMessagesReceiver.EXTRA_OPERATION_TYPE);
        long time = intent.getLongExtra(ProgressUpdateMessagesReceiver.EXTRA_OPERATION_START_TIME, 0);
        PostNotificationsHandler handler = getPostHandler(operation);
        int notificationId = new NotificationIDContainer().getNotificationId(operation);

        if (intent.hasExtra(ProgressUpdateMessagesReceiver.EXTRA_FINISHED)) {
            handler.sendMessageDelayed(handler.obtainMessage(PostNotificationsHandler.MESSAGE_PROGRESS_FINISHED,
                    notificationId, operation.ordinal(), time), POST_DELAY);
            Context context = EncryptionApplication.getAppContext();
            if (OperationResultSummary.retrieveResultSummary(context, time) != null) {
                Intent resultIntent = new Intent(ResultNotificationManager.ACTION_SHOW_OPERATION_RESULT_NOTIFICATION);
                resultIntent.putExtra(ResultNotificationManager.EXTRA_FINISH_TIME, time);
                resultIntent.putExtra(ResultNotificationManager.EXTRA_OPERATION_TYPE, operation);
                LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
            }
        } else if (!handler.hasMessages(PostNotificationsHandler.MESSAGE_PROGRESS)) {
            handler.sendMessageDelayed(handler.obtainMessage(PostNotificationsHandler.MESSAGE_PROGRESS,
                    notificationId, operation.ordinal(), time), POST_DELAY);
        }

        ProgressDialogsManager.getInstance().handleProgressUpdateEvent(intent);
    }

    /**
     * Drops a pending progress post, so it cannot bring the notification back after the task has
     * removed it on cancel.
     */
    public void handleOperationCancelRequest(Intent intent) {
        ProgressUtils.OperationType operation = (ProgressUtils.OperationType) intent.getSerializableExtra(ProgressUpdateMessagesReceiver.EXTRA_OPERATION_TYPE);
        getPostHandler(operation).removeMessages(PostNotificationsHandler.MESSAGE_PROGRESS);

        ProgressDialogsManager.getInstance().handleOperationCancelRequest(intent);
    }

    private PostNotificationsHandler getPostHandler(ProgressUtils.OperationType operation) {
        return EncryptionApplication.getApplication().getOperationManager().getNotiifcationsPostManager().getPostNotificationHandler(operation);
    }
}
