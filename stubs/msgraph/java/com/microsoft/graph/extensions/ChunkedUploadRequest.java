/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * Sends one chunk of an upload session (bytes beginIndex..beginIndex+chunkSize-1 of totalLength).
 * Upload URLs need no token. A chunk that fails to arrive is sent again, up to maxRetry times in
 * all; an error answered by the drive is returned at once.
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.concurrency.ChunkedUploadResponseHandler;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.options.Option;

import java.util.List;

public class ChunkedUploadRequest extends BaseRequest {
    private final byte[] chunk;
    private final int chunkSize;
    private final int maxRetry;
    private final int beginIndex;
    private final int totalLength;

    /** The options are not read: the finished file replaces any file at its path. */
    public ChunkedUploadRequest(final String uploadUrl, final IGraphServiceClient client, final List<Option> options,
                                final byte[] chunk, final int chunkSize, final int maxRetry,
                                final int beginIndex, final int totalLength) {
        super(client, uploadUrl);
        this.chunk = chunk;
        this.chunkSize = chunkSize;
        this.maxRetry = maxRetry;
        this.beginIndex = beginIndex;
        this.totalLength = totalLength;
        addHeader("Content-Range", "bytes " + beginIndex + "-" + (beginIndex + chunkSize - 1) + "/" + totalLength);
    }

    public <U> ChunkedUploadResult<U> upload(final ChunkedUploadResponseHandler<U> responseHandler) {
        for (int attempt = 1; ; attempt++) {
            try {
                return responseHandler.generateResult(send("PUT", false,
                        drive -> drive.putChunk(url, chunk, chunkSize, beginIndex, totalLength)));
            } catch (GraphServiceException e) {
                return new ChunkedUploadResult<U>(e);
            } catch (ClientException e) {
                if (attempt >= maxRetry) {
                    return new ChunkedUploadResult<U>(e);
                }
            }
        }
    }
}
