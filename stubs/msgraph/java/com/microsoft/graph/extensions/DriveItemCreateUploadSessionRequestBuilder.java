/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

public class DriveItemCreateUploadSessionRequestBuilder {
    private final IGraphServiceClient client;
    private final String url;
    private final String itemRef;
    private final String path;

    DriveItemCreateUploadSessionRequestBuilder(final IGraphServiceClient client, final String url,
                                               final String itemRef, final String path) {
        this.client = client;
        this.url = url;
        this.itemRef = itemRef;
        this.path = path;
    }

    public DriveItemCreateUploadSessionRequest buildRequest() {
        return new DriveItemCreateUploadSessionRequest(client, url, itemRef, path);
    }
}
