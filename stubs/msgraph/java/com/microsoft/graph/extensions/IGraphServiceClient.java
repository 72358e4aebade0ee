/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.authentication.IAuthenticationAdapter;
import com.microsoft.graph.logger.ILogger;

public interface IGraphServiceClient {
    /** /me: the signed-in user. */
    UserRequestBuilder getMe();

    /** /drive: the signed-in user's drive. */
    DriveRequestBuilder getDrive();

    String getServiceRoot();

    IAuthenticationAdapter getAuthenticationProvider();

    ILogger getLogger();
}
