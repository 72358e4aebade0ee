/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

public class DriveRequestBuilder {
    private final IGraphServiceClient client;
    private final String url;

    DriveRequestBuilder(final IGraphServiceClient client, final String url) {
        this.client = client;
        this.url = url;
    }

    public DriveRequest buildRequest() {
        return new DriveRequest(client, url);
    }

    public DriveItemRequestBuilder getRoot() {
        return new DriveItemRequestBuilder(client, url + "/root", "root", null);
    }

    /** The item with this id; "root" names the root. */
    public DriveItemRequestBuilder getItems(final String id) {
        return new DriveItemRequestBuilder(client, url + "/items/" + id, id, null);
    }
}
