package com.pridefen.uem.encryption.operations.progress.notificationManager;

import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Gives access to the handler that posts progress and result notifications for an operation type.
 */
public interface NotificationsPostManager {

    PostNotificationsHandler getPostNotificationHandler(ProgressUtils.OperationType operation);

}
