/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * Properties sent when an upload session is created. The name comes from the item path, so none are read.
 */
package com.microsoft.graph.extensions;

import java.util.HashMap;
import java.util.Map;

public class DriveItemUploadableProperties {
    private final Map<String, Object> additionalData = new HashMap<>();

    public Map<String, Object> getAdditionalDataManager() {
        return additionalData;
    }
}
