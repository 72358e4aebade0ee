/*
 * Shows a two-button dialog whose title, styled message, button labels and two PendingIntents all
 * come from fragment arguments stored under the keys below. onCreateDialog keeps the intents in
 * fields. A positive click sends the confirm intent, and dismissal sends the cancel intent unless
 * the hosting activity reports a screen rotation.
 */
package com.pridefen.uem.encryption.operations.userconfirmation.dialog;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.utils.DisplayUtils;

public class GenericConfirmOperationDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String KEY_TITLE = "title";
    public static final String KEY_SPANNABLE_MESSAGE = "spannable_message";
    public static final String KEY_CONFIRM_ACTION_NAME = "confirm_action_name";
    public static final String KEY_CANCEL_ACTION_NAME = "cancel_action_name";
    public static final String KEY_CONFIRM_ACTION = "confirm_action";
    public static final String KEY_CANCEL_ACTION = "cancel_action";

    /**
     * Set in onCreateDialog and used later by the click and dismiss callbacks, so those callbacks
     * rely on the dialog having been created first.
     */
    private PendingIntent confirmAction;
    private PendingIntent cancelAction;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        SpannableStringBuilder spannableMessage =
                convertToSpannable(getArguments().getString(KEY_SPANNABLE_MESSAGE));

        String confirmActionName = getArguments().getString(KEY_CONFIRM_ACTION_NAME);
        String cancelActionName = getArguments().getString(KEY_CANCEL_ACTION_NAME);

        confirmAction = getArguments().getParcelable(KEY_CONFIRM_ACTION);
        cancelAction = getArguments().getParcelable(KEY_CANCEL_ACTION);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(title)
                .setMessage(spannableMessage)
                .setPositiveButton(confirmActionName, this)
                .setNegativeButton(cancelActionName, this);
        return dialogBuilder.create();
    }

    private SpannableStringBuilder convertToSpannable(String spannableMessage) {
        return DisplayUtils.ESToastCustomizer.makeCustomizedMessage(getContext(), spannableMessage);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            executeConfirmAction();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, including after either button closes the dialog, a back press
        // or an outside tap.
        super.onDismiss(dialog);
        // The cast requires the host to be MainEncryptionActivity; a null context means the
        // fragment is detached, and nothing is sent.
        MainEncryptionActivity context = (MainEncryptionActivity) getContext();
        if (context != null && !context.isScreenRotationPerforming()) {
            executeCancelAction();
        }
    }

    public void executeCancelAction() {
        // send throws CanceledException when the PendingIntent has been cancelled; the exception
        // is printed and the dialog carries on.
        try {
            cancelAction.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public void executeConfirmAction() {
        try {
            confirmAction.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
