/*
 * Dialog fragment asking the user to review battery optimisation. The positive button opens the
 * system battery optimisation settings list, and the negative button only dismisses the dialog.
 * The static show method adds the fragment without a container.
 */
package com.pridefen.uem.encryption.battery;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.dialog.ResetPasswordConfirmDialog;

public class RestoreBatteryOptimizationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * The fragment tag is the simple name of ResetPasswordConfirmDialog, so a tag lookup for this
     * dialog must use that string.
     */
    private final static String TAG = ResetPasswordConfirmDialog.class.getSimpleName();


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.doze_restore_dialog_title)
                .setMessage(R.string.doze_restore_dialog_message)
                .setPositiveButton(R.string.settings, this)
                .setNegativeButton(R.string.no, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // getContext is null once the fragment is detached; returning here avoids starting an
        // activity without a context.
        if (getContext() == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // NEW_TASK is needed when starting from a non-activity context. NO_HISTORY and
            // EXCLUDE_FROM_RECENTS keep the settings screen off the back stack and out of the
            // recents list.
            Intent batteryOptimizationSettings = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            batteryOptimizationSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            batteryOptimizationSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            batteryOptimizationSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            getContext().startActivity(batteryOptimizationSettings);
        }
    }

    public static void show(FragmentManager fm) {
        RestoreBatteryOptimizationDialog dialog = new RestoreBatteryOptimizationDialog();
        // commitAllowingStateLoss avoids IllegalStateException when show is called after the host
        // has saved its state, but the added dialog may then be lost if that state is restored.
        fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }
}
