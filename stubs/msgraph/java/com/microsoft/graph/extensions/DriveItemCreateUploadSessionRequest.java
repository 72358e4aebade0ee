/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

public class DriveItemCreateUploadSessionRequest extends BaseRequest {
    private final String itemRef;
    private final String path;

    DriveItemCreateUploadSessionRequest(final IGraphServiceClient client, final String url, final String itemRef,
                                        final String path) {
        super(client, url);
        this.itemRef = itemRef;
        this.path = path;
    }

    /** Opens an upload of the file at the item's path; its folder must exist (404 ItemNotFound). */
    public UploadSession post() {
        return send("POST", true, drive -> drive.createUploadSession(drive.resolve(itemRef, path, false)));
    }
}
