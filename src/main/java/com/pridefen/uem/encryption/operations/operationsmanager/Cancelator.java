/*
 * Process-wide singleton holding a cancel flag for each operation type; one party sets a flag and
 * running work polls it.
 */
package com.pridefen.uem.encryption.operations.operationsmanager;

import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Cancelator {

    private static Cancelator instance;
    /**
     * Synchronized, so flags can be set and read from different threads; a type with no entry
     * counts as not canceled.
     */
    private final Map<ProgressUtils.OperationType, Boolean> flagsMap = Collections.synchronizedMap(new HashMap<>());

    private Cancelator() {
    }

    public static synchronized Cancelator getInstance() {
        if (instance == null) {
            instance = new Cancelator();
        }
        return instance;
    }

    public void setCanceled(ProgressUtils.OperationType operation) {
        flagsMap.put(operation, true);
    }

    public boolean isCanceled(ProgressUtils.OperationType operation) {
        Boolean flag = flagsMap.get(operation);
        return flag == null ? false : flag;
    }

    public void resetCanceled(ProgressUtils.OperationType operation) {
        // Removing the entry makes isCanceled false again: after setCanceled(t), isCanceled(t) is
        // true; after resetCanceled(t), it is false.
        flagsMap.remove(operation);
    }
}
