/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * The service root comes from the system property "msgraph.serviceRoot", read at every request.
 * Unset, it is the Graph endpoint https://graph.microsoft.com/v1.0, which this machine can't reach,
 * so requests fail as without network. Set to a folder (an absolute path or a file: URL), the
 * drive's requests are served from that folder: it is the drive's root.
 */
package com.microsoft.graph.core;

import com.microsoft.graph.authentication.IAuthenticationAdapter;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.logger.ILogger;

public class DefaultClientConfig implements IClientConfig {
    public static final String SERVICE_ROOT_PROPERTY = "msgraph.serviceRoot";
    public static final String DEFAULT_SERVICE_ROOT = "https://graph.microsoft.com/v1.0";

    private final IAuthenticationAdapter authenticationProvider;
    private final ILogger logger = new DefaultLogger();

    private DefaultClientConfig(final IAuthenticationAdapter authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }

    public static IClientConfig createWithAuthenticationProvider(final IAuthenticationAdapter authenticationProvider) {
        return new DefaultClientConfig(authenticationProvider);
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public IAuthenticationAdapter getAuthenticationProvider() {
        return authenticationProvider;
    }

    @Override
    public String getServiceRoot() {
        return System.getProperty(SERVICE_ROOT_PROPERTY, DEFAULT_SERVICE_ROOT);
    }
}
