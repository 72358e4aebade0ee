/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * The app's AuthenticationAdapterImpl (MSAL) implements it. Every drive request except upload
 * chunks is passed to authenticateRequest before it runs; one that then carries no bearer token
 * is answered 401 Unauthenticated.
 */
package com.microsoft.graph.authentication;

import android.app.Activity;

import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.IHttpRequest;

public interface IAuthenticationAdapter {
    void login(Activity activity, ICallback<Void> callback);

    void loginSilent(ICallback<Void> callback);

    void logout(ICallback<Void> callback);

    String getAccessToken() throws ClientException;

    void authenticateRequest(IHttpRequest request);
}
