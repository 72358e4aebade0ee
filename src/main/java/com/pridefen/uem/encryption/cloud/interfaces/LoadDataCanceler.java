package com.pridefen.uem.encryption.cloud.interfaces;

/**
 * Handle for signalling the loader to cancel the loading of cloud data
 */
public interface LoadDataCanceler {

    /**
     * Reports whether cancelLoad was requested.
     */
    boolean isCancelLoad();

    /**
     * Only signals; loading stops where the loader checks isCancelLoad.
     */
    void cancelLoad();
}
