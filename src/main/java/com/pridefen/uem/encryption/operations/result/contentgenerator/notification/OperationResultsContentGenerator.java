package com.pridefen.uem.encryption.operations.result.contentgenerator.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * This class is responsible to generate concrete description of corresponding operation result.
 * It provides methods for retrieving the parts of result info shown in a Notification
 * in the Status bar: task description, description of the result, small icon. It also provides
 * the large icon bitmap and its lollipop style variant, the category of the result
 * according to Notification Category, the color and the flags.
 */
public interface OperationResultsContentGenerator {

    /**
     * Retrieves content (body) for task's description.
     *
     * @return The string representing content that describes the task which the notification
     * should be associated with.
     */
    String getContentTitle();

    /**
     * @return The string which represents the content that will be used for operation completed
     * without any errors.
     */
    String getContentPositiveResultText();

    /**
     * The method provides body for {@link android.app.Notification}.
     *
     * @param operationStartTime Start time of operation.
     * @return Content of {@link android.app.Notification}
     */
    String getContentText(long operationStartTime);

    /**
     * @return Resource id of small icon for {@link android.app.Notification}.
     */
    int getSmallIconResourceId();

    /**
     * @return Pending intent for click in {@link android.app.Notification}
     */
    PendingIntent getActionIntent();

    /**
     * @return Start time of operation.
     */
    long getStartTime();

    /**
     * @return Id of {@link android.app.Notification}
     */
    int getNotificationId();

    /**
     * @return Large icon for Notification.
     */
    Bitmap getLargeIcon();

    /**
     * Provides large icon of for lollipop family os{@link android.app.Notification}.
     *
     * @return Large icon for Notification.
     */
    Bitmap getLargeIconLolliPopStyle();

    /**
     * @return Category of {@link android.app.Notification}
     */
    String getCategory();

    /**
     * @return Color of the notification in ARGB format.
     */
    int getColor();

    /**
     * {@link android.app.Notification#flags} field.
     */
    int getFlags();
}
