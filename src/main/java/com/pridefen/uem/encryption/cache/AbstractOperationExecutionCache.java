/*
 * Keeps a private copy of a prepared Bundle that can be taken only once. The first getPreparedInfo
 * returns a copy and drops the stored one, and every later call returns null.
 */
package com.pridefen.uem.encryption.cache;

import android.os.Bundle;

public abstract class AbstractOperationExecutionCache implements OperationExecutionCache {

    private Bundle operationCache;

    public AbstractOperationExecutionCache(Bundle prepareCache) {
        this.operationCache = (Bundle) prepareCache.clone();
    }

    @Override
    public Bundle getPreparedInfo() {
        if (operationCache != null) {
            Bundle bundle = (Bundle) operationCache.clone();
            operationCache = null;
            return bundle;
        }
        return null;
    }
}
