/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * Turns the answer to one upload chunk into a result: the session while bytes are still expected,
 * the finished item (of the class asked for) once the last byte has arrived.
 */
package com.microsoft.graph.concurrency;

import com.microsoft.graph.extensions.ChunkedUploadResult;
import com.microsoft.graph.extensions.UploadSession;

public class ChunkedUploadResponseHandler<U> {
    private final Class<U> uploadType;

    public ChunkedUploadResponseHandler(final Class<U> uploadType) {
        this.uploadType = uploadType;
    }

    public ChunkedUploadResult<U> generateResult(final Object response) {
        if (response instanceof UploadSession) {
            return new ChunkedUploadResult<U>((UploadSession) response);
        }
        return new ChunkedUploadResult<U>(uploadType.cast(response));
    }
}
