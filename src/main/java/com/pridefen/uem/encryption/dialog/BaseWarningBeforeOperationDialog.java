/*
 * Shows a Continue/Cancel warning before an operation. showAlertDialog packs the title, the
 * message and an optional Intent into the arguments, and onCreateDialog reads them back into an
 * AlertDialog. A Continue click broadcasts the stored Intent, if there is one, and both buttons
 * then dismiss the fragment.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.R;

public class BaseWarningBeforeOperationDialog extends BaseAlertTextDialog implements DialogInterface.OnClickListener {

	protected static final String KEY_DIALOG_POSITIVE_BUTTON_INTENT = "dialog_positive_button_intent";
	private String title;
	private String message;
	private Intent positiveIntent;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The result from super is discarded; only the builder below defines the dialog that is
		// shown.
		super.onCreateDialog(savedInstanceState);
		title = getArguments().getString("dialog_title");
		message = getArguments().getString("message_text");
		positiveIntent = getArguments().getParcelable(KEY_DIALOG_POSITIVE_BUTTON_INTENT);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.continue_button, this)
				.setNegativeButton(R.string.cancel, this);
		return builder.create();
	}

	public static void showAlertDialog(FragmentManager fragmentManager, String title, String message, Intent positiveIntent) {
		BaseWarningBeforeOperationDialog dialog = new BaseWarningBeforeOperationDialog();
		Bundle args = new Bundle();
		args.putString("dialog_title", title);
		args.putString("message_text", message);
		args.putParcelable(KEY_DIALOG_POSITIVE_BUTTON_INTENT, positiveIntent);
		dialog.setArguments(args);
		// No tag is given, so the fragment cannot be found by tag later; commitAllowingStateLoss
		// lets the add go through even after state has been saved.
		fragmentManager.beginTransaction().add(dialog, null).commitAllowingStateLoss();
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		switch (i) {
			case Dialog.BUTTON_POSITIVE: {
				handlePositiveClick();
				break;
			}
			case Dialog.BUTTON_NEGATIVE: {
				dismissAllowingStateLoss();
			}
		}
	}

	/**
	 * Subclasses can override this to change what Continue does; with a null intent it only
	 * dismisses.
	 */
	protected void handlePositiveClick() {
		if (positiveIntent != null) {
			getActivity().sendBroadcast(positiveIntent);
		}
		dismissAllowingStateLoss();
	}

}
