/*
 * Adds cloud details to the operation exception: an enum that may be a ConflictItem.CloudError or
 * a ConflictItem.ConflictReason, a numeric error code, and a flag for retrying with exponential
 * back-off. The enum constructors pass the constant's name up as the string conflict reason and
 * keep the constant in the matching field. The longer constructors chain to that one before
 * setting their extra value.
 */
package com.pridefen.uem.encryption.exceptions;

import com.pridefen.uem.encryption.item.ConflictItem;

public class ESCloudOperationException extends ESOperationException {

    private static final long serialVersionUID = -6068270512300556567L;
    private boolean useExpBackOff = false;
    private ConflictItem.CloudError cloudError;
    private ConflictItem.ConflictReason localError;
    private int errorCode = 0;

    public ESCloudOperationException() {
        super();
    }

    public ESCloudOperationException(String conflictReason, String msg, boolean isGlobalError) {
        super(conflictReason, msg, isGlobalError);
    }

    /**
     * Throws NullPointerException if errorWrap is null, since name() is called first. An enum of
     * any other type leaves both fields null.
     */
    public ESCloudOperationException(Enum errorWrap, String msg, boolean isGlobalError) {
        super(errorWrap.name(), msg, isGlobalError);

        if (errorWrap instanceof ConflictItem.CloudError) {
            cloudError = (ConflictItem.CloudError) errorWrap;
        }
        if (errorWrap instanceof ConflictItem.ConflictReason) {
            localError = (ConflictItem.ConflictReason) errorWrap;
        }
    }

    public ESCloudOperationException(Enum errorWrap, String msg, int errorCode, boolean isGlobalError) {
        this(errorWrap, msg, isGlobalError);
        this.errorCode = errorCode;
    }

    public ESCloudOperationException(Enum errorWrap, String msg, boolean isGlobalError, boolean useExpBackOff) {
        this(errorWrap, msg, isGlobalError);
        this.useExpBackOff = useExpBackOff;
    }

    public ConflictItem.CloudError getCloudError() {
        return cloudError;
    }

    /**
     * Prefers the cloud error, so calling setCloudError on an exception built from a
     * ConflictReason hides that reason from this getter.
     */
    public Enum getErrorWrap() {
        if (cloudError != null) {
            return cloudError;
        }

        if (localError != null) {
            return localError;
        }
        return null;
    }

    public void setCloudError(ConflictItem.CloudError cloudError) {
        this.cloudError = cloudError;
    }

    public boolean isUseExpBackOff() {
        return useExpBackOff;
    }

    public void setUseExpBackOff(boolean useExpBackOff) {
        this.useExpBackOff = useExpBackOff;
    }


    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
