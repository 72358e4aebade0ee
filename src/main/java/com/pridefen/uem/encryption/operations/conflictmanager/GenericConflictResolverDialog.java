/*
 * Shows an alert built only from its arguments bundle: a title, a message and up to three buttons,
 * each added only when its PendingIntent is in the bundle. onCreateDialog reads the intents into
 * fields, and onClick sends the one that matches the pressed button. isOfSameContent compares
 * another bundle's title and message with this dialog's own.
 */
package com.pridefen.uem.encryption.operations.conflictmanager;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class GenericConflictResolverDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String KEY_TITLE = "title";
    public static final String KEY_USER_MESSAGE = "user_message";

    public static final String KEY_RESOLVE_ACTION_NAME = "resolve_action_name";
    public static final String KEY_SKIP_ACTION_NAME = "skip_action_name";
    public static final String KEY_CANCEL_ACTION_NAME = "cancel_action_name";

    public static final String KEY_RESOLVE_ACTION = "resolve_action";
    public static final String KEY_SKIP_ACTION = "skip_action";
    public static final String KEY_CANCEL_ACTION = "cancel_action";

    /**
     * Filled in onCreateDialog from the arguments, which the fragment keeps across recreation, so
     * they are reloaded whenever the dialog is rebuilt.
     */
    private PendingIntent resolveAction;
    private PendingIntent skipAction;
    private PendingIntent cancelAction;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString(KEY_TITLE);
        final String userMessage = getArguments().getString(KEY_USER_MESSAGE);
        final String resolveActionName = getArguments().getString(KEY_RESOLVE_ACTION_NAME);
        final String skipActionName = getArguments().getString(KEY_SKIP_ACTION_NAME);
        final String cancelActionName = getArguments().getString(KEY_CANCEL_ACTION_NAME);

        resolveAction = getArguments().getParcelable(KEY_RESOLVE_ACTION);
        skipAction = getArguments().getParcelable(KEY_SKIP_ACTION);
        cancelAction = getArguments().getParcelable(KEY_CANCEL_ACTION);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(title);
        builder.setMessage(userMessage);
        // Button slots are fixed: resolve is neutral, skip is positive and cancel is negative, and
        // onClick relies on the same mapping.
        if (resolveAction != null) {
            builder.setNeutralButton(resolveActionName, this);
        }
        if (skipAction != null) {
            builder.setPositiveButton(skipActionName, this);
        }
        if (cancelAction != null) {
            builder.setNegativeButton(cancelActionName, this);
        }
        builder.setCancelable(false);


        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Other button codes are ignored. If a PendingIntent has been cancelled, send throws
        // CanceledException, which is only printed, so the press has no effect beyond closing the
        // dialog.
        try {
            switch (which) {
                case Dialog.BUTTON_NEGATIVE:
                    cancelAction.send();
                    break;
                case Dialog.BUTTON_NEUTRAL:
                    resolveAction.send();
                    break;
                case Dialog.BUTTON_POSITIVE:
                    skipAction.send();
                    break;
                default:
                    return;
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


    /**
     * Compares only title and message, not button labels or actions. A null bundle, or one missing
     * either key, gives false because equals on null is false. A null title or message in this
     * dialog's own arguments throws NullPointerException instead.
     */
    public boolean isOfSameContent(Bundle args) {
        if (args == null) {
            return false;
        }
        final String title = getArguments().getString(KEY_TITLE);
        final String message = getArguments().getString(KEY_USER_MESSAGE);

        if (!title.equals(args.getString(KEY_TITLE))) {
            return false;
        }
        if (!message.equals(args.getString(KEY_USER_MESSAGE))) {
            return false;
        }

        return true;
    }

}
