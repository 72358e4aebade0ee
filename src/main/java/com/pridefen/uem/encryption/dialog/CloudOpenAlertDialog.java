/*
 * Asks the user how to open a cloud file that has a conflict, using the conflict map of the
 * UploadDownloadBuffer passed in the arguments to choose the message and the conflict to resolve.
 * Button listeners are replaced in onStart, so what a click does is decided only by onClick. Open
 * and Download-and-open add a true entry to the chosen conflict lists and store the item in the
 * operation manager's cache holder. They then start the argument's operation type through
 * StartOperationReceiver.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.StartOperationReceiver;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class CloudOpenAlertDialog extends DialogFragment implements View.OnClickListener {

	public static final String ITEM_FOR_OPEN = "item_for_open";
	public static final String CLOUD_ERROR = "cloud_error";
	public static final String OPERATION_TYPE = "operation_type";

	/**
	 * The conflict key chosen in onCreateDialog; when the user proceeds, a true entry is added to
	 * its list.
	 */
	private CloudFilesConflictStates resolvedConflict;
	/**
	 * Set only when the item also has LocalFileModified; only the neutral button marks it.
	 */
	private CloudFilesConflictStates resolvedConflictModified;
	private UploadDownloadBuffer openItem;
	private String message;
	private boolean deleted = false;
	private boolean modified = false;
	private ConflictItem.CloudError cloudError;
	private ProgressUtils.OperationType operation;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		cloudError = (ConflictItem.CloudError) getArguments().getSerializable(CLOUD_ERROR);
		operation = (ProgressUtils.OperationType) getArguments().getSerializable(OPERATION_TYPE);
		openItem = getArguments().getParcelable(ITEM_FOR_OPEN);
		if(openItem == null) {
			dismissAllowingStateLoss();
		}

		if (openItem.getCloudItemConflictsMap() != null && openItem.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.NoVersionInCloud)) {
			message = getString(R.string.cloud_open_alert_file_deleted_in_cloud);
			resolvedConflict = CloudFilesConflictStates.NoVersionInCloud;
		}

		// Checked after NoVersionInCloud, so when both keys are present the DifRevisionInCloud
		// message and key win.
		if (openItem.getCloudItemConflictsMap() != null && openItem.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.DifRevisionInCloud)) {
			message = getString(R.string.cloud_open_alert_file_modified_in_cloud);
			resolvedConflict = CloudFilesConflictStates.DifRevisionInCloud;
		}

		if (openItem.getCloudItemConflictsMap() != null && openItem.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.LocalFileModified)) {
			resolvedConflictModified = CloudFilesConflictStates.LocalFileModified;
		}

		// Null listeners here; onStart attaches the real ones, so a button closes the dialog only
		// when onClick dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.operation_open)
				.setMessage(message)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.dialog_button_open, null);

		// The Download-and-open button appears only when the cloud holds a different revision.
		if (openItem.getCloudItemConflictsMap() != null && openItem.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.DifRevisionInCloud)) {
			builder.setNeutralButton(R.string.dialog_button_download_open, null);
		}
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		final AlertDialog alertDialog = (AlertDialog) getDialog();
		Button negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
		Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
		Button neutralButton = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);

		if (negativeButton != null) {
			negativeButton.setOnClickListener(this);
			// Each button's view id is set to its DialogInterface constant so that onClick can
			// switch on getId().
			negativeButton.setId(Dialog.BUTTON_NEGATIVE);
		}
		if (positiveButton != null) {
			positiveButton.setOnClickListener(this);
			positiveButton.setId(Dialog.BUTTON_POSITIVE);
		}
		if (neutralButton != null) {
			neutralButton.setOnClickListener(this);
			neutralButton.setId(Dialog.BUTTON_NEUTRAL);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case Dialog.BUTTON_NEUTRAL: {
				// Marks the cloud conflict, and the local-modification conflict when present, as resolved,
				// and clears the downloaded flag so the file is fetched again.
				openItem.getCloudItemConflictsMap().get(resolvedConflict).add(true);
				if (resolvedConflictModified != null) {
					openItem.getCloudItemConflictsMap().get(resolvedConflictModified).add(true);
				}
				openItem.setDownloaded(false);
				EncryptionApplication.getApplication().getOperationManager().getCacheHolder().setCloudOpenItem(openItem);
				startOpenOperation();
				dismissAllowingStateLoss();
				break;
			}
			case Dialog.BUTTON_POSITIVE: {
				// Marks only the main conflict; a LocalFileModified entry is left unmarked and the
				// downloaded flag is left unchanged.
				openItem.getCloudItemConflictsMap().get(resolvedConflict).add(true);
				EncryptionApplication.getApplication().getOperationManager().getCacheHolder().setCloudOpenItem(openItem);
				startOpenOperation();
				dismissAllowingStateLoss();
				break;
			}
			case Dialog.BUTTON_NEGATIVE: {
				// cancel() triggers any cancel listener as well as closing the dialog.
				getDialog().cancel();
				break;
			}
		}
	}

	/**
	 * The cache holder must hold openItem before startOperation runs, because the operation
	 * receives only its type.
	 */
	void startOpenOperation(){
		EncryptionApplication.getApplication().getOperationManager().getCacheHolder().setCloudOpenItem(openItem);
		StartOperationReceiver.startOperation(getContext(), operation);
	}

}
