/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * Folder facet of a DriveItem.
 */
package com.microsoft.graph.extensions;

public class Folder {
    /** Number of items directly inside the folder. */
    public Integer childCount;
}
