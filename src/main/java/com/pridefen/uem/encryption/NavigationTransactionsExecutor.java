/*
 * Turns queued navigation messages into calls on NavigationReceiverImpl once an activity has been
 * set. Each message picks a destination by its what code, carries its bundle as message data and
 * carries its back-stack flag as a Boolean in obj. Any code without a case only logs a warning.
 */
package com.pridefen.uem.encryption;

import android.os.Message;

import com.pridefen.uem.encryption.executors.TransactionsSafeExecutor;
import com.pridefen.uem.encryption.log.Log;

class NavigationTransactionsExecutor extends TransactionsSafeExecutor
{
	protected MainEncryptionActivity activity;

	final static int NAVIGATION_DELEAY_MS = 300;

	final static int MSG_NAVIGATE_LEVELUP = 10223616;
	final static int MSG_NAVIGATE_PREVIOUS = 5111808;
	final static int MSG_NAVIGATE_INTERNAL_ST = 20447232;
	final static int MSG_NAVIGATE_EXTERNAL_ST = 40894464;
	final static int MSG_NAVIGATE_BOOKMARKS = 327155712;
	final static int MSG_NAVIGATE_DECRYPTEDS = 163577856;
	final static int MSG_NAVIGATE_CLOUD_ST = 81788928;
	final static int MSG_NAVIGATE_CLOUD_MANAGER = 654311424;
	final static int MSG_NAVIGATE_RUNNING_OPERATIONS = -1677721600;
	final static int MSG_NAVIGATE_OPERATIONS = 939524096;
	final static int MSG_NAVIGATE_FAILURE_LOGS = 1308622848;

	/**
	 * Must be called with a non-null activity before any message is processed, because the
	 * receiver built in processMessage reads the activity's fragment manager in its constructor.
	 */
	final void setActivity(MainEncryptionActivity activity)
	{
		this.activity = activity;
	}

	@Override
	protected void processMessage(Message msg) {
		// A new receiver is built per message, so it always uses the activity set most recently.
		NavigationReceiverImpl navigationCommandReceiver = new NavigationReceiverImpl(activity);

		switch (msg.what){
			case MSG_NAVIGATE_INTERNAL_ST:
				// peekData() returns null when no data was attached, and obj is unboxed, so a
				// message with a missing or non-Boolean obj fails here.
				navigationCommandReceiver.navigateInternalStorage(msg.peekData(), (Boolean) msg.obj);
				break;
			case MSG_NAVIGATE_EXTERNAL_ST:
				navigationCommandReceiver.navigateExternalStorage(msg.peekData(), (Boolean) msg.obj);
				break;
			case MSG_NAVIGATE_BOOKMARKS:
				navigationCommandReceiver.navigateBookmarks(msg.peekData(), (Boolean) msg.obj);
				break;
			case MSG_NAVIGATE_DECRYPTEDS:
				navigationCommandReceiver.navigateDecrypted(msg.peekData(), (Boolean) msg.obj);
				break;
			case MSG_NAVIGATE_CLOUD_ST:
				navigationCommandReceiver.navigateGenericCloud(msg.peekData(), (Boolean) msg.obj);
				break;
			case MSG_NAVIGATE_CLOUD_MANAGER:
				navigationCommandReceiver.navigateAddCloud(msg.peekData(), (Boolean) msg.obj);
				break;
			case MSG_NAVIGATE_FAILURE_LOGS:
				navigationCommandReceiver.navigateFailurelogs(msg.peekData(), (Boolean) msg.obj);
				break;
			case MSG_NAVIGATE_RUNNING_OPERATIONS:
				navigationCommandReceiver.navigateRunningOperations(msg.peekData(), (Boolean) msg.obj);
				break;
			case MSG_NAVIGATE_OPERATIONS:
				navigationCommandReceiver.navigateOperations(msg.peekData(), (Boolean) msg.obj);
				break;

			case MSG_NAVIGATE_LEVELUP:
				// The level-up result is discarded; level-up messages need no obj or data.
				navigationCommandReceiver.navigateLevelUp();
				break;
			default:
				Log.w("pridefen.encryption", getClass().getSimpleName() + ": processing message, unknown msg code");
				break;
		}
	}

	@Override
	protected boolean storeMessage(Message msg)
	{
		return true;
	}

}
