/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * Thrown when a request can't be made or answered: no connection, no sign-in, or (as the
 * subclass GraphServiceException) an error returned by the drive.
 */
package com.microsoft.graph.core;

public class ClientException extends RuntimeException {
    private final GraphErrorCodes errorCode;

    public ClientException(final String message, final Throwable cause, final GraphErrorCodes errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public boolean isError(final GraphErrorCodes expectedCode) {
        return errorCode == expectedCode;
    }
}
