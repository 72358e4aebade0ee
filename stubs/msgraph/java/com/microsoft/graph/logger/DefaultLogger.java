/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.logger;

import android.util.Log;

/** Logs each request line under the tag "GraphServiceClient" once the level is Debug. */
public class DefaultLogger implements ILogger {
    private volatile LoggerLevel level = LoggerLevel.Error;

    @Override
    public void setLoggingLevel(final LoggerLevel level) {
        this.level = level;
    }

    @Override
    public LoggerLevel getLoggingLevel() {
        return level;
    }

    @Override
    public void logDebug(final String message) {
        if (level == LoggerLevel.Debug) {
            Log.d("GraphServiceClient", message);
        }
    }
}
