/*
 * Read-once cache of prepared copy data; all behaviour comes from AbstractOperationExecutionCache.
 */
package com.pridefen.uem.encryption.cache;

import android.os.Bundle;

public class CopyExecutionCache extends AbstractOperationExecutionCache {

    public CopyExecutionCache(Bundle prepareCache) {
        super(prepareCache);
    }

}
