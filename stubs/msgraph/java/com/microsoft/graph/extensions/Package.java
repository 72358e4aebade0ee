/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * Package facet (type "oneNote"). A local folder holds no packages, so it stays null.
 */
package com.microsoft.graph.extensions;

public class Package {
    public String type;
}
