/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * Storage space of the drive in bytes.
 */
package com.microsoft.graph.extensions;

public class Quota {
    public Long total;
    public Long used;
    public Long remaining;
}
