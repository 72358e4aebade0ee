/*
 * Reports a conflict only on the KitKat release when any item sits on external storage; it gives
 * no per-item or all-items result and builds no resolve intent.
 */
package com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.impl;

import android.content.Intent;
import android.os.Build;

import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.ConflictInspector;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

public class KitKatRestrictedConflictInspector implements ConflictInspector {

    @Override
    public boolean conflictExists(List<AbstractProcessItem> items) {
        // KITKAT is API level 19, so every other level, higher or lower, returns false before any
        // item is looked at.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT){
            return false;
        }

        for (AbstractProcessItem item : items) {
            if (item.getStorageType().equals(StorageType.External)){
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean isAllInConflict(List<AbstractProcessItem> items) {
        return false;
    }

    @Override
    public boolean isInConflict(AbstractProcessItem item) {
        return false;
    }

    @Override
    public Intent getResolveRequestIntent(ProgressUtils.OperationType operationType, List<AbstractProcessItem> items) {
        // No dialog intent is built for this reason; callers receive null.
        return null;
    }
}
