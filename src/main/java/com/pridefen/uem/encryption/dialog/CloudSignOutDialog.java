/*
 * Confirms signing out of a cloud storage, taking the storage kind and an HTML message from the
 * arguments. On OK it starts unlinking the cloud on a background thread, then right away moves the
 * main activity to internal storage using the cached navigation state, and dismisses. Listeners
 * are attached in onStart, so the buttons act only through onClick.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;

public class CloudSignOutDialog extends DialogFragment implements View.OnClickListener {

	public static final String TAG = "cloud_signout_dialog";
	public static final String CLOUD_STORAGE = "cloud_storage";
	private ArrayList<CloudFileMetadataORM> notSyncedFiles;
	private CloudStorages cloudStorage;
	private ProgressUtils.OperationType operation;




	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		cloudStorage = (CloudStorages) getArguments().getSerializable(CLOUD_STORAGE);
		// Parsed as HTML so that any markup in the message is rendered in the dialog.
		Spanned message = Html.fromHtml(getArguments().getString("exit_message"));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_cloud_sign_out)
				.setMessage(message)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, null);

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		final AlertDialog alertDialog = (AlertDialog) getDialog();
		Button negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
		Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);

		if (negativeButton != null) {
			negativeButton.setOnClickListener(this);
			negativeButton.setId(Dialog.BUTTON_NEGATIVE);
		}
		if (positiveButton != null) {
			positiveButton.setOnClickListener(this);
			positiveButton.setId(Dialog.BUTTON_POSITIVE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case Dialog.BUTTON_POSITIVE: {

				// Runs unlinkCloud on a new thread so the click handler returns without waiting
				// for it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						CloudUtils.unlinkCloud(cloudStorage);
					}
				}).start();

			// Internal-storage key with a null second part, used to look up the cached state; the
			// hosting activity must be a MainEncryptionActivity or the cast fails.
			NavigationCacheKey key = NavigationCacheKey.getinstance(
				UISection.InternalStorage, null);
			((MainEncryptionActivity) getActivity()).navigateInternalStorage(
					EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key),
					false);
			dismissAllowingStateLoss();

			break;
			}
			case Dialog.BUTTON_NEGATIVE: {
				// cancel() triggers any cancel listener as well as closing the dialog.
				getDialog().cancel();
			}
		}
	}
}
