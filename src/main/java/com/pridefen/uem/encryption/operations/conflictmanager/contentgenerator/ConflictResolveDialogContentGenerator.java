package com.pridefen.uem.encryption.operations.conflictmanager.contentgenerator;

import android.app.PendingIntent;

/**
 * The interface is designed to generate different content for each NotificationDialog of each type of operation
 */
public interface ConflictResolveDialogContentGenerator
{

    /**
     * Implementations may return null from these methods when an action or text does not apply.
     */
    public String getTitle();

    public String getUserMessage();

    public String getResloveActionName();

    public String getSkipActionName();

    public String getCancelActionName();

    public PendingIntent getResolveAction();

    public PendingIntent getSkipAction();

    public PendingIntent getCancelAction();

}
