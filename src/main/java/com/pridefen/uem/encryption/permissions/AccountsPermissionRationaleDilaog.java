/*
 * Shows an alert explaining why the accounts permission is needed. The local flag, passed through
 * the fragment arguments by show, picks the positive action: request the permission again when
 * true, or open the app's system settings when false. The cancel button has no listener and only
 * dismisses.
 */
package com.pridefen.uem.encryption.permissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;

public class AccountsPermissionRationaleDilaog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "accounts_permission_rationale";
    private static final String KEY_LOCAL = "local";

    /**
     * Read from the arguments in onCreateDialog and used later by onClick.
     */
    private boolean local;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // getArguments is set only when the dialog is created through show, which callers must
        // use.
        local = bundle.getBoolean(KEY_LOCAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.rationale_accounts_permission_dialog_title)
                .setMessage(R.string.rationale_accounts_permission_dialog_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(local ? R.string.rationale_storage_permission_dialog_grant : R.string.rationale_permission_dialog_settings, this);

        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The hosting activity must be a MainEncryptionActivity for this cast; getContext is null
        // once the fragment is detached, in which case the click is ignored.
        MainEncryptionActivity activity = (MainEncryptionActivity) getContext();
        if (activity == null) {
            return;
        }
        // Only the positive button reaches here, since the negative button was given no listener.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (local){
                    PermisisonUtils.getInstance().requestGetAccountsPermission(activity);
                } else {
                    PermisisonUtils.getInstance().gotoAppSettings(activity);
                }
                break;
        }
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity saved its state, at
     * the cost that the add may be lost if that state is restored.
     */
    public static void show(FragmentManager fragmentManager, boolean local) {
        AccountsPermissionRationaleDilaog dialog = new AccountsPermissionRationaleDilaog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_LOCAL, local);
        dialog.setArguments(bundle);
        fragmentManager.beginTransaction().add(dialog, TAG)
                .commitAllowingStateLoss();
    }
}
