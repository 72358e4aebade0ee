/*
 * Base for the notification content generators. It supplies shared notification settings:
 * category, ongoing and non-clearable flags, small icon, colour, a fixed 0 to 100 scale, the
 * notification id by operation, and cancel actions. Text and the bar are read from ProgressUtils
 * global progress for the operation field. The canceling flag switches the text to a "canceling"
 * message. The large icon is chosen by platform version through the two abstract icon methods that
 * subclasses implement.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.OperationGlobalResult;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.ProgressDialogContentGeneratorFactory;
import com.pridefen.uem.encryption.operations.progress.dialogmanager.ProgressUIRequestsBuilder;
import com.pridefen.uem.encryption.utils.GraphicsUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public abstract class AbstractOperationProgressInfoGenerator implements OperationProgressInfoGenerator {

    /**
     * Fixed bar maximum. getCurrentProgress scales byte progress onto this range and
     * getMaxProgress reports the same value, so a half-finished operation shows 50 of 100.
     */
    protected static final int MAX_RELATIVE_PROGRESS = 100;

    /**
     * The operation's start time. Notification builders use it for the "when" time.
     */
    protected long startTime;
    protected Context context;
    protected ProgressUtils.OperationType operation;
    /**
     * Starts false in the constructor. While it is true, content text shows the canceling message
     * instead of file counts.
     */
    protected boolean isCancelingNotification;

    /**
     * The constructor leaves operation unassigned, so it must be set before any method that reads
     * it is called.
     */
    public AbstractOperationProgressInfoGenerator(long startTime) {
        context = EncryptionApplication.getAppContext();
        this.startTime = startTime;
        isCancelingNotification = false;
    }

    /**
     * Returns 0 when byte progress is missing or invalid. Otherwise the item scales its progress
     * to MAX_RELATIVE_PROGRESS.
     */
    protected int getCurrentProgressIntern(ProgressUtils.OperationType operation) {
        int currentProgress = 0;
        ProgressItem itemProgress = ProgressUtils.getGlobalProgressByTypeInBytes(EncryptionApplication.getAppContext(), operation);
        if (itemProgress != null && itemProgress.isProgressValid()) {
            currentProgress = itemProgress.getRelativeProgress(MAX_RELATIVE_PROGRESS);
        }
        return currentProgress;
    }

    /**
     * The canceling check comes first, so a canceling notification never shows counts, even when
     * valid progress exists.
     */
    protected String getContentTextProgress() {
        String contentText = "";
        if (isCancelingNotification) {
            contentText = context.getString(R.string.generic_canceling_message);
        } else {
            ProgressItem itemProgress = ProgressUtils.getGlobalProgressByType(EncryptionApplication.getAppContext(), operation);
            if (itemProgress != null && itemProgress.isProgressValid()) {
                // The current file number uses the item's normalized progress, not its raw
                // progress.
                int currentFile = (int) itemProgress.getNormalizedProgress();
                int totalFiles = (int) itemProgress.getTotalProgress();
                contentText = context.getString(R.string.generic_progress_message, currentFile, totalFiles);
            } else {
                contentText = context.getString(R.string.progress_info_unavailable);
            }
        }
        return contentText;
    }

    /**
     * The timestamp is turned into a progress id, which then looks up the stored global result.
     * The message reports not-processed files against total files processed.
     */
    protected String getContentTextResultError(long timestamp) {
        String contentText = "";
        int progressId = ProgressUtils.generateIdFromTime(timestamp);

        OperationGlobalResult globalResult = ProgressUtils.getOperationGlobalResult(context, progressId);

        int totalFiles = globalResult.getTotalFilesProcessed();
        int notProcessedFiles = globalResult.getNotProcessedFilesCount();

        contentText = context.getString(R.string.operation_complete_message_with_errors_notification,
                notProcessedFiles, totalFiles);
        return contentText;
    }

    protected Bitmap getBitmapByIdPreLolipop(int resourceBitmapId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceBitmapId);
    }

    /**
     * The cast means the resource must be a LayerDrawable. Otherwise the cast throws
     * ClassCastException.
     */
    protected Bitmap getBitmapByIdLolipop(int resourceVectorBitmapId) {
        return GraphicsUtils.drawableToBitmap((LayerDrawable) ContextCompat.getDrawable(context, resourceVectorBitmapId));
    }

    @Override
    public String getCategory() {
        return NotificationCompat.CATEGORY_PROGRESS;
    }

    @Override
    public int getFlags() {
        // Ongoing plus no-clear keeps the notification from being swiped away or removed by "clear
        // all" while work runs.
        return Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    }

    @Override
    public int getSmallIconResourceId() {
        return R.drawable.icon_app_notification;
    }

    /**
     * Tapping the notification opens the progress dialog for this operation through an intent
     * built by ProgressUIRequestsBuilder.
     */
    @Override
    public PendingIntent getActionIntent() {
        ProgressUIRequestsBuilder uiRequestsBuilder = new ProgressUIRequestsBuilder(operation);
        return uiRequestsBuilder.buildProgressDialogIndirectIntent();
    }

    @Override
    public int getColor() {
        return ContextCompat.getColor(EncryptionApplication.getAppContext(), android.R.color.transparent);
    }

    /**
     * The timestamp is ignored here. Every call returns progress or canceling text, and only
     * subclasses can show result text instead.
     */
    @Override
    public String getContentText(long timeStamp) {
        return getContentTextProgress();
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public boolean isCancelingNotification() {
        return isCancelingNotification;
    }

    @Override
    public void setCancelingNotification(boolean isCancelingNotification) {
        this.isCancelingNotification = isCancelingNotification;
    }

    @Override
    public int getMaxProgress() {
        return MAX_RELATIVE_PROGRESS;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Bitmap getLargeIcon() {
        // Lollipop and newer get the icon built from a layer drawable, while older versions decode
        // a bitmap resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getLargeIconLolipop();
        } else {
            return getLargeIconPreLolipop();
        }
    }

    @Override
    public int getCurrentProgress() {
        return getCurrentProgressIntern(operation);
    }

    /**
     * A new container is created on each call. The id depends only on the operation type, so
     * repeated calls return the same value.
     */
    @Override
    public int getNotificationId() {
        NotificationIDContainer idContainer = new NotificationIDContainer();
        int notificationId = idContainer.getNotificationId(operation);
        return notificationId;
    }

    /**
     * The cancel PendingIntent comes from the dialog content generator for the same operation, so
     * the notification's cancel button and the dialog's cancel button fire the same intent.
     */
    @Override
    public NotificationCompat.Action getActionCompat() {
        CharSequence actionText = context.getString(R.string.cancel_operation_button_name);
        ProgressDialogContentGeneratorFactory factory = ProgressDialogContentGeneratorFactory.getInstance();
        PendingIntent cancelIntent = factory.getContentGenerator(operation).getCancelAction();
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_cancel_operation, actionText, cancelIntent);
        return action;
    }

    /**
     * Same as getActionCompat, but builds a framework Notification.Action for the platform
     * builder.
     */
    @Override
    public Notification.Action getAction() {
        CharSequence actionText = context.getString(R.string.cancel_operation_button_name);
        ProgressDialogContentGeneratorFactory factory = ProgressDialogContentGeneratorFactory.getInstance();
        PendingIntent cancelIntent = factory.getContentGenerator(operation).getCancelAction();
        Notification.Action action = new Notification.Action(R.drawable.ic_cancel_operation, actionText, cancelIntent);
        return action;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Bitmap getLargeIconLolliPopStyle() {
        return getLargeIconLolipop();
    }

    /**
     * Subclass hook for the icon on Lollipop and newer. It is also used by
     * getLargeIconLolliPopStyle regardless of version.
     */
    protected abstract Bitmap getLargeIconLolipop();

    protected abstract Bitmap getLargeIconPreLolipop();
}
