/*
 * Runs one cloud authorization request off the main thread and reports progress and outcome to the
 * UI through local broadcasts. startAuthentication first broadcasts a start flag, then runs an
 * AsyncTask that calls makeAuthorizationRequest in the background. Back on the main thread, the
 * task calls finishAuthentication only when the returned bean reports success. It then broadcasts
 * that bean under the same action, so AuthenticationBroadcastReceiver sees a start message
 * followed by one result message.
 */
package com.pridefen.uem.encryption.cloud.authentication;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.broadcastreceivers.AuthenticationBroadcastReceiver;
import com.pridefen.uem.encryption.cloud.interfaces.CloudAuthenticator;
import com.pridefen.uem.encryption.interfaces.AuthenticationVisualisation;

import java.io.Serializable;

public class CloudAuthenticationUnit implements Serializable, ResourceReleaser {

	private static final long serialVersionUID = 7194077466124309428L;

	CloudAuthenticator cloudManager;
	CloudAuthenticationDataBean authenticationData;
	CloudAuthenticationAsyncTask authenticationAsyncTask;
	AuthenticationVisualisation authenticationVisualisation;

	public CloudAuthenticationUnit(
			CloudAuthenticator cloudManager,
			CloudAuthenticationDataBean authenticationData) {
		this.cloudManager = cloudManager;
		this.authenticationData = authenticationData;
	}

	public void startAuthentication() {
		// The start broadcast goes out before the task exists, so the receiver enters progress
		// mode before any result can arrive.
		sendAuthenticationStartToUI();

		authenticationAsyncTask = new CloudAuthenticationAsyncTask(cloudManager,
				authenticationData);
		// execute returns at once while the request runs in the background; doInBackground ignores
		// this argument and uses the bean handed to the constructor.
		authenticationAsyncTask.execute(authenticationData);
		authenticationAsyncTask = null;
	}
	
	/**
	 * The bean travels as a Serializable extra, and the receiver casts it back to
	 * CloudAuthenticationDataBean.
	 */
	public void sendAuthenticationResultToUI(CloudAuthenticationDataBean cloudAuthenticationDataBean) {
			Intent authenticationResultIntent = new Intent(AuthenticationBroadcastReceiver.AUTHENTICATION_RESULT_ACTION);
			authenticationResultIntent.putExtra(AuthenticationBroadcastReceiver.AUTHENTICATION_RESULT_EXTRA, cloudAuthenticationDataBean);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext());
			lbm.sendBroadcast(authenticationResultIntent);
	}
	
	/**
	 * Uses the result action as well, but sends only the start flag and no bean; the receiver
	 * checks that flag before it touches any bean.
	 */
	public void sendAuthenticationStartToUI() {
			Intent authenticationResultIntent = new Intent(AuthenticationBroadcastReceiver.AUTHENTICATION_RESULT_ACTION);
			authenticationResultIntent.putExtra(AuthenticationBroadcastReceiver.AUTHENTICATION_EXTRA_START,true);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext());
			lbm.sendBroadcast(authenticationResultIntent);
	}
	
	@Override
	public void releaseResources() {
		authenticationAsyncTask = null;
	}

	/**
	 * Inner class, so onPostExecute can call the outer sendAuthenticationResultToUI on the main
	 * thread.
	 */
	class CloudAuthenticationAsyncTask extends
			AsyncTask<CloudAuthenticationDataBean, Long, CloudAuthenticationDataBean> {

		CloudAuthenticator cloudAuthenticationer;
		CloudAuthenticationDataBean authenticationData;

		public CloudAuthenticationAsyncTask(
				CloudAuthenticator cloudAuthenticationer,
				CloudAuthenticationDataBean authenticationData) {
			this.cloudAuthenticationer = cloudAuthenticationer;
			this.authenticationData = authenticationData;
		}

		@Override
		protected CloudAuthenticationDataBean doInBackground(
				CloudAuthenticationDataBean... params) {
			// The field is replaced with the bean the authenticator returns, so onPostExecute
			// reads the same object it receives as result.
			authenticationData = cloudAuthenticationer
					.makeAuthorizationRequest(authenticationData);
			return authenticationData;
		}

		@Override
		protected void onPostExecute(
				CloudAuthenticationDataBean result) {
			super.onPostExecute(result);
			// Only a successful request is finished by the authenticator; failures skip this but
			// are still broadcast.
			if (authenticationData.isResult()) {
				cloudAuthenticationer.finishAuthentication(result);
			}
			sendAuthenticationResultToUI(result);
		}
	}
}
