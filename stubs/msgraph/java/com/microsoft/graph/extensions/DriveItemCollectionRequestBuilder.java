/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * The children of an item, from the skip-th on (next pages carry the skip token).
 */
package com.microsoft.graph.extensions;

public class DriveItemCollectionRequestBuilder {
    private final IGraphServiceClient client;
    private final String url;
    private final String itemRef;
    private final String path;
    private final int skip;

    DriveItemCollectionRequestBuilder(final IGraphServiceClient client, final String url, final String itemRef,
                                      final String path, final int skip) {
        this.client = client;
        this.url = url;
        this.itemRef = itemRef;
        this.path = path;
        this.skip = skip;
    }

    public DriveItemCollectionRequest buildRequest() {
        return new DriveItemCollectionRequest(client, url, itemRef, path, skip);
    }
}
