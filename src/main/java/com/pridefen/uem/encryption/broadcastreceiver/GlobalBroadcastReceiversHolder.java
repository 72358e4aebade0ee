/*
 * Creates the application's broadcast receivers and registers each against its own action, keeping
 * the instances in fields. registerAllLocalReceivers wires operation start, events, cleanup,
 * cancel, result display, cloud unlink, screen-lock checks and password deletion;
 * registerGlobalReceivers adds a screen and user-state receiver held only in a local variable.
 * Receivers registered through LocalBroadcastManager see only intents sent the same way in this
 * process, while those registered on the application receive ordinary broadcasts, so each sender
 * must use the matching mechanism.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudUnlinkHandler;
import com.pridefen.uem.encryption.operations.result.UserFeedBackManger;
import com.pridefen.uem.encryption.operations.result.dialogmanager.ResultDialogManager;
import com.pridefen.uem.encryption.operations.result.notificationmanager.ResultNotificationManager;

/**
 * Class holds the broadcast receivers the application registers for its operations
 */
public class GlobalBroadcastReceiversHolder {

    /**
     * Unregistering a receiver takes the same instance that was registered, which these fields
     * hold.
     */
    private StartOperationReceiver startOperationReceiver;
    private OperationEventReceiver operationEventReceiver;
    private AfterOperationCleanUpReceiver afterOperationCleanUpReceiver;
    private CancelOperationReceiver cancelOperationReceiver;
    private ShutdownEventReceiver shutdownEventReceiver;
    private UserFeedBackManger userFeedBackManger;
    private ResultNotificationManager resultNotificationManager;
    private ResultDialogManager resultDialogManager;
    private CloudUnlinkHandler cloudUnlinkHandler;
    private ScreenLockCheckReceiver screenLockCheckReceiver;
    private PasswordDeleteReceiver passwordDeleteReceiver;

    /**
     * Registers the operation receivers, most of them with the local broadcast manager
     */
    public void registerAllLocalReceivers() {
        // getApplication() is called here, so the application object must already exist when this
        // runs.
        EncryptionApplication application = EncryptionApplication.getApplication();

        this.startOperationReceiver = new StartOperationReceiver();
        LocalBroadcastManager.getInstance(application).registerReceiver(this.startOperationReceiver,
                new IntentFilter("com.pridefen.uem.encryption.broadcasts.ACTION_START_OPERATION"));

        this.operationEventReceiver = new OperationEventReceiver();
        LocalBroadcastManager.getInstance(application).registerReceiver(this.operationEventReceiver,
                new IntentFilter("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_EVENT"));

        this.afterOperationCleanUpReceiver = new AfterOperationCleanUpReceiver();
        LocalBroadcastManager.getInstance(application).registerReceiver(this.afterOperationCleanUpReceiver,
                new IntentFilter(AfterOperationCleanUpReceiver.ACTION_CLEAN_UP_AFTER_OPERATION));

        // Registered on the application rather than locally, because requestOperationCancelation
        // and the PendingIntent from getCancelActionIntent deliver ordinary broadcasts that
        // LocalBroadcastManager would not pass on.
        this.cancelOperationReceiver = new CancelOperationReceiver();
        application.registerReceiver(this.cancelOperationReceiver, new IntentFilter(CancelOperationReceiver.ACTION_CANCEL_OPERATION));

        this.userFeedBackManger = new UserFeedBackManger();
        LocalBroadcastManager.getInstance(application).registerReceiver(this.userFeedBackManger,
                new IntentFilter("com.pridefen.uem.encryption.broadcast.ACTION_HIDE_OPERATION_RESULT"));

        this.resultNotificationManager = new ResultNotificationManager();
        LocalBroadcastManager.getInstance(application).registerReceiver(this.resultNotificationManager,
                new IntentFilter("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_OPERATION_RESULT_NOTIFICATION"));

        this.resultDialogManager = new ResultDialogManager();
        LocalBroadcastManager.getInstance(application).registerReceiver(this.resultDialogManager,
                new IntentFilter("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_OPERATION_RESULT"));

        this.cloudUnlinkHandler = new CloudUnlinkHandler();
        LocalBroadcastManager.getInstance(application).registerReceiver(this.cloudUnlinkHandler,
                new IntentFilter("com.pridefen.uem.encryption.broadcasts.ACTION_HANDLE_CLOUD_UNLINK"));

        // Also registered on the application, so the check-screen-lock action has to be sent as an
        // ordinary broadcast.
        this.screenLockCheckReceiver = new ScreenLockCheckReceiver();
        application.registerReceiver(this.screenLockCheckReceiver, new IntentFilter("com.pridefen.uem.encryption.broadcast.ACTION_CHECK_SCREEN_LOCK"));

        // One filter with two actions routes both the delete request and the deleted event to the
        // same receiver.
        IntentFilter deleteIntentFilter = new IntentFilter("com.pridefen.uem.encryption.broadcasts.ACTION_REQUEST_DELETE_PASSWORD");
        deleteIntentFilter.addAction("com.pridefen.uem.encryption.broadcasts.PASSWORD_DELETED_EVENT");
        this.passwordDeleteReceiver = new PasswordDeleteReceiver();
        application.getApplicationContext().registerReceiver(this.passwordDeleteReceiver, deleteIntentFilter);
    }

    public void registerGlobalReceivers(){
        // Screen on and off broadcasts reach only receivers registered at runtime, as this one is.
        IntentFilter screenOffIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOffIntentFilter.addAction(Intent.ACTION_USER_PRESENT);

        // ACTION_USER_BACKGROUND exists only from API 17 (JELLY_BEAN_MR1), so it is added only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            screenOffIntentFilter.addAction(Intent.ACTION_USER_BACKGROUND);

        UserPresentReceiver userPresentReceiver = new UserPresentReceiver();
        EncryptionApplication.getApplication().registerReceiver(userPresentReceiver, screenOffIntentFilter);
    }

    public void unregisterAllReceivers() {

    }
}
