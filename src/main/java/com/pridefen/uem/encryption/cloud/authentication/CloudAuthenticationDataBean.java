package com.pridefen.uem.encryption.cloud.authentication;

import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;

import java.io.Serializable;

/**
 * Login and password entered for a cloud, and the outcome of checking them. Travels from
 * CloudAuthenticationUnit to AuthenticationBroadcastReceiver as an intent extra.
 */
public class CloudAuthenticationDataBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String login;
    private final String password;
    private boolean result;
    private ESCloudOperationException authorizationError;

    public CloudAuthenticationDataBean(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * True once the cloud accepted the login and password.
     */
    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * Why the check failed; null while it has not failed.
     */
    public ESCloudOperationException getAuthorizationError() {
        return authorizationError;
    }

    public void setAuthorizationError(ESCloudOperationException authorizationError) {
        this.authorizationError = authorizationError;
    }
}
