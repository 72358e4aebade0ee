/*
 * Shows a one-button alert whose title comes from an item option and whose message comes from a
 * string resource id. showDialog stores the option by name and the message id as an int in the
 * arguments, and onCreateDialog reads both back whenever the dialog is built.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.itemoptionsmenu.ItemOption;

public class KitKatRestrictionsDialog extends DialogFragment {
	public static final String KEY_OPTION = "option";
	public static final String KEY_MESSAGE = "message";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ItemOption.Options option = ItemOption.Options.valueOf(getArguments().getString(KEY_OPTION));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		int messageId = getArguments().getInt(KEY_MESSAGE);
		// Stays 0 for any option other than the five handled below.
		int titleId = 0;
		switch (option){
			case Encrypt:
				titleId = R.string.operation_encryption;
				break;
			case Decrypt:
				titleId = R.string.operation_decryption;
				break;
			case Move:
				titleId = R.string.operation_moving;
				break;
			case Delete:
				titleId = R.string.operation_delete;
				break;
			case Rename:
				titleId = R.string.operation_rename;
				break;
		}
		builder
				.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(R.string.ok, null);
		return builder.create();
	}

	public static void showDialog(FragmentManager fragmentManager, ItemOption.Options option, int message){
		KitKatRestrictionsDialog dialog = new KitKatRestrictionsDialog();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_OPTION, option.name());
		bundle.putInt(KEY_MESSAGE, message);
		dialog.setArguments(bundle);
		// Added without a tag; commitAllowingStateLoss permits the commit even after the host has
		// saved its state.
		fragmentManager.beginTransaction().add(dialog, null).commitAllowingStateLoss();
	}
}
