/*
 * Maps each operation type to the fixed notification id defined in NotificationsUpdateReceiver.
 * Posting with the same id replaces the operation's earlier notification instead of adding a
 * second one. Types not listed get id 0.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.notification;

import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class NotificationIDContainer {
    public int getNotificationId(ProgressUtils.OperationType operationType) {
        // 0 is the result for any type that no case matches.
        int notificationId = 0;
        switch (operationType) {
            case COPY:
                notificationId = NotificationsUpdateReceiver.NOTIFICATION_COPYING;
                break;
            case MOVE:
                notificationId = NotificationsUpdateReceiver.NOTIFICATION_MOVING;
                break;
            case UPLOAD:
                notificationId = NotificationsUpdateReceiver.NOTIFICATION_UPLOADING;
                break;
            case DOWNLOAD:
                notificationId = NotificationsUpdateReceiver.NOTIFICATION_DOWNLOADING;
                break;
            case DELETION:
                notificationId = NotificationsUpdateReceiver.NOTIFICATION_DELETING;
                break;
            // Both types share the encrypting id, so an upload after encryption updates the same
            // notification as the encryption.
            case ENCRYPTION:
            case UPLOAD_AFTER_ENCRYPTION:
                notificationId = NotificationsUpdateReceiver.NOTIFICATION_ENCRYPTING;
                break;
            case DECRYPTION:
                notificationId = NotificationsUpdateReceiver.NOTIFICATION_DECRYPTING;
                break;
            case OPEN:
                notificationId = NotificationsUpdateReceiver.NOTIFICATION_OPENING;
                break;
            case SEND:
                notificationId = NotificationsUpdateReceiver.NOTIFICATION_SENDING;
                break;
            case CLOUD_RENAME:
                notificationId = NotificationsUpdateReceiver.NOTIFICATION_CLOUD_RENAMING;
                break;
            // The cloud-create-folder case continues into default, which only breaks, so the id
            // set here is the one returned.
            case CLOUD_CREATE_FOLDER:
                notificationId = NotificationsUpdateReceiver.NOTIFICATION_CLOUD_CREATE_FOLDER;
            default:
                break;
        }
        return notificationId;
    }
}
