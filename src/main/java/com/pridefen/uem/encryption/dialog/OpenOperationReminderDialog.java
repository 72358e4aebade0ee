/*
 * Offers to open a file after an open operation has completed. showOpenReminderDialog stores the
 * path under "open_file"; onCreateDialog keeps the path in a field and shows only the file name.
 * onStart then makes this class the click handler for both buttons, so onClick can open the file
 * before closing the dialog.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class OpenOperationReminderDialog extends BaseAlertTextDialog implements View.OnClickListener {

	private String open_file_path_on_device;

	private Enum fileStorageType;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		open_file_path_on_device = getArguments().getString("open_file");

		String title = getString(R.string.operation_open);

		// FilenameUtils.getName keeps only the last path segment, so "/data/docs/a.pdf" is shown
		// as "a.pdf".
		String text = getString(R.string.operation_open_complete_positive_short, FilenameUtils.getName(getArguments().getString("open_file")));

		AlertDialog openReminderDialog = new AlertDialog
				.Builder(getContext())
				.setTitle(title)
				.setMessage(text)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.dialog_button_open, null)
				.create();

		return openReminderDialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The buttons exist only once the dialog is shown, so listeners are set here; replacing
		// them also removes the builder's automatic dismissal, which is why onClick closes the
		// dialog itself.
		AlertDialog dialog = (AlertDialog) getDialog();
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		if (negativeButton != null) {
			negativeButton.setOnClickListener(this);
			// The id is set to the button constant so onClick can tell the two buttons apart by
			// view id.
			negativeButton.setId(AlertDialog.BUTTON_NEGATIVE);
		}
		if(positiveButton != null){
			positiveButton.setOnClickListener(this);
			positiveButton.setId(AlertDialog.BUTTON_POSITIVE);
		}

	}

	public static void showOpenReminderDialog(FragmentManager fragmentManager, String path) {
		OpenOperationReminderDialog dialog = new OpenOperationReminderDialog();
		Bundle args = new Bundle();
		args.putString("open_file", path);
		dialog.setArguments(args);
		fragmentManager.beginTransaction().add(dialog, null).commitAllowingStateLoss();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case AlertDialog.BUTTON_POSITIVE:
				// An empty or missing path skips opening but still dismisses the dialog.
				if (!TextUtils.isEmpty(open_file_path_on_device)) {
					File filePath = new File(open_file_path_on_device);
					PridefenFileUtils.openFile(getContext(), filePath);
				}
				dismissAllowingStateLoss();
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				getDialog().cancel();
				break;
		}
	}
}
