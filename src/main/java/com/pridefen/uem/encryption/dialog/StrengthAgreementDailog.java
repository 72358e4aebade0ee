/*
 * Asks the user to confirm a change of encryption key strength. The new strength value comes in
 * through the arguments bundle set by showDialog and is read back in onCreateDialog. Choosing Yes
 * deletes the current key and stores the new strength in preferences; choosing No changes nothing
 * and the dialog simply closes.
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
import com.pridefen.uem.encryption.SettingsActivity;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

public class StrengthAgreementDailog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String KEY_NEW_WHICH = "new_which";
    private int newWhich;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reading the value from arguments rather than a constructor lets it survive when the
        // fragment is recreated.
        newWhich = getArguments().getInt(KEY_NEW_WHICH);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = builder.setTitle(R.string.key_strength_dialog_title)
                .setMessage(R.string.key_strength_dialog_message)
                .setPositiveButton(R.string.yes, this)
                .setNegativeButton(R.string.no, this)
                .create();
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EncryptionApplication application = (EncryptionApplication) getActivity().getApplication();
        // The host activity must be a SettingsActivity, or this cast throws.
        SettingsActivity activity = (SettingsActivity) getActivity();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            KeyManager.getInstance().deleteKey();
            PreferenceUtils.setEncryptionKeyStrength(activity, newWhich);
        }
    }

    public static void showDialog(FragmentManager manager, int which) {
        StrengthAgreementDailog dailog = new StrengthAgreementDailog();
        Bundle args = new Bundle();
        args.putInt(KEY_NEW_WHICH, which);
        dailog.setArguments(args);
        // The fragment is added with no tag, and commitAllowingStateLoss lets the transaction go
        // ahead even after the activity state has been saved.
        manager.beginTransaction().add(dailog, null).commitAllowingStateLoss();
    }
}
