/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * The legacy Microsoft-account adapter, which the app uses only below Android 4.1 (it uses MSAL
 * above). No Microsoft-account sign-in is provided here: login reports AuthenticationFailure,
 * getAccessToken throws, and requests go out without a token, so the drive answers
 * Unauthenticated.
 */
package com.microsoft.graph.authentication;

import android.app.Activity;
import android.app.Application;

import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.GraphErrorCodes;
import com.microsoft.graph.http.IHttpRequest;

public abstract class MSAAuthAndroidAdapter implements IAuthenticationAdapter {

    public MSAAuthAndroidAdapter(final Application application) {
    }

    public abstract String getClientId();

    public abstract String[] getScopes();

    @Override
    public void login(final Activity activity, final ICallback<Void> callback) {
        callback.failure(notSignedIn());
    }

    @Override
    public void loginSilent(final ICallback<Void> callback) {
        callback.failure(notSignedIn());
    }

    @Override
    public void logout(final ICallback<Void> callback) {
        callback.success(null);
    }

    @Override
    public String getAccessToken() throws ClientException {
        throw notSignedIn();
    }

    @Override
    public void authenticateRequest(final IHttpRequest request) {
    }

    private ClientException notSignedIn() {
        return new ClientException("No Microsoft account is signed in for " + getClientId(),
                new IllegalStateException("Microsoft account sign-in is not available"),
                GraphErrorCodes.AuthenticationFailure);
    }
}
