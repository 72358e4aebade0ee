/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

public class DriveItemRequest extends BaseRequest {
    private final String itemRef;
    private final String path;

    DriveItemRequest(final IGraphServiceClient client, final String url, final String itemRef, final String path) {
        super(client, url);
        this.itemRef = itemRef;
        this.path = path;
    }

    public DriveItem get() {
        return send("GET", true, drive -> drive.item(drive.resolve(itemRef, path, true)));
    }

    /** Renames the item to item.name (409 NameAlreadyExists when that name is taken). */
    public DriveItem patch(final DriveItem item) {
        return send("PATCH", true, drive -> drive.update(drive.resolve(itemRef, path, true), item));
    }

    /** Deletes the item, a folder with everything in it. */
    public void delete() {
        send("DELETE", true, drive -> {
            drive.delete(drive.resolve(itemRef, path, true));
            return null;
        });
    }
}
