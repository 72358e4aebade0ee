/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * Where an item lies: the parent's id and path ("/drive/root:" or "/drive/root:/Docs/Sub").
 */
package com.microsoft.graph.extensions;

public class ItemReference {
    public String id;
    public String path;
}
