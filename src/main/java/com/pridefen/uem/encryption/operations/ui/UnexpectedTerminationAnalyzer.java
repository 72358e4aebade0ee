/*
 * Finds long operations that were registered as running but that the application's operation
 * manager no longer reports as running, then removes their registration and notification and asks
 * the UI for a termination dialog. analyze() must run before applyMeasures(), because only
 * analyze() sets the flag that applyMeasures() reads. The flag is only ever set to true, so each
 * later applyMeasures() call on the same instance sends the broadcast again.
 */
package com.pridefen.uem.encryption.operations.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.NotificationIDContainer;
import com.pridefen.uem.encryption.operations.progress.persist.LongOperationsRegistrator;
import com.pridefen.uem.encryption.operations.progress.persist.OperationEntry;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

public class UnexpectedTerminationAnalyzer extends AbstractTerminationAnalyser {

	/**
	 * True if one or more operation has registered as running, but not on
	 * background executor in current state
	 */
	private boolean isTerminatedUnexpectedly = false;

	public UnexpectedTerminationAnalyzer(final Context context) {
		super(context);
	}

	@Override
	public void analyze() {
		if (context == null) {
			return;
		}
		List<OperationEntry> registeredOperations = LongOperationsRegistrator.getInstance()
				.getRegisteredOperations(context);

		// The cast requires the application object to be an EncryptionApplication, or a
		// ClassCastException is thrown.
		EncryptionApplication app = (EncryptionApplication) context.getApplicationContext();

		for (OperationEntry entry : registeredOperations) {
			ProgressUtils.OperationType operation = entry.getOperation();
			// Entries without an operation type are skipped and stay registered.
			if (operation == null) {
				continue;
			}

			if (!app.getOperationManager().isOperationRunning(operation)) {
				Log.d("encryption.execution", getClass().getSimpleName() + "Operation unexpected terminated found: "
						+ entry.getOperationName());
				// Operation was terminated unexpectedly
				isTerminatedUnexpectedly = true;
				// Unregistering the entry keeps the next analyze() from reporting the same
				// operation again.
				LongOperationsRegistrator.getInstance().unregisterOperation(context, operation);
				// clear notification
				NotificationIDContainer container = new NotificationIDContainer();
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
				// The notification id is looked up per operation type, so only that operation's
				// notification is removed.
				notificationManager.cancel(container.getNotificationId(operation));
			}
		}
	}

	@Override
	public void applyMeasures() {
		if(context==null){
			return;
		}
		if (isTerminatedUnexpectedly) {
			// Require to show unexpected termination dialog
			Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_UNEXPECTED_TERMINATION_DIALOG");
			intent.putExtra("show_unexp_term", 1);
			// The broadcast is local, so only receivers registered with LocalBroadcastManager in
			// this process get it.
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

	}

}
