/*
 * Lets the user pick the stored encrypt-before-upload behaviour from a single-choice list. The
 * tapped row index is mapped to an EncryptBeforeUploadSend value and written through
 * PreferenceUtils, and the dialog closes at once. Cancel closes the dialog without writing
 * anything.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.enums.EncryptBeforeUploadSend;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

/*
* represent user interface for encrypt before upload preference
* user can choose behavior for uploads to cloud storage
* only preferences no real operations executed here
* */
public class EncryptBeforeUploadPreferenceDialog extends DialogFragment {

    public EncryptBeforeUploadPreferenceDialog() {
    }

    public static void showDialog(FragmentManager fragmentManager) {
        EncryptBeforeUploadPreferenceDialog dialog = new EncryptBeforeUploadPreferenceDialog();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added with a null tag, so tag lookups cannot find it and each call adds a separate
        // dialog.
        transaction.add(dialog, null).commitAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The checked row is the current preference's index, and a tap maps the row index back
        // through getValueByIndex, so the order of the string array must match that index mapping.
        builder.setSingleChoiceItems(getActivity().getResources().getStringArray(R.array.crypt_before_upload_human),
                PreferenceUtils.getEncryptBeforeUpload(getActivity()).getPreferenceIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtils.setEncryptBeforeUpload(getActivity(), EncryptBeforeUploadSend.getValueByIndex(which));
                        EncryptBeforeUploadPreferenceDialog.this.dismissAllowingStateLoss();
                    }
                }).setTitle(R.string.pref_title_encrypt_upload).setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
