/*
 * Builds a one-button alert that reports an unplanned stop of the app. Its message is a string
 * resource formatted with one inserted part, which comes either from another string resource or
 * from a plain string in the arguments. When the bold flag is set, the formatted text and the part
 * go through DisplayUtils.ESToastCustomizer.makeCustomizedMessage; otherwise the plain text is
 * used. The two static factories fill the argument bundle and add the fragment under TAG.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.utils.DisplayUtils;

public class AppUnplannedTerminationDialog extends DialogFragment {

    public final static String TAG = "AppUnplannedTerminationDialog";
    public static String KEY_MESSAGE = "message";
    public static String KEY_PART_STRING = "part_string";
    public static String KEY_MAKE_PART_BOLD = "make_part_bold";
    public static String KEY_PART_INT = "part_int";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name_full);
        String part = null;

        // The resource id is checked first, so if a bundle holds both keys the resource text wins;
        // if it holds neither, part stays null.
        if (getArguments().containsKey(KEY_PART_INT)) {
            int intPart = getArguments().getInt(KEY_PART_INT);
            part = getContext().getString(intPart);
        } else if (getArguments().containsKey(KEY_PART_STRING)) {
            part = getArguments().getString(KEY_PART_STRING);
        }

        // The message resource is formatted with part as its only format argument.
        String message = getString(getArguments().getInt(KEY_MESSAGE), part);
        // getBoolean returns false when the key is absent, so bundles without the flag get an
        // unstyled SpannableStringBuilder.
        builder.setMessage(getArguments().getBoolean(KEY_MAKE_PART_BOLD)
                ? DisplayUtils.ESToastCustomizer.makeCustomizedMessage(getActivity(), message, part)
                : new SpannableStringBuilder(message));

        // With a null listener the button only closes the dialog through AlertDialog's default
        // handling.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNeutralButton(R.string.dialog_button_send_log, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        return builder.create();
    }

    public static void showUnexpectedTerminationDialog(FragmentManager manager) {
        AppUnplannedTerminationDialog dialog = new AppUnplannedTerminationDialog();
        Bundle bundle = new Bundle();
        // The unexpected-failure message gets the send-logs resource text inserted and
        // highlighted.
        bundle.putInt(KEY_MESSAGE, R.string.unexpected_fail_message);
        bundle.putInt(KEY_PART_INT, R.string.unexpected_fail_send_logs);
        bundle.putBoolean(KEY_MAKE_PART_BOLD, true);
        dialog.setArguments(bundle);
        // commitAllowingStateLoss lets this run even after the activity has saved its state; the
        // added dialog may then be lost on restore.
        manager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    public static void showPowerOffTerminationDialog(FragmentManager manager, String drive) {
        AppUnplannedTerminationDialog dialog = new AppUnplannedTerminationDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_MESSAGE, R.string.power_off_termination_message);
        // The drive string is inserted into the power-off message as the highlighted part.
        bundle.putString(KEY_PART_STRING, drive);
        bundle.putBoolean(KEY_MAKE_PART_BOLD, true);
        dialog.setArguments(bundle);
        manager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }
}
