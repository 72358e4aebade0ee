/*
 * Shown while DataPreparer prepares data. Its cancel PendingIntent carries
 * DataPreparer.ACTION_CANCEL_PREPARE, so pressing the button reaches cancelPreparing through a
 * broadcast rather than a direct call.
 */
package com.pridefen.uem.encryption.operations.datapreparer;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.R;

/**
 * Basic class for showing user dialog during data preparing.
 * Title, message and cancel intent are passed to this Dialog through its arguments Bundle.
 * Pressing the cancel button sends the cancel intent.
 */
public class GenericDataPrepareDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * These keys must match the ones DataPreparer.buildPrepareDialogParams writes; a missing title
     * or message reads as null.
     */
    public static final String KEY_ACTION_CANCEL_INTENT = "cancel_intent";
    public static final String KEY_TITLE = "title";
    public static final String KEY_USER_MESSAGE = "message";

    private PendingIntent cancelIntent;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String messageToUser = getArguments().getString(KEY_USER_MESSAGE);
        cancelIntent = getArguments().getParcelable(KEY_ACTION_CANCEL_INTENT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(messageToUser)
                .setNegativeButton(R.string.cancel, this);

        // A back press or an outside touch does not dismiss the dialog, so the user can leave only
        // through the button, which sends the cancel intent.
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            try {
                cancelIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
