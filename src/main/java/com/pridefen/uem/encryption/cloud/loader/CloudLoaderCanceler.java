/*
 * Holds a cancel flag that one caller sets through cancelLoad and a loading task checks through
 * isCancelLoad.
 */
package com.pridefen.uem.encryption.cloud.loader;

import com.pridefen.uem.encryption.cloud.interfaces.LoadDataCanceler;

public class CloudLoaderCanceler implements LoadDataCanceler {

    /**
     * Volatile, so a value written on one thread is seen by reads on other threads.
     */
    volatile boolean isCanceled = false;


    @Override
    public boolean isCancelLoad() {
        return isCanceled;
    }

    @Override
    public void cancelLoad() {
        isCanceled = true;
    }
}
