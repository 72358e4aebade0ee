/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * One request: its URL and headers, passed to the authentication adapter, then run against the
 * drive (LocalDrive). Failures reach the caller as ClientException / GraphServiceException.
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.GraphErrorCodes;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.options.HeaderOption;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

abstract class BaseRequest implements IHttpRequest {
    final IGraphServiceClient client;
    final String url;
    private final List<HeaderOption> headers = new ArrayList<>();

    BaseRequest(final IGraphServiceClient client, final String url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public URL getRequestUrl() {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new ClientException("Invalid request URL " + url, e, GraphErrorCodes.InvalidRequest);
        }
    }

    @Override
    public List<HeaderOption> getHeaders() {
        return headers;
    }

    @Override
    public void addHeader(final String name, final String value) {
        headers.add(new HeaderOption(name, value));
    }

    interface Call<T> {
        T run(LocalDrive drive) throws IOException;
    }

    /** Runs the request; unless authenticate is false, it must first get a bearer token from the adapter. */
    <T> T send(final String method, final boolean authenticate, final Call<T> call) {
        final String requestLine = method + " " + url;
        client.getLogger().logDebug(requestLine);
        if (authenticate) {
            client.getAuthenticationProvider().authenticateRequest(this);
            if (!hasBearerToken()) {
                throw new GraphServiceException(requestLine, 401, "Unauthorized", GraphErrorCodes.Unauthenticated,
                        "No access token was sent with the request");
            }
        }
        final LocalDrive drive = LocalDrive.open(client.getServiceRoot(), requestLine);
        try {
            return call.run(drive);
        } catch (IOException | UncheckedIOException e) {
            throw new ClientException("Error during http request", e, GraphErrorCodes.GeneralException);
        }
    }

    private boolean hasBearerToken() {
        for (HeaderOption header : headers) {
            if ("Authorization".equalsIgnoreCase(header.getName())) {
                final String token = header.getValue().replaceFirst("(?i)^bearer\\s*", "").trim();
                return !token.isEmpty() && !"null".equals(token);
            }
        }
        return false;
    }
}
