/*
 * Mutable holder of display data for one running operation, filled through setters and read back
 * through the notification content-generator interface and by RunningOperationsAdapter. Only the
 * title, text, icon, start time and progress getters return stored values. The other interface
 * methods return null, 0 or false, and setCancelingNotification ignores its argument. Its natural
 * order sorts by start time, newest first.
 */
package com.pridefen.uem.encryption.operations.progress.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.OperationProgressInfoGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;

public class OperationProgressInfo implements OperationProgressInfoGenerator, Comparable<OperationProgressInfo> {

    private String title;
    private String comment;
    private long startTime;
    private int currProgress;
    private int maxProgress;
    private OperationType operation;
    private Bitmap icon;

    @Override
    public String getContentTitle() {
        return title;
    }

    @Override
    public String getContentText(long aTimeLeft) {
        return comment;
    }

    @Override
    public Bitmap getLargeIcon() {
        return icon;
    }

    @Override
    public Bitmap getLargeIconLolliPopStyle() {
        // Returns the same bitmap as getLargeIcon; no separate icon is kept for this style.
        return icon;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public int getMaxProgress() {
        return maxProgress;
    }

    @Override
    public int getCurrentProgress() {
        return currProgress;
    }

    @Override
    public PendingIntent getActionIntent() {
        return null;
    }

    @Override
    public int getSmallIconResourceId() {
        return 0;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public int getColor() {
        return 0;
    }

    @Override
    public int getNotificationId() {
        return 0;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public boolean isCancelingNotification() {
        return false;
    }

    @Override
    public void setCancelingNotification(boolean notificationIsCanceling) {
    }

    @Override
    public Notification.Action getAction() {
        return null;
    }

    @Override
    public NotificationCompat.Action getActionCompat() {
        return null;
    }

    /**
     * Not part of the generator interface; the adapter stores this value as the row's click tag.
     */
    public OperationType getOperation() {
        return operation;
    }

    /**
     * Compares the other object's time to this one's, which reverses the order: start times 100
     * and 200 sort as 200 then 100.
     */
    @Override
    public int compareTo(OperationProgressInfo aOperationProgressInfo) {
        return Long.valueOf(aOperationProgressInfo.startTime).compareTo(Long.valueOf(this.startTime));
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setCurrProgress(int currProgress) {
        this.currProgress = currProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setOperation(OperationType operation) {
        this.operation = operation;
    }
}
