package com.pridefen.uem.encryption.battery;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.R;

/**
 * Asks the system to let the app ignore battery optimization. Choosing No is remembered, so the
 * app stops asking until the defaults are restored.
 */
public class IgnoreDozeDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private final static String TAG = IgnoreDozeDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.doze_ignore_dialog_title)
                .setMessage(R.string.doze_ignore_dialog_message)
                .setPositiveButton(R.string.yes, this)
                .setNegativeButton(R.string.no, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The context is null once the fragment is detached, and the click is then ignored.
        if (getContext() == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent ignoreOptimization = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName()));
            getContext().startActivity(ignoreOptimization);
        } else {
            PowerUtils.getInstance().setAskIgnoreBatteryOptimizationPermission(getContext(), false);
        }
    }

    public static void show(FragmentManager fm) {
        IgnoreDozeDialog dialog = new IgnoreDozeDialog();
        fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }
}
