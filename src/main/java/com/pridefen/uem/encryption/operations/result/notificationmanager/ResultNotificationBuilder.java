/*
 * Builds and posts the Android notifications that report a finished operation. For each call, a
 * generator from ResultsContentGeneratorFactory, chosen by operation type and finish time,
 * supplies the title, text, icons, color, flags and notification id. buildNotification turns those
 * values into the general result notification and attaches a delete intent.
 * buildPositiveResultNotification builds an auto-cancelling notification that opens
 * MainEncryptionActivity; for OPEN it also carries the opened file path from the intent given to
 * the constructor. On API 26 and above the builders first ensure the results channel exists and
 * post through NotificationManager, while older releases use the compat builder and manager.
 */
package com.pridefen.uem.encryption.operations.result.notificationmanager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.SpannableStringBuilder;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.StorageName;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.ProgressNotificationBuilder;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.OperationResultsContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.ResultsContentGeneratorFactory;
import com.pridefen.uem.encryption.service.NotificationDeleteProcessService;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import org.apache.commons.io.FilenameUtils;

public class ResultNotificationBuilder {


    /**
     * Read from the intent constructor's start_time extra; it stays 0 when the finish-time
     * constructor is used.
     */
    private long startTime;
    /**
     * Passed to the content generator and used as the notification timestamp; it stays 0 when the
     * intent constructor is used.
     */
    private long finishTime;
    /**
     * Source of the OPEN extras in buildPositiveResultNotification; it is null after the
     * finish-time constructor, so that path needs the intent constructor.
     */
    private Intent intent;
    private ProgressUtils.OperationType operation;
    /**
     * Taken from the application at construction, so it outlives any activity that creates this
     * builder.
     */
    private Context context = EncryptionApplication.getAppContext();
    /**
     * Both builders post on this one channel id, which buildResultNotificationChannel creates on
     * first use on API 26+.
     */
    public static String RESULT_CHANNEL_ID = "operations_results";
    public static String NOTIFICATION_GROUP_RESULT = "pridefen_result_notification";

    /**
     * Suited to buildNotification and buildAndPost; intent stays null and startTime stays 0.
     */
    public ResultNotificationBuilder(ProgressUtils.OperationType operation, long finishTime) {
        this.finishTime = finishTime;
        this.operation = operation;
    }

    public ResultNotificationBuilder(ProgressUtils.OperationType operation, Intent intent) {
        this.operation = operation;
        this.intent = intent;
        // A missing extra yields 0, which then becomes the input to generateIdFromTime for the
        // PendingIntent request code.
        this.startTime = intent.getLongExtra("start_time", 0);

    }

