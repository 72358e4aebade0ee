/*
 * Packages a finished operation's result for display in two forms. buildResultDialogDirectIntent
 * gets a content generator from ResultContentGeneratorFactory for the given finish time and
 * operation. It copies the generator's title, message, button label, close PendingIntent,
 * finish-time text and result entries into extras under GenericOperationResultDialog's keys.
 * buildShowResultDialogIndirectIntent instead returns a PendingIntent that brings
 * MainEncryptionActivity forward, carrying a nested navigation intent aimed at the
 * completed-operations tab. Both methods use the finish time and operation fixed at construction.
 */
package com.pridefen.uem.encryption.operations.result.dialogmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.ResultContentGeneratorFactory;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.ResultDialogContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.ResultDialogsActionsIdsContainer;
import com.pridefen.uem.encryption.operations.ui.OperationsInfoFragment;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ResultUIRequestBuilder {

    private long finishTime;
    private ProgressUtils.OperationType operation;
    /**
     * Supplies the request code for the PendingIntent built below.
     */
    private ResultDialogsActionsIdsContainer idsContainer;

    public ResultUIRequestBuilder(long finishTime, ProgressUtils.OperationType operation) {
        this.finishTime = finishTime;
        this.idsContainer = new ResultDialogsActionsIdsContainer();
        this.operation = operation;
    }

    public Intent buildResultDialogDirectIntent() {
        // Receivers must register for this exact action string to get the dialog request.
        Intent directIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_RESULTS_DIALOG");

        Bundle resultInfo = new Bundle();
        ResultDialogContentGenerator contentGenerator = ResultContentGeneratorFactory.getInstance().getContentGenerator(finishTime, operation);
        resultInfo.putString(GenericOperationResultDialog.KEY_TITLE, contentGenerator.getTitle());
        resultInfo.putString(GenericOperationResultDialog.KEY_MESSAGE, contentGenerator.getMessage());
        resultInfo.putString(GenericOperationResultDialog.KEY_CLOSE_ACTION_NAME, contentGenerator.getCloseActionName());
        resultInfo.putParcelable(GenericOperationResultDialog.KEY_CLOSE_ACTION, contentGenerator.getCloseAction());
        resultInfo.putString(GenericOperationResultDialog.KEY_FINISH_TIME, contentGenerator.getFinishTime());
        resultInfo.putParcelableArrayList(GenericOperationResultDialog.CONFLICTS_LIST, contentGenerator.getResultEntries());

        // The whole Bundle becomes the intent's extras, so the keys match what
        // GenericOperationResultDialog reads from its arguments.
        directIntent.putExtras(resultInfo);

        return directIntent;
    }

    public PendingIntent buildShowResultDialogIndirectIntent() {
        Context appContext = EncryptionApplication.getAppContext();

        Intent openActivityForResult = new Intent(appContext, MainEncryptionActivity.class);
        openActivityForResult.setAction(Intent.ACTION_MAIN);
        openActivityForResult.addCategory(Intent.CATEGORY_LAUNCHER);
        // With CLEAR_TOP, any activities above an existing MainEncryptionActivity in its task are
        // finished, so that instance comes to the front.
        openActivityForResult.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // This inner intent is never sent by itself; it travels as an extra for the activity to
        // read and act on.
        Intent navigateToOperationsFragment = new Intent("com.PrideFenEncryption.ACTION_NAVIGATE_TO");
        navigateToOperationsFragment.putExtra("navigation_direction", UISection.Operations);
        navigateToOperationsFragment.putExtra("navigate_to_direction", OperationsInfoFragment.generateCompletedTabToShowArgs());

        openActivityForResult.putExtra("extra_navigate_to", navigateToOperationsFragment);

        // PendingIntents are matched by intent and request code, not by extras, so a
        // per-finish-time request code keeps separate results apart, while FLAG_UPDATE_CURRENT
        // replaces the extras of a matching PendingIntent that already exists.
        return PendingIntent.getActivity(appContext, idsContainer.getOpenActivityForResultActionId(finishTime), openActivityForResult,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
