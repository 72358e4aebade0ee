/*
 * Contract that delete engines use to poll for cancellation, report progress per item and record
 * that something failed.
 */
package com.pridefen.uem.encryption.operations.engines.delete;

public interface ClientFeedback {

    public boolean isCanceled();

    public void incrementProgress();

    public void cancel();

    public boolean getResult();

    public void resetResult();
}
