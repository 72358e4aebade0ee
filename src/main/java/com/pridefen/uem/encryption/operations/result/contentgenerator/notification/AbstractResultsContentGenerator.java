/*
 * Supplies the notification title, body, icons, category and tap intent for a finished file
 * operation, keyed by that operation's start time. The constructor loads the stored result summary
 * once, and the body and intent methods read that field instead of looking it up again. Subclasses
 * supply only a title, a success text and two large-icon bitmaps. The error small icon and the
 * error category are shared by all of them.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.operations.result.dialogmanager.ResultUIRequestBuilder;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.utils.GraphicsUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Abstract implementation of OperationResultsContentGenerator. Contains methods for receive
 * common data.
 */
public abstract class AbstractResultsContentGenerator implements OperationResultsContentGenerator {

    /**
     * Start time of operation execution.
     */
    protected long startTime;
    /**
     * Null when no summary exists for startTime, and every method that reads it checks for that
     * first.
     */
    protected OperationResultSummary resultSummary;
    protected Context context;

    /**
     * @param startTime The start time of operation.
     */
    public AbstractResultsContentGenerator(long startTime) {
        // The context must be set before the lookup below, because the lookup takes it as an
        // argument.
        context = EncryptionApplication.getAppContext();
        this.startTime = startTime;
        resultSummary = OperationResultSummary.retrieveResultSummary(context, startTime);
    }

    @Override
    public int getColor() {
        return ContextCompat.getColor(EncryptionApplication.getAppContext(), android.R.color.transparent);
    }

    /**
     * By default returns {@link #getContentTextResultMessage()}.
     */
    @Override
    public String getContentText(long startTime) {
        // The parameter is not used. The text comes from the summary that was loaded for the
        // startTime field.
        return getContentTextResultMessage();
    }

    @Override
    public PendingIntent getActionIntent() {
        // Without a summary there is no operation type to build the result dialog request from, so
        // the notification gets no tap action.
        if (resultSummary == null) {
            return null;
        }
        ProgressUtils.OperationType operation = resultSummary.getOperation();
        return new ResultUIRequestBuilder(startTime, operation).buildShowResultDialogIndirectIntent();
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public int getNotificationId() {
        return ProgressUtils.generateIdFromTime(startTime);
    }

    /**
     * Builds the error summary message when a result summary exists, otherwise falls back to
     * {@link #getContentPositiveResultText()}.
     */
    protected String getContentTextResultMessage() {
        if (resultSummary != null) {
            int totalNumber = resultSummary.getTotalToProcessCount();
            int notCompletedNumber = resultSummary.getNotProcessedCount();
            // Example: a total of 1 gives the single-file message with no numbers. A total of 5
            // with 2 not processed formats the plural message with the arguments 2 and 5, in that
            // order.
            return (totalNumber == 1) ?
                    context.getString(R.string.operation_complete_summary_message_with_error_single_file) :
                    context.getString(R.string.operation_complete_message_with_errors_notification, notCompletedNumber, totalNumber);
        }
        // Every subclass shown here except the open generator returns null, so in those cases the
        // body is null.
        return getContentPositiveResultText();
    }

    @Override
    public int getSmallIconResourceId() {
        return R.drawable.ic_notify_app_error;
    }

    protected Bitmap getBitmapByIdPreLolipop(int resId) {
        return BitmapFactory.decodeResource(context.getResources(),
                resId);
    }

    protected Bitmap getBitmapByIdLolipop(int resId) {
        // The cast requires a layer-list drawable resource. Any other drawable type throws
        // ClassCastException.
        LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(context, resId);
        return GraphicsUtils.drawableToBitmap(drawable);
    }

    @Override
    public Bitmap getLargeIcon() {
        // Lollipop (API 21) and later get the layered icon, and older versions decode a plain
        // bitmap resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getLargeIconLolipop();
        } else {
            return getLargeIconPreLolipop();
        }
    }

    @Override
    public Bitmap getLargeIconLolliPopStyle() {
        // Unlike getLargeIcon, this uses the Lollipop variant on every API level.
        return getLargeIconLolipop();
    }

    @Override
    public String getCategory() {
        return Notification.CATEGORY_ERROR;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    protected abstract Bitmap getLargeIconPreLolipop();

    protected abstract Bitmap getLargeIconLolipop();
}
