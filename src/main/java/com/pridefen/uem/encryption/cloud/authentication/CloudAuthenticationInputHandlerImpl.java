/*
 * Forwards login and confirmation-code input, and the completion check, to the cloud manager that
 * CloudUtils returns for the storage given at construction.
 */
package com.pridefen.uem.encryption.cloud.authentication;

import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.interfaces.AuthenticationInputHandler;

public class CloudAuthenticationInputHandlerImpl implements AuthenticationInputHandler {

	private CloudStorages cloudStorage;

	public CloudAuthenticationInputHandlerImpl(CloudStorages cloudStorage) {
		this.cloudStorage = cloudStorage;
	}

	@Override
	public void handleAuthenticationInput(String login, String confirmationCode) {
		// The manager is looked up again on every call and cast to AuthenticationInputHandler; a
		// manager that does not implement that interface throws ClassCastException.
		AuthenticationInputHandler handler = (AuthenticationInputHandler) CloudUtils.getCloudManager(cloudStorage);
		handler.handleAuthenticationInput(login, confirmationCode);
	}
	
	@Override
	public boolean isAuthenticationComplete() {
		AuthenticationInputHandler handler = (AuthenticationInputHandler) CloudUtils.getCloudManager(cloudStorage);
		return handler.isAuthenticationComplete();
	}
}
