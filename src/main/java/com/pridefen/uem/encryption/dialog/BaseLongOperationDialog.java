/*
 * Gives long-running operations a DialogFragment base. Subclasses call the package-private send
 * methods, which broadcast requests limited to the app's own package. These ask another component
 * to show a permission, cloud-open, no-data, item-update or result dialog. The application
 * reference is fetched on the first send and kept in app for later calls. While the fragment has
 * no manager or is not resumed, dismiss() only records the request, and onResume completes it.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;

public class BaseLongOperationDialog extends DialogFragment {
	public static final String KEY_RESULT_FINISH_TIME = "res_finish_time";
	public static final String KEY_RES_DATA_ID = "res_data_id";
	public static final String KEY_OPERATION = "operation_type";
	/**
	 * Set when dismiss() arrives while the fragment cannot be removed yet; onResume reads it to
	 * finish the dismissal.
	 */
	private boolean dismissRequested = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Completes a dismissal that was deferred while the fragment was not resumed.
		if (dismissRequested) {
			dismissAllowingStateLoss();
		}
		super.onResume();
	}

	protected EncryptionApplication app;

	void sendShowPermissionToProgressDialogIntent(ProgressUtils.OperationType operationType, Bundle args) {
		if (app == null) {
			// getActivity() must return an attached activity on the first call, because the
			// application is taken from it.
			app = (EncryptionApplication) getActivity().getApplication();
		}
		Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG");
		intent.putExtra("permit_request_to_show", operationType.name());
		// The caller's args are merged after the permit extra, so a key of the same name inside
		// args replaces it.
		intent.putExtras(args);
		intent.setPackage(app.getPackageName());
		app.sendBroadcast(intent);
		// A second broadcast, sent after the dialog request, asks for a UI refresh with the lite
		// flag set to true.
		app.sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.UPDATE_UI").putExtra("lite", true).setPackage(app.getPackageName()));
	}

	void sendShowCloudOpenAlertDialogIntent(Bundle args) {
		if (app == null) {
			app = (EncryptionApplication) getActivity().getApplication();
		}
		Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG");
		intent.putExtra("operation_information_to_show", true);
		intent.putExtras(args);
		intent.setPackage(app.getPackageName());
		app.sendBroadcast(intent);
		app.sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.UPDATE_UI").putExtra("lite", true).setPackage(app.getPackageName()));
	}

	void sendShowNoDataDialogIntent(ProgressUtils.OperationType operationType) {
		if (app == null) {
			app = (EncryptionApplication) getActivity().getApplication();
		}
		Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG");
		intent.putExtra("no_items_to_show", operationType.name());
		intent.setPackage(app.getPackageName());
		// Unlike the other senders, this one uses an ordered broadcast with no required
		// permission, so receivers get it one at a time in priority order.
		app.sendOrderedBroadcast(intent, null);
	}

	void sendUpdateItemsIntent(ProgressUtils.OperationType operationType, ArrayList<Parcelable> items) {
		if (app == null) {
			app = (EncryptionApplication) getActivity().getApplication();
		}
		Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG");
		intent.putExtra("update_items", operationType.name());
		intent.putParcelableArrayListExtra("com.pridefen.uem.encryption.update_items_data", items);
		intent.setPackage(app.getPackageName());
		app.sendBroadcast(intent);
	}

	void sendShowResultDialogIntent(ProgressUtils.OperationType operationType, long finishTime) {
		if (app == null) {
			// Uses the static accessor instead of getActivity(), so this path does not need an
			// attached activity.
			app = EncryptionApplication.getApplication();
		}
		// Uses a different action from the other senders and passes the operation type as a
		// Serializable enum rather than as its name.
		Intent intent = new Intent("com.pridefen.uem.encryption.broadcasts.ACTION_DIALOG_REQUEST");
		intent.putExtra("dialog_request_extra", BaseCPMListFragment.DialogRequests.GenericResult);
		intent.putExtra(KEY_OPERATION, operationType);
		intent.putExtra(KEY_RESULT_FINISH_TIME, finishTime);
		intent.setPackage(app.getPackageName());
		app.sendBroadcast(intent);
	}

	@Override
	public void dismiss() {
		// With no fragment manager, or when not resumed, the dismissal is only recorded and
		// onResume carries it out.
		if (getFragmentManager() == null) {
			dismissRequested = true;
			return;
		}
		if (!isResumed()) {
			dismissRequested = true;
			return;
		}
		super.dismissAllowingStateLoss();
	}
}
