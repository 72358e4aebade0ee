/*
 * Enumerates the outcomes an operation can report, each tagged with whether it counts as a
 * positive result.
 */
package com.pridefen.uem.encryption.enums;

public enum OperationResults {
    RESULT_SUCCESS(true),
    RESULT_FAIL(false),

    CANCEL_WHOLE_OPERATION(false),
    OPERATION_NOT_SUCCESS(false),
    OPERATION_CONFLICT_HANDLED(false),
    OPERATION_SUCCESS(true),
    RESULT_SUCCESS_NOT_MODIFIED(true),
    ;

    private boolean positiveResult;

    OperationResults(boolean positiveResult) {
        this.positiveResult = positiveResult;
    }

    public boolean isPositiveResult() {
        return positiveResult;
    }

    /**
     * Changes the flag on the shared constant, so every later check of that result sees the new
     * value.
     */
    public void setPositiveResult(boolean positiveResult) {
        this.positiveResult = positiveResult;
    }
}
