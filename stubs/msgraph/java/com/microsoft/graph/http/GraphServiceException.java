/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * An error answered by the drive. The message holds the request line, the HTTP status
 * (e.g. "404 : Not Found") and the service error.
 */
package com.microsoft.graph.http;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.GraphErrorCodes;

public class GraphServiceException extends ClientException {
    private final GraphError serviceError;

    public GraphServiceException(final String requestLine, final int status, final String reason,
                                 final GraphErrorCodes code, final String text) {
        super(requestLine + "\n" + status + " : " + reason + "\n" + serviceCode(code) + ": " + text,
                null, code);
        serviceError = new GraphError(serviceCode(code), text);
    }

    public GraphError getServiceError() {
        return serviceError;
    }

    private static String serviceCode(final GraphErrorCodes code) {
        return Character.toLowerCase(code.name().charAt(0)) + code.name().substring(1);
    }
}
