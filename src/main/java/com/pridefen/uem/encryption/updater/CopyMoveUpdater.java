/*
 * Adds copy and move progress to the global progress store and holds per-run values that callers
 * read and write: retry counts, bytes done for the current file, the cancel and interrupt flags,
 * and the interrupt reason. setProggress adds real byte counts and, for COPY or MOVE only,
 * broadcasts a notification refresh tagged with startTime. setProgressByType adds made-up amounts
 * to the store and also totals them here for getMadeUpProgress. checkSize, getDataSize,
 * getFilePath and both file-list getters return fixed values, and the higher-level updater and
 * expected-size setters do nothing.
 */
package com.pridefen.uem.encryption.updater;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.HashMap;
import java.util.HashSet;

public class CopyMoveUpdater implements ProgressUpdater {

    /**
     * Zero until setStartTime is called; it tags the notification broadcasts.
     */
    private long startTime; // First time of using processing

    private Context context;

    private ProgressUtils.OperationType typeOfOperation;

    /**
     * Set directly, grown by addFileBytesProcessed and zeroed by
     * resetTempValuesBeforeSimpleOperation.
     */
    private long lastFileBytesProcessed;

    private boolean isCanceled = false;

    private boolean isOperationInterrupted = false;

    private boolean isModified;

    /**
     * This class never compares retryCount with maxRetryCount; callers read both and decide.
     */
    private int retryCount = 0;

    private int maxRetryCount = 6;

    /**
     * int total of every amount given to setProgressByType since construction; it is not reset
     * between files.
     */
    private int madeUpProgress;

    private Enum interruptReason;

    public CopyMoveUpdater(Context context, ProgressUtils.OperationType typeOfOperation) {
        super();
        this.context = context;
        this.typeOfOperation = typeOfOperation;
    }

    public void incrementRetryCount() {
        retryCount++;
    }

    @Override
    public void setProggress(long amountOfBytes) {
        ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, amountOfBytes, typeOfOperation);

        // For any other operation type the bytes are added but no notification refresh is sent.
        if (typeOfOperation.equals(ProgressUtils.OperationType.COPY) || typeOfOperation.equals(ProgressUtils.OperationType.MOVE)) {

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(NotificationsUpdateReceiver.getIntent(typeOfOperation, startTime));
        }
    }

    @Override
    public boolean checkSize(int bytes) {
        // Returns false for any byte count, so step-based reporting does not apply here.
        return false;
    }

    @Override
    public void setProgressByType(int amountOfMadeUpBytes) {
        ProgressUtils.addGlobalProgressCompleteByType(context, amountOfMadeUpBytes, typeOfOperation);
        madeUpProgress += amountOfMadeUpBytes;
    }

    public int getMadeUpProgress() {
        return madeUpProgress;
    }

    @Override
    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    @Override
    public boolean isCanceled() {
        return isCanceled;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public ProgressUtils.OperationType getOperation() {
        return typeOfOperation;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setOperation(ProgressUtils.OperationType typeOfOperation) {
        this.typeOfOperation = typeOfOperation;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public long getLastFileBytesProcessed() {
        return lastFileBytesProcessed;
    }

    public void setLastFileBytesProcessed(long lastFilePosition) {
        this.lastFileBytesProcessed = lastFilePosition;
    }

    public void addFileBytesProcessed(long value){
        this.lastFileBytesProcessed += value;
    }

    public boolean isOperationInterrupted() {
        return isOperationInterrupted;
    }

    public void setOperationInterrupted(boolean isOperationInterrupted) {
        this.isOperationInterrupted = isOperationInterrupted;
    }

    @Override
    public void setHigherLevelUpdater(ProgressUpdater updater) {

    }
    
    @Override
    public void setExpectedFinalUpdatesSize(long fileSize) {

    }

    @Override
    public HashSet<String> getFilesToProcess() {
        return null;
    }

    @Override
    public HashMap<String, String[]> getFoldersAndFilesToProcess() {
        return null;
    }

    /**
     * Resets simple operations temporary values for proper update display and calculation
     */
    public void resetTempValuesBeforeSimpleOperation() {
        // maxRetryCount and madeUpProgress keep their values across this reset.
        lastFileBytesProcessed = 0;
        retryCount = 0;
    }

    @Override
    public Enum getInterruptReason() {
        return interruptReason;
    }

    @Override
    public boolean isModified() {
        return isModified;
    }

    @Override
    public void setModified(boolean modified) {
        this.isModified = modified;
    }

    @Override
    public void setInterruptReason(Enum status) {
        this.interruptReason = status;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    @Override
    public long getDataSize() {
        return 0;
    }

    @Override
    public String getFilePath() {
        return null;
    }
}
