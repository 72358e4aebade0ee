/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * Facet present only on the drive's root item.
 */
package com.microsoft.graph.extensions;

public class Root {
}
