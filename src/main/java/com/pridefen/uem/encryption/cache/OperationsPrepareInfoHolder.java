/*
 * Process-wide store that keeps one prepared Bundle per operation type until it is read. saveCache
 * replaces any earlier entry, getCache removes and returns it, and clearCache discards it unread.
 */
package com.pridefen.uem.encryption.cache;

import android.os.Bundle;

import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.HashMap;
import java.util.Map;

public class OperationsPrepareInfoHolder {

    private Map<ProgressUtils.OperationType, Bundle> prepareCache;

    private static volatile OperationsPrepareInfoHolder instance;

    private OperationsPrepareInfoHolder() {
        prepareCache = new HashMap<>();
    }

    public static OperationsPrepareInfoHolder getInstance() {
        if (instance == null) {
            instance = new OperationsPrepareInfoHolder();
        }
        return instance;
    }

    /**
     * A null operation is rejected, so the map never holds a null key. A null bundle is stored as
     * is.
     */
    public void saveCache(ProgressUtils.OperationType operation, Bundle bundle) {
        if (operation == null) {
            throw new IllegalArgumentException(" operation param is invalid");
        }
        prepareCache.put(operation, bundle);
    }

    public Bundle getCache(ProgressUtils.OperationType operation) {
        // Returns null when nothing was saved, and a second call for the same type also returns
        // null.
        return prepareCache.remove(operation);
    }

    public void clearCache(ProgressUtils.OperationType operation) {
        if (operation == null) {
            return;
        }
        prepareCache.remove(operation);
    }
}
