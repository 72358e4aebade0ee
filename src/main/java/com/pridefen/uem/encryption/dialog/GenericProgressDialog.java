/*
 * Shows the progress of one long-running operation, chosen by the "operation_type" argument.
 * onCreateDialog parses the type, asks StartOperationReceiver to start it, and picks a title and
 * broadcast action. It registers updateReceiver with LocalBroadcastManager and cancelReceiver on
 * the application context, and onDismiss unregisters both. Each update broadcast leads to
 * updateInfo, which reads the shared progress cache and redraws the bar and message. A finish
 * broadcast closes the dialog, first showing a results summary when items were left unprocessed;
 * while the dialog is not resumed, shouldDismiss and pendingSummary defer this to onResume.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.StartOperationReceiver;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.operations.result.report.persist.ResultPersistHelper;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * Dialog buttons route to onClick. Cancel stops the matching work in the operation manager, and
 * Hide only closes the dialog. Rename and folder-creation dialogs get neither button and close on
 * a countdown instead.
 */
public class GenericProgressDialog extends BaseLongOperationDialog implements DialogInterface.OnClickListener {

	public static final String TAG = "old_style_progress_dialog";

	/**
	 * One broadcast action per operation type; onCreateDialog registers updateReceiver only for
	 * the action that matches the current operation.
	 */
	public static final String ACTION_PROGRESS_UPDATE_UPLOAD = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_UPLOAD";
	public static final String ACTION_PROGRESS_UPDATE_DOWNLOAD = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_DOWNLOAD";
	public static final String ACTION_PROGRESS_UPDATE_OPEN = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_OPEN";
	public static final String ACTION_PROGRESS_UPDATE_SEND = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_SEND";
	public static final String ACTION_PROGRESS_UPDATE_CLOUD_RENAME = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_CLOUD_RENAME";
	public static final String ACTION_PROGRESS_UPDATE_CLOUD_CREATE_FOLDER = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_CLOUD_CREATE_FOLDER";
	public static final String ACTION_PROGRESS_UPDATE_CLOUD_DELETE = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_CLOUD_DELETE";
	public static final String ACTION_PROGRESS_UPDATE_COPY = "com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_COPY";
	public static final String ACTION_PROGRESS_UPDATE_MOVE = "com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_MOVE";
	public static final String ACTION_PROGRESS_UPDATE_ENCRYPTION = "com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_ENCRYPTION";
	public static final String ACTION_PROGRESS_UPDATE_DECRYPTION = "com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_DECRYPTION";
	public static final String ACTION_PROGRESS_UPDATE_DELETE = "com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_DELETE";

	/**
	 * Extra keys read from update broadcasts; EXTRA_SEND_ENCRYPT and EXTRA_UPLOAD_ENCRYPT hold the
	 * same key string, so either name reads the same extra.
	 */
	public static final String EXTRA_SEND_ENCRYPT = "upload_encrypt";
	public static final String EXTRA_UPLOAD_ENCRYPT = "upload_encrypt";
	public static final String EXTRA_OPEN_DOWNLOAD = "open_download";
	public static final String EXTRA_OPEN_DECRYPT = "open_decrypt";
	public static final String EXTRA_ITEM_TO_PROCESS = "item_to_process";
	/**
	 * The start time is used to look up the persisted result and to derive the logged ID; on
	 * finish it is also stored in finishTime.
	 */
	public static final String EXTRA_STARTTIME = "start_time";



	private ProgressBar progress;
	private TextView progressMessage;
	private TextView timerMessage;
	private ProgressUtils.OperationType operation;
	private EncryptionApplication app;
	/**
	 * Set when a finish broadcast arrives while the dialog is not resumed, so onResume closes the
	 * dialog instead of refreshing it.
	 */
	private boolean shouldDismiss = false;
	/**
	 * Stage flags from the latest broadcast. The open flags are set only for OPEN and the upload
	 * flags only for UPLOAD, where uploadUpload is always the inverse of uploadEncrypt; updateInfo
	 * picks the message prefix from them.
	 */
	private boolean openDownload = false;
	private boolean openDecrypt = false;
	private boolean uploadEncrypt = false;
	private boolean uploadUpload = false;
	private boolean sendEncrypt = false;
	/**
	 * ID derived from the start time, recorded only when a summary is deferred.
	 */
	private int resDataId;
	/**
	 * Start-time extra of the finishing broadcast; stays zero until one arrives.
	 */
	private long finishTime =0;
	/**
	 * Summary held until onResume can show it; it is cleared after showing so it appears once.
	 */
	private OperationResultSummary pendingSummary;

