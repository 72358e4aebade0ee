/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

import java.util.ArrayList;
import java.util.List;

public class DriveItemCollectionRequest extends BaseRequest {
    /** Children per page, as the service pages them. */
    static final int PAGE_SIZE = 200;

    private final String childrenUrl;
    private final String itemRef;
    private final String path;
    private final int skip;

    DriveItemCollectionRequest(final IGraphServiceClient client, final String childrenUrl, final String itemRef,
                               final String path, final int skip) {
        super(client, skip == 0 ? childrenUrl : childrenUrl + "?$skiptoken=" + skip);
        this.childrenUrl = childrenUrl;
        this.itemRef = itemRef;
        this.path = path;
        this.skip = skip;
    }

    /** One page of the children, sorted by name; getNextPage() is null on the last. */
    public IDriveItemCollectionPage get() {
        return send("GET", true, drive -> {
            final List<DriveItem> children = drive.children(drive.resolve(itemRef, path, true));
            final int from = Math.min(skip, children.size());
            final int to = Math.min(from + PAGE_SIZE, children.size());
            final DriveItemCollectionRequestBuilder next = to < children.size()
                    ? new DriveItemCollectionRequestBuilder(client, childrenUrl, itemRef, path, to)
                    : null;
            return new DriveItemCollectionPage(new ArrayList<>(children.subList(from, to)), next);
        });
    }

    /** Creates the child described: a folder when item.folder is set (409 NameAlreadyExists if taken). */
    public DriveItem post(final DriveItem item) {
        return send("POST", true, drive -> drive.createChild(drive.resolve(itemRef, path, true), item));
    }
}
