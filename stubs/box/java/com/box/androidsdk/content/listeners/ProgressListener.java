/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.listeners;

/**
 * Told the byte count transferred so far after each chunk of an upload or download.
 */
public interface ProgressListener {

    void onProgressChanged(long numBytes, long totalBytes);
}
