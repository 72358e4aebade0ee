/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

import java.util.List;

public class DriveItemCollectionPage implements IDriveItemCollectionPage {
    private final List<DriveItem> items;
    private final DriveItemCollectionRequestBuilder nextPage;

    DriveItemCollectionPage(final List<DriveItem> items, final DriveItemCollectionRequestBuilder nextPage) {
        this.items = items;
        this.nextPage = nextPage;
    }

    @Override
    public List<DriveItem> getCurrentPage() {
        return items;
    }

    @Override
    public DriveItemCollectionRequestBuilder getNextPage() {
        return nextPage;
    }
}
