/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.http;

import com.microsoft.graph.options.HeaderOption;

import java.net.URL;
import java.util.List;

public interface IHttpRequest {
    URL getRequestUrl();

    List<HeaderOption> getHeaders();

    void addHeader(String name, String value);
}
