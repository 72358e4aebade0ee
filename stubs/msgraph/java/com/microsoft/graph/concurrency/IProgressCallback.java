/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.concurrency;

public interface IProgressCallback<T> extends ICallback<T> {
    void progress(long current, long max);
}
