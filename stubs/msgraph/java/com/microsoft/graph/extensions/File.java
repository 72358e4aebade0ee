/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * File facet of a DriveItem.
 */
package com.microsoft.graph.extensions;

public class File {
    public String mimeType;
}
