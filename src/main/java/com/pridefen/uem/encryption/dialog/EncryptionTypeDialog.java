/*
 * Shows the encryption modes as radio rows with the stored mode checked. Tapping a row stores the
 * mode with that ordinal at once and closes the dialog, while Cancel leaves the stored mode as it
 * is.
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
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

/**
 * Single-choice list of the encryption modes. The rows of encryption_mode_entries follow the
 * declaration order of EncryptionMode, so a row position is a mode ordinal.
 */
public class EncryptionTypeDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(getActivity().getResources().getStringArray(R.array.encryption_mode_entries),
                PreferenceUtils.getEncryptionMode().ordinal(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row index is turned back into the constant with that ordinal; an
                        // array with more rows than EncryptionMode has constants would make this
                        // index throw.
                        PreferenceUtils.setEncryptionMode(EncryptionMode.values()[which]);
                        // Qualified with the outer class because this inside the listener is the
                        // anonymous listener, not the dialog.
                        EncryptionTypeDialog.this.dismissAllowingStateLoss();
                    }
                }).setTitle(R.string.pref_encryption_mode).setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    public static void showDialog(FragmentManager fragmentManager) {
        EncryptionTypeDialog dialog = new EncryptionTypeDialog();
        fragmentManager.beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }
}
