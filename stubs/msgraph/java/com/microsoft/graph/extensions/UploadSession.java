/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * An upload in progress; its chunks are sent to uploadUrl.
 */
package com.microsoft.graph.extensions;

public class UploadSession {
    public String uploadUrl;
}
