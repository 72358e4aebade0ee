/*
 * Turns queued operation messages into UI work on the main activity. That work can be showing
 * dialogs through a DialogManager, navigating to failure logs or to an Intent, leaving action
 * mode, or sending a PendingIntent. Messages arriving while no activity is set are ignored without
 * logging. Every other message, including unknown codes, is logged as handled after the switch.
 */
package com.pridefen.uem.encryption;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.FragmentManager;

import com.pridefen.uem.encryption.dialog.DialogManager;
import com.pridefen.uem.encryption.executors.TransactionsSafeExecutor;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.ProgressUtils;

class OperationsTransactionsExecutor extends TransactionsSafeExecutor
{
	protected MainEncryptionActivity activity;

	final static int MSG_SHOW_CLOUD_NAVIGATION_ERR = 1392508928;
	final static int MSG_SHOW_CLOUD_ALERT = 43515904;
	final static int MSG_SHOW_PROGRESS = 5439488;
	final static int MSG_SHOW_RESULT = 21757952;
	final static int MSG_EXIT_ACTIONMODE = 4521984;
	final static int MSG_EXTERNAL_UI_ACTION = 356515840;
	final static int MSG_SHOW_NO_ITEMS = 10878976;
	final static int MSG_NAVIGATE_TO = 713031680;
	final static int MSG_SHOW_PERMISSION_REQUEST = 174063616;
	final static int MSG_SHOW_PREPARE = 87031808;
	final static int MSG_CLOSE_PREPARE = 71303168;
	final static int MSG_SHOW_UNEXP_TERM_DIALOG = -1509949440;

	final void setActivity(MainEncryptionActivity activity)
	{
		this.activity = activity;
	}

	@Override
	protected void processMessage(Message msg)
	{
		if (activity != null)
		{
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			// Built per message from the current activity's fragment manager, so dialogs go to the
			// activity set at that moment.
			DialogManager dialogManager = new DialogManager(fragmentManager);

			switch (msg.what)
			{
				case MSG_SHOW_CLOUD_NAVIGATION_ERR:
					dialogManager.showCloudNavigationErrorDialog(msg.getData());
					break;
				case MSG_SHOW_CLOUD_ALERT:
					dialogManager.showOpenAlertDialog(msg.getData());
					break;
				case MSG_SHOW_PROGRESS:
					// Accepted, but does nothing apart from the log line below.
					break;
				case MSG_SHOW_RESULT:
					activity.navigateFailurelogs(null, true);
					break;
				case MSG_EXIT_ACTIONMODE:
					BaseCPMListFragment.requestInterfaceAction(activity, BaseListFragment.InterfaceAction.ExitActionMode, null);
					break;
				case MSG_EXTERNAL_UI_ACTION:
					// The bundle must hold a PendingIntent under "user_interface_action"; only
					// cancellation of that intent is caught, so a missing entry is not.
					PendingIntent nestedPendingIntent = msg.getData().getParcelable("user_interface_action");
					try
					{
						nestedPendingIntent.send();
					}
					catch (PendingIntent.CanceledException ce)
					{
						ce.printStackTrace();
					}
					break;
				case MSG_SHOW_NO_ITEMS:
					String opTypeStrNoItems = msg.getData().getString("no_items_to_show");
					// The stored string must exactly match an OperationType constant name; valueOf
					// throws on any other text or on null.
					dialogManager.showGenericNoDataToProcessDialog(ProgressUtils.OperationType.valueOf(opTypeStrNoItems));
					break;
				case MSG_NAVIGATE_TO:
					// obj must be an Intent; a different type fails with a ClassCastException.
					Intent intentNavTo = (Intent) msg.obj;
					activity.navigateToImpl(intentNavTo);
					break;
				case MSG_SHOW_PERMISSION_REQUEST:
					String opTypeStrPermishionRequest = msg.getData().getString("permit_request_to_show");
					// Same name rule as above, read from "permit_request_to_show"; the whole
					// bundle is passed on as well.
					dialogManager.showGenericPermissionDialog(ProgressUtils.OperationType.valueOf(opTypeStrPermishionRequest), msg.getData());
					break;
				case MSG_SHOW_PREPARE:
					dialogManager.showGenericPrepareDialog(msg.getData());
					break;
				case MSG_CLOSE_PREPARE:
					dialogManager.closePrepareDialog();
					break;
				case MSG_SHOW_UNEXP_TERM_DIALOG:
					dialogManager.showUnexpectedTerminationDialog(msg.getData());
					break;

				default:
					break;
			}
			Log.i("encryption.UI", getClass().getSimpleName() + " message " + msg.what + " was handled");
		}
	}

	@Override
	protected boolean storeMessage(Message msg)
	{
		return true;
	}
}
