/*
 * Summary of one finished operation: its type, processed and not-processed file counts, an id, and
 * a conflict list that starts empty and can be replaced through setConflicts.
 */
package com.pridefen.uem.encryption.item;

import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

public class OperationGlobalResult {

    private ProgressUtils.OperationType operation;

    private int totalFilesProcessed;

    private int notProcessedFilesCount;

    private int id;

    private List<ConflictItem> conflicts;


    /**
     * Returns the live list, so callers can add conflicts to it directly without calling
     * setConflicts.
     */
    public List<ConflictItem> getConflicts() {
        return conflicts;
    }

    /**
     * Replaces the list reference itself; a null passed here makes getConflicts return null.
     */
    public void setConflicts(List<ConflictItem> conflicts) {
        this.conflicts = conflicts;
    }

    public OperationGlobalResult(ProgressUtils.OperationType operation, int totalFilesProcessed, int notProcessedFilesCount, int id) {
        super();

        this.operation = operation;
        this.totalFilesProcessed = totalFilesProcessed;
        this.notProcessedFilesCount = notProcessedFilesCount;
        this.id = id;
        this.conflicts = new ArrayList<>();
    }

    public ProgressUtils.OperationType getOperation() {
        return operation;
    }

    public int getTotalFilesProcessed() {
        return totalFilesProcessed;
    }

    public int getNotProcessedFilesCount() {
        return notProcessedFilesCount;
    }

    public int getId() {
        return id;
    }
}
