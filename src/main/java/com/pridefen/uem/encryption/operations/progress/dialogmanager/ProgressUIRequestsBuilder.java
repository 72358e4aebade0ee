/*
 * Builds the Intents that ask the UI to show or hide the progress dialog of one operation type.
 * The show request copies the title, message, progress, button names and button PendingIntents
 * from the content generator that the factory returns for the type. These go into extras keyed by
 * GenericOperationProgressDialog's KEY_ constants, so the dialog can be built from them alone. The
 * hide request carries only the operation type. Both requests are limited to this app's package.
 * The indirect variant returns a PendingIntent that opens MainEncryptionActivity as the launcher
 * would.
 */
package com.pridefen.uem.encryption.operations.progress.dialogmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.ProgressDialogContentGenerator;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.ProgressDialogContentGeneratorFactory;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.ProgressNotificationActionsIdsContainer;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ProgressUIRequestsBuilder {
    private ProgressUtils.OperationType operation;
    /**
     * Supplies the request codes for PendingIntents, looked up by operation type; PendingIntents
     * with different request codes are kept apart even when their Intents are equal.
     */
    private ProgressNotificationActionsIdsContainer idsContainer;

    public ProgressUIRequestsBuilder(ProgressUtils.OperationType operation) {
        this.operation = operation;
        idsContainer = new ProgressNotificationActionsIdsContainer();
    }

    public Intent buildProgressDialogDirectIntent() {
        // The generator's values are read once here, so the Intent is a snapshot of the progress
        // at build time.
        ProgressDialogContentGenerator contentGenerator = ProgressDialogContentGeneratorFactory.getInstance().getContentGenerator(operation);

        Intent showProgressDialogIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_PROGRESS_DIALOG");
        // Setting the package limits delivery to receivers inside this app.
        showProgressDialogIntent.setPackage(EncryptionApplication.getAppContext().getPackageName());
        Bundle intentExtras = new Bundle();
        intentExtras.putString(GenericOperationProgressDialog.KEY_TITLE, contentGenerator.getTitle());
        intentExtras.putString(GenericOperationProgressDialog.KEY_PROGRESS_MESSAGE, contentGenerator.getProgressMessage());
        intentExtras.putInt(GenericOperationProgressDialog.KEY_CURRENT_PROGRESS, contentGenerator.getCurrentProgress());
        intentExtras.putString(GenericOperationProgressDialog.KEY_HIDE_ACTION_NAME, contentGenerator.getHideActionName());
        intentExtras.putString(GenericOperationProgressDialog.KEY_CANCEL_ACTION_NAME, contentGenerator.getCancelActionName());
        intentExtras.putParcelable(GenericOperationProgressDialog.KEY_HIDE_ACTION, contentGenerator.getHideAction());
        intentExtras.putParcelable(GenericOperationProgressDialog.KEY_CANCEL_ACTION, contentGenerator.getCancelAction());
        // The operation is included so the dialog can decide which buttons and dismiss rules to
        // use.
        intentExtras.putSerializable(GenericOperationProgressDialog.KEY_OPERATION, operation);
        showProgressDialogIntent.putExtras(intentExtras);

        return showProgressDialogIntent;
    }

    /**
     * FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the same request code and Intent,
     * and replaces its extras with the new ones rather than creating a second one.
     */
    public PendingIntent buildProgressDialogIndirectIntent() {
        Context context = EncryptionApplication.getAppContext();
        Intent mainActivityIntent = new Intent(context, MainEncryptionActivity.class);
        mainActivityIntent.setAction(Intent.ACTION_MAIN);
        mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent showProgressDialogIntent = buildProgressDialogDirectIntent();

        // Creates, or refreshes with the current show-dialog extras, a broadcast PendingIntent
        // under the operation's show-progress request code.
        PendingIntent showDialogPendingIntent = PendingIntent.getBroadcast(context, idsContainer.getShowProgressActionId(operation), showProgressDialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent showMainActivityPendingIntent = PendingIntent.getActivity(context, idsContainer.getShowActivityId(operation), mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return showMainActivityPendingIntent;
    }

    public Intent buildHideProgressDialogIntent() {
        // Only the operation type is sent, under extra_operation_type, the same key that
        // ProgressDialogsManager and ProgressDialogUpdateHandler read.
        Intent hideProgressDialogIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_HIDE_PROGRESS_DIALOG");
        hideProgressDialogIntent.setPackage(EncryptionApplication.getAppContext().getPackageName());
        hideProgressDialogIntent.putExtra("extra_operation_type", operation);
        return hideProgressDialogIntent;
    }
}
