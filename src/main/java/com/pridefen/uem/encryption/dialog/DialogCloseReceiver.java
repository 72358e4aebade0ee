/*
 * Dismisses the dialog it was given whenever it receives a broadcast; FILTER is the intended
 * action string.
 */
package com.pridefen.uem.encryption.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DialogCloseReceiver extends BroadcastReceiver {
	static final String FILTER = "CLOSE_DIALOG";
	private BaseBroadcastReceiverDialog dlg;

	DialogCloseReceiver(BaseBroadcastReceiverDialog dlg) {
		this.dlg = dlg;
	}

	public void onReceive(Context context, Intent intent) {
		dlg.dismissAllowingStateLoss();
	}
}
