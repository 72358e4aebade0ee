/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

public class UserRequestBuilder {
    private final IGraphServiceClient client;
    private final String url;

    UserRequestBuilder(final IGraphServiceClient client, final String url) {
        this.client = client;
        this.url = url;
    }

    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(client, url + "/drive");
    }
}
