package com.pridefen.uem.encryption.operations.progress.notificationManager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.ProgressNotificationBuilder;
import com.pridefen.uem.encryption.operations.result.notificationmanager.ResultNotificationBuilder;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Posts notifications on the main thread. Every message carries the operation ordinal in arg2:
 * <ul>
 * <li>{@link #MESSAGE_PROGRESS}: arg1 is the progress notification id, obj the start time (Long);</li>
 * <li>{@link #MESSAGE_PROGRESS_FINISHED}: arg1 is the progress notification id to remove, obj the
 * time (Long);</li>
 * <li>{@link #MESSAGE_RESULT}: obj is the finish time (Long), or the progress Intent of a positive
 * OPEN result.</li>
 * </ul>
 */
public class PostNotificationsHandler extends Handler {

    public static final int MESSAGE_PROGRESS = 640;
    public static final int MESSAGE_PROGRESS_FINISHED = 544;
    public static final int MESSAGE_RESULT = 656;

    public PostNotificationsHandler(Context context) {
        super(context.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        ProgressUtils.OperationType operation = ProgressUtils.OperationType.values()[msg.arg2];
        switch (msg.what) {
            case MESSAGE_PROGRESS:
                new ProgressNotificationBuilder((Long) msg.obj, operation).buildAndPost();
                break;
            case MESSAGE_PROGRESS_FINISHED:
                // The progress notification is ongoing, so it is removed here before the result
                // notification, sent with the same delay, is posted.
                new ResultNotificationBuilder(operation, (Long) msg.obj).deleteNotification(msg.arg1);
                Log.i("encryption.long_update", getClass().getSimpleName() + " progress notification " + msg.arg1 + " removed, operation: " + operation);
                break;
            case MESSAGE_RESULT:
                if (msg.obj instanceof Intent) {
                    new ResultNotificationBuilder(operation, (Intent) msg.obj).buildAndPostPositiveResult();
                } else {
                    new ResultNotificationBuilder(operation, (Long) msg.obj).buildAndPost();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
