/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * Addresses an item by id, optionally followed by a path below it (getItemWithPath).
 */
package com.microsoft.graph.extensions;

public class DriveItemRequestBuilder {
    private final IGraphServiceClient client;
    private final String url;
    private final String itemRef;
    private final String path;

    DriveItemRequestBuilder(final IGraphServiceClient client, final String url, final String itemRef,
                            final String path) {
        this.client = client;
        this.url = url;
        this.itemRef = itemRef;
        this.path = path;
    }

    public DriveItemRequest buildRequest() {
        return new DriveItemRequest(client, url, itemRef, path);
    }

    /** The item at this percent-encoded path below this one. */
    public DriveItemRequestBuilder getItemWithPath(final String itemPath) {
        return new DriveItemRequestBuilder(client, url + ":/" + itemPath + ":", itemRef,
                path == null ? itemPath : path + "/" + itemPath);
    }

    public DriveItemCollectionRequestBuilder getChildren() {
        return new DriveItemCollectionRequestBuilder(client, url + "/children", itemRef, path, 0);
    }

    public DriveItemStreamRequestBuilder getContent() {
        return new DriveItemStreamRequestBuilder(client, url + "/content", itemRef, path);
    }

    /** Its properties are not read: the file's name is the last part of the path. */
    public DriveItemCreateUploadSessionRequestBuilder getCreateUploadSession(
            final DriveItemUploadableProperties item) {
        return new DriveItemCreateUploadSessionRequestBuilder(client, url + "/createUploadSession", itemRef, path);
    }
}
