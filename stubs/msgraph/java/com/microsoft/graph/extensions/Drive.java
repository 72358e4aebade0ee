/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * The signed-in user's drive.
 */
package com.microsoft.graph.extensions;

public class Drive {
    public Quota quota;
}