    /**
     * The generator is created here only to get the id; buildNotification makes its own from the
     * same operation and finishTime, so both agree on the id. Posting again with that id replaces
     * the earlier notification.
     */
    @SuppressLint("NewApi")
    public void buildAndPost() {
        ResultsContentGeneratorFactory factory = new ResultsContentGeneratorFactory();
        OperationResultsContentGenerator contentGenerator = factory.getContentGenerator(operation, finishTime);
        Notification notification = buildNotification();
        // Both branches post under the same id, so only the manager class differs by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(contentGenerator.getNotificationId(), notification);
        } else {
            NotificationManagerCompat.from(context).notify(contentGenerator.getNotificationId(), notification);
        }
    }

    /**
     * Same posting as buildAndPost, but with the positive-result notification and the generator's
     * id.
     */
    @SuppressLint("NewApi")
    public void buildAndPostPositiveResult() {
        ResultsContentGeneratorFactory factory = new ResultsContentGeneratorFactory();
        OperationResultsContentGenerator contentGenerator = factory.getContentGenerator(operation, finishTime);
        Notification notification = buildPositiveResultNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(contentGenerator.getNotificationId(), notification);
        } else {
            NotificationManagerCompat.from(context).notify(contentGenerator.getNotificationId(), notification);
        }
    }

    /**
     * The id has to match the generator's notification id used when posting, or nothing is
     * removed.
     */
    @SuppressLint("NewApi")
    public void deleteNotification(int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(EncryptionApplication.getAppContext()).cancel(id);
        } else {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        }

    }

    /**
     * The two SDK checks cover every API level between them, so exactly one builder runs and fills
     * notification.
     */
    public Notification buildNotification() {
        ResultsContentGeneratorFactory factory = new ResultsContentGeneratorFactory();
        OperationResultsContentGenerator contentGenerator = factory.getContentGenerator(operation, finishTime);
        Notification notification = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RESULT_CHANNEL_ID /*NotificationChannel ID*/);
            notification = builder
                    .setCategory(contentGenerator.getCategory())
                    .setColor(contentGenerator.getColor())
                    .setContentTitle(contentGenerator.getContentTitle())
                    .setContentText(contentGenerator.getContentText(finishTime))
                    .setSmallIcon(contentGenerator.getSmallIconResourceId())
                    .setLargeIcon(contentGenerator.getLargeIcon())
                    .setContentIntent(contentGenerator.getActionIntent())
                    .setWhen(finishTime)
                    .build();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ a notification posted to a channel that does not exist is not shown, so
            // the channel is created first.
            buildResultNotificationChannel();
            Notification.Builder builder = new Notification.Builder(context, RESULT_CHANNEL_ID);
            notification = builder
                    .setCategory(contentGenerator.getCategory())
                    .setColor(contentGenerator.getColor())
                    .setContentTitle(contentGenerator.getContentTitle())
                    .setContentText(contentGenerator.getContentText(finishTime))
                    .setSmallIcon(contentGenerator.getSmallIconResourceId())
                    .setLargeIcon(contentGenerator.getLargeIcon())
                    .setContentIntent(contentGenerator.getActionIntent())
                    .setWhen(finishTime)
                    .build();
        }

        if (notification != null) {
            // Assigning the field overwrites whatever flags build() set, so the generator's flags
            // are the only ones kept.
            notification.flags = contentGenerator.getFlags();
            // Dismissing the notification drops the global result kept under the same id.
            Intent deleteIntent = new Intent(context, NotificationDeleteProcessService.class).putExtra(NotificationDeleteProcessService.EXTRA_RES_DATA_ID, contentGenerator.getNotificationId());
            // Using the notification id as the request code gives each result its own
            // PendingIntent; with FLAG_UPDATE_CURRENT, reusing an id refreshes the extra instead
            // of creating a second intent.
            notification.deleteIntent = PendingIntent.getService(context, contentGenerator.getNotificationId(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return notification;
    }

    /**
     * The request code comes from startTime, so a second notification for the same start time
     * updates the earlier PendingIntent.
     */
    public Notification buildPositiveResultNotification() {
        ResultsContentGeneratorFactory factory = new ResultsContentGeneratorFactory();
        int requestCode = ProgressUtils.generateIdFromTime(startTime);
        OperationResultsContentGenerator contentGenerator = factory.getContentGenerator(operation, finishTime);
        Notification notification = null;
        Intent intent = new Intent(context, MainEncryptionActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With SINGLE_TOP, an existing MainEncryptionActivity on top gets the intent through
        // onNewIntent instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String tickerText = null;
        SpannableStringBuilder bigText = null;
        // Only OPEN fills the extras and texts; for other operations tickerText and bigText stay
        // null.
        if (operation.equals(ProgressUtils.OperationType.OPEN)) {
            intent.putExtra("open_file", this.intent.getStringExtra("file_open_path_on_device"));
            // The file_storage_type extra must be present; if it is absent the cast yields null
            // and getStorageName throws.
            String storageName = ((StorageName) this.intent.getSerializableExtra("file_storage_type")).getStorageName(context);
            // FilenameUtils.getName keeps only the last path segment; for example,
            // "/sdcard/docs/a.txt" gives "a.txt" for the message.
            tickerText = context.getString(R.string.operation_open_complete_positive, storageName, FilenameUtils.getName(this.intent.getStringExtra("file_open_path_on_device")));
            bigText = DisplayUtils.ESToastCustomizer.makeCustomizedMessage(context, tickerText, FilenameUtils.getName(this.intent.getStringExtra("file_open_path_on_device")));
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RESULT_CHANNEL_ID /*NotificationChannel ID*/);
            builder
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(contentGenerator.getColor())
                    .setContentTitle(contentGenerator.getContentTitle())
                    .setContentText(contentGenerator.getContentText(finishTime))
                    .setSmallIcon(R.drawable.ic_notify_app)
                    .setLargeIcon(contentGenerator.getLargeIcon())
                    .setTicker(tickerText)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setWhen(finishTime);
            // Clearing the builder's action list means the notification carries no action buttons.
            builder.mActions.clear();
            // BigTextStyle needs API 16, so older releases show only the plain content text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bigText));
            }
            // Default sound and high priority apply only before API 26; from API 26 the channel's
            // importance controls these.
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            notification = builder.build();
        }
        // No priority or defaults are set here, because on API 26+ they come from the channel
        // created just below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buildResultNotificationChannel();
            Notification.Builder builder = new Notification.Builder(context, RESULT_CHANNEL_ID);
            builder
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .setColor(contentGenerator.getColor())
                    .setContentTitle(contentGenerator.getContentTitle())
                    .setContentText(contentGenerator.getContentText(finishTime))
                    .setSmallIcon(R.drawable.ic_notify_app)
                    .setLargeIcon(contentGenerator.getLargeIcon())
                    .setTicker(tickerText)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setWhen(finishTime);
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(bigText));
            // Public visibility lets the full content show on the lock screen.
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            notification = builder.build();

        }
        return notification;
    }

    @SuppressLint("NewApi")
    private void buildResultNotificationChannel() {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager.getNotificationChannel(RESULT_CHANNEL_ID) == null) {
            String name = context.getString(R.string.notification_operations_result_channel);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(RESULT_CHANNEL_ID, name, importance);

            mChannel.enableVibration(false);

            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

}
