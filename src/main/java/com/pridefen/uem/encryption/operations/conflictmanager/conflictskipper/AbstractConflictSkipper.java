package com.pridefen.uem.encryption.operations.conflictmanager.conflictskipper;

import com.pridefen.uem.encryption.item.ConflictItem.ConflictReason;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Takes out of the list the items that cannot be processed, and settles their progress and
 * conflict history, before the list goes to execution.
 */
public abstract class AbstractConflictSkipper {

    /**
     * Direct conflict reasons that always take an item out of the operation, whatever the user
     * chose.
     */
    protected Collection<ConflictReason> operationUnresolvableConflicts;

    public AbstractConflictSkipper() {
        initOperationUnresolvableConflicts();
    }

    /**
     * A missing item has nothing to process, and a KitKat restriction has no resolve dialog.
     * Subclasses call this first and add their own reasons.
     */
    protected void initOperationUnresolvableConflicts() {
        operationUnresolvableConflicts = new HashSet<ConflictReason>();
        operationUnresolvableConflicts.add(ConflictReason.FILE_NOT_EXISTS);
        operationUnresolvableConflicts.add(ConflictReason.KITKAT_RESTRICTION);
    }

    /**
     * Withdraws, from itemsToProcess itself, every item whose direct conflict is unresolvable for
     * the operation or was skipped by the user, and unlocks it. The internal conflicts of the
     * items left are then settled, as their conflicting files are not processed.
     */
    public void skipConflicts(List<ConflictReason> conflictsToSkip, List<AbstractProcessItem> itemsToProcess) {
        Iterator<AbstractProcessItem> iterator = itemsToProcess.iterator();
        while (iterator.hasNext()) {
            AbstractProcessItem item = iterator.next();
            if (isItemToWithdraw(item, conflictsToSkip)) {
                handleItemWithdrawal(item);
                item.resetOperationMarker();
                iterator.remove();
            }
        }
        processInternalConflicts(itemsToProcess);
    }

    private boolean isItemToWithdraw(AbstractProcessItem item, List<ConflictReason> conflictsToSkip) {
        if (!item.isItemInConflict()) {
            return false;
        }
        ConflictReason reason = item.getDirectConflict().getReason();
        return operationUnresolvableConflicts.contains(reason) || conflictsToSkip.contains(reason);
    }

    /**
     * Counts the withdrawn item as done in the progress and records its conflicts.
     */
    public abstract void handleItemWithdrawal(AbstractProcessItem itemToWithdraw);

    /**
     * Counts the conflicting files inside the given items as done and records them.
     */
    protected abstract void processInternalConflicts(List<AbstractProcessItem> excludedItems);
}
