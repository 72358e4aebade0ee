/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.concurrency;

import com.microsoft.graph.core.ClientException;

public interface ICallback<T> {
    void success(T result);

    void failure(ClientException ex);
}
