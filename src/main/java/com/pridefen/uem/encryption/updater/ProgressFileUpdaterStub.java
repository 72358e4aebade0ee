/*
 * Null-object ProgressUpdater for a single file: it keeps the context, path, operation type and a
 * modified flag, reports no progress and never reads as cancelled. Size and start time are 0, and
 * the interrupt reason and both file lists are null. The constructor is private, so instances come
 * only from getInstance, and each call creates a new one.
 */
package com.pridefen.uem.encryption.updater;

import android.content.Context;

import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.HashMap;
import java.util.HashSet;

public class ProgressFileUpdaterStub implements ProgressUpdater {

    private Context context;

    private String filePath;

    private ProgressUtils.OperationType typeOfOperation;

    private boolean isModified;

    private ProgressFileUpdaterStub(Context context, String filePath,
                                    ProgressUtils.OperationType typeOfOperation) {

        this.context = context;
        this.filePath = filePath;
        this.typeOfOperation = typeOfOperation;
        // The modified flag starts true, as in ProgressFileUpdater, and only setModified changes
        // it.
        this.isModified = true;
    }

    /**
     * Creates a new stub updater.
     */
    public static ProgressFileUpdaterStub getInstance(Context context, String filePath,
                                                      ProgressUtils.OperationType typeOfOperation) {
        return new ProgressFileUpdaterStub(context, filePath, typeOfOperation);
    }

    @Override
    public void setProggress(long amountOfBytes) {
        return;
    }

    @Override
    public boolean checkSize(int bytes) {
        return false;
    }

    @Override
    public boolean isCanceled() {
        // Returns false even after setCanceled(true), because that setter stores nothing.
        return false;
    }

    @Override
    public void setCanceled(boolean canceled) {

    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public ProgressUtils.OperationType getOperation() {
        return this.typeOfOperation;
    }

    @Override
    public String getFilePath() {
        return this.filePath;
    }

    @Override
    public HashSet<String> getFilesToProcess() {
        return null;
    }

    @Override
    public HashMap<String, String[]> getFoldersAndFilesToProcess() {
        return null;
    }

    @Override
    public void setHigherLevelUpdater(ProgressUpdater updater) {
        // Stub: no implementation
    }

    @Override
    public long getDataSize() {
        return 0;
    }

    @Override
    public long getStartTime() {
        // Returns 0 because the stub keeps no start time.
        return 0;
    }

    @Override
    public Enum getInterruptReason() {
        return null;
    }

    @Override
    public boolean isModified() {
        return isModified;
    }

    @Override
    public void setModified(boolean modified) {
        isModified = modified;
    }

    @Override
    public void setExpectedFinalUpdatesSize(long commonUpdatesSize) {

    }

    @Override
    public void setInterruptReason(Enum status) {

    }

    @Override
    public void setProgressByType(int progressBytes) {

    }

}
