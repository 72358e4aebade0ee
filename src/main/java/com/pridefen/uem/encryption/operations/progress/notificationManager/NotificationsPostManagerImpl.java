package com.pridefen.uem.encryption.operations.progress.notificationManager;

import android.content.Context;

import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds one post handler per operation type, so pending messages of one operation never block or
 * replace those of another.
 */
public class NotificationsPostManagerImpl implements NotificationsPostManager {

    private Map<ProgressUtils.OperationType, PostNotificationsHandler> postHandlers;

    /**
     * All handlers are created here, so later lookups only read the map.
     */
    public NotificationsPostManagerImpl(Context context) {
        postHandlers = new EnumMap<ProgressUtils.OperationType, PostNotificationsHandler>(ProgressUtils.OperationType.class);
        for (ProgressUtils.OperationType operation : ProgressUtils.OperationType.values()) {
            postHandlers.put(operation, new PostNotificationsHandler(context));
        }
    }

    @Override
    public PostNotificationsHandler getPostNotificationHandler(ProgressUtils.OperationType operation) {
        return postHandlers.get(operation);
    }
}
