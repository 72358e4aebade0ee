/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * The error part of a failed answer, as the service writes it (code such as "itemNotFound").
 */
package com.microsoft.graph.http;

public class GraphError {
    public String code;
    public String message;

    public GraphError(final String code, final String message) {
        this.code = code;
        this.message = message;
    }
}
