/*
 * Builds a confirmation dialog for deleting the items passed in the arguments. The message uses
 * the plural form for more than one item, and names the single item otherwise, with wording that
 * depends on whether it is a folder. The OK listener does nothing and Cancel has no listener, so
 * either button only closes the dialog.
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
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ProcessItem;
import com.pridefen.uem.encryption.utils.DisplayUtils;

import java.util.ArrayList;

public class DeleteDialog extends DialogFragment {
	public static final String KEY_PATH = "path_on_device";
	public static final String KEY_IS_FOLDER = "is_folder";
	public static final String KEY_ITEM_NUM = "num";
	public static final String KEY_ITEM_TYPE = "item_type";
	public static final String KEY_ITEM_NAME = "name";
	public static final String KEY_ITEMS_TO_PROCESS = "items_to_process";
	private EncryptionApplication app;
	private ArrayList<AbstractProcessItem> itemsToProcess;
	private boolean isCloudOperation = false;

	public static final String DELETE_INTENT = "delete_intent";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		SpannableStringBuilder message;

		// get the items to delete from the arguments
		itemsToProcess = getArguments().getParcelableArrayList(KEY_ITEMS_TO_PROCESS);

		// build message
		if (itemsToProcess.size() > 1) {
			// More than one item gives a count-based message and no names.
			message = getMessageMany(itemsToProcess.size());
		} else {
			// The list must hold at least one item; an empty list throws IndexOutOfBoundsException
			// at get(0).
			boolean isFolder = itemsToProcess.get(0).isFolder();
			message = getMessageOne(itemsToProcess.get(0).getName(), isFolder);

		}

		// create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.operation_delete);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	private SpannableStringBuilder getMessageOne(String name, boolean isFolder) {
		String message;
		if (isFolder) {
			message = getString(R.string.folder_will_be_deleted, name);
		} else {
			message = getString(R.string.file_will_be_deleted, name);
		}

		// Passes the plain message and the item name to DisplayUtils to build the styled text.
		return DisplayUtils.ESToastCustomizer.makeCustomizedMessage(getContext(), message, name);
	}

	private SpannableStringBuilder getMessageMany(int num) {
		// num is passed twice, once to pick the plural form and once as the format argument; 3
		// picks the form for 3 and inserts "3".
		String plurals = getResources().getQuantityString(R.plurals.items_will_be_deleted, num, num);
		return new SpannableStringBuilder(plurals);
	}

	public static void showDialog(FragmentManager fm, ArrayList<ProcessItem> items) {
		Bundle args = new Bundle();
		// The ProcessItem list is stored as parcelables and read back in onCreateDialog as
		// AbstractProcessItem.
		args.putParcelableArrayList(KEY_ITEMS_TO_PROCESS, items);
		DeleteDialog dlg = new DeleteDialog();
		dlg.setArguments(args);
		fm.beginTransaction().add(dlg, null).commitAllowingStateLoss();
	}
}