	/**
	 * Receives both the operation's progress action and the cancel action through
	 * LocalBroadcastManager.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {



		// Handler on the main looper, so updateInfo touches the views on the UI thread.
		private Handler uHandler = new Handler(Looper.getMainLooper());
		private Runnable uRunnable;
		private long startTime;

		@Override
		public void onReceive(final Context context, Intent intent) {

			// A cancel action whose operation_to_cancel ordinal matches closes the dialog, but
			// handling then goes on with the same intent.
			if (intent.getAction().equalsIgnoreCase("com.pridefen.uem.encryption.broadcasts.ACTION_CANCEL_OPERATION")) {
				int typeInt = intent.getIntExtra("operation_to_cancel", 0);
				if (operation.ordinal() == typeInt) {
					dismissAllowingStateLoss();
				}
			}
			// A missing extra yields 0.
			startTime = intent.getLongExtra(EXTRA_STARTTIME, 0);
			if (operation.equals(ProgressUtils.OperationType.OPEN)) {
				openDownload = intent.getBooleanExtra(EXTRA_OPEN_DOWNLOAD, false);
				openDecrypt = intent.getBooleanExtra(EXTRA_OPEN_DECRYPT, false);
			}
			if (operation.equals(ProgressUtils.OperationType.UPLOAD)) {
				uploadEncrypt = intent.getBooleanExtra(EXTRA_UPLOAD_ENCRYPT, false);
				uploadUpload = !uploadEncrypt;
			}
			// Here the ID is used only in log lines and in resDataId.
			int resultId = ProgressUtils.generateIdFromTime(startTime);
			Log.i("encryption.long_update", "Dialog update for " + operation +



					", startTime = " + startTime + ", ID = " + resultId);

			// On finish the view is refreshed synchronously one last time before the dialog
			// decides how to close.
			if (intent.getBooleanExtra("extra_operation_finished", false)) {
				updateInfo();
				finishTime = intent.getLongExtra(EXTRA_STARTTIME, 0);
				Log.i("encryption.long_update", "Global result = true for " + operation );
				OperationResultSummary resultSummary =
						ResultPersistHelper.getInstance().retrieveOperationResult(context, startTime);
				// A summary is shown only when at least one item was not processed; a null summary
				// or a zero count just closes the dialog.
				if (resultSummary != null && resultSummary.getNotProcessedCount() > 0) {
					// While not resumed, the dismissal and the summary dialog are deferred to
					// onResume.
					if (!isResumed()) {
						resDataId = resultId;
						pendingSummary = resultSummary;
						shouldDismiss = true;
					} else {
						resultSummary.showResultsSummaryDialog(getContext(), getFragmentManager());
						Log.i("encryption.long_update", "ProgressDialog send show Result intent for "
								+ operation + ", startTime = " + startTime + ", ID = " + resultId);
						dismissAllowingStateLoss();
					}
				} else {
					if (!isResumed()) {
						shouldDismiss = true;
					} else {
						dismissAllowingStateLoss();
						Log.i("encryption.long_update", "ProgressDialog should close " + operation + ", startTime = "
								+ startTime + ", ID = " + resultId);
					}
				}
			} else {
				// Intermediate updates post updateInfo with zero delay, so it runs on the main
				// looper after onReceive returns.
				uRunnable = new Runnable() {
					@Override
					public void run() {
						updateInfo();
					}
				};
				uHandler.postDelayed(uRunnable, 0);
			}
		}
	};

	// Closes the dialog when a global cancel broadcast targets this operation
	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The operation is matched by enum ordinal; a missing extra defaults to 0, which
			// matches the first OperationType constant.
			if (intent.getAction().equalsIgnoreCase("com.pridefen.uem.encryption.broadcasts.ACTION_CANCEL_OPERATION")
					&& operation.ordinal() == intent.getIntExtra("operation_to_cancel", 0)) {
				dismissAllowingStateLoss();
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		app = (EncryptionApplication) getActivity().getApplication();
		int titleId = 0;
		Bundle args = getArguments();
		// operation_type must hold the exact name of an OperationType constant; valueOf throws for
		// any other string and for null.
		String operationType = args.getString("operation_type");
		operation = ProgressUtils.OperationType.valueOf(operationType);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String action = null;
		// The start request is sent each time the dialog is created, before the receivers below
		// are registered.
		sendStartOperationRequest(operation);
		switch (operation) {
			case UPLOAD:
				action = ACTION_PROGRESS_UPDATE_UPLOAD;
				titleId = R.string.operation_uploading;
				break;
			case DOWNLOAD:
				action = ACTION_PROGRESS_UPDATE_DOWNLOAD;
				titleId = R.string.operation_downloading;
				break;
			case OPEN:
				action = ACTION_PROGRESS_UPDATE_OPEN;
				titleId = R.string.operation_open;
				// OPEN also sets the cache flag that opens the file automatically when it is
				// ready; the Hide button clears it again.
				app.getOperationManager().getCacheHolder().setAutoOpenFileWhenReady(true);
				break;
			case COPY :
				action = ACTION_PROGRESS_UPDATE_COPY;
				titleId = R.string.operation_copying;
				break;
			case MOVE:
				action = ACTION_PROGRESS_UPDATE_MOVE;
				titleId = R.string.operation_moving;
				break;
			case CLOUD_RENAME:
				action = ACTION_PROGRESS_UPDATE_CLOUD_RENAME;
				titleId = R.string.operation_rename;
				break;
			case CLOUD_CREATE_FOLDER:
				action = ACTION_PROGRESS_UPDATE_CLOUD_CREATE_FOLDER;
				titleId = R.string.operation_create_folder;
				break;
			case ENCRYPTION:
				action = ACTION_PROGRESS_UPDATE_ENCRYPTION;
				titleId = R.string.operation_encryption;
				break;
			case DECRYPTION:
				action = ACTION_PROGRESS_UPDATE_DECRYPTION;
				titleId = R.string.operation_decryption;
				break;
			case DELETION:
				action = ACTION_PROGRESS_UPDATE_DELETE;
				titleId = R.string.operation_delete;
				break;
			case SEND:
				action = ACTION_PROGRESS_UPDATE_SEND;
				titleId = R.string.operation_send;
				break;
			// Types not listed leave action null and titleId 0.
			default:
				break;
		}
		IntentFilter filter = new IntentFilter(action);
		filter.addAction("com.pridefen.uem.encryption.broadcasts.ACTION_CANCEL_OPERATION");
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
		lbm.registerReceiver(updateReceiver, filter);
		// The cancel action is heard on the application context as well as through the local
		// filter above; onDismiss must unregister both receivers.
		EncryptionApplication.getAppContext().registerReceiver(cancelReceiver, new IntentFilter("com.pridefen.uem.encryption.broadcasts.ACTION_CANCEL_OPERATION"));
		Log.i("encryption.long_update", "generic progress dialog, update receiver is registered");
		Log.i("encryption.long_update", "Operation: " + operation + " Action: " + action);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.dialog_generic_progress, null);
		progressMessage = (TextView) v.findViewById(R.id.generic_progress_message);
		timerMessage = (TextView) v.findViewById(R.id.generic_timer_message);
		progress = (ProgressBar) v.findViewById(R.id.generic_progressbar);
		// The progress tint is applied on every version except Lollipop.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
			progress.getProgressDrawable().setColorFilter(
					getResources().getColor(R.color.primary),
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// Rename and folder creation show the countdown line and get no Cancel button; all other
		// types hide the line.
		if (operation.equals(ProgressUtils.OperationType.CLOUD_RENAME)
				|| operation.equals(ProgressUtils.OperationType.CLOUD_CREATE_FOLDER)){

			timerMessage.setVisibility(View.VISIBLE);

		} else {

			builder.setNegativeButton(R.string.cancel, this);
			timerMessage.setVisibility(View.GONE);

		}
		builder.setTitle(titleId)
				.setView(v);
		if (operation.equals(ProgressUtils.OperationType.CLOUD_RENAME)
				|| operation.equals(ProgressUtils.OperationType.CLOUD_CREATE_FOLDER)){

			builder.setOnKeyListener(new DialogInterface.OnKeyListener()  {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Consuming the Back release keeps these two dialogs from being dismissed with
					// Back; other keys pass through.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

						return true;

					}

					return false;
				}
			});

		} else {

			builder.setPositiveButton(R.string.hide_button, this);

		}
		AlertDialog dialog = builder.create();

		// Touching outside closes every dialog except OPEN, rename and folder creation.
		if (!(operation.equals(ProgressUtils.OperationType.OPEN)) && !(operation.equals(ProgressUtils.OperationType.CLOUD_RENAME))
				&& !(operation.equals(ProgressUtils.OperationType.CLOUD_CREATE_FOLDER))) {
			dialog.setCanceledOnTouchOutside(true);
		} else {
			dialog.setCanceledOnTouchOutside(false);
		}
		return dialog;
	}


	public void sendStartOperationRequest(ProgressUtils.OperationType operationType) {
		StartOperationReceiver.startOperation(getContext(), operationType);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == AlertDialog.BUTTON_NEGATIVE) {
			switch (operation) {
				case DOWNLOAD:
					app.getOperationManager().stopDownloading();
					break;
				case UPLOAD:
					app.getOperationManager().stopUploading();
					break;
				case COPY:
					app.getOperationManager().stopCopying();
					break;
				case MOVE:
					app.getOperationManager().stopMoving();
					break;
				case OPEN:
					app.getOperationManager().stopOpening();
					break;
				default:
					break;
			}
		} else if (which == AlertDialog.BUTTON_POSITIVE) {
			// Hiding OPEN clears both the auto-open flag and the open-reminder flag in the cache
			// holder.
			if (operation.equals(ProgressUtils.OperationType.OPEN)) {
				EncryptionApplication.getApplication().getOperationManager().getCacheHolder().setAutoOpenFileWhenReady(false);
				EncryptionApplication.getApplication().getOperationManager().getCacheHolder().setToShowOpenReminderDialog(false);

			}
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Handles a finish that arrived while paused: the pending summary is shown once, and the
		// dialog closes whatever finishTime holds.
		if (shouldDismiss) {
			if (pendingSummary != null) {
				pendingSummary.showResultsSummaryDialog(getContext(), getFragmentManager());
				pendingSummary = null;
			}
			if (finishTime != 0) {
				dismissAllowingStateLoss();

			} else {
				dismissAllowingStateLoss();
			}
		} else {

			// Rename and folder creation get a ten-second countdown that ticks each second and
			// closes the dialog when it runs out. A tick with 7400 ms left shows 7, and a tick
			// after the fragment is detached cancels the timer.
			if ((operation.equals(ProgressUtils.OperationType.CLOUD_RENAME)) || (operation.equals(ProgressUtils.OperationType.CLOUD_CREATE_FOLDER))) {

			CountDownTimer timer = new CountDownTimer (10000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					if (isAdded()) {
						timerMessage.setText(getResources().getString(R.string.generic_progress_dialog_timer_message,
								millisUntilFinished / 1000));
					} else {
						cancel();
					}
				}

				@Override
				public void onFinish() {
					dismissAllowingStateLoss();
				}
			};

			timer.start();

			}

			// Refreshes at once so the view reflects progress made while paused.
			updateInfo();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
		lbm.unregisterReceiver(updateReceiver);
		EncryptionApplication.getAppContext().unregisterReceiver(cancelReceiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Does nothing unless the fragment is added and both progress items exist. The count item is
	 * keyed by the operation name in the global progress pull, and the byte item comes from
	 * ProgressUtils.
	 */
	private void updateInfo() {
		if (isAdded()) {
			ProgressItem totalProgressItem = app.getOperationManager().getCacheHolder().getGlobalProgressPull()
					.get(operation.name());
			ProgressItem totalFilesProgressItem = ProgressUtils.getGlobalProgressByTypeInBytes(getActivity(), operation);
			progress.setMax(100);
			if ((totalProgressItem != null) && (totalFilesProgressItem != null)) {
				int progressAll = (int) totalProgressItem.getProgress();
				int totalAll = (int) totalProgressItem.getTotalProgress();
				long totalFilesByBytes = totalFilesProgressItem.getTotalProgress();
				long progressAllByBytes = totalFilesProgressItem.getProgress();
				// Zero total bytes become 1, so the byte percentage never divides by zero.
				if (totalFilesByBytes == 0) {
					totalFilesByBytes = 1;
				}
				if ((operation.equals(ProgressUtils.OperationType.CLOUD_RENAME)) || (operation.equals(ProgressUtils.OperationType.CLOUD_CREATE_FOLDER))) {
					progress.setIndeterminate(true);
					progressMessage.setVisibility(View.GONE);
				} else {
					progressMessage.setVisibility(View.VISIBLE);
				}
				// The count shows the item being worked on, not those done: 2 of 5 done displays
				// 3/5, and 5 of 5 stays 5/5.
				if (progressAll != totalAll) {
					progressAll++;
				}
				String text = getString(R.string.generic_progress_message, progressAll, totalAll);
				// For OPEN, the downloading stage wins over the decrypting stage, and otherwise
				// the count text is kept; the file name is appended when the item has a path.
				if (operation.equals(ProgressUtils.OperationType.OPEN)) {
					if (openDownload) {
						text = getString(R.string.downloading_stage);
					} else {
						text = getString(R.string.generic_progress_message, progressAll, totalAll);
					}
					if (!openDownload) {
						if (openDecrypt) {
							text = getString(R.string.decrypting_stage);
						} else {
							text = getString(R.string.generic_progress_message, progressAll, totalAll);
						}
					}
					if (totalProgressItem.getPath() != null) {
						text += " " + FilenameUtils.getName(totalProgressItem.getPath());
					}
				}
				// For UPLOAD the count text gets an encrypting or uploading prefix, followed by
				// the file name when known.
				if (operation.equals(ProgressUtils.OperationType.UPLOAD)) {
					text = uploadEncrypt ? getString(R.string.encrypting) + ". " + getString(R.string.generic_progress_message, progressAll, totalAll) :
							getString(R.string.generic_progress_message, progressAll, totalAll);
					if (!uploadEncrypt) {
						text = uploadUpload ? getString(R.string.uploading) + ". " + getString(R.string.generic_progress_message, progressAll, totalAll) :
								getString(R.string.generic_progress_message, progressAll, totalAll);
					}
					if (totalProgressItem.getPath() != null) {
						text += " " + FilenameUtils.getName(totalProgressItem.getPath());
					}
				}
				// A count of 0 of 0 replaces the whole text with the folder-structure message; the
				// increment above leaves it at 0 because the two values are equal.
				text = (((progressAll == 0) & (totalAll == 0))) ? getString(R.string.creating_folder_structure) :
						text;
				progressMessage.setText(text);
				// DELETION fills the bar by item count and all other types by bytes. For example,
				// 3 of 4 items gives 75, and 512 of 2048 bytes gives 25.
				if (operation.equals(ProgressUtils.OperationType.DELETION)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						progress.setProgress(progressAll * 100 / (totalAll));
					} else {
						progress.setProgress(progressAll * 100 / (totalAll));
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Using 100L keeps the multiplication in long, so large byte counts don't
					// overflow before the division.
					progress.setProgress((int) ((progressAllByBytes) * 100L / (totalFilesByBytes)));
				} else {
					progress.setProgress((int) ((progressAllByBytes) * 100L / (totalFilesByBytes)));
				}
			}
		}
	}

	/**
	 * Returns null until onCreateDialog has run.
	 */
	public ProgressUtils.OperationType getOperation() {
		return operation;
	}
}
