/*
 * Singleton that turns local broadcast requests into operation dialogs. The constructor registers
 * requestsReceiver with LocalBroadcastManager. handleRequest maps each action to a message code,
 * attaches the intent extras as message data and sends the message to an
 * OperationsTransactionsExecutor. The executor's processMessage then calls the matching
 * OperationDialogsManager method. init must run before any request arrives, because the executor
 * is created there. After flush, requests still reach the executor but do nothing until init
 * attaches a new manager. onResume and onPause switch the executor between permitting and denying
 * transactions.
 */
package com.pridefen.uem.encryption.operations.uimanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.executors.TransactionsSafeExecutor;

public class OperationUserInterfaceManager implements LifeCycleCallbacks {
	public static final String ACTION_SHOW_PREPARE_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_SHOW_PREPARE_DIALOG";
	public static final String ACTION_HIDE_PREPARE_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_HIDE_PREPARE_DIALOG";
	public static final String ACTION_SHOW_CONFLICT_RESOLVE_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_SHOW_CONFLICT_RESOLVE_DIALOG";
	public static final String ACTION_HIDE_CONFLICT_RESOLVE_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_HIDE_CONFLICT_RESOLVE_DIALOG";
	public static final String ACTION_SHOW_PROGRESS_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_SHOW_PROGRESS_DIALOG";
	public static final String ACTION_HIDE_PROGRESS_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_HIDE_PROGRESS_DIALOG";
	public static final String ACTION_SHOW_RESULTS_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_SHOW_RESULTS_DIALOG";
	public static final String ACTION_HIDE_RESULTS_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_HIDE_RESULTS_DIALOG";
	public static final String ACTION_SHOW_CONFIRMATION_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_SHOW_CONFIRMATION_DIALOG";
	public static final String ACTION_HIDE_CONFIRMATION_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_HIDE_CONFIRMATION_DIALOG";
	public static final String ACTION_SHOW_CONTRACT_COLLECT_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_SHOW_CONTRACT_COLLECT_DIALOG";

	public static final String EXTRA_USER_INTERFACE_ACTION = "user_interface_action";

	/**
	 * Created eagerly when the class loads, so EncryptionApplication.getAppContext() must already
	 * return a context by then.
	 */
	private static final OperationUserInterfaceManager instance = new OperationUserInterfaceManager();

	private OperationDialogsManager dialogsManager;

	private OperationsTransactionsExecutor transactionsExecutor;

