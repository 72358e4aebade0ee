/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * The answer to one chunk: the upload session while bytes are missing, the finished item after
 * the last chunk, or the error.
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.core.ClientException;

public class ChunkedUploadResult<U> {
    private final U item;
    private final UploadSession session;
    private final ClientException error;

    private ChunkedUploadResult(final U item, final UploadSession session, final ClientException error) {
        this.item = item;
        this.session = session;
        this.error = error;
    }

    public ChunkedUploadResult(final U item) {
        this(item, null, null);
    }

    public ChunkedUploadResult(final UploadSession session) {
        this(null, session, null);
    }

    public ChunkedUploadResult(final ClientException error) {
        this(null, null, error);
    }

    /** True after the last chunk: getItem() is the uploaded file. */
    public boolean uploadCompleted() {
        return item != null;
    }

    /** True when the chunk was taken, the last one included. */
    public boolean chunkCompleted() {
        return item != null || session != null;
    }

    public boolean hasError() {
        return error != null;
    }

    public U getItem() {
        return item;
    }

    public ClientException getError() {
        return error;
    }
}
