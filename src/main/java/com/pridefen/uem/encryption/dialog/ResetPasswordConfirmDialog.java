/*
 * Asks for confirmation before removing the current key. On Yes it asks the operation manager
 * whether a crypt operation runs, and either only requests deletion from the key manager or
 * deletes the key right away.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;

/**
 * Confirms deletion of the current key. Choosing No changes nothing.
 */
public class ResetPasswordConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Tag under which showDialog adds the fragment, so the fragment manager can find it by this
     * name.
     */
    private final static String TAG = ResetPasswordConfirmDialog.class.getSimpleName();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reset_password_dialog_title)
                .setMessage(R.string.reset_password_dialog_message)
                .setPositiveButton(R.string.yes, this)
                .setNegativeButton(R.string.no, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the Yes button was given this listener; the check keeps any other button code from
        // deleting the key.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // While a crypt operation runs the key is only marked for deletion;
            // OperationEventReceiver deletes it once no operation crypts any more.
            if (EncryptionApplication.getApplication().getOperationManager().isCrypting()) {
                KeyManager.getInstance().requestKeyDeletion();
            } else {
                KeyManager.getInstance().deleteKey();
            }
        }
    }

    /**
     * Commits allowing state loss, so it can be called after the host saved its state, though the
     * dialog may then not come back after a re-creation.
     */
    public static void showDialog(FragmentManager fragmentManager) {
        ResetPasswordConfirmDialog dialog = new ResetPasswordConfirmDialog();
        fragmentManager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }
}
