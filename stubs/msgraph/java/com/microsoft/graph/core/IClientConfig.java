/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.core;

import com.microsoft.graph.authentication.IAuthenticationAdapter;
import com.microsoft.graph.logger.ILogger;

public interface IClientConfig {
    ILogger getLogger();

    IAuthenticationAdapter getAuthenticationProvider();

    /** The address requests go to: the Graph endpoint, or a folder on this machine (see DefaultClientConfig). */
    String getServiceRoot();
}
