/*
 * Delete callback for cloud runs. It holds a cancel flag and a success flag for one run. On each
 * progress tick it adds one unit to the global deletion counters and broadcasts an update tagged
 * with the run's start time. The engine reads the cancel flag between items, and resetResult marks
 * the run as failed.
 */
package com.pridefen.uem.encryption.operations.engines.delete;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class CloudDeleteClientFeedBack implements ClientFeedback {
    private boolean isCanceled = false;
    /**
     * Starts true, and resetResult only ever lowers it, so a single failed item makes the whole
     * run report false.
     */
    private boolean result = true;
    private long startTime = 0;

    public CloudDeleteClientFeedBack(long startTime){
        this.startTime = startTime;
    }

    @Override
    public boolean isCanceled() {
        return isCanceled;
    }

    @Override
    public void incrementProgress() {

        Context context = EncryptionApplication.getAppContext();
        ProgressUtils.addGlobalProgressCompleteByType(context,1,ProgressUtils.OperationType.DELETION);
        // Adds 1 to the byte counter as well, so both counters advance by one per item rather than
        // by file size.
        ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context,1,ProgressUtils.OperationType.DELETION);
        // startTime is passed through unchanged so receivers can relate this update to the run it
        // belongs to.
        ProgressUpdateMessagesReceiver.sendUpdate(context,ProgressUtils.OperationType.DELETION,startTime);
    }

    @Override
    public void cancel() {
        isCanceled = true;
    }

    @Override
    public boolean getResult() {
        return result;
    }

    @Override
    public void resetResult() {
        result = false;
    }
}
