/*
 * Builds an Android progress notification for one operation and posts it. Each method asks
 * ContentGeneratorFactory for the generator matching the stored operation and start time, and
 * reads the title, text, icons, progress, actions, flags and id from it. buildNotification picks
 * one of three paths by SDK level: a custom RemoteViews layout up to API 15, NotificationCompat
 * for 16 to 25, and the platform builder on a low-importance channel from 26. buildAndPost posts
 * the result under the generator's id, and for deletion also sends it as a local broadcast.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.notification;

import android.app.Notification;
import android.app.NotificationChannel;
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

/**
 * Build notification depends on passed operation and given start time
 *
 */
public class ProgressNotificationBuilder {
    /**
     * Application context taken when the object is created; it supplies system services, string
     * resources and the package name the RemoteViews layout needs.
     */
    private Context context = EncryptionApplication.getAppContext();
    protected long startTime;
    protected ProgressUtils.OperationType operation;

    public static String NOTIFICATION_GROUP_PROGRESS = "pridefen_progress_notification";
    /**
     * Shared by all three builders and by buildProgressNotificationChannel; on API 26 and above a
     * different value leads to a new channel, because a channel is created only when the lookup by
     * this id finds nothing.
     */
    public static String PROGRESS_CHANNEL_ID = "operations_progress2";

    /**
     * Class constructor
     *
     * @param startTime start time of the operation
     * @param operation type of operation
     */
    public ProgressNotificationBuilder(long startTime, ProgressUtils.OperationType operation) {
        this.startTime = startTime;
        this.operation = operation;
    }

    /**
     * Builds and posts progress notification
     */
    public void buildAndPost() {
        // Here the generator supplies only the notification id for the broadcast, the post and the
        // log lines; buildNotification fetches its own generator for the content.
        OperationProgressInfoGenerator contentGenerator =
                ContentGeneratorFactory.getInstance().getContentGenerator(operation, startTime);

        // deletion progress is additionally broadcast locally
        if (operation.equals(ProgressUtils.OperationType.DELETION)) {
            // For deletion buildNotification runs twice, once for this broadcast copy and once for
            // the post below, so the broadcast and posted Notification objects are separate
            // instances.
            Notification notification = buildNotification();

            // A receiver must register for this action string and read these two extra keys to get
            // the id and the notification.
            Intent intent = new Intent("action_operation_progress");
            intent.putExtra("extra_progress_notification_id", contentGenerator.getNotificationId());
            intent.putExtra("extra_progress_notification", notification);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        Notification notification = buildNotification();
        // Posting again with the same id replaces the shown notification, so successive progress
        // updates refresh one entry instead of stacking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.notify(contentGenerator.getNotificationId(), notification);
        } else {
            NotificationManagerCompat mNM = NotificationManagerCompat.from(context);
            mNM.notify(contentGenerator.getNotificationId(), notification);
        }

        Log.i("encryption.SYSTEM", getClass().getSimpleName() + " posting notification, operation: " + operation + " Notif. ID: " + contentGenerator.getNotificationId());
        Log.i("encryption.long_update", getClass().getSimpleName() + " posting notification, operation: " + operation + ", current progress " + contentGenerator.getCurrentProgress());
    }

