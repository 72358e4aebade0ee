/*
 * Contract that notification builders read from to fill a progress notification for one operation:
 * display fields, bar range and value, icons, id, canceling state and the cancel action in compat
 * and framework forms.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

public interface OperationProgressInfoGenerator {
    public String getCategory();

    public int getFlags();

    public int getSmallIconResourceId();

    public int getColor();

    public String getContentTitle();

    public PendingIntent getActionIntent();

    /**
     * The timestamp identifies which operation's stored result to use when an implementation shows
     * result text.
     */
    public String getContentText(long timeStamp);

    public int getMaxProgress();

    public int getCurrentProgress();

    public long getStartTime();

    public boolean isCancelingNotification();

    /**
     * While set, implementations show canceling text in place of progress.
     */
    void setCancelingNotification(boolean isCancelingNotification);

    public Bitmap getLargeIcon();

    public Bitmap getLargeIconLolliPopStyle();

    public int getNotificationId();

    NotificationCompat.Action getActionCompat();

    Notification.Action getAction();
}
