/*
 * Contract that a crypt operation uses to report byte progress, check and set cancellation, and
 * read the context, operation type, path and file lists of the item being processed.
 */
package com.pridefen.uem.encryption.updater;

import android.content.Context;

import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.HashMap;
import java.util.HashSet;

public interface ProgressUpdater {
    void setHigherLevelUpdater(ProgressUpdater updater);
    void setProggress(long size);
    void setProgressByType(int id);
    long getDataSize();
    void setExpectedFinalUpdatesSize(long size);
    /**
     * Called with the count of bytes just processed; ProgressFolderUpdater always returns false.
     */
    boolean checkSize(int size);

    boolean isCanceled();
    void setCanceled(boolean isCanceling);
    Context getContext();
    ProgressUtils.OperationType getOperation();
    String getFilePath();
    HashSet<String> getFilesToProcess();
    long getStartTime();
    HashMap<String, String[]> getFoldersAndFilesToProcess();
    void setInterruptReason(Enum reason);
    Enum getInterruptReason();
    boolean isModified();
    void setModified(boolean modified);
}
