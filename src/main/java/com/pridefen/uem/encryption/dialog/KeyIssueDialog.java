/*
 * Shows a one-button alert that explains a key problem during an encryption, decryption, upload or
 * open operation. The static show methods store the operation, the issue, and either an item kind
 * or a key strength in the fragment arguments, as enum names or an int. onCreateDialog reads these
 * back each time it builds the dialog, choosing a message for the issue and a title for the
 * operation, so a recreated fragment shows the same dialog.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class KeyIssueDialog extends DialogFragment {

	/**
	 * Tag under which the show methods add the fragment, so it can be looked up in the fragment
	 * manager.
	 */
	public static final String TAG = "KeyIssuedDialog";
	public static final String KEY_ITEM_TYPE = "item_type";
	public static final String KEY_OPERATION = "operation";
	public static final String KEY_ISSUE = "issue";
	public static final String KEY_STRENGTH = "key_strength";
	private ProgressUtils.OperationType operation;
	private KeyStrength strength;

	private KeyIssue issue;

	public enum KeyIssueItem {
		File, Folder, Items
	}

	public enum KeyIssue {
		NoKey, PasswordMissmatch, StrengthMismatch
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		CharSequence msg = null;

		// The arguments hold enum names, so valueOf restores the constant; a missing or unknown
		// name throws here.
		issue = KeyIssue.valueOf(getArguments().getString(KEY_ISSUE));
		operation = ProgressUtils.OperationType.valueOf(getArguments().getString(KEY_OPERATION));
		switch (issue) {

			// Only this case and PasswordMissmatch read KEY_ITEM_TYPE, because
			// showStrengthMismatchDialog never stores it.
			case NoKey:
			{
				KeyIssueItem item = KeyIssueItem.valueOf(getArguments().getString(KEY_ITEM_TYPE));
				String label = getString(R.string.create_key);
				String content = getMessageNoKey(item);
				// The message is built from the no-key text plus the create_key label.
				msg = DisplayUtils.ESToastCustomizer.makeCustomizedMessage(getContext(), content, label);
				break;
			}
			case PasswordMissmatch:
			{
				KeyIssueItem item = KeyIssueItem.valueOf(getArguments().getString(KEY_ITEM_TYPE));
				msg = new SpannableStringBuilder(getMessagePassMismatch(item));
				break;
			}
			case StrengthMismatch:
			{
				// Strength arrives as a raw int and is mapped back through KeyStrength.byValue;
				// its qualified name fills the format string and is also passed as the label.
				strength = KeyStrength.byValue(getArguments().getInt(KEY_STRENGTH));
				String content = getString(R.string.right_password_wrong_strength, strength.getQualifiedName(getActivity()));
				msg = DisplayUtils.ESToastCustomizer.makeCustomizedMessage(getActivity(), content, strength.getQualifiedName(getActivity()));
				break;
			}
		}

		// Stays 0 for any operation value not listed below.
		int titleId = 0;

		switch (operation){
			case ENCRYPTION:
				titleId = R.string.operation_encryption;
				break;
			case DECRYPTION:
				titleId = R.string.operation_decryption;
				break;
			case UPLOAD:
				titleId = R.string.operation_uploading;
				break;
			case OPEN:
				titleId = R.string.operation_open;
				break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
				.setTitle(titleId)
				.setMessage(msg)
				.setPositiveButton(R.string.ok, null);
		return builder.create();
	}

	private String getMessageNoKey(KeyIssueItem item) {
		switch (item) {
			case File:
				return getString(R.string.encryption_password_not_set_file);
			case Folder:
				return getString(R.string.encryption_password_not_set_folder);
			case Items:
				return getString(R.string.encryption_password_not_set_items);
		}
		// Java requires a return after a switch on an enum even when all three constants have a
		// case.
		return null;
	}

	private String getMessagePassMismatch(KeyIssueItem item) {
		switch (item) {
			case File:
				return getString(R.string.wrong_password_file);
			case Folder:
				return getString(R.string.wrong_password_folder);
			case Items:
				return getString(R.string.wrong_password_items);
		}
		return null;
	}

	/**
	 * Each show method adds the dialog in its own transaction; commitAllowingStateLoss lets this
	 * run after the host saved its state, but the dialog may then not come back after a restore.
	 */
	public static void showPassMismatchDialog(FragmentManager fragmentManager, ProgressUtils.OperationType operationType, KeyIssueItem item) {
		KeyIssueDialog dialog = new KeyIssueDialog();
		Bundle args = new Bundle();
		args.putString(KEY_OPERATION, operationType.name());
		args.putString(KEY_ITEM_TYPE, item.name());
		args.putString(KEY_ISSUE, KeyIssue.PasswordMissmatch.name());
		dialog.setArguments(args);
		fragmentManager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
	}

	public static void showNoKeyDialog(FragmentManager fragmentManager, ProgressUtils.OperationType operationType, KeyIssueItem item) {
		KeyIssueDialog dialog = new KeyIssueDialog();
		Bundle args = new Bundle();
		args.putString(KEY_OPERATION, operationType.name());
		args.putString(KEY_ITEM_TYPE, item.name());
		args.putString(KEY_ISSUE, KeyIssue.NoKey.name());
		dialog.setArguments(args);
		fragmentManager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
	}

	/**
	 * Builds the same arguments as showNoKeyDialog without creating or showing a dialog.
	 */
	public static Bundle generateNoKeyBundle(ProgressUtils.OperationType operationType, KeyIssueItem item){
		Bundle args = new Bundle();
		args.putString(KEY_OPERATION, operationType.name());
		args.putString(KEY_ITEM_TYPE, item.name());
		args.putString(KEY_ISSUE, KeyIssue.NoKey.name());
		return args;
	}

	public static void showStrengthMismatchDialog(FragmentManager fragmentManager, ProgressUtils.OperationType operationType, int strength) {
		KeyIssueDialog dialog = new KeyIssueDialog();
		Bundle args = new Bundle();
		args.putString(KEY_OPERATION, operationType.name());
		args.putInt(KEY_STRENGTH, strength);
		args.putString(KEY_ISSUE, KeyIssue.StrengthMismatch.name());
		dialog.setArguments(args);
		fragmentManager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
	}
}
