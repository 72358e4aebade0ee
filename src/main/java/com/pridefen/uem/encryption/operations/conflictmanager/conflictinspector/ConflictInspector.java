/*
 * Defines one kind of conflict check over process items: whether any item conflicts, whether all
 * do, whether a single item does, and the intent that asks the user to resolve it.
 */
package com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector;

import android.content.Intent;

import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

public interface ConflictInspector {

    boolean conflictExists(List<AbstractProcessItem> items);

    Intent getResolveRequestIntent(ProgressUtils.OperationType operationType, List<AbstractProcessItem> items);

    boolean isAllInConflict(List<AbstractProcessItem> items);

    boolean isInConflict(AbstractProcessItem item);

}
