package com.pridefen.uem.encryption.exceptions;

import com.pridefen.uem.encryption.item.ConflictItem;

/**
 * Unchecked, so callers are not forced to catch it.
 */
public class ESOperationException extends RuntimeException {

    private static final long serialVersionUID = 1395664375270150612L;
    protected String conflictReason;
    private boolean operationGlobalError;
    protected ConflictItem.ConflictReason operationConflictReason;

    public ESOperationException() {
        super();
    }

    /**
     * Constructor which sets exception conflict reason
     *
     * @param conflictReason conflict reason
     * @param msg message
     */
    public ESOperationException(String conflictReason, String msg) {
        super(msg);
        this.conflictReason = conflictReason;

    }

    /**
     * constructor which sets exception conflict reason and flag isGlobalError
     *
     * @param conflictReason conflict reason
     * @param msg message
     * @param isGlobalError true if isGlobalError and false in other case
     */
    public ESOperationException(String conflictReason, String msg, boolean isGlobalError) {
        // Sets only the string reason; getOperationConflictReason returns null for exceptions
        // built this way.
        this(conflictReason, msg);
        this.operationGlobalError = isGlobalError;
    }

    /**
     * constructor which sets exception conflict reason and flag isGlobalError
     *
     * @param conflictReason conflict reason
     * @param msg message
     * @param isGlobalError true if isGlobalError and false in other case
     */
    public ESOperationException(ConflictItem.ConflictReason conflictReason, String msg, boolean isGlobalError) {
        // Sets only the enum reason; getConflictReason returns null for exceptions built this way.
        super(msg);
        this.operationConflictReason = conflictReason;
        this.operationGlobalError = isGlobalError;
    }

    /**
     * Gets conflict reason
     *
     * @return conflict reason as string
     */
    public String getConflictReason() {
        return conflictReason;
    }

    /**
     * indicates whether the operation can be continued or not
     *
     * @return {@code true} if operation cannot be continued
     */
    public boolean isOperationGlobalError() {
        return operationGlobalError;
    }

    /**
     * Set flag of global error
     *
     * @param operationGlobalError sets true if operation have to be aborted immediately
     */
    public void setOperationGlobalError(boolean operationGlobalError) {
        this.operationGlobalError = operationGlobalError;
    }

    public ConflictItem.ConflictReason getOperationConflictReason() {
        return operationConflictReason;
    }

    public void setOperationConflictReason(ConflictItem.ConflictReason operationConflictReason) {
        this.operationConflictReason = operationConflictReason;
    }

}
