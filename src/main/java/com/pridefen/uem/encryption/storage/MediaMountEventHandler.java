package com.pridefen.uem.encryption.storage;

/**
 * Callbacks a storage handler implements for mount and unmount events.
 */
public interface MediaMountEventHandler {

    void onMount();

    void onUnmount(boolean isNavigateHome);

}
