/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * A file or folder of the drive. Facets that do not apply are null.
 */
package com.microsoft.graph.extensions;

import java.util.Calendar;

public class DriveItem {
    public String id;
    public String name;
    /** Bytes of a file; for a folder, the bytes of all files below it. */
    public Long size;
    /** Changes when the content changes. */
    public String cTag;
    public Calendar lastModifiedDateTime;
    /** On the root: present, with neither id nor path. */
    public ItemReference parentReference;
    public Root root;
    public Folder folder;
    public File file;
    public Deleted deleted;
    public Package msgraph_package;
}
