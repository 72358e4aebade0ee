/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

public class DriveRequest extends BaseRequest {
    DriveRequest(final IGraphServiceClient client, final String url) {
        super(client, url);
    }

    /** The drive, with its quota. */
    public Drive get() {
        return send("GET", true, drive -> drive.drive());
    }
}
