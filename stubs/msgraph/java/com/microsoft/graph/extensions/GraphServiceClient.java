/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.authentication.IAuthenticationAdapter;
import com.microsoft.graph.core.IClientConfig;
import com.microsoft.graph.logger.ILogger;

/**
 * Hands out /me and /drive request builders whose URLs start at LocalDrive.baseUrl of the service
 * root, so a folder becomes a file URI, whereas the SDK client appends to the service root
 * unchanged.
 */
public class GraphServiceClient implements IGraphServiceClient {
    private final IClientConfig config;

    private GraphServiceClient(final IClientConfig config) {
        this.config = config;
    }

    @Override
    public UserRequestBuilder getMe() {
        return new UserRequestBuilder(this, LocalDrive.baseUrl(getServiceRoot()) + "/me");
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(this, LocalDrive.baseUrl(getServiceRoot()) + "/drive");
    }

    @Override
    public String getServiceRoot() {
        return config.getServiceRoot();
    }

    @Override
    public IAuthenticationAdapter getAuthenticationProvider() {
        return config.getAuthenticationProvider();
    }

    @Override
    public ILogger getLogger() {
        return config.getLogger();
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(final IClientConfig config) {
            this.config = config;
            return this;
        }

        public IGraphServiceClient buildClient() {
            return new GraphServiceClient(config);
        }
    }
}
