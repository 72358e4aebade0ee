/*
 * On each check broadcast, asks KeyguardManager whether the screen is locked. If it is locked,
 * runs the key-delete procedure; otherwise it starts the rapid countdown that schedules another
 * check.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

public class ScreenLockCheckReceiver extends BroadcastReceiver {

	public static final String ACTION_CHECK_SCREEN_LOCK = "com.pridefen.uem.encryption.broadcast.ACTION_CHECK_SCREEN_LOCK";

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		Log.i("pridefen.encryption", "ScreenLockCheckReceiver onReceive");
		if (myKM.inKeyguardRestrictedInputMode()) {
			Log.i("encryption.UI", "Screen is locked");
			
			if (!initKeyDeleteProcedure(context)) {
				return;
			}
			
		} else {
			Log.i("encryption.UI", "Screen isn't locked");
			OperationUtils.startRapidScreenLockCheckCountdown(context);
		}
    }
    
    /**
     * Returns true only when a key exists or is being generated and the reset-after-lock
     * preference is on. It then defers deletion behind automatic encryption, deletes the key or
     * cancels generation, and stops the inactivity countdown. In all other cases it changes
     * nothing.
     */
    public static boolean initKeyDeleteProcedure(Context context) {
    	if ((KeyManager.getInstance().hasActiveKey() || KeyManager.getInstance().isGenerating()) 
    													 && PreferenceUtils.isResetPasswordAfterScreenLock(context)) {
        	if (PreferenceUtils.isEncryptAutomaticBeforePassReset(context)) {
    			// Decrypted entries are encrypted first and the key is only marked, so the
    			// encryption can still use it.
    			if (OperationUtils.hasDecryptedEntries(context)) {
    				OperationUtils.encryptBeforePasswordDelete(context);
    				KeyManager.getInstance().requestKeyDeletion();
					Log.i("encryption.PASSWORD", "Key was marked to delete after screen lock");
    			} else {
    				KeyManager.getInstance().deleteKey();
    			}
    		} else {
    			// Without automatic encryption, a generation still in progress is canceled rather
    			// than deleting a key.
    			if (KeyManager.getInstance().isGenerating()) {
    				KeyManager.getInstance().cancelKeyGeneration();
    			} else {
    				KeyManager.getInstance().deleteKey();
					Log.i("encryption.PASSWORD", "Key deletion requested after screen lock");
    			}
    		}
        	OperationUtils.stopPasswordDeleteOnInactivityCountdown(context);
        	return true;
        }
    	return false;
	}

}