	private BroadcastReceiver requestsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleRequest(intent);
		}
	};

	private Context context;

	private OperationUserInterfaceManager() {
		context = EncryptionApplication.getAppContext();
		// The receiver is registered once for the singleton, and the shown code never unregisters
		// it.
		LocalBroadcastManager.getInstance(context).registerReceiver(requestsReceiver, buildGeneralIntentFilter());
	}

	public static OperationUserInterfaceManager getInstance() {
		return instance;
	}

	/**
	 * Called with the current FragmentManager. A fresh dialog manager is built each time, while
	 * the executor is created only once and then reused, keeping any messages it already holds.
	 */
	public void init(final FragmentManager fm, final Context context) {
		dialogsManager = new OperationDialogsManager(fm);
		if (transactionsExecutor == null) {
			transactionsExecutor = new OperationsTransactionsExecutor(dialogsManager);
		} else {
			transactionsExecutor.setDialogsManager(dialogsManager);
		}
	}

	/**
	 * Requires init to have run once, since transactionsExecutor is only created there. The
	 * executor is not discarded, so a later init reattaches it.
	 */
	public void flush() {
		transactionsExecutor.setDialogsManager(null);
		dialogsManager = null;
	}

	public OperationDialogsManager getDialogsManager() {
		return dialogsManager;
	}

	private IntentFilter buildGeneralIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_SHOW_PREPARE_DIALOG);
		intentFilter.addAction(ACTION_HIDE_PREPARE_DIALOG);
		intentFilter.addAction(ACTION_SHOW_CONFLICT_RESOLVE_DIALOG);
		intentFilter.addAction(ACTION_HIDE_CONFLICT_RESOLVE_DIALOG);
		intentFilter.addAction(ACTION_SHOW_PROGRESS_DIALOG);
		intentFilter.addAction(ACTION_HIDE_PROGRESS_DIALOG);
		intentFilter.addAction(ACTION_SHOW_RESULTS_DIALOG);
		intentFilter.addAction(ACTION_HIDE_RESULTS_DIALOG);
		intentFilter.addAction(ACTION_SHOW_CONFIRMATION_DIALOG);
		intentFilter.addAction(ACTION_HIDE_CONFIRMATION_DIALOG);
		intentFilter.addAction(ACTION_SHOW_CONTRACT_COLLECT_DIALOG);

		return intentFilter;
	}

	/**
	 * Each branch returns after sending its message, so an intent produces at most one message.
	 */
	private void handleRequest(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		// showPrepareDialog
		if (action.equals(ACTION_SHOW_PREPARE_DIALOG)) {
			// obtainMessage ties the message to the executor. The extras, null when the intent has
			// none, travel as message data and are read back with peekData in processMessage.
			Message msg = transactionsExecutor.obtainMessage(OperationsTransactionsExecutor.MSG_SHOW_PREPARE_DIALOG);
			Bundle args = intent.getExtras();
			msg.setData(args);
			transactionsExecutor.sendMessage(msg);
			return;
		}

		// hidePrepareDialog
		if (action.equals(ACTION_HIDE_PREPARE_DIALOG)) {
			// Hide requests carry no data, since the hide methods need only the fixed tag.
			Message msg = transactionsExecutor.obtainMessage(OperationsTransactionsExecutor.MSG_HIDE_PREPARE_DIALOG);
			transactionsExecutor.sendMessage(msg);
			return;
		}

		// showResolveDialog
		if (action.equals(ACTION_SHOW_CONFLICT_RESOLVE_DIALOG)) {
			Message msg = transactionsExecutor
					.obtainMessage(OperationsTransactionsExecutor.MSG_SHOW_CONFLICT_RESOLVE_DIALOG);
			Bundle args = intent.getExtras();
			msg.setData(args);
			transactionsExecutor.sendMessage(msg);
			return;
		}

		// hideResolveDialog
		if (action.equals(ACTION_HIDE_CONFLICT_RESOLVE_DIALOG)) {
			Message msg = transactionsExecutor
					.obtainMessage(OperationsTransactionsExecutor.MSG_HIDE_CONFLICT_RESOLVE_DIALOG);
			transactionsExecutor.sendMessage(msg);
			return;
		}

		// showResultDialog
		if (action.equals(ACTION_SHOW_RESULTS_DIALOG)) {
			Message msg = transactionsExecutor.obtainMessage(OperationsTransactionsExecutor.MSG_SHOW_RESULT_DIALOG);
			Bundle args = intent.getExtras();
			msg.setData(args);
			transactionsExecutor.sendMessage(msg);
			return;
		}

		// hideResultDialog
		if (action.equals(ACTION_HIDE_RESULTS_DIALOG)) {
			Message msg = transactionsExecutor.obtainMessage(OperationsTransactionsExecutor.MSG_HIDE_RESULT_DIALOG);
			transactionsExecutor.sendMessage(msg);
			return;
		}

		// showConfirmationDialog
		if (action.equals(ACTION_SHOW_CONFIRMATION_DIALOG)) {
			Message msg = transactionsExecutor
					.obtainMessage(OperationsTransactionsExecutor.MSG_SHOW_CONFIRMATION_DIALOG);
			Bundle args = intent.getExtras();
			msg.setData(args);
			transactionsExecutor.sendMessage(msg);
			return;
		}

		// hideConfirmationDialog
		if (action.equals(ACTION_HIDE_CONFIRMATION_DIALOG)) {
			Message msg = transactionsExecutor
					.obtainMessage(OperationsTransactionsExecutor.MSG_HIDE_CONFIRMATION_DIALOG);
			Bundle args = intent.getExtras();
			msg.setData(args);
			transactionsExecutor.sendMessage(msg);
			return;
		}

		// show contract collect dialog
		if (action.equals(ACTION_SHOW_CONTRACT_COLLECT_DIALOG)) {
			Message msg = transactionsExecutor
					.obtainMessage(OperationsTransactionsExecutor.MSG_SHOW_CONTRACT_COLLECT_DIALOG);
			Bundle args = intent.getExtras();
			msg.setData(args);
			transactionsExecutor.sendMessage(msg);
		}
	}

	@Override
	public void onResume() {
		// Driven by LifeCycleCallbacks, so resume and pause events control when the executor may
		// perform dialog transactions.
		transactionsExecutor.permitTransactions();
	}

	@Override
	public void onPause() {
		transactionsExecutor.denyTransactions();
	}

	/**
	 * Handler-based executor that turns message codes into dialog calls. Permission to run them
	 * comes from TransactionsSafeExecutor through permitTransactions and denyTransactions. The
	 * dialog manager can be swapped or cleared between messages.
	 */
	public static class OperationsTransactionsExecutor extends TransactionsSafeExecutor {
		/**
		 * The codes are only compared with each other in processMessage, so they must stay
		 * distinct.
		 */
		private static final int MSG_SHOW_PREPARE_DIALOG = 327680;
		private static final int MSG_HIDE_PREPARE_DIALOG = 294912;

		private static final int MSG_SHOW_CONFLICT_RESOLVE_DIALOG = 274432;
		private static final int MSG_HIDE_CONFLICT_RESOLVE_DIALOG = 589824;

		private static final int MSG_SHOW_RESULT_DIALOG = 335872;
		private static final int MSG_HIDE_RESULT_DIALOG = 1179648;

		private static final int MSG_SHOW_CONFIRMATION_DIALOG = 548864;
		private static final int MSG_HIDE_CONFIRMATION_DIALOG = 1097728;

		private static final int MSG_SHOW_CONTRACT_COLLECT_DIALOG = 2195456;

		private OperationDialogsManager dialogsManager;

		public OperationsTransactionsExecutor(OperationDialogsManager dialogsManager) {
			this.dialogsManager = dialogsManager;
		}

		public void setDialogsManager(OperationDialogsManager dialogsManger) {
			this.dialogsManager = dialogsManger;
		}

		@Override
		protected boolean storeMessage(Message msg) {
			return true;
		}

		@Override
		protected void processMessage(Message msg) {
			// Covers the time after flush and before the next init, when messages are dropped
			// without any dialog change.
			if (dialogsManager == null) {
				return;
			}

			// peekData does not create an empty Bundle, so args is null for hide messages and for
			// intents without extras.
			Bundle args = msg.peekData();

			// Codes without a case fall through the switch and do nothing.
			switch (msg.what) {

			case MSG_SHOW_PREPARE_DIALOG: {
				dialogsManager.showGenericDataPrepareDialog(args);
				break;
			}

			case MSG_HIDE_PREPARE_DIALOG: {
				dialogsManager.hideGenericDataPrepareDialog();
				break;
			}

			case MSG_HIDE_CONFLICT_RESOLVE_DIALOG: {
				dialogsManager.hideGenericResolveConflictDialog();
				break;
			}

			case MSG_SHOW_CONFLICT_RESOLVE_DIALOG: {
				dialogsManager.showGenericResolveConflictDialog(args);
				break;
			}

			case MSG_SHOW_RESULT_DIALOG: {
				dialogsManager.showGenericResultsDialog(args);
				break;
			}

			case MSG_HIDE_RESULT_DIALOG: {
				dialogsManager.hideGenericResultsDialog();
				break;
			}

			case MSG_SHOW_CONFIRMATION_DIALOG: {
				dialogsManager.showOperationConfirmationDialog(args);
				break;
			}

			case MSG_HIDE_CONFIRMATION_DIALOG: {
				dialogsManager.hideOperationConfirmationDialog();
				break;
			}

			case MSG_SHOW_CONTRACT_COLLECT_DIALOG: {
				dialogsManager.showCollectContractDialog(args);
				break;
			}

			}// end switch

		}
	}

}
