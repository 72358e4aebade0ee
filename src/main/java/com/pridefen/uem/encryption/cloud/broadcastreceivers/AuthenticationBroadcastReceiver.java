/*
 * Turns the local broadcasts sent by CloudAuthenticationUnit into calls on an
 * AuthenticationVisualisation. A broadcast carrying the start flag switches the view into progress
 * mode. Otherwise the attached bean decides the outcome: success hides the UI, and failure shows
 * the bean's error and switches to error mode.
 */
package com.pridefen.uem.encryption.cloud.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.cloud.authentication.CloudAuthenticationDataBean;
import com.pridefen.uem.encryption.interfaces.AuthenticationVisualisation;

public class AuthenticationBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Sender and receiver share these keys, and start and result messages both use this one
	 * action.
	 */
	public static String AUTHENTICATION_RESULT_ACTION = "authentication_result_action";
	public static String AUTHENTICATION_RESULT_EXTRA = "authentication_extra_result_data";
	public static String AUTHENTICATION_EXTRA_START = "authentication_extra_start";
	
	AuthenticationVisualisation authenticationVisualisation;
	CloudAuthenticationDataBean authenticationDataBean;

	public AuthenticationBroadcastReceiver(
			AuthenticationVisualisation authenticationVisualisation) {
		super();
		this.authenticationVisualisation = authenticationVisualisation;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Start broadcasts carry no bean, so this is null for them, and the start check below must
		// run before isResult is called.
		authenticationDataBean = (CloudAuthenticationDataBean) intent
				.getSerializableExtra(AUTHENTICATION_RESULT_EXTRA);
		
		if (intent.getBooleanExtra(AUTHENTICATION_EXTRA_START, false)) {
			authenticationVisualisation.enableProgressMode();
			return;
		}

		// Reached only for result broadcasts, which always carry a bean from
		// sendAuthenticationResultToUI.
		if (authenticationDataBean.isResult()) {
			authenticationVisualisation.hideUI();
		} else {
			authenticationVisualisation.setError(authenticationDataBean
					.getAuthorizationError());
			authenticationVisualisation.enableErrorMode();
		}
	}

}
