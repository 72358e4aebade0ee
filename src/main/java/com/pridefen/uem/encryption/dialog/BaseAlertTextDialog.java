/*
 * Shows a plain alert with a title, a message and an OK button, both strings taken from the
 * fragment arguments. The arguments come from one of two generateArgsBundle overloads: one
 * resolves resource ids through a Context when the bundle is built, the other takes the strings as
 * they are. showAlertDialog uses the string overload and adds the fragment under TAG, and
 * onCreateDialog calls the base class first so the close-broadcast receiver is registered.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.R;

public class BaseAlertTextDialog extends BaseBroadcastReceiverDialog {

    public static final String TAG = "base_alert_dialog";
    protected static final String DIALOG_TITLE = "dialog_title";
    protected static final String MESSAGE_TEXT = "message_text";

    String title;
    String message;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The return value is discarded; the call is made for the base class's receiver
        // registration.
        super.onCreateDialog(savedInstanceState);
        title = getArguments().getString(DIALOG_TITLE);
        message = getArguments().getString(MESSAGE_TEXT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null);
        return builder.create();
    }

    public static void showAlertDialog(FragmentManager fragmentManager, String title, String message) {
        BaseAlertTextDialog dialog = new BaseAlertTextDialog();
        dialog.setArguments(generateArgsBundle(title, message));
        fragmentManager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    /**
     * Both resource ids are resolved right away, so the bundle stores finished strings rather than
     * ids.
     */
    public static Bundle generateArgsBundle(Context context, int titleResId, int messageResId) {
        Bundle args = new Bundle();
        String title = context.getString(titleResId);
        String message = context.getString(messageResId);
        args.putString(DIALOG_TITLE, title);
        args.putString(MESSAGE_TEXT, message);
        return args;
    }

    public static Bundle generateArgsBundle(String title, String message) {
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE, title);
        args.putString(MESSAGE_TEXT, message);
        return args;
    }
}
