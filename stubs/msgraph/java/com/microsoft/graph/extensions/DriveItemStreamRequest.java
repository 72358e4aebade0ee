/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

import java.io.InputStream;
import java.nio.file.Files;

public class DriveItemStreamRequest extends BaseRequest {
    private final String itemRef;
    private final String path;

    DriveItemStreamRequest(final IGraphServiceClient client, final String url, final String itemRef,
                           final String path) {
        super(client, url);
        this.itemRef = itemRef;
        this.path = path;
    }

    /** The file's content; the caller closes the stream. */
    public InputStream get() {
        return send("GET", true, drive -> Files.newInputStream(drive.resolve(itemRef, path, true)));
    }
}
