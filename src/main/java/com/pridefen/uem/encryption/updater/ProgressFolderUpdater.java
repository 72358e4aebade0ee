/*
 * Tracks the progress of a folder or multi-file operation by turning a stream of processed byte
 * counts into a few coarse progress steps. The constructor copies the size, path, file lists and
 * operation type from the process item, and picks a step count from the total size. checkSize adds
 * up the bytes and, each time the running total passes the next step boundary, calls setProggress,
 * which logs the value and keeps it only if it has grown. The cancel flag, interrupt reason,
 * modified flag and start time are plain state held for callers.
 */
package com.pridefen.uem.encryption.updater;

import android.content.Context;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ProgressFolderUpdater implements ProgressUpdater {

    private final long MB = 1024 * 1024;
    private ProgressUtils.OperationType typeOfOperation;
    private String filePath;
    private HashSet<String> filePathesToProcess;
    private HashMap<String, String[]> foldersAndFilesToProcess;

    private final long sizeOfDirectory;
    private long minUpdateSize;
    private long proggress;
    private AtomicInteger cryptBytes;
    private final AtomicLong cryptBytesTotal = new AtomicLong(0);
    private int updateInterations;
    private final Context context;

    private boolean canceled = false;
    private boolean isCancelDenied = false;
    private boolean isModified;
    private int currentIteration = 1;
    private long startTime;
    private Enum interruptReason;


    public ProgressFolderUpdater(Context context, AbstractProcessItem item) {
        this.sizeOfDirectory = item.getProcessableFolderOrFileSize();
        this.filePath = item.getPath_on_device();
        this.filePathesToProcess = item.getFilesToProcess();
        this.foldersAndFilesToProcess = item.getFoldersAndFilesToProcess();
        this.context = context;
        this.typeOfOperation = item.getRunningOperation();
        this.cryptBytes = new AtomicInteger(0);
        this.proggress = 0;
        this.updateInterations = getUpdateIterationsNum(sizeOfDirectory);
        // Step size in bytes. For example, 30 MB gives 5 steps of 6 MB each. Integer division
        // drops the remainder, so the last boundary can sit just below the folder size.
        this.minUpdateSize = updateInterations > 0 ? sizeOfDirectory / updateInterations : 0;
        isModified = true;
    }

    @Override
    public void setProggress(long size) {
        // Only increasing values are stored, so a late or repeated update cannot move progress
        // backwards.
        if (this.proggress < size) {
            this.proggress = size;
            Log.i("pridefen.encryption", "ProgressFolderUpdater updating folder " + filePath + ", progress = " + size);
        } else {
            Log.i("pridefen.encryption", "ProgressFolderUpdater setProgress is rejected");
        }
    }

    @Override
    public void setExpectedFinalUpdatesSize(long size) {
        //empty
    }

    @Override
    public void setProgressByType(int id) {
        //empty
    }

    @Override
    public boolean checkSize(int size) {
        if (isCanceled()) {
            return false;
        }

        // Folders under 2 MB get no steps, and their bytes are not counted at all.
        if (updateInterations == 0) {
            return false;
        }

        // Only one step advances per call. If a chunk pushes the total from 5 MB to 13 MB with 6
        // MB steps, progress moves to 6 MB now and to 12 MB on the next call. The int times long
        // product is computed as long.
        if (cryptBytesTotal.addAndGet(size) >= currentIteration * minUpdateSize) {
            setProggress(currentIteration * minUpdateSize);
            currentIteration++;
        }

        // Always false here, whether or not a step was reached.
        return false;
    }

    @Override
    public void setHigherLevelUpdater(ProgressUpdater updater) {

    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean isCanceling) {
        canceled = isCanceling;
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
    public String getFilePath() {
        return filePath;
    }

    @Override
    public long getDataSize() {
        return sizeOfDirectory;
    }

    @Override
    public HashSet<String> getFilesToProcess() {
        return filePathesToProcess;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public HashMap<String, String[]> getFoldersAndFilesToProcess() {
        return foldersAndFilesToProcess;
    }

    @Override
    public void setInterruptReason(Enum reason) {
        interruptReason = reason;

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
        isModified = modified;
    }

    /**
     * Upper bounds are inclusive: exactly 10 MB gives 2 steps, and just over 10 MB gives 5.
     * Anything above 250 MB gives 40.
     */
    private int getUpdateIterationsNum(long sizeOfFolder){
        if(sizeOfFolder < 2 * MB){
            return 0;
        }else if(sizeOfFolder <= 10 * MB){
            return 2;
        }else if(sizeOfFolder <= 50 * MB){
            return 5;
        }else if(sizeOfFolder <= 100 * MB){
            return 10;
        }else if(sizeOfFolder <= 250 * MB){
            return 15;
        }else{
            return 40;
        }
    }
}