    /**
     * Creates the progress notification for the given operation
     *
     * @return {@link Notification}
     */
    @SuppressWarnings("deprecation")
    public Notification buildNotification() {
        // The three SDK checks below cover API 15 and lower, 16 to 25, and 26 and up with no gap,
        // so exactly one block assigns this before the flags are set; API 21, for example, fails
        // the first and third tests and takes the middle block.
        Notification notification = null;

        final OperationProgressInfoGenerator contentGenerator =
                ContentGeneratorFactory.getInstance().getContentGenerator(operation, startTime);

        // API 15 and lower: custom layout
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID);


            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.progress_notification);

            remoteViews.setImageViewBitmap(R.id.notification_icon, contentGenerator.getLargeIcon());
            remoteViews.setTextViewText(R.id.notification_title, contentGenerator.getContentTitle());
            remoteViews.setTextViewText(R.id.notification_comment, contentGenerator.getContentText(startTime));
            // Passing false makes the bar determinate, filled to the current value out of the
            // maximum reported by the generator.
            remoteViews.setProgressBar(R.id.notification_progress, contentGenerator.getMaxProgress(),
                    contentGenerator.getCurrentProgress(), false);
            remoteViews.setImageViewResource(R.id.notification_small_icon, contentGenerator.getSmallIconResourceId());
            // Shows the operation start rather than the post time, in 12-hour form; a start at
            // 14:05 shows as 02:05.
            remoteViews.setTextViewText(R.id.notification_timestamp, DateFormat.format("hh:mm", startTime));
            remoteViews.setOnClickPendingIntent(R.id.notification_action_name, contentGenerator.getActionIntent());
            remoteViews.setOnClickPendingIntent(R.id.notification_action, contentGenerator.getActionCompat().getActionIntent());
            remoteViews.setImageViewResource(R.id.notification_action_icon, R.drawable.ic_cancel_operation);
            builder.setContent(remoteViews);

            builder.setSmallIcon(contentGenerator.getSmallIconResourceId());
            builder.setContentIntent(contentGenerator.getActionIntent());
            builder.setCategory(contentGenerator.getCategory());
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setWhen(startTime);
            notification = builder.build();
        }

        // API 16 to 25
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID);

            builder.setCategory(contentGenerator.getCategory())
                    .setColor(contentGenerator.getColor())
                    .setProgress(contentGenerator.getMaxProgress(), contentGenerator.getCurrentProgress(),
                            false)
                    .setContentTitle(contentGenerator.getContentTitle())
                    .setContentText(contentGenerator.getContentText(startTime))
                    .setSmallIcon(contentGenerator.getSmallIconResourceId())
                    .setLargeIcon(contentGenerator.getLargeIcon())
                    .setContentIntent(contentGenerator.getActionIntent())
                    .addAction(contentGenerator.getActionCompat())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setWhen(startTime);

            notification = builder.build();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Makes sure the channel exists before a notification is built for it; repeated calls
            // leave an existing channel unchanged.
            buildProgressNotificationChannel();
            Notification.Builder builder = new Notification.Builder(context, PROGRESS_CHANNEL_ID);

            // No priority is set on this path, so how the notification is shown follows the
            // channel's IMPORTANCE_LOW; the action comes from getAction rather than the compat
            // variant.
            builder.setCategory(contentGenerator.getCategory())
                    .setColor(contentGenerator.getColor())
                    .setProgress(contentGenerator.getMaxProgress(), contentGenerator.getCurrentProgress(),
                            false)
                    .setContentTitle(contentGenerator.getContentTitle())
                    .setContentText(contentGenerator.getContentText(startTime))
                    .setSmallIcon(contentGenerator.getSmallIconResourceId())
                    .setLargeIcon(contentGenerator.getLargeIcon())
                    .setContentIntent(contentGenerator.getActionIntent())
                    .addAction(contentGenerator.getAction())
                    .setWhen(startTime);

            notification = builder.build();
        }


        // Plain assignment replaces every flag the builder set with the generator's value, so the
        // generator's flags are the whole set the notification carries.
        notification.flags = contentGenerator.getFlags();
        return notification;
    }

    /**
     * Get appropriate id for progress notification depending on passed id and operation
     *
     * @return appropriate id
     */
    public int getProgressNotificationID() {
        return ContentGeneratorFactory.getInstance().getContentGenerator(operation, startTime).getNotificationId();
    }

    /**
     * Creates the progress channel only when the lookup finds none, with low importance and
     * vibration off; an existing channel keeps its current settings. It uses API 26 classes and is
     * called only from the API 26 block of buildNotification.
     */
    protected void buildProgressNotificationChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = mNotificationManager.getNotificationChannel(PROGRESS_CHANNEL_ID);
        if (mChannel == null) {
            String channelName = context.getString(R.string.notification_operations_progress_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel(PROGRESS_CHANNEL_ID, channelName, importance);
            mChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }
}
