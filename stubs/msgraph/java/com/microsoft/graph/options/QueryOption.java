/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.options;

/** A query string parameter. */
public class QueryOption extends Option {
    public QueryOption(final String name, final String value) {
        super(name, value);
    }
}
