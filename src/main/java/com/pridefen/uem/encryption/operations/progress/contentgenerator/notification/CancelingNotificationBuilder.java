/*
 * Builds and posts the notification that replaces an operation's progress notification while that
 * operation is being canceled. buildNotification gets a fresh content generator, marks it as
 * canceling, and fills one of three builder variants by Android version. All variants use an
 * indeterminate bar. buildAndPost posts the result under the operation's notification id. For
 * deletions it also sends the notification through a local broadcast.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class CancelingNotificationBuilder extends ProgressNotificationBuilder {

    /**
     * Application context, used for string lookup, broadcasting and the notification manager.
     */
    private Context context;

    public CancelingNotificationBuilder(long timeStamp, ProgressUtils.OperationType operationType) {
        super(timeStamp, operationType);
        context = EncryptionApplication.getAppContext();
    }

    @Override
    public void buildAndPost() {
        // This generator is used only for its notification id. The id depends only on the
        // operation type, so it matches the generator created inside buildNotification.
        OperationProgressInfoGenerator contentGenerator = ContentGeneratorFactory.getInstance().getContentGenerator(operation, startTime);
        Notification notification = buildNotification();

        // Only deletions send the built notification and its id in a local broadcast under
        // "action_operation_progress".
        if (operation.equals(ProgressUtils.OperationType.DELETION)) {
            Intent progressIntent = new Intent("action_operation_progress");
            progressIntent.putExtra("extra_progress_notification_id", contentGenerator.getNotificationId());
            progressIntent.putExtra("extra_progress_notification", notification);
            LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent);
        }

        // On every version the notification is posted with the operation's id. This replaces any
        // notification already showing under that id, so the progress notification becomes the
        // canceling one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(contentGenerator.getNotificationId(), notification);
        } else {
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            nm.notify(contentGenerator.getNotificationId(), notification);
        }

        Log.i("encryption.long_update",
                this.getClass().getSimpleName() + " posting notification, startTime: " + startTime + ", operation: " + operation + ", id: " + contentGenerator.getNotificationId());
    }

    /**
     * Setting the canceling flag on the generator before any text is read makes getContentText
     * return the canceling message instead of file counts.
     */
    @Override
    public Notification buildNotification() {
        OperationProgressInfoGenerator contentGenerator = ContentGeneratorFactory.getInstance().getContentGenerator(operation, startTime);
        contentGenerator.setCancelingNotification(true);
        Notification notification = null;

        // API 15 and lower uses a custom RemoteViews layout. Its bar is indeterminate, like in the
        // other branches.
        if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID);
            RemoteViews progressView = new RemoteViews(context.getPackageName(), R.layout.progress_notification);
            progressView.setImageViewBitmap(R.id.notification_icon, contentGenerator.getLargeIcon());
            progressView.setTextViewText(R.id.notification_title, contentGenerator.getContentTitle());
            progressView.setTextViewText(R.id.notification_comment, contentGenerator.getContentText(startTime));
            progressView.setProgressBar(R.id.notification_progress, contentGenerator.getMaxProgress(), contentGenerator.getCurrentProgress(), true);
            progressView.setImageViewResource(R.id.notification_small_icon, contentGenerator.getSmallIconResourceId());
            // "hh" is a 12-hour hour, so an operation started at 14:05 shows "02:05".
            CharSequence time_sr = DateFormat.format("hh:mm", startTime);
            progressView.setTextViewText(R.id.notification_timestamp, time_sr);
            builder.setContent(progressView);
            builder.setSmallIcon(contentGenerator.getSmallIconResourceId());
            builder.setContentIntent(contentGenerator.getActionIntent());
            builder.setCategory(contentGenerator.getCategory());
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setWhen(startTime);
            notification = builder.build();
        }

        // API 16 to 25 uses the compat builder with standard fields. Priority is set here because
        // it only applies before Android O.
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID);
            builder.setCategory(contentGenerator.getCategory())
                    .setColor(contentGenerator.getColor())
                    .setProgress(contentGenerator.getMaxProgress(), contentGenerator.getCurrentProgress(), true)
                    .setContentTitle(contentGenerator.getContentTitle())
                    .setContentText(contentGenerator.getContentText(startTime))
                    .setSmallIcon(contentGenerator.getSmallIconResourceId())
                    .setLargeIcon(contentGenerator.getLargeIcon())
                    .setContentIntent(contentGenerator.getActionIntent())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setWhen(startTime);
            notification = builder.build();
        }

        // On Android O and newer, a notification is not shown if its channel does not exist. The
        // channel is therefore created before building with PROGRESS_CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buildProgressNotificationChannel();
            Notification.Builder builder = new Notification.Builder(context, PROGRESS_CHANNEL_ID);
            builder.setCategory(contentGenerator.getCategory())
                    .setColor(contentGenerator.getColor())
                    .setProgress(contentGenerator.getMaxProgress(), contentGenerator.getCurrentProgress(), true)
                    .setContentTitle(contentGenerator.getContentTitle())
                    .setContentText(contentGenerator.getContentText(startTime))
                    .setSmallIcon(contentGenerator.getSmallIconResourceId())
                    .setLargeIcon(contentGenerator.getLargeIcon())
                    .setContentIntent(contentGenerator.getActionIntent())
                    .setWhen(startTime);
            notification = builder.build();
        }
        // Replaces all builder flags with ongoing and no-clear, so the canceling notification
        // cannot be dismissed by the user.
        notification.flags = contentGenerator.getFlags();
        return notification;
    }
}
