/*
 * Shows a dialog explaining why storage access is needed, with no way to dismiss it except its two
 * buttons. The positive button requests the permission again when the local flag is true, or opens
 * the app's system settings when it is false. The negative button exits the application through
 * MainEncryptionActivity. show adds the dialog under TAG and hide finds it by that same TAG to
 * dismiss it.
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

public class StoragePermissionRationaleDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "storage_permission_rationale";
    private static final String KEY_LOCAL = "local";

    private boolean local;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // Arguments are set only by show, so the dialog must be created through it.
        local = bundle.getBoolean(KEY_LOCAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.rationale_storage_permission_dialog_title)
                .setMessage(R.string.rationale_storage_permission_dialog_message)
                .setPositiveButton(local ? R.string.rationale_storage_permission_dialog_grant : R.string.rationale_permission_dialog_settings, this)
                .setNegativeButton(R.string.rationale_storage_permission_dialog_exit, this);

        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    public static void show(FragmentManager fragmentManager, boolean local) {
        StoragePermissionRationaleDialog dialog = new StoragePermissionRationaleDialog();
        // Back presses and outside touches cannot dismiss the dialog, so the user must pick grant,
        // settings or exit.
        dialog.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_LOCAL, local);
        dialog.setArguments(bundle);

        // commitAllowingStateLoss lets the dialog be added even after the activity saved its
        // state, at the cost that the add may be lost if that state is restored.
        fragmentManager.beginTransaction().add(dialog, TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The hosting activity must be a MainEncryptionActivity for this cast; getContext is null
        // once the fragment is detached, in which case the click is ignored.
        MainEncryptionActivity activity = (MainEncryptionActivity) getContext();
        if (activity == null) {
            return;
        }
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (local) {
                    PermisisonUtils.getInstance().requestExternalStorageWritePermission(activity);
                } else {
                    PermisisonUtils.getInstance().gotoAppSettings(activity);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Declining storage access ends the app rather than continuing without it.
                activity.exitApplication();
                break;
        }
    }

    /**
     * Does nothing when no fragment is registered under TAG, so it is harmless to call when the
     * dialog was never shown.
     */
    public static void hide(FragmentManager fragmentManager) {
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag(TAG);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
