/*
 * Handles two actions around password removal. A delete request removes the key at once, unless
 * automatic encryption before reset is enabled and decrypted entries exist; in that case it starts
 * that encryption and only marks the key for later deletion. The deleted event asks the UI to
 * refresh its crypt status and fragment menu.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

public class PasswordDeleteReceiver extends BroadcastReceiver {

	public static final String ACTION_REQUEST_DELETE_PASSWORD = "com.pridefen.uem.encryption.broadcasts.ACTION_REQUEST_DELETE_PASSWORD";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("encryption.PASSWORD", getClass().getSimpleName() + " onReceive()");
		if (intent.getAction().equals(ACTION_REQUEST_DELETE_PASSWORD)) {
			Log.i("encryption.PASSWORD", getClass().getSimpleName() + " " + ACTION_REQUEST_DELETE_PASSWORD);
			
			if(PreferenceUtils.isEncryptAutomaticBeforePassReset(context)){
				// On the deferred path the key remains until something else acts on the request;
				// OperationEventReceiver deletes it once no crypting is running.
				if (OperationUtils.hasDecryptedEntries(context)) {
					OperationUtils.encryptBeforePasswordDelete(context);
					KeyManager.getInstance().requestKeyDeletion();
				} else {
					KeyManager.getInstance().deleteKey();
				}
			} else {
				KeyManager.getInstance().deleteKey();
			}
			
		}else if (intent.getAction().equals("com.pridefen.uem.encryption.broadcasts.PASSWORD_DELETED_EVENT")) {
			// Sent through LocalBroadcastManager, so only receivers registered with it in this
			// process get the status update.
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.UPDATE_CRYPT_STATUS"));
			BaseCPMListFragment.requestInterfaceAction(context, BaseListFragment.InterfaceAction.UpdateFragmentMenu, null);
		}
	}

}
