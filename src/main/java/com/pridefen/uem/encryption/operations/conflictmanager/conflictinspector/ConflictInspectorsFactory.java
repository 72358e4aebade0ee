/*
 * Hands out one shared factory that maps a conflict reason to an inspector for that reason; each
 * call creates a fresh inspector, so inspectors never share state through the factory.
 */
package com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector;

import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.impl.BusyItemsInsideInspector;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.impl.KitKatRestrictedConflictInspector;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.impl.MediaUnmountedInspector;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.impl.NoWritePermissionInspector;

public class ConflictInspectorsFactory {

    private static volatile ConflictInspectorsFactory instance = null;

    private ConflictInspectorsFactory() {
    }

    /**
     * Creates the single instance lazily on the first call; later calls return the stored one.
     */
    public static final ConflictInspectorsFactory getInstance() {
        if (instance == null) {
            instance = new ConflictInspectorsFactory();
        }
        return instance;
    }

    /**
     * Returns null for FILE_IS_BUSY and for any reason not listed, so callers must check the
     * result; a null reason makes the switch throw NullPointerException.
     */
    public ConflictInspector getConflictInspector(ConflictItem.ConflictReason conflictReason) {
        switch (conflictReason) {
            case FILE_IS_BUSY:
                break;
            case NO_WRITE_PERMISSION:
                return new NoWritePermissionInspector();
            case CONTAINS_UNDER_OPERATION_ITEMS:
                return new BusyItemsInsideInspector();
            case KITKAT_RESTRICTION:
                return new KitKatRestrictedConflictInspector();
            case MEDIA_UNMOUNTED:
                return new MediaUnmountedInspector();
        }
        return null;
    }

}
