/*
 * Contract for the title, message, progress value and two actions that a progress dialog shows for
 * one running operation.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog;

import android.app.PendingIntent;

public interface ProgressDialogContentGenerator {

    String getTitle();

    String getProgressMessage();

    int getCurrentProgress();

    PendingIntent getCancelAction();

    PendingIntent getHideAction();

    String getHideActionName();

    String getCancelActionName();
}
