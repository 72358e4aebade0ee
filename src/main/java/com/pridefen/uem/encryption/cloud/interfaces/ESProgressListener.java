package com.pridefen.uem.encryption.cloud.interfaces;

/**
 * UI progress listener.
 * <br/>
 * Implementations of this interface may be used as callback for notifying UI about upload delete or download progress.
 * This interface extracts two methods for convenience.
 *
 * @see #onFinish()
 * @see #onProgress(long, long)
 */
public interface ESProgressListener {
    /**
     * notifies UI with current number of transferred bytes
     *
     * @param current current number of transferred bytes
     * @param total   total size of bytes transferred
     */
    void onProgress(long current, long total);

    /**
     * method for notifying UI about finishing of upload download or delete procedures.
     * It may consist some tasks like updating
     * list in adapter, refreshing views and so on
     */

    void onFinish();


}
