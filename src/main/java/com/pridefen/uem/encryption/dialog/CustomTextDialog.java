/*
 * Builds an AlertDialog whose title, message and buttons come from an ICustomDialogProvider taken
 * from the fragment arguments. A button is added only when the provider returns a non-null title
 * id for it, and each button's click calls the matching handler on that provider. showCustomDialog
 * puts the provider into the arguments and adds the fragment under TAG.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

public class CustomTextDialog extends DialogFragment {
    public static final String TAG = "custom_text_dialog";
    protected static final String DIALOG_TITLE = "dialog_title";
    protected static final String MESSAGE_TEXT = "message_text";
    protected static final String DIALOG_PROVIDER = "dialog_provider";

    /**
     * Static, so it is shared by every instance; each onCreateDialog overwrites it, and the dialog
     * built last wins.
     */
    protected static  ICustomDialogProvider dialogProvider = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

        // The chained assignment stores the unparceled provider both in the static field and in a
        // final local that the click listeners capture.
        final ICustomDialogProvider dialogProvider = CustomTextDialog.dialogProvider = getArguments().getParcelable(DIALOG_PROVIDER);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(dialogProvider.getTitleResId())
                .setMessage(dialogProvider.getMessageResId());

        if (dialogProvider.getPositiveButtonTitleResId() != null) {
            builder.setPositiveButton(dialogProvider.getPositiveButtonTitleResId(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogProvider.positiveButtonHandler();
                }
            });
        }

        if (dialogProvider.getNegativeButtonTitleResId() != null) {
            builder.setNegativeButton(dialogProvider.getNegativeButtonTitleResId(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogProvider.negativeButtonHandler();
                }
            });
        }

        if (dialogProvider.getNeutralButtonTitleResId() != null) {
            builder.setNeutralButton(dialogProvider.getNeutralButtonTitleResId(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogProvider.neutralButtonHandler();
                }
            });
        }

        return builder.create();
	}

    public static void showCustomDialog(FragmentManager fm, ICustomDialogProvider dialogProvider) {
		CustomTextDialog dlg = new CustomTextDialog();

		Bundle args = new Bundle();
        args.putParcelable(DIALOG_PROVIDER, dialogProvider);
		dlg.setArguments(args);

		// TAG lets the fragment be found later through the FragmentManager.
		fm.beginTransaction().add(dlg, TAG).commitAllowingStateLoss();
	}
}
