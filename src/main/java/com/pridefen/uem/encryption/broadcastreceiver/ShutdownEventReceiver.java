/*
 * On a shutdown broadcast, sets a preference flag if any long operations are registered, recording
 * that power went off while operations were in progress.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.persist.LongOperationsRegistrator;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

public class ShutdownEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("pridefen.encryption", getClass().getSimpleName() + "Powering off event");
		
		// The flag is only ever set to true here; an empty registry leaves the stored value
		// untouched.
		if (LongOperationsRegistrator.getInstance().getRegisteredOperations(context).size() > 0) {
			PreferenceUtils.setPowerOffDuringOperationsflag(context, true);
			Log.i("pridefen.encryption", getClass().getSimpleName() + "Powering off while operations are running");
		}
	}

}
