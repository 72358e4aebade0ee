/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.extensions;

import java.util.List;

public interface IDriveItemCollectionPage {
    List<DriveItem> getCurrentPage();

    /** The request for the next page, or null on the last page. */
    DriveItemCollectionRequestBuilder getNextPage();
}
